/*
 * Builds the byte frames for the commands this class encodes and splits a byte array into small
 * numbered packets for sending over Bluetooth. Every content method allocates a zero-filled array
 * of the frame's size and fills it in the same order: one function byte from ConstantValue, a
 * two-byte big-endian payload length equal to the array length minus 3, the first 16 bytes from
 * Utils.tokenToByte, and then any command-specific fields. requestData cuts an array, such as one
 * of these frames, into packets of at most 16 data bytes, each with a 4-byte header. It gathers
 * them in one list owned by the single shared instance, and that list is cleared at the start of
 * every requestData call.
 */
package com.common.bluetooth;

import com.common.config.ConstantValue;
import com.common.utils.MyLog;
import com.common.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulation and assembly of command functions about bluetooth profile
 */
public class BlueProfile {

    /**
     * Instance field holding the class's simple name, "BlueProfile", used as the log tag by every
     * builder method.
     */
    private String TAG = BlueProfile.class.getSimpleName();

    /**
     * Private so that the nested holder class is the only place an instance is created.
     */
    private BlueProfile() {
    }

    /**
     * Returns the one shared instance. The JVM initializes the nested holder class the first time
     * its field is read, so the instance is built lazily and exactly once, even when several
     * threads call this at the same moment.
     */
    public static BlueProfile getInstance() {
        return newInstance.blueProfile;
    }

    /**
     * Holder class that the JVM loads only when getInstance first reads its field, which defers
     * creating the instance until then.
     */
    private static class newInstance {
        private static BlueProfile blueProfile = new BlueProfile();
    }

    /**
     * Maximum number of data bytes in one packet. A full packet is this plus the 4-byte header, so
     * 20 bytes.
     */
    private final int TOKEN_LEN = 16;

    /**
     * Output list of requestData. It is returned directly rather than copied, so every caller
     * receives the same list object.
     */
    private List<byte[]> byteArray = new ArrayList<byte[]>();

    /**
     * Splits content into packets in sequence order: first all full 16-byte packets, then one
     * shorter packet if bytes remain. For example, 40 bytes give three packets of 20, 20 and 12
     * bytes, while exactly 32 bytes give two packets of 20. Empty content gives an empty list, and
     * null content throws NullPointerException when its length is read.
     */
    public List<byte[]> requestData(byte[] content) {

        // Removes the previous call's packets first. Because the returned list is the same object
        // every time, this also empties a list a caller kept from an earlier call, so the caller
        // must finish with it before calling again.
        byteArray.clear();
        int numberBag;
        // mod is the number of bytes left after the full packets, and numberBag is the number of
        // full packets. For 40 bytes that gives mod 8 and numberBag 2.
        int mod = content.length % TOKEN_LEN;
        numberBag = content.length / TOKEN_LEN;
        // With no remainder there is no partial packet, so where = 1 makes every header record
        // numberBag as the total packet count.
        if (mod == 0) {
            fullBagData(content, numberBag, 1);
        } else {
            // where = 2 makes the full packets record numberBag + 1 as the total, so the count
            // includes the trailing partial packet added below.
            fullBagData(content, numberBag, 2);
            // Handle the last remaining bag
            byte[] data = requestDataOther(content, numberBag, mod);
            // The partial packet is appended last, so list positions match the sequence bytes 0
            // through numberBag.
            byteArray.add(data);
        }
        return byteArray;
    }

    /**
     * Appends numberBag packets of 20 bytes each. Every packet holds the marker, the total count,
     * its index j, the length 16, and then 16 content bytes. index is not reset between
     * iterations, so packet j carries content[16*j] through content[16*j+15]. Any where other than
     * 1 is handled like 2.
     */
    private void fullBagData(byte[] content, int numberBag, int where) {
        byte[] data;
        int index = 0, count = 0;
        for (int j = 0; j < numberBag; j++) {
            data = new byte[TOKEN_LEN + 4];
            // frame start marker
            data[count++] = -8;
            // Selects the total count written into each header. The cast keeps only the low 8
            // bits, so 256 total packets would be recorded as 0.
            if (where == 1) {
                data[count++] = (byte) numberBag;
            } else {
                data[count++] = (byte) (numberBag + 1);
            }
            // The packet's position in the sequence, also truncated to one byte.
            data[count++] = (byte) j;
            // Full packets always declare 16 data bytes.
            data[count++] = TOKEN_LEN;

            // The caller computed numberBag by integer division, so content always has at least 16
            // * numberBag bytes and this copy stays in bounds.
            for (int i = 0; i < TOKEN_LEN; i++) {
                data[count++] = content[index++];
            }
            // Resets the write offset for the next packet. Each iteration allocates a fresh array,
            // so packets already added to the list are never overwritten.
            count = 0;
            byteArray.add(data);
        }
    }

