/*
 * Holds, as static fields of one class with no methods, the values the program shares. These cover
 * device limits and names, device types and status codes, and the command function ids. They also
 * cover the value ranges for settings, the record, message and album codes, user limits, file path
 * parts and the bit layout of a feature word. No call order is involved, and the only state is the
 * fields themselves. The int and String fields are final compile-time constants. The byte FUNC_*
 * ids are plain statics, so a single assignment anywhere changes the value every later reader
 * sees.
 */
package com.common.config;

public class ConstantValue {
    public static final int DEFAULT_MTU_LENGTH=512;
    public static final int MAX_NUMBER_GW=3;//ble network gateway nums
    public static final int MAX_NUMBER_LOCK=3;//ble network locks nums
    //ble lock names
    public static final String BLE_LOCK_NAME="IUPLOCK";
    public static final String BLE_LOCK_NAME_1="Rollup";
    //type of ble device
    public static final int  TYPE_GW=1; //Gateway
    public static final int  TYPE_LOCK=2; //Lock
    //physical  status of BLE device
    public static final int  STATUS_OFFLINE=0; //offline
    public static final int  STATUS_ONLINE=1; //online
    public static final int  STATUS_BT_CONNECT=2; //bt_online
//cloud conntect statu
    public static final int  STATUS_TUYA_ONLINE=3; //tuya_online

    //ble command function ids
    public static byte  FUNC_BIND=1;
    public static byte  FUNC_SYN_TIME=2;
    public static byte  FUNC_BT_LOCK_OPT=3;
    public static byte  FUNC_UNBIND_LOCK=4;
    public static byte  FUNC_GET_VERSION=5;
    public static byte  FUNC_SET_TUYA_WBRU_INTO_VIDEO=6;
    public static byte  FUNC_SET_TUYA_SETWIFI_MODE=7;
    public static byte  FUNC_SET_TUYA_SETWIFI_MODE_RESULT=8;
    public static byte  FUNC_GATEWAY_RELEASE=9;
    public static byte  FUNC_WIFI_SET_RESULT=0xf;
    public static byte  FUNC_TAKE_PIC=0xd;
    public static byte  FUNC_TAKE_VIDEO=0xe;
    public static byte  FUNC_SET_WIFI=0xb;
    /**
     * The credential commands sit in blocks ten apart: password at 0x15 (21), card at 0x1F (31),
     * fingerprint at 0x29 (41), face at 0x33 (51) and iris at 0x3D (61). Password has only add,
     * delete and get. In each of the other blocks, add is the base, delete is base+1, get base+2,
     * result base+3 and cancel base+4.
     */
    public static byte  FUNC_ADD_PSD=0x15;
    public static byte  FUNC_DEL_PSD=0x16;
    public static byte  FUNC_GET_PSD=0x17;

    public static byte  FUNC_ADD_CARD=0x1F;
    public static byte  FUNC_DEL_CARD=0x20;
    public static byte  FUNC_GET_CARD=0x21;

    public static byte  FUNC_ADD_CARD_RESULT=0x22;
    public static byte  FUNC_ADD_CARD_CANCEL=0x23;

    public static byte  FUNC_ADD_FINGER_PRINT=0x29;
    public static byte  FUNC_DEL_FINGER_PRINT=0x2a;
    public static byte  FUNC_GET_FINGER_PRINT=0x2b;

    public static byte  FUNC_ADD_FP_RESULT=0x2c;//from notify 0x2c add result

    public static byte  FUNC_CANCEL_FP_REGIST=0x2d;

    /**
     * The face ids, like the iris ids after them, are declared out of numeric order. Result (0x36)
     * lies between get (0x35) and cancel (0x37), which is the same layout the card and fingerprint
     * blocks use.
     */
    public static byte  FUNC_ADD_FACE_USER=0x33;
    public static byte  FUNC_ADD_FACE_RESULT=0x36;
    public static byte  FUNC_DEL_FACE_USER=0x34;
    public static byte  FUNC_GET_FACE_USER=0x35;
    public static byte  FUNC_CANCEL_FACE_REGIST=0x37;

