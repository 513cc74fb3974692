// Stand-in for the Tencent push (TPNS) XGPushRegisterResult (the app only names the type).
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
