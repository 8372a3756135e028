/*
 * Base for the simple pages. It inflates activity_info, fills the title and info text views from
 * the subclass's title() and info(), and wires the back arrow to onBackPressed. A subclass
 * supplies only those two strings.
 */
package com.fenrimex.team.runingman.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.base.BaseActivity;

/**
 * 只有返回箭头、标题和传入信息的简单页面
 */
public abstract class InfoActivity extends BaseActivity {

    /** 页面标题 */
    protected abstract String title();

    /** 页面显示的传入信息 */
    protected abstract String info();

    @Override
    protected void getIntentData(Bundle savedInstanceState) {

    }

    @Override
    protected void loadXml() {
        setContentView(R.layout.activity_info);
    }

    /**
     * Runs after loadXml in BaseActivity's fixed order, so both text views already exist. A null
     * from info() shows as an empty view.
     */
    @Override
    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(title());
        ((TextView) findViewById(R.id.tv_info)).setText(info());
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void registerListener() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