    /******************************************************************************
     *  add iris user,res=1 success
     *  *******************************************************************************/
    public static byte FUNC_ADD_IRIS_USER=0x3d;
    /******************************************************************************
     *  del iris user
     *  res=1 success,
     *  res=2 iris user not exist
     *  *******************************************************************************/
    public static byte FUNC_DEL_IRIS_USER=0x3e;
    /******************************************************************************
     *  get iris user
     *  res=1 success,
     *  res=2 no iris user
     *  *******************************************************************************/
    public static byte FUNC_GET_IRIS_USER=0x3f;
    /******************************************************************************
     *  cancel iris user
     *  res=1 success,
     *  res=2 no iris user,no need cancel
     *  *******************************************************************************/
    public static byte FUNC_CANCEL_IRIS_REGIST=0x41;
    /******************************************************************************
     *  add iris user result
     *  res=1 ------->add success,
     *  res=0 ------->add failed, no more empty space
     *  *******************************************************************************/
    public static byte FUNC_ADD_IRIS_RESULT=0x40;

    public static byte  FUNC_GET_RECORD=(byte)0x5b;

    public static byte  FUNC_CLEAN_RECORD=(byte)0x5c;
    /**
     * Ids above 0x7F need the (byte) cast and come out negative: 0x98 is stored as -104 and 0x97
     * as -105. Comparing against a received byte works, but an unsigned value such as b & 0xFF is
     * 152, which never equals this field once it is promoted to int.
     */
    public static byte  FUNC_SET_ACTIVATION=(byte)0x98; //98
    public static byte  FUNC_GET_ACTIVATION=(byte)0x97; //97

    /**
     * 0xC8 is above 0x7F, so the cast stores it as -56, and the same byte-versus-int comparison
     * rule applies.
     */
    public static byte  FUNC_SET_NOTIFICATION_BINDING=(byte)0xc8;//当蓝牙锁绑定TUYA网关时,网关向蓝牙锁发送此指令

    /**
     * SET equals GET + 1 here (0x67/0x68), and this holds for each GET_x/SET_x pair in this class,
     * activation included (0x97/0x98).
     */
    public static byte  FUNC_GET_POWER_SAVING_MODE=0x67;
    public static byte  FUNC_SET_POWER_SAVING_MODE=0x68;


    public static byte  FUNC_SETTINGS_GET_ALL_PARAMS=0x65;//65
    public static byte  FUNC_SETTINGS_SET_ALL_PARAMS=0x66;//66
    /**
     * As bytes, the motor torque pair 0x83/0x84 is -125/-124, and the keep-open pair 0x81/0x82 is
     * -127/-126.
     */
    public static byte  FUNC_SETTINGS_GET_MOTOR_TORQUE=(byte)0x83;//83
    public static byte  FUNC_SETTINGS_SET_MOTOR_TORQUE=(byte)0x84;//84
    public static byte  FUNC_SETTINGS_GET_KEEP_OPEN=(byte)0x81;//81
    public static byte  FUNC_SETTINGS_SET_KEEP_OPEN=(byte)0x82;//82

    /**
     * 0x7F is 127, the largest byte, so its cast changes nothing, while 0x80 wraps to -128.
     */
    public static byte  FUNC_SETTINGS_GET_LANGUAGE=(byte)0x7f;//语言
    public static byte  FUNC_SETTINGS_SET_LANGUAGE=(byte)0x80;//语言

    /**
     * This id is written in decimal. 125 is 0x7D, one below the SET id 0x7E, so it follows the
     * same GET/SET pairing as the hex ids.
     */
    public static byte  FUNC_SETTINGS_GET_PICK=125;
    public static byte  FUNC_SETTINGS_SET_PICK=(byte)0x7e;

    public static byte  FUNC_SETTINGS_GET_AFTER_DOORBELL=0x7b;
    public static byte  FUNC_SETTINGS_SET_AFTER_DOORBELL=0x7c;

    /**
     * The two accepted int values for the doorbell setting pair are 0 for the PIC name and 1 for
     * the VIDEO name.
     */
    public static final int  VALUE_ACTION_AFTER_DOORBELL_PIC=0x00;
    public static final int  VALUE_ACTION_AFTER_DOORBELL_VIDEO=0X01;

    public static byte  FUNC_SETTINGS_GET_INCLINED_TONGUE_RESET_TIME=0x79;
    public static byte  FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME=0x7a;

    /**
     * Each VALUE_INCLINED_TONGUE_RESET_TIMEn equals n + 1, so the seven values run 2 to 8 and
     * neither 0 nor 1 is among them.
     */
    public static final int  VALUE_INCLINED_TONGUE_RESET_TIME1=2;
    public static final int  VALUE_INCLINED_TONGUE_RESET_TIME2=3;
    public static final int  VALUE_INCLINED_TONGUE_RESET_TIME3=4;
    public static final int  VALUE_INCLINED_TONGUE_RESET_TIME4=5;
    public static final int  VALUE_INCLINED_TONGUE_RESET_TIME5=6;
    public static final int  VALUE_INCLINED_TONGUE_RESET_TIME6=7;
    public static final int  VALUE_INCLINED_TONGUE_RESET_TIME7=8;


