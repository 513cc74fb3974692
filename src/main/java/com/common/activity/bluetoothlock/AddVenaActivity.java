/*
 * Two-step guide for adding a vein fingerprint. onCreate sizes both guide images from the screen
 * size. btn_go swaps the first panel for the second, and btn_yes2 opens FingerPrintConfigActivity
 * with "addSuc" set to true and closes this screen.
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
import com.common.activity.BlueBaseActivity;

/**
 * 添加静脉指纹
 */
public class AddVenaActivity extends BlueBaseActivity implements View.OnClickListener {
	
	private RelativeLayout rrVenaLock=null;
	private RelativeLayout rrOpneLock=null;
	private Button btnGo=null;
	private Button btnYesTwo=null;									
	private ImageView imgVnaeLock=null;
	private ImageView imgOpneLock=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_vena);
		rrVenaLock=(RelativeLayout) findViewById(R.id.rr_vena_lock);
		rrOpneLock=(RelativeLayout) findViewById(R.id.rr_opne_lock);
		btnGo=(Button) findViewById(R.id.btn_go);
		btnYesTwo=(Button) findViewById(R.id.btn_yes2);
		imgVnaeLock=(ImageView) findViewById(R.id.img_vnaelock);
		imgOpneLock=(ImageView) findViewById(R.id.img_opnelock);
		setImageWH();
		
		btnGo.setOnClickListener(this);
		btnYesTwo.setOnClickListener(this);
		
	}
	
	//按屏幕尺寸设置两张图片的宽高，高度为屏幕高度一半的三分之一
		private void setImageWH(){
			//得到屏幕的宽高
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
		    display.getSize(size);
		    // These dimensions come from Display.getSize, which gives the display's current width
		    // and height in pixels.
		    int width = size.x;
		    int height = size.y;
		    
		    // Example on 1080x1920: height/2 = 960, and 960/8*2 = 240, so the width is 720 and the
		    // height (imgHeight) is 960/3 = 320. The integer division rounds down before the doubling.
		    int imgWidth=(width>=height/2?height/2:width)-(width<height/2?width:height/2)/8*2;
		    int imgHeight=(height/2)/3;
		    // Both images get the same width and height. The casts require each image's parent to
		    // be a RelativeLayout.
		    RelativeLayout.LayoutParams paramsl=(RelativeLayout.LayoutParams) imgVnaeLock.getLayoutParams();
		    RelativeLayout.LayoutParams paramsl2=(RelativeLayout.LayoutParams) imgOpneLock.getLayoutParams();
		    paramsl.width=imgWidth;
		    paramsl.height=imgHeight;
		    paramsl2.width=imgWidth;
		    paramsl2.height=imgHeight;
		    imgVnaeLock.setLayoutParams(paramsl);
		    imgOpneLock.setLayoutParams(paramsl2);
		}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_go:
			//打开静脉指纹
			rrVenaLock.setVisibility(View.GONE);
			rrOpneLock.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_yes2:
			// "addSuc" is always true here. Finishing removes this guide from the back stack.
			Intent intent2=new Intent(AddVenaActivity.this, FingerPrintConfigActivity.class);
			intent2.putExtra("addSuc", true);
			startActivity(intent2);
			finish();
			break;

		default:
			break;
		}
		
	}
	
	

}
