/*
 * Turns numeric error codes from several sources into text the user can read: HTTP replies, BLE
 * replies, device activation, MQTT and app failures, and doorbell or P2P calls. Each group is a
 * set of int constants with its own static lookup method. That method switches on the code and
 * loads a string resource through the given Context, so the text follows the app's current locale.
 * A code with no case gets a fallback of the error_code label, a colon and a number. Codes are
 * reused across groups, so callers must pick the method for the source that produced the code.
 */
package com.common.config;

import android.content.Context;

import com.common.R;

/**
 * Holds only static constants and static methods, with no fields that change, so its lookups keep
 * no state between calls and can be used from any caller without an instance.
 */
public class ErrorCode {

    // 正确
    public static final int ERROR_OK = 0;

    // http errorcode
    public static final int HTTP_ERROR_NODATA = -1;

    /**
     * Has its own case in getHttpErrorString that returns the generic fail string. Because that
     * switch matches the raw value before any masking, -2 never reaches the default branch.
     */
    public static final int HTTP_ERROR_UNKNOWN = -2;

    /**
     * The HTTP_ERROR_01 to HTTP_ERROR_28 suffixes are decimal even though the values are written
     * in hex: 0x01 is 1 and 0x1C is 28. Each constant has a case of the same number in
     * getHttpErrorString that picks the resource http_error_NN.
     */
    public static final int HTTP_ERROR_01 = 0x01;

    public static final int HTTP_ERROR_02 = 0x02;

    public static final int HTTP_ERROR_03 = 0x03;

    public static final int HTTP_ERROR_04 = 0x04;

    public static final int HTTP_ERROR_05 = 0x05;

    public static final int HTTP_ERROR_06 = 0x06;

    public static final int HTTP_ERROR_07 = 0x07;

    public static final int HTTP_ERROR_08 = 0x08;

    public static final int HTTP_ERROR_09 = 0x09;

    /**
     * This is where the suffix and the hex literal start to look different: 0x0A is decimal 10,
     * not hex 10.
     */
    public static final int HTTP_ERROR_10 = 0x0A;

    public static final int HTTP_ERROR_11 = 0x0B;

    public static final int HTTP_ERROR_12 = 0x0C;

    public static final int HTTP_ERROR_13 = 0x0D;

    public static final int HTTP_ERROR_14 = 0x0E;

    public static final int HTTP_ERROR_15 = 0x0F;

    /**
     * 0x10 is decimal 16. Hex 10 would be HTTP_ERROR_10, two constants above.
     */
    public static final int HTTP_ERROR_16 = 0x10;

    public static final int HTTP_ERROR_17 = 0x11;

    public static final int HTTP_ERROR_18 = 0x12;

    public static final int HTTP_ERROR_19 = 0x13;

    public static final int HTTP_ERROR_20 = 0x14;

    public static final int HTTP_ERROR_21 = 0x15;

    public static final int HTTP_ERROR_22 = 0x16;

    public static final int HTTP_ERROR_23 = 0x17;

    public static final int HTTP_ERROR_24 = 0x18;

    public static final int HTTP_ERROR_25 = 0x19;

    public static final int HTTP_ERROR_26 = 0x1A;

    public static final int HTTP_ERROR_27 = 0x1B;

    public static final int HTTP_ERROR_28 = 0x1C;

    /**
     * No constants exist for the values 29 through 49, so getHttpErrorString sends codes in that
     * range to its default branch. The values resume here with 0x32, which is decimal 50.
     */
    public static final int HTTP_ERROR_50 = 0x32;

    public static final int HTTP_ERROR_51 = 0x33;

    public static final int HTTP_ERROR_52 = 0x34;

    public static final int HTTP_ERROR_53 = 0x35;

    public static final int HTTP_ERROR_54 = 0x36;

    /**
     * 0x37 is decimal 55, the highest HTTP code that has its own message. Anything above it gets
     * the masked number in the default branch.
     */
    public static final int HTTP_ERROR_55 = 0x37;

    /**
     * app激活设备errorcode
     */
    public static final int ACTIVE_ERROR_14 = 0x0E;
    /**
     * These activation values also appear in the HTTP and BLE groups: 0x10 equals both
     * HTTP_ERROR_16 and BLE_ERROR_0x10. That causes no clash, because each group is matched only
     * inside its own method. There is no ACTIVE_ERROR_15, so code 0x0F gets the default text from
     * getActiveErrorString.
     */
    public static final int ACTIVE_ERROR_16 = 0x10;
    public static final int ACTIVE_ERROR_17 = 0x11;
    public static final int ACTIVE_ERROR_18 = 0x12;
    public static final int ACTIVE_ERROR_19 = 0x13;
    /**
     * 0x14 is decimal 20, the highest activation code that has its own message.
     */
    public static final int ACTIVE_ERROR_20 = 0x14;

