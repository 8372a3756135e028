/*
 * Lets the user type an address. On confirm it posts the address on the default EventBus as an
 * AddressEvent and closes the page. Empty or blank input only shows a toast. The back arrow
 * behaves like the system back key.
 */
package com.fenrimex.team.runingman.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.base.BaseActivity;
import com.fenrimex.team.runingman.bean.AddressEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择地址，确定后以 AddressEvent 发回
 */
public class ChooseAreaActivity extends BaseActivity {

    private EditText etAddress;

    @Override
    protected void getIntentData(Bundle savedInstanceState) {

    }

    @Override
    protected void loadXml() {
        setContentView(R.layout.activity_choose_area);
    }

    @Override
    protected void initView() {
        etAddress = (EditText) findViewById(R.id.et_address);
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
        findViewById(R.id.btn_ensure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input made only of spaces counts as empty and is refused.
                String address = etAddress.getText().toString().trim();
                if (address.isEmpty()) {
                    showShortToast("请输入地址");
                    return;
                }
                // Posting comes before finish, so the event is sent while this page is still open;
                // only subscribers registered on the default bus receive it.
                EventBus.getDefault().post(new AddressEvent(address));
                finish();
            }
        });
    }
}
