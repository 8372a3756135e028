/*
 * Gives every page a fixed setup order and a short-toast helper.
 */
package com.fenrimex.team.runingman.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.fenrimex.team.runingman.utils.ToastUtils;

/**
 * 页面模板：onCreate 依次调用 getIntentData、loadXml、initView、initData、registerListener
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, so the intent or saved state is read before any view exists. initView
        // depends on loadXml having set the content view. Listeners are registered last, after
        // data is set up.
        getIntentData(savedInstanceState);
        loadXml();
        initView();
        initData();
        registerListener();
    }

    protected abstract void getIntentData(Bundle savedInstanceState);

    protected abstract void loadXml();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void registerListener();

    public void showShortToast(String text) {
        ToastUtils.showToast(this, text);
    }
}
