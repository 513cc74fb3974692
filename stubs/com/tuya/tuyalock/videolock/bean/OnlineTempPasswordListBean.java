// Stands in for the cloud SDK (video lock bean, parsed from the cloud's answer; no field is read).
package com.tuya.tuyalock.videolock.bean;

public class OnlineTempPasswordListBean {
}
