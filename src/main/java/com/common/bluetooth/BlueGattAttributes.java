/*
 * Maps one GATT service UUID and its read and write characteristic UUIDs to short display names,
 * filled once in the static block.
 */
package com.common.bluetooth;

import java.util.HashMap;

public class BlueGattAttributes {
	private static HashMap<String, String> attributes = new HashMap<String, String>();					//蓝牙相关的UUID 自定义的
	//你要设备的UUID
	public static String BL_SERVICE ="0000fff0-0000-1000-8000-00805f9b34fb";
	public static String UUID_READ ="0000fff1-0000-1000-8000-00805f9b34fb";
	public static String UUID_WRITE="0000fff2-0000-1000-8000-00805f9b34fb";

	static {
		// Services.
		attributes.put(BL_SERVICE, "BL_Service");

		// Characteristics.
		attributes.put(UUID_READ, "read");
		attributes.put(UUID_WRITE, "write");
	}

	/**
	 * Exact, case-sensitive string match, so an uppercase UUID returns defaultName.
	 */
	public static String lookup(String uuid, String defaultName) {
		String name = attributes.get(uuid);
		return name == null ? defaultName : name;
	}
}
