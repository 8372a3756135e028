/*
 * Home screen that only inflates activity_home. The order list, its controls and the
 * get_order_fragment fragment all come from that layout, so every other setup hook stays empty.
 */
package com.fenrimex.team.runingman.activity;

import android.os.Bundle;

import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.base.BaseActivity;

/**
 * 首页，承载抢单列表 GetOrderFragment
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void getIntentData(Bundle savedInstanceState) {

    }

    @Override
    protected void loadXml() {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void registerListener() {

    }
}
