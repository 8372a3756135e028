/*
 * Lets the user set a new password from the mobile number and key passed in the launching Intent.
 * The confirm button checks both password fields and then posts mobile, key and password to the
 * server. On a reply whose code is 1, it stores the mobile and password in the default
 * SharedPreferences under "login" and "pwd", posts a FinishEvent carrying both, and finishes; any
 * other code shows the server's msg. registerListener needs initView to have run first, because
 * the listeners use the views found there.
 */
package com.fenrimex.team.runingman.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.base.BaseActivity;
import com.fenrimex.team.runingman.bean.FinishEvent;
import com.fenrimex.team.runingman.utils.ProgressDialogHandle;
import com.fenrimex.team.runingman.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

public class SetPwdActivity extends BaseActivity {

    private EditText etPwd;
    private EditText etAgain;
    private String key;
    private String mobile;
    private Dialog dialog;
    private Button btnEnsure;
    private ImageView ivBack;
    private Intent intent;
    private SharedPreferences sp;

    @Override
    protected void getIntentData(Bundle savedInstanceState) {
        // getStringExtra returns null when the caller set no such extra, and these values are sent
        // to the server unchanged.
        key = getIntent().getStringExtra("key");
        mobile = getIntent().getStringExtra("mobile");
    }

    @Override
    protected void loadXml() {
        setContentView(R.layout.activity_set_pwd);
    }

    @Override
    protected void initView() {
        ivBack = (ImageView) findViewById(R.id.activity_forget_iv_back);
        etPwd = (EditText) findViewById(R.id.activity_set_et_pwd);
        etAgain = (EditText) findViewById(R.id.activity_set_et_again);
        // One progress dialog is made here and reused: onBefore shows it, and onError and
        // onResponse dismiss it.
        dialog = ProgressDialogHandle.getProgressDialog(this, null);
        btnEnsure = (Button) findViewById(R.id.activity_set_btn_ensure);
    }


    @Override
    protected void initData() {

    }

    @Override
    protected void registerListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, and the first failure shows its toast and returns, so
                // only one message appears per tap. For example, "abc" typed twice passes the
                // empty and match checks but fails the length check.
                if (etPwd == null || "".equals(etPwd.getText().toString())){
                    showShortToast("密码不得为空");
                    return;
                }

                if (etAgain == null || "".equals(etAgain.getText().toString())){
                    showShortToast("请再次输入密码");
                    return;
                }

                if (!etPwd.getText().toString().equals(etAgain.getText().toString())){
                    showShortToast("两次输入的密码不一致");
                    return;
                }
                // Only the plain space character is rejected, because each char is compared with "
                // ". A tab or other whitespace passes.
                String pwd = etPwd.getText().toString();
                char str[] = pwd.toCharArray();
                for (int i = 0; i < pwd.length(); i++) {
                    char c = str[i];
                    if (String.valueOf(c).equals(" ")) {
                        showShortToast("密码不得输入空格");

                        return;
                    }
                }

                // Length is counted in chars after the space check, so "12345" is refused and
                // "123456" goes on to the request.
                if (pwd.length() < 6) {
                    showShortToast("密码不得少于6位");
                    return;
                }

                forgetAction();

            }
        });
    }

    private void forgetAction() {
        String path = "https://www.server.example/server.php/api/password";
        // Sends mobile, key and the current password text as form parameters; the callbacks run
        // the dialog and the result handling.
        OkHttpUtils.post().url(path)
                .addParams("mobile", mobile)
                .addParams("key", key)
                .addParams("pwd",etPwd.getText().toString())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        if (dialog != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        ToastUtils.showToast(SetPwdActivity.this, "找回密码失败，请检查网络连接");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // The body is parsed as a JSON object, and only a code of 1 counts as
                        // success.
                        JSONObject obj = JSONObject.parseObject(response);
                        if (obj.getIntValue("code") == 1) {
                            //存入sp
                            sp = PreferenceManager.getDefaultSharedPreferences(SetPwdActivity.this);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("login", mobile);
                            editor.putString("pwd", etPwd.getText().toString());
                            // commit writes synchronously, so the new login and password are
                            // stored before the event is posted and the activity finishes.
                            editor.commit();

                            ToastUtils.showToast(SetPwdActivity.this, "密码找回成功");
                            // Subscribers get the mobile and new password in the event.
                            EventBus.getDefault().post(new FinishEvent(mobile,etPwd.getText().toString()));
                            finish();
                        } else {
                            ToastUtils.showToast(SetPwdActivity.this, obj.getString("msg"));
                        }
                    }
                });
    }
}
