/*
 * Login page titled 登录 with an empty info text.
 */
package com.fenrimex.team.runingman.activity;

/**
 * 登录页面（登录服务不在本项目中）
 */
public class LoginActivity extends InfoActivity {

    @Override
    protected String title() {
        return "登录";
    }

    @Override
    protected String info() {
        return "";
    }
}
