/*
 * Holds the fixed push settings as static strings: the app key, channel and two secrets that
 * PushHelper passes to the push SDK, and separate id and key pairs for several phone-vendor push
 * channels.
 */
package com.common.umeng;

/**
 * 渠道推送的配置中心
 */
public class PushConstants {

    public static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String CHANNEL = "Hojojodo";
    public static final String MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";
    public static final String APP_MASTER_SECRET = "YOUR_UMENG_APP_MASTER_SECRET";


    public static final String OPPO_SECRET = "YOUR_OPPO_SECRET";
    public static final String OPPO_KEY = "YOUR_OPPO_KEY";

    public static final String MI_ID = "YOUR_MI_APP_ID";
    public static final String MI_KEY = "YOUR_MI_APP_KEY";

    public static final String MEI_ZU_ID = "YOUR_MEIZU_APP_ID";
    public static final String MEI_ZU_KEY = "YOUR_MEIZU_APP_KEY";
}
