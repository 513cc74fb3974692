/*
 * Shows three expandable question-and-answer rows and a link to the feedback screen. Clicking a
 * row header flips that row's flag, swaps its arrow image between up_open and end_open, and shows
 * or hides its answer panel. The three rows do not affect each other.
 */
package com.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.common.R;

/**
 * 常见问题
 *
 */
public class CommonProblemActivity extends BaseActivity implements View.OnClickListener{

	private final String TAG = CommonProblemActivity.class.getSimpleName();
	// views
	private RelativeLayout feedbackRl = null;
	private Button backBtn = null;
	private RelativeLayout problem1Rl = null;
	private RelativeLayout content1Rl = null;
	private View view1 = null;
	private RelativeLayout problem2Rl = null;
	private RelativeLayout content2Rl = null;
	private View view2 = null;
	private RelativeLayout problem3Rl = null;
	private RelativeLayout content3Rl = null;
	private View view3 = null;

	// variable
	private boolean isCheckedUnchecked1 = false;
	private boolean isCheckedUnchecked2 = false;
	private boolean isCheckedUnchecked3 = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_common_problem);
		
		feedbackRl = (RelativeLayout) findViewById(R.id.rl_feedback);
		backBtn = (Button) findViewById(R.id.btn_back);
		problem1Rl = (RelativeLayout) findViewById(R.id.rl_problem_1);
		content1Rl = (RelativeLayout) findViewById(R.id.rl_content_1);
		view1 = findViewById(R.id.view_1);
		problem2Rl = (RelativeLayout) findViewById(R.id.rl_problem_2);
		content2Rl = (RelativeLayout) findViewById(R.id.rl_content_2);
		view2 = findViewById(R.id.view_2);
		problem3Rl = (RelativeLayout) findViewById(R.id.rl_problem_3);
		content3Rl = (RelativeLayout) findViewById(R.id.rl_content_3);
		view3 = findViewById(R.id.view_3);
		
		backBtn.setOnClickListener(this);
		feedbackRl.setOnClickListener(this);
		problem1Rl.setOnClickListener(this);
		problem2Rl.setOnClickListener(this);
		problem3Rl.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the view id, because this activity is the single listener for the back
		// button, the feedback row and the three headers.
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_feedback:
			startActivity(new Intent(this,FeedbackActivity.class));
			break;
		case R.id.rl_problem_1:
			if(isCheckedUnchecked1){
				isCheckedUnchecked1 = false;
				// Context.getDrawable(int) needs API level 21 or later.
				view1.setBackground(getDrawable(R.mipmap.end_open));
				content1Rl.setVisibility(View.GONE);
			}else{
				isCheckedUnchecked1 = true;
				view1.setBackground(getDrawable(R.mipmap.up_open));
				content1Rl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_problem_2:
			if(isCheckedUnchecked2){
				isCheckedUnchecked2 = false;
				view2.setBackground(getDrawable(R.mipmap.end_open));
				content2Rl.setVisibility(View.GONE);
			}else{
				isCheckedUnchecked2 = true;
				view2.setBackground(getDrawable(R.mipmap.up_open));
				content2Rl.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_problem_3:
			if(isCheckedUnchecked3){
				isCheckedUnchecked3 = false;
				view3.setBackground(getDrawable(R.mipmap.end_open));
				content3Rl.setVisibility(View.GONE);
			}else{
				isCheckedUnchecked3 = true;
				view3.setBackground(getDrawable(R.mipmap.up_open));
				content3Rl.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
}
