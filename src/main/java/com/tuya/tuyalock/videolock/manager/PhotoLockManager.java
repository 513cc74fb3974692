/*
 * Declares an empty public manager class with no fields or methods.
 */
package com.tuya.tuyalock.videolock.manager;

public class PhotoLockManager {
}