    /**
     * app蓝牙错误码
     */
    public static final int BLE_ERROR_0x01 = 0x01;

    /**
     * Unlike the HTTP names, the BLE suffixes are hex and match the literal exactly. Each has a
     * resource of the same suffix in lower case, for example ble_error_0x0a.
     */
    public static final int BLE_ERROR_0x02 = 0x02;

    public static final int BLE_ERROR_0x03 = 0x03;

    public static final int BLE_ERROR_0x04 = 0x04;

    public static final int BLE_ERROR_0x05 = 0x05;

    public static final int BLE_ERROR_0x06 = 0x06;

    public static final int BLE_ERROR_0x07 = 0x07;

    public static final int BLE_ERROR_0x08 = 0x08;

    public static final int BLE_ERROR_0x09 = 0x09;

    public static final int BLE_ERROR_0x0A = 0x0A;

    public static final int BLE_ERROR_0x0B = 0x0B;

    public static final int BLE_ERROR_0x0C = 0x0C;

    public static final int BLE_ERROR_0x0D = 0x0D;

    public static final int BLE_ERROR_0x0E = 0x0E;

    public static final int BLE_ERROR_0x0F = 0x0F;

    /**
     * After 0x10 the BLE values jump to 0x81. Low-byte codes 0x11 to 0x80 have no case and so get
     * the fallback text.
     */
    public static final int BLE_ERROR_0x10 = 0x10;

    /**
     * Values from here up to 0xFF still fit in one unsigned byte, so getBleErrorString can match
     * them after its 0xff mask.
     */
    public static final int BLE_ERROR_0x81 = 0x81;

    public static final int BLE_ERROR_0x82 = 0x82;

    public static final int BLE_ERROR_0x83 = 0x83;

    public static final int BLE_ERROR_0x84 = 0x84;

    public static final int BLE_ERROR_0x85 = 0x85;

    public static final int BLE_ERROR_0x86 = 0x86;

    public static final int BLE_ERROR_0x90 = 0x90;

    public static final int BLE_ERROR_0x91 = 0x91;

    public static final int BLE_ERROR_0x92 = 0x92;

    /**
     * 0x93 and 0x94 are skipped, and only 0x95 is defined. Skipped values in this list fall to the
     * default branch of getBleErrorString.
     */
    public static final int BLE_ERROR_0x95 = 0x95;

    public static final int BLE_ERROR_0xA1 = 0xA1;

    public static final int BLE_ERROR_0xA2 = 0xA2;

    public static final int BLE_ERROR_0xA4 = 0xA4;

    public static final int BLE_ERROR_0xA5 = 0xA5;

    public static final int BLE_ERROR_0xA6 = 0xA6;

    public static final int BLE_ERROR_0xA7 = 0xA7;

    public static final int BLE_ERROR_0xA8 = 0xA8;

    public static final int BLE_ERROR_0xA9 = 0xA9;

    public static final int BLE_ERROR_0xAA = 0xAA;

    public static final int BLE_ERROR_0xAC = 0xAC;

    public static final int BLE_ERROR_0xAD = 0xAD;

    public static final int BLE_ERROR_0xAE = 0xAE;

    public static final int BLE_ERROR_0xAF = 0xAF;

    public static final int BLE_ERROR_0xB0 = 0xB0;

    public static final int BLE_ERROR_0xB1 = 0xB1;

    public static final int BLE_ERROR_0xB2 = 0xB2;

    public static final int BLE_ERROR_0xB3 = 0xB3;

    public static final int BLE_ERROR_0xB4 = 0xB4;

    public static final int BLE_ERROR_0xB5 = 0xB5;

    /**
     * 0xB6 and 0xB8 are not defined. A masked code of 0xB6 gives the error_code label, a colon and
     * 182.
     */
    public static final int BLE_ERROR_0xB7 = 0xB7;

    public static final int BLE_ERROR_0xB9 = 0xB9;

    public static final int BLE_ERROR_0xBA = 0xBA;

    public static final int BLE_ERROR_0xBB = 0xBB;

    public static final int BLE_ERROR_0xBC = 0xBC;