    public static byte  FUNC_SETTINGS_GET_ROTATION_DIRECTION=0x77;
    public static byte  FUNC_SETTINGS_SET_ROTATION_DIRECTION=0x78;

    /**
     * Rotation is a two-value int: 0 for CW and 1 for CCW.
     */
    public static final int  VALUE_ROTATION_CW=0;
    public static final int  VALUE_ROTATION_CCW=1;

    public static byte  FUNC_SETTINGS_GET_SELF_FIRING_LOCK=0x75;
    public static byte  FUNC_SETTINGS_SET_SELF_FIRING_LOCK=0x76;
    public static byte  FUNC_SETTINGS_GET_FACE_STATUS=0x73;
    public static byte  FUNC_SETTINGS_SET_FACE_STATUS=0x74;


    public static byte  FUNC_SETTINGS_GET_SOUND_LEVEL=0X71;
    public static byte  FUNC_SETTINGS_SET_SOUND_LEVEL=0X72;
    /**
     * The sound levels equal their suffixes, running 0 to 3.
     */
    public static final int  VALUE_SOUND_LEVEL_0=0;
    public static final int  VALUE_SOUND_LEVEL_1=1;
    public static final int  VALUE_SOUND_LEVEL_2=2;
    public static final int  VALUE_SOUND_LEVEL_3=3;

    public static byte  FUNC_SETTINGS_GET_BODY_SENSOR=0X6f;
    public static byte  FUNC_SETTINGS_SET_BODY_SENSOR=0X70;


    public static byte  FUNC_SETTINGS_GET_AUTO_LOCK=(byte)0x6d;
    public static byte  FUNC_SETTINGS_SET_AUTO_LOCK=(byte)0x6e;


    /**
     * The four auto-lock values are not evenly spaced, so a value cannot be found by multiplying
     * an index by a step. Index 3 gives 50, not the 45 that a step of 15 would predict.
     */
    public static final int  VALUE_AUTO_LOCK_TIME_0=0;
    public static final int  VALUE_AUTO_LOCK_TIME_1=15;
    public static final int  VALUE_AUTO_LOCK_TIME_2=30;
    public static final int  VALUE_AUTO_LOCK_TIME_3=50;

    public static byte  FUNC_SETTINGS_GET_INCLINED_TONGUE_RELEASE_LEVEL=(byte)0x6b;
    public static byte  FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL=(byte)0x6c;

    /**
     * Suffix n maps to value n + 1, from _0 = 1 up to _9 = 10, so 0 is not a valid release level.
     */
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_0=1;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_1=2;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_2=3;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_3=4;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_4=5;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_5=6;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_6=7;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_7=8;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_8=9;
    public static final int  VALUE_INCLINED_TONGUE_RELEASE_LEVEL_9=10;


    public static byte  FUNC_SETTINGS_GET_PSD_MULTI=(byte)0x69;
    public static byte  FUNC_SETTINGS_SET_PSD_MULTI=(byte)0x6a;

    /**
     * The motor levels equal their suffixes, 0 to 2.
     */
    public static final int  VALUE_MOTOR_LEVEL_0=0;
    public static final int  VALUE_MOTOR_LEVEL_1=1;
    public static final int  VALUE_MOTOR_LEVEL_2=2;


    //max user number
    public static final int  MAX_IC_NUMS=100;
    public static final int  MAX_PSD_NUMS=100;
    public static final int  MAX_FINGER_NUMS=100;
    public static final int  MAX_FACE_NUMS=100;
    /**
     * Iris users are capped at 20, while each of the other four credential kinds allows 100.
     */
    public static final int  MAX_IRIS_NUM=20;

