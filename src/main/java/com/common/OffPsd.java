package com.common;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Offline password generator: a keypad code the lock can accept without any link to the phone.
 * The code is a hash of the user's token digits, the start of validity and the validity kind, so
 * the lock, which knows the token from binding, checks a typed code by computing the same function
 * for the start times and kinds it accepts.
 */
public class OffPsd {

	/** Digits in an offline password. */
	public static final int PSD_LEN = 10;

	/**
	 * @param imei   token digits, each a value 0..9
	 * @param len    how many of them are used
	 * @param month  start of validity: month 1..12, day 1..31, hour 0..23, minute 0..59
	 * @param type   1 once (count = times), 2 hours, 3 days
	 * @param count  times, hours or days
	 * @return PSD_LEN digits, each a value 0..9 (not ASCII)
	 */
	public static byte[] genPsd(byte[] imei, int len, byte month, byte day, byte hour, byte minute, int type, int count) {
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		sha.update(imei, 0, len);
		sha.update(new byte[]{month, day, hour, minute, (byte) type, (byte) (count >> 8), (byte) count});
		BigInteger v = new BigInteger(1, sha.digest()).mod(BigInteger.TEN.pow(PSD_LEN));
		String digits = v.toString();	//at most PSD_LEN digits, leading zeros left out
		byte[] psd = new byte[PSD_LEN];
		int pad = PSD_LEN - digits.length();
		for (int i = 0; i < digits.length(); i++) {
			psd[pad + i] = (byte) (digits.charAt(i) - '0');
		}
		return psd;
	}
}