    public static final int BLE_ERROR_0xBD = 0xBD;

    public static final int BLE_ERROR_0xBE = 0xBE;

    public static final int BLE_ERROR_0xC0 = 0xC0;

    public static final int BLE_ERROR_0xC1 = 0xC1;

    public static final int BLE_ERROR_0xC2 = 0xC2;

    public static final int BLE_ERROR_0xC3 = 0xC3;

    public static final int BLE_ERROR_0xC4 = 0xC4;

    public static final int BLE_ERROR_0xC5 = 0xC5;

    public static final int BLE_ERROR_0xD0 = 0xD0;

    public static final int BLE_ERROR_0xD1 = 0xD1;

    public static final int BLE_ERROR_0xD2 = 0xD2;

    public static final int BLE_ERROR_0xD3 = 0xD3;

    public static final int BLE_ERROR_0xD4 = 0xD4;

    public static final int BLE_ERROR_0xD5 = 0xD5;

    public static final int BLE_ERROR_0xD6 = 0xD6;

    public static final int BLE_ERROR_0xD7 = 0xD7;

    public static final int BLE_ERROR_0xD8 = 0xD8;

    public static final int BLE_ERROR_0xD9 = 0xD9;

    public static final int BLE_ERROR_0xDA = 0xDA;

    public static final int BLE_ERROR_0xDB = 0xDB;

    /**
     * The list jumps from 0xDB to 0xED, so codes 0xDC through 0xEC print as numbers.
     */
    public static final int BLE_ERROR_0xED = 0xED;

    public static final int BLE_ERROR_0xEE = 0xEE;

    public static final int BLE_ERROR_0xEF = 0xEF;

    public static final int BLE_ERROR_0xF0 = 0xF0;

    public static final int BLE_ERROR_0xF1 = 0xF1;

    public static final int BLE_ERROR_0xF2 = 0xF2;

    public static final int BLE_ERROR_0xF3 = 0xF3;

    public static final int BLE_ERROR_0xF4 = 0xF4;

    public static final int BLE_ERROR_0xF5 = 0xF5;

    public static final int BLE_ERROR_0xF6 = 0xF6;

    public static final int BLE_ERROR_0xF7 = 0xF7;

    public static final int BLE_ERROR_0xF8 = 0xF8;

    public static final int BLE_ERROR_0xF9 = 0xF9;

    public static final int BLE_ERROR_0xFA = 0xFA;

    public static final int BLE_ERROR_0xFB = 0xFB;

    public static final int BLE_ERROR_0xFC = 0xFC;

    public static final int BLE_ERROR_0xFD = 0xFD;

    public static final int BLE_ERROR_0xFE = 0xFE;

    /**
     * 0xFF is the largest value the 0xff mask can produce. Since -1 masks to 0xFF, a code of -1
     * passed to getBleErrorString shows this message.
     */
    public static final int BLE_ERROR_0xFF = 0xFF;
    /**
     * MQTT订阅结果
     */
    public static final int MQTT_INTUNSUBSCRIBE_TOTOPIC_SUC = 0;

    /**
     * Only the failure value has a case in getAppErrorString. The success value 0 has none, so
     * passing it there gives the fallback text with 0.
     */
    public static final int MQTT_INTUNSUBSCRIBE_TOTOPIC_FALL = 1;

    /**
     * MQTT发送结果
     */
    public static final int MQTT_PUBLISH_MESSAGE_SUC = 0;

    /**
     * The value 2 keeps this failure apart from the unsubscribe failure of 1. Both share one
     * switch in getAppErrorString, where equal case labels would not compile.
     */
    public static final int MQTT_PUBLISH_MESSAGE_FALL = 2;

    /**
     * app错误码
     */
    public static final int A_01 = 0xA01;

