// Stand-in for the Tencent push (TPNS) XGPushShowedResult (the app only names the type).
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
