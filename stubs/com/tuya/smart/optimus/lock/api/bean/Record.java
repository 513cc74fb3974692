// Stands in for the cloud SDK (lock record page, parsed from the cloud's answer; no field is read).
package com.tuya.smart.optimus.lock.api.bean;

public class Record {
}