    /**
     * http错误码转换错误信息
     */
    public static String getHttpErrorString(Context context, int errorcode) {
        // The empty string is only a placeholder. Every case and the default assign errorstr
        // before the return, so it is never returned.
        String errorstr = "";
        // Matches the raw int with no masking. This lets the negative HTTP_ERROR_NODATA and
        // HTTP_ERROR_UNKNOWN values reach their own cases. Every branch calls context.getString,
        // so a null context throws NullPointerException whatever the code is.
        switch (errorcode) {
            // -1 gets the http_no_data message instead of a numbered one.
            case HTTP_ERROR_NODATA:
                errorstr = context.getString(R.string.http_no_data);
                break;
            // Cases 01 to 28 each map to the resource of the same decimal number. A new HTTP
            // constant needs both a case here and a string resource, or it falls to the default.
            case HTTP_ERROR_01:
                errorstr = context.getString(R.string.http_error_01);
                break;
            case HTTP_ERROR_02:
                errorstr = context.getString(R.string.http_error_02);
                break;
            case HTTP_ERROR_03:
                errorstr = context.getString(R.string.http_error_03);
                break;
            case HTTP_ERROR_04:
                errorstr = context.getString(R.string.http_error_04);
                break;
            case HTTP_ERROR_05:
                errorstr = context.getString(R.string.http_error_05);
                break;
            case HTTP_ERROR_06:
                errorstr = context.getString(R.string.http_error_06);
                break;
            case HTTP_ERROR_07:
                errorstr = context.getString(R.string.http_error_07);
                break;
            case HTTP_ERROR_08:
                errorstr = context.getString(R.string.http_error_08);
                break;
            case HTTP_ERROR_09:
                errorstr = context.getString(R.string.http_error_09);
                break;
            case HTTP_ERROR_10:
                errorstr = context.getString(R.string.http_error_10);
                break;
            case HTTP_ERROR_11:
                errorstr = context.getString(R.string.http_error_11);
                break;
            case HTTP_ERROR_12:
                errorstr = context.getString(R.string.http_error_12);
                break;
            case HTTP_ERROR_13:
                errorstr = context.getString(R.string.http_error_13);
                break;
            case HTTP_ERROR_14:
                errorstr = context.getString(R.string.http_error_14);
                break;
            case HTTP_ERROR_15:
                errorstr = context.getString(R.string.http_error_15);
                break;
            case HTTP_ERROR_16:
                errorstr = context.getString(R.string.http_error_16);
                break;
            case HTTP_ERROR_17:
                errorstr = context.getString(R.string.http_error_17);
                break;
            case HTTP_ERROR_18:
                errorstr = context.getString(R.string.http_error_18);
                break;
            case HTTP_ERROR_19:
                errorstr = context.getString(R.string.http_error_19);
                break;
            case HTTP_ERROR_20:
                errorstr = context.getString(R.string.http_error_20);
                break;
            case HTTP_ERROR_21:
                errorstr = context.getString(R.string.http_error_21);
                break;
            case HTTP_ERROR_22:
                errorstr = context.getString(R.string.http_error_22);
                break;
            case HTTP_ERROR_23:
                errorstr = context.getString(R.string.http_error_23);
                break;
            case HTTP_ERROR_24:
                errorstr = context.getString(R.string.http_error_24);
                break;
            case HTTP_ERROR_25:
                errorstr = context.getString(R.string.http_error_25);
                break;
            case HTTP_ERROR_26:
                errorstr = context.getString(R.string.http_error_26);
                break;
            case HTTP_ERROR_27:
                errorstr = context.getString(R.string.http_error_27);
                break;
            case HTTP_ERROR_28:
                errorstr = context.getString(R.string.http_error_28);
                break;
            // The 50 to 55 cases handle the second block of server codes. The gap between 28 and
            // 50 has no case.
            case HTTP_ERROR_50:
                errorstr = context.getString(R.string.http_error_50);
                break;
            case HTTP_ERROR_51:
                errorstr = context.getString(R.string.http_error_51);
                break;
            case HTTP_ERROR_52:
                errorstr = context.getString(R.string.http_error_52);
                break;
            case HTTP_ERROR_53:
                errorstr = context.getString(R.string.http_error_53);
                break;
            case HTTP_ERROR_54:
                errorstr = context.getString(R.string.http_error_54);
                break;
            case HTTP_ERROR_55:
                errorstr = context.getString(R.string.http_error_55);
                break;
            // -2 gets the shared fail message and never shows a number.
            case HTTP_ERROR_UNKNOWN:
                errorstr = context.getString(R.string.fail);
                break;
            default:
                // Only the low byte of an unmatched code is printed, in decimal. 300 shows as 44,
                // because 300 & 0xff is 44. -3 shows as 253, because -3 & 0xff is 0xFD. 0x1D shows
                // as 29.
                errorstr = context.getString(R.string.error_code) + ":" + (errorcode & 0xff);
                break;
        }
        // Always returns a non-null String as long as getString does. No branch returns the empty
        // starting value.
        return errorstr;
    }

