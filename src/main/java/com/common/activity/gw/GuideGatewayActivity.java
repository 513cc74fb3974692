/*
 * Shows a looping frame animation that guides the user through setting up a gateway. Pressing OK
 * stops it, opens ScanGatewayActivity and passes the isUpdateWifi flag on, then closes this
 * screen.
 */
package com.common.activity.gw;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.common.R;
import com.common.activity.BaseActivity;
import com.common.utils.AnimationsContainer;

public class GuideGatewayActivity extends BaseActivity implements OnClickListener {

	private Button okBtn = null;
	private Button backBtn = null;

	private ImageView gwBandingImage = null;

	private AnimationsContainer.FramesSequenceAnimation animation;
	/**
	 * Passed through unchanged from the launching intent to the scan screen.
	 */
	private boolean isUpdateWifi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidegateway);
		isUpdateWifi = getIntent().getBooleanExtra("isUpdateWifi", false);
		initView();
	}

	private void initView() {
		okBtn = (Button) findViewById(R.id.btn_ok);
		backBtn = (Button) findViewById(R.id.btn_back);
		gwBandingImage = (ImageView) findViewById(R.id.imageview_gw_banding);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int w = size.x;
		int h = size.y;
		// Square side capped by half the screen height. Example w=1080, h=1920: wHind=960,
		// wMin=960, margin=960/15*2=128, side 832.
		int wHind = h / 2;
		int wMin = w < wHind ? w : wHind;
		int margin = wMin / 15 * 2;
		wMin -= margin;
		LayoutParams layoutParams = (LayoutParams) gwBandingImage
				.getLayoutParams();
		layoutParams.width = wMin;
		layoutParams.height = wMin;
		gwBandingImage.setLayoutParams(layoutParams);

		// Built once from the gw_animal_arr frame array, then started only if it is not already
		// running.
		if (animation == null) {
			animation = AnimationsContainer.getInstance(R.array.gw_animal_arr,
					10).createProgressDialogAnim(gwBandingImage);
		}

		startAnimation();

		okBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	// 启动动画
	private void startAnimation() {
		if (!animation.isRunning()) {
			animation.start();
		}
	}

	// 终止动画
	private void stopAnimation() {
		if (animation.isRunning()) {
			animation.stop();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			// Stopped before leaving so frames stop updating the image.
			stopAnimation();
			Intent intent = new Intent(GuideGatewayActivity.this,
					ScanGatewayActivity.class);
			intent.putExtra("isUpdateWifi", isUpdateWifi);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the animation if it is still running when the screen is destroyed.
		stopAnimation();
	}
}
