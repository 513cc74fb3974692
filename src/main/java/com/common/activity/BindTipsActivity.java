/*
 * Shows a binding-tips screen with two buttons. Back closes it, while OK opens ScanLockActivity
 * with the gwAddr extra taken from this activity's own intent, which may be null, and then
 * finishes.
 */
package com.common.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.activity.bluetoothlock.ScanLockActivity;

public class BindTipsActivity extends BaseActivity implements View.OnClickListener {
	private Button okBtn;
	private ImageView bindImage = null;
	private Button backBtn = null;
	private String gwAddr = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bind_tips);
		
		initView();

	}

	private void initView() {
		okBtn = (Button) findViewById(R.id.btn_ok);
		backBtn = (Button) findViewById(R.id.btn_back);
		
		gwAddr = getIntent().getStringExtra("gwAddr");

		okBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	/**
	 * The image side is the smaller of screen width and half the screen height, minus two fifths
	 * of it. Example: for 1080x1920, the values are 1080 and 960, giving 960 - 384 = 576, so the
	 * image is 576x576. The image's parent must be a RelativeLayout.
	 */
	private void setImageWH(ImageView img) {
		int w;
		int h;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);
		w = size.x;
		h = size.y / 2;

		// 取屏幕宽度与半屏高度中的较小值，再减去其2/5，作为图片的宽高
		int m = w < h ? w : h;
		w = (w < h ? w : h) - m / 5 * 2;

		h = h / 2;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img
				.getLayoutParams();
		params.width = w;
		params.height = w;

		img.setLayoutParams(params);
	}
	
	@Override
	public void onClick(View v) {
		int k = v.getId();
		if (k == R.id.btn_back) {
			finish();
		} else if (k == R.id.btn_ok) {
			Intent intent = new Intent(this, ScanLockActivity.class);
			intent.putExtra("gwAddr", gwAddr);
			startActivity(intent);
			finish();
		}
	}

}