    /**
     * BLE错误码转换错误信息，只取低字节
     */
    public static String getBleErrorString(Context context, int errorcode) {
        String errorstr = "";
        // Masking before the switch means a code that carries extra high bits or a sign still
        // matches its byte. 0x1A5 becomes 0xA5 and gets ble_error_0xa5, and a signed byte of -1
        // widened to int becomes 0xFF.
        errorcode = errorcode & 0xff;
        // Every case label lies in 0x01 to 0xFF, so after the mask a code of 0, or any multiple of
        // 0x100, always takes the default branch.
        switch (errorcode) {
            // The cases follow the order of the constants above. Each selects the ble_error
            // resource whose suffix matches the code in lower-case hex.
            case BLE_ERROR_0x01:
                errorstr = context.getString(R.string.ble_error_0x01);
                break;
            case BLE_ERROR_0x02:
                errorstr = context.getString(R.string.ble_error_0x02);
                break;
            case BLE_ERROR_0x03:
                errorstr = context.getString(R.string.ble_error_0x03);
                break;
            case BLE_ERROR_0x04:
                errorstr = context.getString(R.string.ble_error_0x04);
                break;
            case BLE_ERROR_0x05:
                errorstr = context.getString(R.string.ble_error_0x05);
                break;
            case BLE_ERROR_0x06:
                errorstr = context.getString(R.string.ble_error_0x06);
                break;
            case BLE_ERROR_0x07:
                errorstr = context.getString(R.string.ble_error_0x07);
                break;
            case BLE_ERROR_0x08:
                errorstr = context.getString(R.string.ble_error_0x08);
                break;
            case BLE_ERROR_0x09:
                errorstr = context.getString(R.string.ble_error_0x09);
                break;
            case BLE_ERROR_0x0A:
                errorstr = context.getString(R.string.ble_error_0x0a);
                break;
            case BLE_ERROR_0x0B:
                errorstr = context.getString(R.string.ble_error_0x0b);
                break;
            case BLE_ERROR_0x0C:
                errorstr = context.getString(R.string.ble_error_0x0c);
                break;
            case BLE_ERROR_0x0D:
                errorstr = context.getString(R.string.ble_error_0x0d);
                break;
            case BLE_ERROR_0x0E:
                errorstr = context.getString(R.string.ble_error_0x0e);
                break;
            case BLE_ERROR_0x0F:
                errorstr = context.getString(R.string.ble_error_0x0f);
                break;
            case BLE_ERROR_0x10:
                errorstr = context.getString(R.string.ble_error_0x10);
                break;
            // From 0x81 upward the codes have the top bit of the byte set. They only match here
            // because the mask makes them positive values from 129 to 255.
            case BLE_ERROR_0x81:
                errorstr = context.getString(R.string.ble_error_0x81);
                break;
            case BLE_ERROR_0x82:
                errorstr = context.getString(R.string.ble_error_0x82);
                break;
            case BLE_ERROR_0x83:
                errorstr = context.getString(R.string.ble_error_0x83);
                break;
            case BLE_ERROR_0x84:
                errorstr = context.getString(R.string.ble_error_0x84);
                break;
            case BLE_ERROR_0x85:
                errorstr = context.getString(R.string.ble_error_0x85);
                break;
            case BLE_ERROR_0x86:
                errorstr = context.getString(R.string.ble_error_0x86);
                break;
            case BLE_ERROR_0x90:
                errorstr = context.getString(R.string.ble_error_0x90);
                break;
            case BLE_ERROR_0x91:
                errorstr = context.getString(R.string.ble_error_0x91);
                break;
            case BLE_ERROR_0x92:
                errorstr = context.getString(R.string.ble_error_0x92);
                break;
            case BLE_ERROR_0x95:
                errorstr = context.getString(R.string.ble_error_0x95);
                break;
            case BLE_ERROR_0xA1:
                errorstr = context.getString(R.string.ble_error_0xa1);
                break;
            case BLE_ERROR_0xA2:
                errorstr = context.getString(R.string.ble_error_0xa2);
                break;
            case BLE_ERROR_0xA4:
                errorstr = context.getString(R.string.ble_error_0xa4);
                break;
            case BLE_ERROR_0xA5:
                errorstr = context.getString(R.string.ble_error_0xa5);
                break;
            case BLE_ERROR_0xA6:
                errorstr = context.getString(R.string.ble_error_0xa6);
                break;
            case BLE_ERROR_0xA7:
                errorstr = context.getString(R.string.ble_error_0xa7);
                break;
            case BLE_ERROR_0xA8:
                errorstr = context.getString(R.string.ble_error_0xa8);
                break;
            case BLE_ERROR_0xA9:
                errorstr = context.getString(R.string.ble_error_0xa9);
                break;
            case BLE_ERROR_0xAA:
                errorstr = context.getString(R.string.ble_error_0xaa);
                break;
            case BLE_ERROR_0xAC:
                errorstr = context.getString(R.string.ble_error_0xac);
                break;
            case BLE_ERROR_0xAD:
                errorstr = context.getString(R.string.ble_error_0xad);
                break;
            case BLE_ERROR_0xAE:
                errorstr = context.getString(R.string.ble_error_0xae);
                break;
            case BLE_ERROR_0xAF:
                errorstr = context.getString(R.string.ble_error_0xaf);
                break;
            case BLE_ERROR_0xB0:
                errorstr = context.getString(R.string.ble_error_0xb0);
                break;
            case BLE_ERROR_0xB1:
                errorstr = context.getString(R.string.ble_error_0xb1);
                break;
            case BLE_ERROR_0xB2:
                errorstr = context.getString(R.string.ble_error_0xb2);
                break;
            case BLE_ERROR_0xB3:
                errorstr = context.getString(R.string.ble_error_0xb3);
                break;
            case BLE_ERROR_0xB4:
                errorstr = context.getString(R.string.ble_error_0xb4);
                break;
            case BLE_ERROR_0xB5:
                errorstr = context.getString(R.string.ble_error_0xb5);
                break;
            case BLE_ERROR_0xB7:
                errorstr = context.getString(R.string.ble_error_0xb7);
                break;
            case BLE_ERROR_0xB9:
                errorstr = context.getString(R.string.ble_error_0xb9);
                break;
            case BLE_ERROR_0xBA:
                errorstr = context.getString(R.string.ble_error_0xba);
                break;
            case BLE_ERROR_0xBB:
                errorstr = context.getString(R.string.ble_error_0xbb);
                break;
            case BLE_ERROR_0xBC:
                errorstr = context.getString(R.string.ble_error_0xbc);
                break;
            case BLE_ERROR_0xBD:
                errorstr = context.getString(R.string.ble_error_0xbd);
                break;
            case BLE_ERROR_0xBE:
                errorstr = context.getString(R.string.ble_error_0xbe);
                break;
            case BLE_ERROR_0xC0:
                errorstr = context.getString(R.string.ble_error_0xc0);
                break;
            case BLE_ERROR_0xC1:
                errorstr = context.getString(R.string.ble_error_0xc1);
                break;
            case BLE_ERROR_0xC2:
                errorstr = context.getString(R.string.ble_error_0xc2);
                break;
            case BLE_ERROR_0xC3:
                errorstr = context.getString(R.string.ble_error_0xc3);
                break;
            case BLE_ERROR_0xC4:
                errorstr = context.getString(R.string.ble_error_0xc4);
                break;
            case BLE_ERROR_0xC5:
                errorstr = context.getString(R.string.ble_error_0xc5);
                break;
            case BLE_ERROR_0xD0:
                errorstr = context.getString(R.string.ble_error_0xd0);
                break;
            case BLE_ERROR_0xD1:
                errorstr = context.getString(R.string.ble_error_0xd1);
                break;
            case BLE_ERROR_0xD2:
                errorstr = context.getString(R.string.ble_error_0xd2);
                break;
            case BLE_ERROR_0xD3:
                errorstr = context.getString(R.string.ble_error_0xd3);
                break;
            case BLE_ERROR_0xD4:
                errorstr = context.getString(R.string.ble_error_0xd4);
                break;
            case BLE_ERROR_0xD5:
                errorstr = context.getString(R.string.ble_error_0xd5);
                break;
            case BLE_ERROR_0xD6:
                errorstr = context.getString(R.string.ble_error_0xd6);
                break;
            case BLE_ERROR_0xD7:
                errorstr = context.getString(R.string.ble_error_0xd7);
                break;
            case BLE_ERROR_0xD8:
                errorstr = context.getString(R.string.ble_error_0xd8);
                break;
            case BLE_ERROR_0xD9:
                errorstr = context.getString(R.string.ble_error_0xd9);
                break;
            case BLE_ERROR_0xDA:
                errorstr = context.getString(R.string.ble_error_0xda);
                break;
            case BLE_ERROR_0xDB:
                errorstr = context.getString(R.string.ble_error_0xdb);
                break;
            // 0xED to 0xFF form one block with no gaps, so every masked value from 237 to 255 gets
            // its own message.
            case BLE_ERROR_0xED:
                errorstr = context.getString(R.string.ble_error_0xed);
                break;
            case BLE_ERROR_0xEE:
                errorstr = context.getString(R.string.ble_error_0xee);
                break;
            case BLE_ERROR_0xEF:
                errorstr = context.getString(R.string.ble_error_0xef);
                break;
            case BLE_ERROR_0xF0:
                errorstr = context.getString(R.string.ble_error_0xf0);
                break;
            case BLE_ERROR_0xF1:
                errorstr = context.getString(R.string.ble_error_0xf1);
                break;
            case BLE_ERROR_0xF2:
                errorstr = context.getString(R.string.ble_error_0xf2);
                break;
            case BLE_ERROR_0xF3:
                errorstr = context.getString(R.string.ble_error_0xf3);
                break;
            case BLE_ERROR_0xF4:
                errorstr = context.getString(R.string.ble_error_0xf4);
                break;
            case BLE_ERROR_0xF5:
                errorstr = context.getString(R.string.ble_error_0xf5);
                break;
            case BLE_ERROR_0xF6:
                errorstr = context.getString(R.string.ble_error_0xf6);
                break;
            case BLE_ERROR_0xF7:
                errorstr = context.getString(R.string.ble_error_0xf7);
                break;
            case BLE_ERROR_0xF8:
                errorstr = context.getString(R.string.ble_error_0xf8);
                break;
            case BLE_ERROR_0xF9:
                errorstr = context.getString(R.string.ble_error_0xf9);
                break;
            case BLE_ERROR_0xFA:
                errorstr = context.getString(R.string.ble_error_0xfa);
                break;
            case BLE_ERROR_0xFB:
                errorstr = context.getString(R.string.ble_error_0xfb);
                break;
            case BLE_ERROR_0xFC:
                errorstr = context.getString(R.string.ble_error_0xfc);
                break;
            case BLE_ERROR_0xFD:
                errorstr = context.getString(R.string.ble_error_0xfd);
                break;
            case BLE_ERROR_0xFE:
                errorstr = context.getString(R.string.ble_error_0xfe);
                break;
            case BLE_ERROR_0xFF:
                errorstr = context.getString(R.string.ble_error_0xff);
                break;
            default:
                // errorcode has already been masked, so the printed number is always between 0 and
                // 255 and is written in decimal. 0x11 prints as 17, and 0x100 prints as 0.
                errorstr = context.getString(R.string.error_code) + ":" + (errorcode & 0xff);
                break;
        }
        return errorstr;
    }