    /**
     * Builds the final short packet of mod + 4 bytes. For 40 bytes of content (numberBag 2, mod 8)
     * it returns 12 bytes: -8 (0xF8), 3, 2, 8, followed by content[32] through content[39].
     */
    private byte[] requestDataOther(byte[] content, int numberBag, int mod) {
        byte[] data = new byte[mod + 4];
        int index = 0, count = 0;
        // frame start marker
        data[count++] = -8;
        // Total count numberBag + 1, the same value fullBagData wrote with where = 2, so every
        // header in one split agrees.
        data[count++] = (byte) (numberBag + 1);
        // The full packets used indexes 0 to numberBag - 1, so this packet takes index numberBag.
        data[count++] = (byte) numberBag;
        // The declared length is the real remainder, from 1 to 15, rather than 16.
        data[count++] = (byte) mod;

        // Skips the bytes the full packets already carried. It replaces the initial 0 given in the
        // declaration.
        index = TOKEN_LEN * numberBag;
        for (int i = 0; i < mod; i++) {
            data[count++] = content[index + i];
        }
        return data;
    }

    /**
     * Builds a 23-byte frame: the function byte, payload length 20 (0x00, 0x14), the token, and
     * the caller's time value as the 4 bytes returned by Utils.getBigEndDataOnly4Byte.
     */
    public byte[] contentBindLock(String token, long time) {
        MyLog.i(TAG, "contentBindLock");
        // 1 function byte + 2 length bytes + 16 token bytes + 4 time bytes = 23. The length field
        // then carries 23 - 3 = 20.
        int dataLength = 1 + 2 + 16 + 4;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_BIND;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        // Subtraction binds tighter than >>, so the previous line stores the high byte of
        // dataLength - 3 and this line stores its low byte. For 23 that gives 0x00, 0x14.
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        // Copies exactly 16 bytes starting at offset 3. A token array shorter than 16 makes
        // System.arraycopy throw ArrayIndexOutOfBoundsException, and any bytes past 16 are
        // ignored.
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        // Moves the write offset to 19, where the time field begins.
        count += 16;
        //4 byte
        byte[] bytesTime = Utils.getBigEndDataOnly4Byte(time);
        // Time fills offsets 19 to 22. This is the last field, so count is not advanced.
        System.arraycopy(bytesTime, 0, bytes, count, 4);
        return bytes;
    }

    /**
     * Same 23-byte layout as contentBindLock with a different function byte. The time comes from
     * the phone's clock rather than from the caller.
     */
    public byte[] contentSetTime(String token) {
        MyLog.i(TAG, "contentSetTime");
        int dataLength = 1 + 2 + 16 + 4;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SYN_TIME;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //4 byte
        long time = System.currentTimeMillis() / 1000;
        // currentTimeMillis / 1000 turns milliseconds into whole seconds since the Unix epoch,
        // dropping the fraction, before it is packed into 4 bytes.
        byte[] bytesTime = Utils.getBigEndDataOnly4Byte(time);
        System.arraycopy(bytesTime, 0, bytes, count, 4);
        return bytes;
    }


    /**
     * Builds a 20-byte frame with payload length 17: the token followed by one option byte set to
     * 0. contentLock uses the same function byte and differs only in that last byte, which it sets
     * to 1.
     */
    public byte[] contentUnlock(String token) {

        MyLog.i(TAG, "contentUnlock");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_BT_LOCK_OPT;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1 byte
        bytes[count++] = (byte) 0;
        return bytes;
    }

