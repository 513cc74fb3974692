/*
 * Singleton that joins the payloads of successive notification packets into one buffer. Each
 * packet goes through dealBackData, and a group byte of zero starts a new message. getData then
 * copies out everything gathered so far.
 */
package com.common.bluetooth;

import com.common.utils.MyLog;

import java.util.ArrayList;
import java.util.List;

public class BlueProfileBackData {
    private final String TAG = BlueProfileBackData.class.getSimpleName();
    public List<Byte> dataList = new ArrayList<>();
    public int dataLen = 0;
    private byte dataType;

    private static class newInstance{
        private static BlueProfileBackData instance = new BlueProfileBackData();
    }
    public static BlueProfileBackData getInstance(){
        return newInstance.instance;
    }

    private BlueProfileBackData(){

    }

    public  int dealBackData(byte[] value){
        byte group = value[2];
        if(group == (byte)0x00){
            dataList.clear();
            dataType = value[4];
            // Big-endian 16-bit length from bytes 5 and 6, e.g. 0x01, 0x20 gives 256 + 32 = 288.
            dataLen = ((value[5] & 0xFF) << 8) + (value[6] & 0xFF);
            MyLog.w(TAG,"dataType=" + dataType + " dataLen=" + dataLen);
            for (int i = 7 ; i < value.length;i++ )
                dataList.add(value[i]);
        }
        else{
            for (int i = 4 ; i < value.length;i++ )
                dataList.add(value[i]);
        }
        MyLog.d(TAG,"dataList=" + dataList);
        // The byte is sign-extended, so a group of 0x80 or above comes back negative.
        return group;

    }

    public  byte[] getData(){
        byte[] b = new byte[dataList.size()];
        Byte[] temp = dataList.toArray(new Byte[0]);
        for (int i = 0; i < temp.length; i++) {
            b[i] = temp[i];
        }
        return b;
    }

    public byte getDataType(){
        return dataType;
    }


}
