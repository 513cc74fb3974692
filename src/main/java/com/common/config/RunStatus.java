/*
 * Holds process-wide mutable state in static fields that any class can read or overwrite, plus a
 * single-slot device-change listener. setDataChangeListen stores one callback and replaces any
 * earlier one. notifyDataChange then runs that callback synchronously on the caller's thread, and
 * does nothing when none is set.
 */
package com.common.config;

import com.common.bean.LockDevice;
import com.common.bean.UserInfo;
import com.common.bean.VersionInfo;

/**
 * Title: RunStatus
 * Description: 保存运行期间的一些数据状态
 **/
public class RunStatus {
	
	/*
	 *当前锁信息
	 */
	public static LockDevice currentLock = new LockDevice();
	
	/*
	 * 当前用户信息
	 */
	public static UserInfo userInfo = new UserInfo();
	
	/*
	 *是否显示推送通知
	 */
	public static boolean showNoticefication = true;
	
	/*
	 *当前选中家庭id
	 */
	public static long currentHomeId = 0;
	
	/*
	 * 取消绑定验证码发送时间
	 */
	public static long timeCancelCode = 0;
	
	/*
	 * 绑定验证码发送时间
	 */	
	public static long timeBindingCode = 0;
	
	/*
	 * 绑定时所用帐号
	 */	
	public static String accountBindingCode = null;
	
	/*
	 * 注册验证码发送时间
	 */	
	public static long timeObtainCode = 0;
	 
	/*
	 * 注册时所用帐号
	 */
	public static String accountCode = null;
	
	/*
	 * 忘记密码验证码发送时间
	 */	
	public static long timeObtainCodeForget = 0;
	 
	/*
	 * 忘记密码时所用帐号
	 */
	public static String accountCodeForget = null;
	
	/*
	 *启动Activity数量
	 */	
	public static int counStartAcitivty = 0;

	/*
	 *检测app是否后台运行
	 */	
	public static boolean isBackRunning = false;
	
	public static VersionInfo versionInfo = new VersionInfo(); 

	private static OnDevicesDataChange onDevicesDataChange;
	
	public interface OnDevicesDataChange{
		void devicesChange();
	}
	
	/**
	 * Passing null clears the listener, after which notifyDataChange does nothing.
	 */
	public static void setDataChangeListen(OnDevicesDataChange listen){
		onDevicesDataChange = listen;
	}
	
	public static void notifyDataChange(){
		if(onDevicesDataChange != null)
			onDevicesDataChange.devicesChange();
	}
}