    /**************************************
     *    record types
     *****************************************/
    public static final int  RECORD_TYPE_LOCK=0;//开锁记录
    public static final int  RECORD_TYPE_OPT=1; //操作记录
    public static final int  RECORD_TYPE_WARN=2;    //告警记录
    /**************************************
     *    notity msg tpye
     *****************************************/
    public static final int  MSG_TYPE_UNLOCK_REMOTEUSER=0;       //APP开锁
    /**
     * The MSG_TYPE codes run 0 to 9 with no gaps, so any value outside that range matches none of
     * them.
     */
    public static final int  MSG_TYPE_UNLOCK_PSD=1;                 //密码开锁
    public static final int  MSG_TYPE_UNLOCK_CARD=2;               //卡片开锁
    public static final int  MSG_TYPE_UNLOCK_FP=3;                  //指纹开锁
    public static final int  MSG_TYPE_UNLOCK_FACE=4;                //人脸开锁
    public static final int  MSG_TYPE_UNLOCK_IRIS=5;                //虹膜开锁
    public static final int  MSG_TYPE_UNLOCK_VEIN=6;             //掌静脉开锁
    public static final int  MSG_TYPE_UNLOCK_BT=7;                  //蓝牙开锁
    public static final int  MSG_TYPE_LOCK=8;
    public static final int  MSG_TYPE_LOWBATERY=9;                  //低电压

    //open lock types of a lock record
    public static final int  LOCK_RECORD_IC=1;
    /**
     * The LOCK_RECORD codes run 1 to 12 with no gaps, and 0 is not used. They number unlock
     * methods differently from the MSG_TYPE codes. For example, password is 1 as
     * MSG_TYPE_UNLOCK_PSD but 3 as LOCK_RECORD_PSD, so a value from one set cannot be used as the
     * other.
     */
    public static final int  LOCK_RECORD_FINGER=2;
    public static final int  LOCK_RECORD_PSD=3;
    public static final int  LOCK_RECORD_ADMIN=4;
    public static final int  LOCK_RECORD_FACE=5;
    public static final int  LOCK_RECORD_IRIS=6;
    public static final int  LOCK_RECORD_INDOOR=7;
    public static final int  LOCK_RECORD_OFFLINE_PSD_1=8;
    public static final int  LOCK_RECORD_OFFLINE_PSD_2=9;
    public static final int  LOCK_RECORD_OFFLINE_PSD_3=10;
    public static final int  LOCK_RECORD_COMP_PSD=11;
    public static final int  LOCK_RECORD_REMOTE=12;

    /**************************************
     *    operation record types
     *****************************************/
    public static final int  OPT_RECORD_ADD_IC=17; //0x11
    /**
     * The operation codes run 17 to 31 without gaps. Single adds and deletes come in pairs ordered
     * IC, finger, PSD, face, iris, and each add is odd with its delete one higher.
     */
    public static final int  OPT_RECORD_DEL_IC=18;//0x12
    public static final int  OPT_RECORD_ADD_FINGER=19;//0x13
    public static final int  OPT_RECORD_DEL_FINGER=20;//0x14
    public static final int  OPT_RECORD_ADD_PSD=21;//0x15
    public static final int  OPT_RECORD_DEL_PSD=22;//0x16
    public static final int  OPT_RECORD_ADD_FACE=23;//0x17
    public static final int  OPT_RECORD_DEL_FACE=24;//0x18
    public static final int  OPT_RECORD_ADD_IRIS=25;//0x19
    public static final int  OPT_RECORD_DEL_IRIS=26;//0x1a

    /**
     * The delete-all codes continue right after OPT_RECORD_DEL_IRIS (26), taking 27 to 31 in the
     * same IC, finger, PSD, face, iris order.
     */
    public static final int  OPT_RECORD_DEL_ALL_IC=27;//0x1b
    public static final int  OPT_RECORD_DEL_ALL_FINGER=28;//0x1c
    public static final int  OPT_RECORD_DEL_ALL_PSD=29;//0x1d
    public static final int  OPT_RECORD_DEL_ALL_FACE=30;//0x1e
    public static final int  OPT_RECORD_DEL_ALL_IRIS=31;//0x1f

    /**
     * The TUYA_ALBUM codes here take 0 to 9 and 12 to 28. Together with TUYA_ALBUM_CARD_UNLOCK
     * (10) and TUYA_ALBUM_FACE_UNLOCK (11) near the end of the class, they use each value from 0
     * to 28 exactly once, so a new album code needs 29 or higher to avoid a clash.
     */
    public static final int  TUYA_ALBUM_PRYING_ALARM=0;
    public static final int  TUYA_ALBUM_Remote=1;
    public static final int  TUYA_ALBUM_Fingerprint=2;
    public static final int  TUYA_ALBUM_Password=3;
    public static final int  TUYA_ALBUM_Card=4;
    public static final int  TUYA_ALBUM_Face=5;
    public static final int  TUYA_ALBUM_Palmprint=6;
    public static final int  TUYA_ALBUM_Trial=7;
    public static final int  TUYA_ALBUM_Fingerprint_open=8;
    public static final int  TUYA_ALBUM_Password_open=9;
    public static final int  TUYA_ALBUM_VOLAR_UNLOCKING=12;
    public static final int  TUYA_ALBUM_FINGER_UNLOCKING=13;

