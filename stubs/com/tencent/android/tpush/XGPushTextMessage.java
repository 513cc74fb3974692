// Stand-in for the Tencent push (TPNS) XGPushTextMessage (the app only names the type).
package com.tencent.android.tpush;

public class XGPushTextMessage {
}
