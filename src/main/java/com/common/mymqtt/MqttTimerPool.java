/*
 * Keeps named java.util.Timer objects so that registering a timer under a key cancels and replaces
 * whatever timer that key already held. A key list and a key-to-timer map are updated together
 * under the instance lock, and the overloads without a key all use one fixed default key. clear
 * cancels every held timer, and release also drops the shared instance so the next getInstance
 * builds a fresh pool.
 */
package com.common.mymqtt;

import com.common.utils.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class MqttTimerPool {

    private final String TAG = MqttTimerPool.class.getSimpleName();
    private static final String KEY_DEFALT = "defalt";
    /**
     * Created lazily by getInstance; the constructor is public, so separate pools can also exist
     * beside this one.
     */
    private static MqttTimerPool instance;

    public static MqttTimerPool getInstance(){
        if(instance == null){
            instance = new MqttTimerPool();
        }
        return instance;
    }

    public MqttTimerPool(){
        init();
    }

    private HashMap<String ,Timer> timerPool;
    /**
     * Mirrors the map's keys in insertion order; remove finds a key's position here and then
     * deletes it from both collections.
     */
    private ArrayList<String> timerKeys = null;

    private void init(){
        timerPool = new HashMap<>();
        timerKeys = new ArrayList<>();
    }

    public void add(Timer timer){
        add(KEY_DEFALT,timer);
    }

    public void remove(){
        remove(KEY_DEFALT);
    }

    /**
     * Calling remove first cancels any earlier timer under the same key, so each key appears once
     * in the list and only the newest timer stays live.
     */
    public synchronized void add(String key,Timer timer){
        remove(key);
        timerKeys.add(key);
        timerPool.put(key,timer);
        MyLog.i(TAG,"add key:"+key);
    }

    /**
     * A key that is not in the list returns early without cancelling anything or touching the map.
     */
    public synchronized void remove(String key){
        if(key == null){
            return;
        }
        int pos = -1;
        for(int i = 0 ;i<timerKeys.size();i++){
            if(timerKeys.get(i).contentEquals(key)){
                pos = i;
                break;
            }
        }
        if(pos == -1 || pos>=timerKeys.size()){
            return;
        }


        Timer timer = timerPool.get(key);
        if(timer != null){
            timer.cancel();
        }
        timerPool.remove(key);
        timerKeys.remove(pos);
        MyLog.i(TAG,"remove key:"+key);
    }

    public synchronized void clear(){
        for(String tmpKey:timerKeys){
            Timer timer = timerPool.get(tmpKey);
            if(timer != null){
                timer.cancel();
            }
        }

        timerPool.clear();
        timerKeys.clear();
    }

    public void release(){
        clear();
        timerKeys = null;
        timerPool = null;
        instance = null;
    }

}
