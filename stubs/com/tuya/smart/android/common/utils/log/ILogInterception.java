// Stands in for the cloud SDK (receives the SDK's log lines).
package com.tuya.smart.android.common.utils.log;

public interface ILogInterception {
    void log(int logLevel, String tag, String msg);
}