    /**
     * app 激活设备错误码转换错误信息
     */
    public static String getActiveErrorString(Context context, int errorcode) {
        // Matches the raw code against the six activation constants. The values 0x0E and 0x10 to
        // 0x14 each pick the active_error resource with the matching decimal suffix.
        String errorstr = "";
        switch (errorcode) {
            // 14 goes straight to its message. The next case is 16, because 15 has no constant.
            case ACTIVE_ERROR_14:
                errorstr = context.getString(R.string.active_error_14);
                break;
            case ACTIVE_ERROR_16:
                errorstr = context.getString(R.string.active_error_16);
                break;
            case ACTIVE_ERROR_17:
                errorstr = context.getString(R.string.active_error_17);
                break;
            case ACTIVE_ERROR_18:
                errorstr = context.getString(R.string.active_error_18);
                break;
            case ACTIVE_ERROR_19:
                errorstr = context.getString(R.string.active_error_19);
                break;
            // 20 is the last activation case. 21 and above take the default.
            case ACTIVE_ERROR_20:
                errorstr = context.getString(R.string.active_error_20);
                break;
            default:
                // Unmatched activation codes print only their low byte in decimal. 0x0F prints as
                // 15, and 0x10E, whose low byte is also 0x0E, prints as 14 even though it did not
                // match case 14.
                errorstr = context.getString(R.string.error_code) + ":" + (errorcode & 0xff);
                break;
        }
        // Returns the resource text for a known activation code, and otherwise the error_code
        // label with a colon and the number.
        return errorstr;
    }

