package com.common.permission;

/**
 * Request codes of the runtime permission requests.
 */
public class PermissionUtils {
    public static final int ResultCode1 = 100;
}