    public static final int  TUYA_ALBUM_FINGER_TEMPORARY=14;
    public static final int  TUYA_ALBUM_FINGER_DYNAMIC=15;
    public static final int  TUYA_ALBUM_FINGER_REMOTE=16;
    public static final int  TUYA_ALBUM_FINGER_OFFLINE=17;

    public static final int  TUYA_ALBUM_FINGER_DOORBELL=18;
    public static final int  TUYA_ALBUM_FINGER_HIJACKING=19;
    public static final int  TUYA_ALBUM_FINGER_LOW_POWER=20;
    public static final int  TUYA_ALBUM_FINGER_KEY_INSERTION=21;
    public static final int  TUYA_ALBUM_FINGER_HIGH_TEMPERATURE=22;
    public static final int  TUYA_ALBUM_FINGER_DOORBELL_OR_REMOTE_DOOR_OPENING=23;
    public static final int  TUYA_ALBUM_FINGER_SOMEONE_STAYS=24;
    public static final int  TUYA_ALBUM_FINGER_LOCK_IS_LOCKDAMEGED=25;
    public static final int  TUYA_ALBUM_FINGER_SPECIAL_FINGERPRINT_UNLOCKING=26;
    public static final int  TUYA_ALBUM_FINGER_UNLOCK_IN_ARMING_MODE=27;
    public static final int  TUYA_ALBUM_FINGER_UNLOCK_IN_DOOR_OPENING=28;

    /**
     * These are final ints with distinct values 100, 200, 400 and 500, so unlike the FUNC_* bytes
     * they can serve as case labels in one switch.
     */
    public static final int HANDLER_SEND = 100;
    public static final int HANDLER_BACK = 200;
    public static final int HANDLER_DISCONNECT = 400;
    public static final int HANDLER_THREAD = 500;
    public static final int TUYA_UNLOCK_TIMEOUT = 20;

    //传递数据（列表）的最大值
    public static final int MAX_NUMBER_MSG = 500;
    /**
     * The operation-list limit of 50 is a tenth of the general list limit of 500.
     */
    public static final int MAX_NUMBER_OPT_MSG = 50;
    public static final int LOCK_OPT_SPACE_TIME = 8;

    public static final String WIFI_DEV_PREFIX = "BLUFI";
    /**
     * Both directory constants begin and end with a slash, so base + dir + file name needs no
     * extra separator. For example, "/data" + DOWN_LOAD_DIR + TEMP_DOWNLOAD_FILE_NAME gives
     * "/data/download/download.temp".
     */
    public static final String TUYA_MEDIA_DIR = "/TuyaMedia/";
    public static final String DOWN_LOAD_DIR = "/download/";
    public static final String TEMP_DOWNLOAD_FILE_NAME = "download.temp";
    /**
     * These two fill values 10 and 11, the gap in the TUYA_ALBUM sequence declared above.
     */
    public static final int TUYA_ALBUM_CARD_UNLOCK=10;
    public static final int TUYA_ALBUM_FACE_UNLOCK=11;

    /*********feature************/
    public static final int FEATURE_LOCK_TYPE_MASK = 0x000F;
    public static final int FEATURE_LOCAL_NUM_PSD_MASK = 0x0010;
    public static final int FEATURE_FP_MASK = 0x0020;
    public static final int FEATURE_VEIN_MASK = 0x0040;
    public static final int FEATURE_CARD_MASK = 0x0080;
    public static final int FEATURE_FACE_MASK = 0x0100;
    public static final int FEATURE_IRIS_MASK = 0x0200;
    public static final int FEATURE_OFFLINE_PSD = 0x0400;
    public static final int FEATURE_BT_KB = 0x0800;
    public static final int FEATURE_WIFI = 0x1000;
    public static final int FEATURE_TAKE_PIC = 0x2000;
    public static final int FEATURE_TAKE_VIDEO = 0x4000;
    public static final int FEATURE_ACTIVATION = 0x8000;
    /**
     * The bits from 0x10000 upward lie above 16 bits. A feature word held in a short or char would
     * lose FEATURE_BODY_SENSOR through FEATURE_L10_MV, so it needs an int.
     */
    public static final int FEATURE_BODY_SENSOR = 0x10000;
    public static final int FEATURE_TUYA_WBRU = 0x20000;
    public static final int FEATURE_TUYA_T31 = 0x40000;
    public static final int FEATURE_L10_MV = 0x80000;
}
