/*
 * Immutable pair of mobile number and password, exposed as public final fields.
 */
package com.fenrimex.team.runingman.bean;

/**
 * 密码设置成功后发出，携带新的登录账号和密码
 */
public class FinishEvent {

    public final String mobile;
    public final String pwd;

    public FinishEvent(String mobile, String pwd) {
        this.mobile = mobile;
        this.pwd = pwd;
    }
}
