/*
 * Shows one decrypted image full screen; the intent supplies the file location, a key string and a
 * rotation, and a tap on the image closes the screen.
 */
package com.common.activity;

import android.os.Bundle;
import android.view.View;

import com.common.R;
import com.common.view.HjjdDecryptImageView;

public class TuyaPicActivity extends BaseActivity{
    private String fileUrl = null;
    private String fileKey = null;
    private int angle;
    private HjjdDecryptImageView decryptImageView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuya_pic);
        fileUrl = getIntent().getStringExtra("file_url");
        fileKey = getIntent().getStringExtra("file_key");
        // Only 90, 180 and 270 are kept; any other value, including a missing extra, becomes 0, so
        // 45 gives 0.
        int tempAngle = getIntent().getIntExtra("angle",0);
        switch (tempAngle) {
            case 90:
                angle = 90;
                break;
            case 180:
                angle = 180;
                break;
            case 270:
                angle = 270;
                break;
            default:
                angle =0;
                break;
        }
        decryptImageView = findViewById(R.id.decrypt_image_view);
        // The key string is passed as its bytes in the platform's default charset.
        decryptImageView.setImageURI(fileUrl,fileKey.getBytes(),angle);
        decryptImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
