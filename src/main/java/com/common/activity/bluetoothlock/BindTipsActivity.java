/*
 * Bind hint screen that shows a square image sized to the display. OK forwards the gateway address
 * it received to ScanLockActivity and closes, and back just closes.
 */
package com.common.activity.bluetoothlock;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.R;
import com.common.activity.BaseActivity;

public class BindTipsActivity extends BaseActivity implements View.OnClickListener {
	
	private Button okBtn=null;
	private ImageView  bindImage=null;
	private Button backBtn=null;
	private String gwAddr=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_tips);
		// Passed on unchanged to ScanLockActivity, and may be null if the extra is absent.
		gwAddr=getIntent().getStringExtra("gwAddr");
		initView();
	}
	
	private void initView(){
		okBtn=(Button) findViewById(R.id.btn_ok);
		bindImage=(ImageView) findViewById(R.id.image_bind);
		backBtn=(Button) findViewById(R.id.btn_back);
		okBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		setImageWH(bindImage);
	}
	
	private void setImageWH(ImageView iv){
		//得到屏幕的宽高
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
			    display.getSize(size);
			    int width = size.x;
			    int height = size.y;
			    
			    // rh takes the smaller of the width and half the height, then subtracts two fifths
			    // of it. For example, on 1080x1920 half the height is 960, 960/5*2 = 384, so rh =
			    // 576.
			    int rh=(width>=height/2?height/2:width)-(width<height/2?width:height/2)/5*2;
			    int rw=(height/2)/2;
			    RelativeLayout.LayoutParams paramsl=(RelativeLayout.LayoutParams) iv.getLayoutParams();
			    // Width and height both use rh, so the image is square.
			    paramsl.width=rh;
			    paramsl.height=rh;
			    iv.setLayoutParams(paramsl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_ok:
			//去扫描蓝牙锁
			Intent intent=new Intent(BindTipsActivity.this, ScanLockActivity.class);
			intent.putExtra("gwAddr", gwAddr);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
		
	}

}