    /**
     * Same 20-byte frame as contentUnlock, with the option byte at offset 19 set to 1 instead of
     * 0.
     */
    public byte[] contentLock(String token) {

        MyLog.i(TAG, "contentLock");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_BT_LOCK_OPT;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1 byte
        bytes[count++] = (byte) 1;

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with payload length 16 (0x00, 0x10).
     */
    public byte[] contentDeleteDevice(String token) {

        MyLog.i(TAG, "contentDeleteDevice");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_UNBIND_LOCK;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        // The token is the only field, so the frame is complete after this copy.
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * Builds a frame whose size depends on the inputs. After the token come the SSID byte length,
     * the password byte length, the SSID bytes and then the password bytes. For example, wifi
     * "home" and password "12345678" give 1+2+16+1+1+4+8 = 33 bytes with length field 30 (0x00,
     * 0x1E).
     */
    public byte[] contentSetWifi(String token, String wifi, String password) {
        MyLog.i(TAG, "contentSetWifi");
        // getBytes uses the platform default charset, so a non-ASCII name can take more bytes than
        // it has characters. Every length written below is a byte count.
        byte[] wifiBytes = wifi.getBytes();
        byte[] passwordBytes = password.getBytes();
        // The array is sized to fit both strings exactly, so neither copy can run past its end.
        int dataLength = 1 + 2 + 16 + 1 + 1 + wifiBytes.length + passwordBytes.length;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SET_WIFI;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        // Low byte of the payload length. Payloads over 65535 bytes would lose their high bits,
        // because the field is only two bytes.
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        // Offset now 19, the position of the SSID length byte.
        count += 16;
        //1 byte
        bytes[count++] = (byte) (wifiBytes.length & 0XFF);
        //1 byte
        bytes[count++] = (byte) (passwordBytes.length & 0XFF);
        //wifiBytes.length byte wifi
        System.arraycopy(wifiBytes, 0, bytes, count, wifiBytes.length);
        // The password starts immediately after the SSID bytes. Each length byte keeps only the
        // low 8 bits, so a 300-byte SSID would be recorded as 44 while all 300 bytes are still
        // copied.
        count += wifiBytes.length;
        //passwordBytes.length byte wifi password
        System.arraycopy(passwordBytes, 0, bytes, count, passwordBytes.length);

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, payload length 16, with FUNC_TAKE_PIC as the function byte.
     */
    public byte[] contentTakePic(String token) {

        MyLog.i(TAG, "contentTakePic");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_TAKE_PIC;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, payload length 16, identical in shape to contentTakePic but
     * with FUNC_TAKE_VIDEO as the function byte.
     */
    public byte[] contentTakeVideo(String token) {

        MyLog.i(TAG, "contentTakeVideo");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_TAKE_VIDEO;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * Builds a fixed 64-byte frame: token at 3, a 10-byte password at 19, a zero byte at 29, start
     * time at 30, stop time at 34, name length at 38 and name bytes from 39. Any space the name
     * does not use stays zero.
     */
    public byte[] contentAddPsd(String token, String name, String password, String startTime, String stopTime, int type) {
        MyLog.i(TAG, "contentAddPsd");
        // The 61-byte payload is 16 token + 11 password field + 8 time + 1 name length + up to 25
        // name bytes.
        int dataLength = 61 + 3;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        // Only the first 10 bytes of this result are copied below, so it must hold at least 10
        // bytes or the copy throws.
        byte[] passWordBytes = Utils.getbytesFromPsd(password);
        // Uses the default charset. A name longer than 25 bytes makes the final copy throw
        // ArrayIndexOutOfBoundsException, because the array size is fixed.
        byte[] nameBytes = name.getBytes();
        //1 byte
        bytes[count++] = ConstantValue.FUNC_ADD_PSD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        // Low byte of 61, so the length field reads 0x00, 0x3D.
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        // Offset 19, the start of the password field.
        count += 16;
        //10 byte password, the following byte stays 0
        System.arraycopy(passWordBytes, 0, bytes, count, 10);
        // Advances 11 rather than 10: the byte after the password keeps the array's initial zero,
        // and the times start at offset 30.
        count += 11;
        //4 byte
        if (type == 1) {
            byte[] bytesTime = Utils.getBigEndData(0);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;

            byte[] bytesTime1 = Utils.getBigEndData(0);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        } else {
            // Only the first 4 bytes of each converted time are copied.
            byte[] bytesTime = Utils.getBytesFromDateTime(startTime);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            //4 byte

            byte[] bytesTime1 = Utils.getBytesFromDateTime(stopTime);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;

        }

        //1 byte
        bytes[count++] = (byte) (nameBytes.length & 0XFF);
        //name len byte
        System.arraycopy(nameBytes, 0, bytes, count, nameBytes.length);

        // The name length byte sits at offset 38 and the name at 39 onward. A name of exactly 25
        // bytes fills the frame to its last byte.
        return bytes;
    }

    /**
     * Builds a 21-byte frame with payload length 18: the token followed by a two-byte big-endian
     * index. For example, index 258 is written as 0x01, 0x02, and bits above 16 are dropped.
     */
    public byte[] contentDeletePsd(String token, int index) {

        MyLog.i(TAG, "contentDeletePsd");

        // 1 + 2 + 16 + 2 = 21 bytes in total.
        int dataLength = 1 + 2 + 16 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_DEL_PSD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        // Low byte of the index, at the last offset, 20.
        bytes[count++] = (byte) index;

        return bytes;
    }

    /**
     * Builds a 22-byte frame with payload length 19: the token, the caller's type byte at offset
     * 19, and the index as two big-endian bytes at 20 and 21.
     */
    public byte[] contentGetPsds(String token, int index, byte type) {
        MyLog.i(TAG, "contentGetPsds");
        // 1 + 2 + 16 + 1 + 2 = 22, so the length field reads 0x00, 0x13.
        int dataLength = 1 + 2 + 16 + 1 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_PSD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1 byte
        bytes[count++] = type;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        // Index 300 is written as 0x01, 0x2C. Values of 65536 or more keep only their low 16 bits.
        bytes[count++] = (byte) index;

        return bytes;
    }


    /**
     * Builds a fixed 53-byte frame: token at 3, start time at 19, stop time at 23, name length at
     * 27 and name bytes from 28. The name fits only if it is 25 bytes or fewer; a longer name
     * makes the last copy throw.
     */
    public byte[] contentAddIc(String token, String name, String startTime, String stopTime, int type) {
        MyLog.i(TAG, "contentAddIc");
        // 50-byte payload = 16 token + 4 + 4 time + 1 name length + up to 25 name bytes. The
        // length field reads 0x00, 0x32.
        int dataLength = 3 + 50;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        byte[] nameBytes = name.getBytes();
        //1 byte
        bytes[count++] = ConstantValue.FUNC_ADD_CARD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 4byte valid from
        if (type == 1) {
            byte[] bytesTime = Utils.getBigEndData(0);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until
            byte[] bytesTime1 = Utils.getBigEndData(0);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        } else {
            byte[] bytesTime = Utils.getBytesFromDateTime(startTime);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until
            byte[] bytesTime1 = Utils.getBytesFromDateTime(stopTime);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        }

        //1 byte length of data
        bytes[count++] = (byte) (nameBytes.length & 0XFF);
        //name len byte
        System.arraycopy(nameBytes, 0, bytes, count, nameBytes.length);

        // Unused bytes after a short name stay zero, because the array is never trimmed.
        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, payload length 16, with FUNC_ADD_CARD_CANCEL as the function
     * byte.
     */
    public byte[] contentAddIcCancel(String token) {
        MyLog.i(TAG, "contentAddIcCancel");
        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_ADD_CARD_CANCEL;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        return bytes;
    }

    /**
     * Same 21-byte layout as contentDeletePsd: the token, then the index as two big-endian bytes,
     * with FUNC_DEL_CARD as the function byte.
     */
    public byte[] contentDeleteIc(String token, int index) {
        MyLog.i(TAG, "contentDeleteIc");
        int dataLength = 1 + 2 + 16 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_DEL_CARD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;
        return bytes;
    }

    /**
     * Same 22-byte layout as contentGetPsds: the token, the type byte, then the two-byte index,
     * with FUNC_GET_CARD as the function byte.
     */
    public byte[] contentGetIcs(String token, int index, byte type) {
        MyLog.i(TAG, "contentGetIcs");
        int dataLength = 1 + 2 + 16 + 1 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_CARD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1 byte
        bytes[count++] = type;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;

        return bytes;
    }


    /**
     * Same 53-byte layout and 25-byte name limit as contentAddIc, with FUNC_ADD_FINGER_PRINT as
     * the function byte. Note that type comes before the two time strings in this signature,
     * unlike contentAddIc.
     */
    public byte[] contentAddFingerPrint(String token, String name, int type, String startTime, String stopTime) {

        MyLog.i(TAG, "contentAddFingerPrint");

        int dataLength = 3 + 50;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        byte[] nameBytes = name.getBytes();
        //1 byte
        bytes[count++] = ConstantValue.FUNC_ADD_FINGER_PRINT;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 4byte valid from
        if (type == 1) {

            byte[] bytesTime = Utils.getBigEndData(0);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until

            byte[] bytesTime1 = Utils.getBigEndData(0);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;

        } else {
            byte[] bytesTime = Utils.getBytesFromDateTime(startTime);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until

            byte[] bytesTime1 = Utils.getBytesFromDateTime(stopTime);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        }

        //1 byte length of data
        bytes[count++] = (byte) (nameBytes.length & 0XFF);
        //name len byte
        System.arraycopy(nameBytes, 0, bytes, count, nameBytes.length);

        return bytes;
    }

    /**
     * 21-byte frame: the token, then the two-byte big-endian index at offsets 19 and 20.
     */
    public byte[] contentDeleteFingerPrint(String token, int index) {

        MyLog.i(TAG, "contentDeleteFingerPrint");

        int dataLength = 1 + 2 + 16 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_DEL_FINGER_PRINT;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;
        return bytes;
    }

    /**
     * 22-byte frame: the token, the type byte at 19, and the index at 20 and 21.
     */
    public byte[] contentGetfingerPrints(String token, int index, byte type) {
        MyLog.i(TAG, "contentGetfingerPrints");
        int dataLength = 1 + 2 + 16 + 1 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_FINGER_PRINT;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1 byte
        bytes[count++] = type;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;
        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_CANCEL_FP_REGIST as the function byte.
     */
    public byte[] contentCancelFPRegist(String token) {

        MyLog.i(TAG, "contentCancelFPRegist");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_CANCEL_FP_REGIST;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * Same 53-byte layout as contentAddFingerPrint, with the same parameter order and 25-byte name
     * limit, but with FUNC_ADD_FACE_USER as the function byte.
     */
    public byte[] contentAddFaceUser(String token, String name, int type, String startTime, String stopTime) {

        MyLog.i(TAG, "contentAddFaceUser");

        int dataLength = 3 + 50;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        byte[] nameBytes = name.getBytes();
        //1 byte
        bytes[count++] = ConstantValue.FUNC_ADD_FACE_USER;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 4byte valid from
        if (type == 1) {
            byte[] bytesTime = Utils.getBigEndData(0);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until
            byte[] bytesTime1 = Utils.getBigEndData(0);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        } else {
            byte[] bytesTime = Utils.getBytesFromDateTime(startTime);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until
            byte[] bytesTime1 = Utils.getBytesFromDateTime(stopTime);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        }

        //1 byte length of data
        bytes[count++] = (byte) (nameBytes.length & 0XFF);
        //name len byte
        System.arraycopy(nameBytes, 0, bytes, count, nameBytes.length);

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_CANCEL_FACE_REGIST as the function byte.
     */
    public byte[] contentCancelFaceRegist(String token) {
        MyLog.i(TAG, "contentCancelFaceRegist");
        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_CANCEL_FACE_REGIST;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        return bytes;
    }

    /**
     * 22-byte frame: the token, the type byte, then the big-endian two-byte index.
     */
    public byte[] contentGetFaceUser(String token, int index, byte type) {
        MyLog.i(TAG, "contentGetFaceUser");
        int dataLength = 1 + 2 + 16 + 1 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_FACE_USER;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1 byte
        bytes[count++] = type;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;
        return bytes;
    }

    /**
     * 21-byte frame: the token, then the big-endian two-byte index, with FUNC_DEL_FACE_USER as the
     * function byte.
     */
    public byte[] contentDeleteFaceUser(String token, int index) {

        MyLog.i(TAG, "contentDeleteFaceUser");

        int dataLength = 1 + 2 + 16 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_DEL_FACE_USER;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;
        return bytes;
    }

    /**
     * Same 53-byte layout and 25-byte name limit as contentAddFaceUser, with FUNC_ADD_IRIS_USER as
     * the function byte.
     */
    public byte[] contentAddIrisUser(String token, String name, int type, String startTime, String stopTime) {
        MyLog.i(TAG, "contentAddIrisUser");
        int dataLength = 3 + 50;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        byte[] nameBytes = name.getBytes();
        //1 byte
        bytes[count++] = ConstantValue.FUNC_ADD_IRIS_USER;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 4byte valid from
        if (type == 1) {
            byte[] bytesTime = Utils.getBigEndData(0);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until
            byte[] bytesTime1 = Utils.getBigEndData(0);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        } else {
            byte[] bytesTime = Utils.getBytesFromDateTime(startTime);
            System.arraycopy(bytesTime, 0, bytes, count, 4);
            count += 4;
            // 4byte valid until
            byte[] bytesTime1 = Utils.getBytesFromDateTime(stopTime);
            System.arraycopy(bytesTime1, 0, bytes, count, 4);
            count += 4;
        }

        //1 byte length of data
        bytes[count++] = (byte) (nameBytes.length & 0XFF);
        //name len byte
        System.arraycopy(nameBytes, 0, bytes, count, nameBytes.length);

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_CANCEL_IRIS_REGIST as the function byte.
     */
    public byte[] contentCancelIrisRegist(String token) {
        MyLog.i(TAG, "contentCancelIrisRegist");
        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_CANCEL_IRIS_REGIST;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        return bytes;
    }

    /**
     * 22-byte frame: the token, the type byte at 19, and the index at 20 and 21.
     */
    public byte[] contentGetIrisUser(String token, int index, byte type) {
        MyLog.i(TAG, "contentGetIrisUser");
        int dataLength = 1 + 2 + 16 + 1 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_IRIS_USER;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1 byte
        bytes[count++] = type;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;
        return bytes;
    }

    /**
     * 21-byte frame: the token, then the two-byte big-endian index, with FUNC_DEL_IRIS_USER as the
     * function byte.
     */
    public byte[] contentDeleteIrisUser(String token, int index) {

        MyLog.i(TAG, "contentDeleteIrisUser");

        int dataLength = 1 + 2 + 16 + 2;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_DEL_IRIS_USER;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //2 byte
        bytes[count++] = (byte) (index >> 8);
        bytes[count++] = (byte) index;
        return bytes;
    }


    /**
     * Token-only frame of 19 bytes, with FUNC_SETTINGS_GET_ALL_PARAMS as the function byte.
     */
    public byte[] contentGetLockSettings(String token) {

        MyLog.i(TAG, "contentGetLockSettings");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_GET_ALL_PARAMS;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_GET_POWER_SAVING_MODE as the function byte.
     */
    public byte[] contentGetPowerSavingMode(String token) {

        MyLog.i(TAG, "contentGetPowerSavingMode");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_POWER_SAVING_MODE;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * 20-byte frame whose last byte is 1 for true and 0 for false.
     */
    public byte[] contentSetPowerSavingMode(String token, boolean state) {
        MyLog.i(TAG, "contentSetPowerSavingMode");
        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SET_POWER_SAVING_MODE;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        if (state) {
            bytes[count++] = (byte) 1;
        } else {
            bytes[count++] = (byte) 0;
        }
        return bytes;
    }

    /**
     * 20-byte frame whose last byte is 1 for true and 0 for false, with
     * FUNC_SETTINGS_SET_PSD_MULTI as the function byte.
     */
    public byte[] contentSetPsdMulti(String token, boolean state) {

        MyLog.i(TAG, "contentSetPsdMulti");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_PSD_MULTI;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        if (state) {
            bytes[count++] = (byte) 1;
        } else {
            bytes[count++] = (byte) 0;
        }
        return bytes;
    }

    /**
     * 20-byte frame ending in value cast to one byte. Only the low 8 bits survive, so 257 is sent
     * as 1 and -1 as 0xFF.
     */
    public byte[] contentSetInclinedTongueReleaseLevel(String token, int value) {

        MyLog.i(TAG, "contentSetInclinedTongueReleaseLevel");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RELEASE_LEVEL;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) value;
        return bytes;
    }

    /**
     * 23-byte frame with payload length 20, ending in value as four big-endian bytes.
     */
    public byte[] contentSetAutoLock(String token, int value) {
        MyLog.i(TAG, "contentSetAutoLock");

        int dataLength = 1 + 2 + 16 + 4;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_AUTO_LOCK;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 4byte
        bytes[count++] = (byte) (value >> 24);
        bytes[count++] = (byte) (value >> 16);
        bytes[count++] = (byte) (value >> 8);
        bytes[count++] = (byte) value;
        return bytes;
    }


    /**
     * 20-byte frame whose last byte is 1 for true and 0 for false, with
     * FUNC_SETTINGS_SET_BODY_SENSOR as the function byte.
     */
    public byte[] contentSetBodySensor(String token, boolean state) {
        MyLog.i(TAG, "contentSetBodySensor");
        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_BODY_SENSOR;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        if (state) {
            bytes[count++] = (byte) 1;
        } else {
            bytes[count++] = (byte) 0;
        }
        return bytes;
    }


    /**
     * 20-byte frame ending in the low 8 bits of value.
     */
    public byte[] contentSetSoundLevel(String token, int value) {
        MyLog.i(TAG, "contentSetSoundLevel");
        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_SOUND_LEVEL;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) value;
        return bytes;
    }


    /**
     * 20-byte frame whose last byte is 1 for true and 0 for false, with
     * FUNC_SETTINGS_SET_FACE_STATUS as the function byte.
     */
    public byte[] contentSetFace(String token, boolean state) {
        MyLog.i(TAG, "contentSetFace");
        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_FACE_STATUS;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        if (state) {
            bytes[count++] = (byte) 1;
        } else {
            bytes[count++] = (byte) 0;
        }
        return bytes;

    }

    /**
     * 20-byte frame whose last byte is 1 for true and 0 for false, with
     * FUNC_SETTINGS_SET_SELF_FIRING_LOCK as the function byte.
     */
    public byte[] contentSetSeltFiringLock(String token, boolean state) {
        MyLog.i(TAG, "contentSetSeltFiringLock");
        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_SELF_FIRING_LOCK;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        if (state) {
            bytes[count++] = (byte) 1;
        } else {
            bytes[count++] = (byte) 0;
        }
        return bytes;
    }

    /**
     * 20-byte frame ending in the low 8 bits of value, with FUNC_SETTINGS_SET_ROTATION_DIRECTION
     * as the function byte.
     */
    public byte[] contentSetMotorRotationDirection(String token, int value) {
        MyLog.i(TAG, "contentSetMotorRotationDirection");
        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_ROTATION_DIRECTION;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) value;
        return bytes;

    }

    /**
     * 20-byte frame ending in the low 8 bits of value. Values above 255 wrap, so 256 is sent as 0.
     */
    public byte[] contentSetInclinedTongueResetTime(String token, int value) {
        MyLog.i(TAG, "contentSetInclinedTongueResetTime");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_INCLINED_TONGUE_RESET_TIME;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) value;
        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_SETTINGS_GET_AFTER_DOORBELL as the function byte.
     */
    public byte[] contentGetActionAfterDoorbell(String token) {
        MyLog.i(TAG, "contentGetActionAfterDoorbell");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_GET_AFTER_DOORBELL;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * 20-byte frame ending in the low 8 bits of action.
     */
    public byte[] contentSetActionAfterDoorbell(String token, int action) {
        MyLog.i(TAG, "contentSetActionAfterDoorbell");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_AFTER_DOORBELL;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) action;
        return bytes;
    }


    /**
     * Token-only frame of 19 bytes, with FUNC_GET_ACTIVATION as the function byte.
     */
    public byte[] contentGetActiveStatus(String token) {

        MyLog.i(TAG, "contentGetActiveStatus");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_ACTIVATION;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }


    /**
     * 28-byte frame with payload length 25: the token followed by a 9-byte field for the code
     * converted by Utils.getbytesFromActiveCode.
     */
    public byte[] contentSetActiveStatus(String token, String activeCode) {

        MyLog.i(TAG, "contentSetActiveStatus");

        int dataLength = 1 + 2 + 16 + 9;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SET_ACTIVATION;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 9 byte
        byte[] code = Utils.getbytesFromActiveCode(activeCode);
        // Copies code.length bytes starting at offset 19. A shorter code leaves the rest of the 9
        // bytes zero, and more than 9 bytes make the copy throw ArrayIndexOutOfBoundsException.
        System.arraycopy(code, 0, bytes, count, code.length);
        return bytes;
    }


    /**
     * 23-byte frame with payload length 20: the token, then type and page as single bytes, then
     * pageSize as two big-endian bytes. Page therefore keeps only its low 8 bits, while pageSize
     * keeps 16.
     */
    public byte[] contentGetRecords(String token, int type, int page, int pageSize) {

        MyLog.i(TAG, "contentGetRecords");

        // 3 header bytes + 20 payload bytes (16 token + 1 + 1 + 2).
        int dataLength = 3 + 20;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_RECORD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1byte
        bytes[count++] = (byte) type;
        //1byte
        bytes[count++] = (byte) page;
        //2byte
        bytes[count++] = (byte) (pageSize >> 8);
        // pageSize 20 is written as 0x00, 0x14 at offsets 21 and 22.
        bytes[count++] = (byte) pageSize;
        return bytes;
    }

    /**
     * 20-byte frame ending in the low 8 bits of type, with FUNC_CLEAN_RECORD as the function byte.
     */
    public byte[] contentDeleteAllRecords(String token, int type) {

        MyLog.i(TAG, "contentDeleteAllRecords");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_CLEAN_RECORD;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);

        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        //1byte
        bytes[count++] = (byte) type;
        return bytes;
    }

    /**
     * 20-byte frame whose last byte is 1 for true and 0 for false, with FUNC_SETTINGS_SET_PICK as
     * the function byte.
     */
    public byte[] contentSetPickStatus(String token, boolean state) {

        MyLog.i(TAG, "contentSetPickStatus");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_PICK;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        if (state) {
            bytes[count++] = (byte) 1;
        } else {
            bytes[count++] = (byte) 0;
        }

        return bytes;
    }

    /**
     * 20-byte frame ending in the low 8 bits of type, with FUNC_SETTINGS_SET_LANGUAGE as the
     * function byte.
     */
    public byte[] contentSetLanguage(String token, int type) {

        MyLog.i(TAG, "contentSetLanguage");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_LANGUAGE;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) type;

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_SETTINGS_GET_LANGUAGE as the function byte.
     */
    public byte[] contentGetLanguage(String token) {

        MyLog.i(TAG, "contentGetLanguage");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_GET_LANGUAGE;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * 20-byte frame ending in the low 8 bits of type, with FUNC_SETTINGS_SET_KEEP_OPEN as the
     * function byte.
     */
    public byte[] contentSetKeepOpen(String token, int type) {

        MyLog.i(TAG, "contentSetKeepOpen");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_KEEP_OPEN;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) type;

        return bytes;
    }

    /**
     * 20-byte frame ending in the low 8 bits of type. This is the only builder that also logs its
     * argument.
     */
    public byte[] contentSetMotorTorque(String token, int type) {
        MyLog.i(TAG, "contentSetMotorTorque: value = " + type);
        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SETTINGS_SET_MOTOR_TORQUE;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) type;

        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_GET_VERSION as the function byte.
     */
    public byte[] contentGetVerion(String token) {

        MyLog.i(TAG, "contentGetVerion");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_GET_VERSION;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);

        return bytes;
    }

    /**
     * 20-byte frame whose last byte is fixed at 1. It shares its function byte with the next
     * method, which sends 0 instead, so only that final byte tells the two requests apart.
     */
    public byte[] contentRequestTuyaApMode(String token) {

        MyLog.i(TAG, "contentRequestTuyaApMode");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) 1;
        return bytes;
    }

    /**
     * Same frame as the previous method with the final byte fixed at 0.
     */
    public byte[] contentRequestTuyaEzMode(String token) {

        MyLog.i(TAG, "contentRequestTuyaEzMode");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SET_TUYA_SETWIFI_MODE;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = (byte) 0;
        return bytes;
    }

    /**
     * Token-only frame of 19 bytes, with FUNC_SET_TUYA_WBRU_INTO_VIDEO as the function byte.
     */
    public byte[] contentRequestTuyaVideoMode(String token) {

        MyLog.i(TAG, "contentRequestTuyaVideoMode");

        int dataLength = 1 + 2 + 16;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SET_TUYA_WBRU_INTO_VIDEO;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        return bytes;
    }

    /**
     * 20-byte frame ending in the caller's byte, written unchanged at offset 19.
     */
    public byte[] contentNotificationGwBinding(String token, byte data) {

        MyLog.i(TAG, "contentNotificationGwBinding");

        int dataLength = 1 + 2 + 16 + 1;
        int count = 0;
        byte[] bytes = new byte[dataLength];
        //1 byte
        bytes[count++] = ConstantValue.FUNC_SET_NOTIFICATION_BINDING;
        //2 byte
        bytes[count++] = (byte) (dataLength - 3 >> 8);
        bytes[count++] = (byte) (dataLength - 3);
        //16 byte
        byte[] bytesToken = Utils.tokenToByte(token);
        System.arraycopy(bytesToken, 0, bytes, count, 16);
        count += 16;
        // 1byte
        bytes[count++] = data;
        return bytes;
    }
}