    /**
     * app错误码转换错误信息
     */
    public static String getAppErrorString(Context context, int errorcode) {
        // Unlike the other lookups, three known failures here build a combined message instead of
        // using a single resource. The order of the parts is fixed.
        String errorstr = "";
        // The labels 1, 2 and 0xA01 must stay distinct, because these constants come from
        // different groups but share this one switch.
        switch (errorcode) {
            case MQTT_INTUNSUBSCRIBE_TOTOPIC_FALL:
                // The message joins tips_connect_video, the error_code label, a colon and the
                // named failure string, with no separator between the first two parts. The same
                // pattern is repeated for 2 and 0xA01.
                errorstr = context.getString(R.string.tips_connect_video)
                        + context.getString(R.string.error_code) + ":"
                        + context.getString(R.string.M_SUBSCRIBE_01);
                break;
            case MQTT_PUBLISH_MESSAGE_FALL:
                errorstr = context.getString(R.string.tips_connect_video)
                        + context.getString(R.string.error_code) + ":"
                        + context.getString(R.string.M_RELEASE_02);
                break;
            // 0xA01 is decimal 2561. It is too large for one byte, which is why this method does
            // not mask the code.
            case A_01:
                errorstr = context.getString(R.string.tips_connect_video)
                        + context.getString(R.string.error_code) + ":"
                        + context.getString(R.string.A_01);
                break;
            default:
                // Prints the whole int in decimal with no masking. 0 prints as 0, 0xA02 prints as
                // 2562, and a negative code keeps its minus sign.
                errorstr = context.getString(R.string.error_code) + ":" + errorcode;
                break;
        }
        // Every known case shares the tips_connect_video prefix, while the default does not. A
        // caller can tell the two kinds of result apart by whether that prefix appears.
        return errorstr;
    }

