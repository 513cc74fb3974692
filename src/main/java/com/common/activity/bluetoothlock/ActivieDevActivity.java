/*
 * Checks the typed code locally, sends it to the connected lock through BlueProfile and the base
 * class's sendMessage, and reads the lock's status byte in handlerBackMsg. A waiting dialog stays
 * up from the send until a reply arrives. A timeout only shows a toast, while a closed Bluetooth
 * adapter or a lost connection closes the screen.
 */
package com.common.activity.bluetoothlock;

import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.common.R;
import com.common.activity.BlueBaseActivity;
import com.common.bluetooth.BlueProfile;
import com.common.bluetooth.BlueProfileBackData;
import com.common.config.ConstantValue;
import com.common.config.ErrorCode;
import com.common.config.RunStatus;
import com.common.utils.MyLog;
import com.common.utils.SpUtils;

/**
 * Lock activation. Shows the barcode the lock reported (extra "barcode"); the user enters the
 * activation code that belongs to it, which goes to the lock with SET_ACTIVATION (0x98). On
 * success the code is kept under the barcode (offered again next time) and RESULT_OK is returned.
 */
public class ActivieDevActivity extends BlueBaseActivity implements View.OnClickListener {

    private final String TAG = ActivieDevActivity.class.getSimpleName();
    /** SET_ACTIVATION carries at most 9 code bytes. */
    private static final int MAX_CODE_LEN = 9;
    private Button backBtn = null;
    private Button okBtn = null;
    private TextView barcodeTv = null;
    private EditText codeEt = null;
    private String barcode;
    /**
     * Kept from the send so that a successful reply stores exactly the code that was sent.
     */
    private String activeCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activie_dev);
        barcode = getIntent().getStringExtra("barcode");

        initView();
        // A timeout only shows a toast; the code is not sent again.
        sendMsgTimeoutCallback = new SendMsgTimeoutCallback() {
            @Override
            public void sendMsgTimeout() {
                showToast(ActivieDevActivity.this, getString(R.string.time_out));
            }
        };
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        okBtn = (Button) findViewById(R.id.btn_ok);
        barcodeTv = (TextView) findViewById(R.id.tv_barcode);
        codeEt = (EditText) findViewById(R.id.et_active_code);
        barcodeTv.setText(barcode);
        // A code used before for this barcode is offered again.
        String saved = SpUtils.getActiveCode(this, barcode);
        // With no saved code the field stays empty. The cursor goes after a restored code so it
        // can be edited.
        if (saved != null) {
            codeEt.setText(saved);
            codeEt.setSelection(saved.length());
        }
        backBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
    }

    private void sendRequest() {
        // Spaces at either end are trimmed, so input made only of spaces counts as empty. The
        // length limit counts characters of the trimmed text.
        activeCode = codeEt.getText().toString().trim();
        if (activeCode.length() == 0) {
            showToast(this, getString(R.string.input_active_code));
            return;
        }
        if (activeCode.length() > MAX_CODE_LEN) {
            showToast(this, getString(R.string.active_code_too_long));
            return;
        }
        pd.show();
        MyLog.i(TAG, "set active code, barcode=" + barcode);
        // The request is built with the current lock's token, so RunStatus.currentLock must
        // already be set when this runs.
        byte[] contents = BlueProfile.getInstance().contentSetActiveStatus(RunStatus.currentLock.getUserIMEI(), activeCode);
        listBytes = BlueProfile.getInstance().requestData(contents);
        sendMessage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                sendRequest();
                break;
            default:
                break;
        }
    }

    @Override
    public void handlerBackMsg() {
        super.handlerBackMsg();
        byte dataType = BlueProfileBackData.getInstance().getDataType();
        // The dialog is dismissed for any reply, including one of another type that is then
        // ignored.
        if (pd.isShowing()) {
            pd.dismiss();
        }
        if (ConstantValue.FUNC_SET_ACTIVATION != dataType) {
            MyLog.e(TAG, "handlerBackMsg other type " + dataType);
            return;
        }
        MyLog.i(TAG, "FUNC_SET_ACTIVATION status=" + data[0]);
        // Status 0 means the lock accepted the code. Any other value is read unsigned for
        // ErrorCode, so a byte of -1 looks up 255.
        if (data[0] == 0) {
            SpUtils.setActivieCode(this, barcode, activeCode);
            showToast(this, getString(R.string.active_suc));
            setResult(RESULT_OK);
            finish();
        } else {
            showToast(this, ErrorCode.getActiveErrorString(this, data[0] & 0xff));
        }
    }

    private void finishActivityOnUiThread() {
        // runOnUiThread makes finish run on the main thread, whichever thread delivers the
        // Bluetooth callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void blClosed() {
        super.blClosed();
        finishActivityOnUiThread();
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt) {
        super.onDisconnect(gatt);
        finishActivityOnUiThread();
    }

    @Override
    protected void onDestroy() {
        // Clearing the callback keeps a later timeout from showing a toast for a closed screen.
        // The dialog is dismissed so it does not outlive the window.
        sendMsgTimeoutCallback = null;
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }
}
