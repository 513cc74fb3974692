package com.common.activity.tuyatemppsd;

import com.common.activity.BaseActivity;

/**
 * 涂鸦智能 失效的临时密码列表
 */
public class TuyaInvalidPsdListActivity extends BaseActivity {
}