    /**
     * 门铃及P2P错误码
     */
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_1 = -1;
    /**
     * The value 0 has no case in getDoorbellErrorString, so passing it there gives the error_code
     * label, a colon and 0.
     */
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_0 = 0;
    /**
     * -1001 through -1006 run in order, and each maps to the resource of the same number.
     */
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_1001 = -1001;
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_1002 = -1002;
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_1003 = -1003;
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_1004 = -1004;
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_1005 = -1005;
    public static final int TUYA_ERROR_DOORBELL_NEGATIVE_1006 = -1006;
    /**
     * -12, -13 and -3 are P2P codes with no case in getDoorbellErrorString. That method shows them
     * as numbers, for example -13 becomes the error_code label, a colon and -13.
     */
    public static final int TUYA_ERROR_P2P_EQUIPMENT_SHUTDOWNE = -12;
    public static final int TUYA_ERROR_P2P_CONNECTION_NOT_RESPONDING = -13;
    /**
     * -3 is also the value of no HTTP constant, so passing it to getHttpErrorString would print
     * 253 instead.
     */
    public static final int TUYA_ERROR_P2P_CONNECTION_TIMED_OUT = -3;

    /**
     * 门铃错误码转换错误信息
     */
    public static String getDoorbellErrorString(Context context, int errorcode) {
        String errorstr = "";
        // Matches the raw negative value with no mask. The seven cases are -1 and -1001 through
        // -1006, and each loads the resource of the same number.
        switch (errorcode) {
            // -1 is also HTTP_ERROR_NODATA. The message differs depending on whether this method
            // or getHttpErrorString is called.
            case TUYA_ERROR_DOORBELL_NEGATIVE_1:
                errorstr = context.getString(R.string.tuya_error_doorell_negative_1);
                break;
            case TUYA_ERROR_DOORBELL_NEGATIVE_1001:
                errorstr = context.getString(R.string.tuya_error_doorell_negative_1001);
                break;
            case TUYA_ERROR_DOORBELL_NEGATIVE_1002:
                errorstr = context.getString(R.string.tuya_error_doorell_negative_1002);
                break;
            case TUYA_ERROR_DOORBELL_NEGATIVE_1003:
                errorstr = context.getString(R.string.tuya_error_doorell_negative_1003);
                break;
            case TUYA_ERROR_DOORBELL_NEGATIVE_1004:
                errorstr = context.getString(R.string.tuya_error_doorell_negative_1004);
                break;
            case TUYA_ERROR_DOORBELL_NEGATIVE_1005:
                errorstr = context.getString(R.string.tuya_error_doorell_negative_1005);
                break;
            case TUYA_ERROR_DOORBELL_NEGATIVE_1006:
                errorstr = context.getString(R.string.tuya_error_doorell_negative_1006);
                break;
            default:
                // Like getAppErrorString, this prints the full signed value, so -1007 shows as
                // -1007 and not as a masked byte.
                errorstr = context.getString(R.string.error_code) + ":" + errorcode;
                break;
        }
        // Always returns a resource message or the numeric fallback. For a non-null Context the
        // result is never the empty starting value.
        return errorstr;
    }
}
