/*
 * Collects a store application and submits it. loadXml binds views through ButterKnife and
 * registers on EventBus, and onDestroy unregisters. The address label is filled by AddressEvent
 * after the address row opens ChooseAreaActivity. initData builds the province/city/district lists
 * from CityDataHelper on a worker thread, then configures the picker on the UI thread and sets
 * is_load. Until then, tapping the city row only shows a toast. Choosing from the picker fills
 * str_pro, str_city and str_area, which check() sends with the stored token once every field
 * passes validation.
 */
package com.fenrimex.team.runingman.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPickerView;
import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.base.BaseActivity;
import com.fenrimex.team.runingman.bean.AddressEvent;
import com.fenrimex.team.runingman.dbutils.CityDataHelper;
import com.fenrimex.team.runingman.model.CityModel;
import com.fenrimex.team.runingman.model.DistrictModel;
import com.fenrimex.team.runingman.model.ProvinceModel;
import com.fenrimex.team.runingman.utils.ProgressDialogHandle;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ShangjiaActivity extends BaseActivity {


    @InjectView(R.id.activity_change_iv_back)
    ImageView back;
    @InjectView(R.id.ly_city)
    LinearLayout ly_city;
    @InjectView(R.id.ly_address)
    LinearLayout ly_address;
    @InjectView(R.id.tv_address)
    TextView tv_address;
    @InjectView(R.id.tv_city)
    TextView tv_city;
    @InjectView(R.id.edit_stroe)
    EditText edit_stroe;
    @InjectView(R.id.edit_name)
    EditText edit_name;
    @InjectView(R.id.edit_id)
    EditText edit_id;
    @InjectView(R.id.edit_sosname)
    EditText edit_sosname;
    @InjectView(R.id.edit_sosmobile)
    EditText edit_sosmobile;
    @InjectView(R.id.btn_check)
    Button btn_check;
    /**
     * These three are set only by the picker listener and stay null until a choice is made. The
     * submit checks only the city label, not these.
     */
    private String str_pro;
    private String str_city;
    private String str_area;
    private SQLiteDatabase db;
    private CityDataHelper dataHelper;
    /**
     * These hold whatever the last query in initDatas returned; after loading, only the options
     * lists are used.
     */
    private List<ProvinceModel> provinceDatas = new ArrayList<>();
    private List<CityModel> cityDatas = new ArrayList<>();
    private List<DistrictModel> districtDatas = new ArrayList<>();
    private OptionsPickerView pvOptions;
    /**
     * Parallel lists indexed by picker position: options1Items[i] is province i,
     * options2Items[i][j] is its city j, and options3Items[i][j][k] is that city's district k.
     * Picking (2,0,3) reads the third province, its first city and that city's fourth district.
     */
    private ArrayList<String> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    private Dialog dialog;
    /**
     * Set to true only on the UI thread after loadArea, and read only in a click handler, which
     * also runs on the UI thread.
     */
    private boolean is_load = false;
    @Override
    protected void getIntentData(Bundle savedInstanceState) {

    }

    @Override
    protected void loadXml() {
        setContentView(R.layout.activity_shangjia);
        // inject must follow setContentView, since the views are looked up in the layout just set.
        // The register here pairs with the unregister in onDestroy.
        ButterKnife.inject(this);
        EventBus.getDefault().register(this);
        dialog= ProgressDialogHandle.getProgressDialog(this,null);
    }

    /**
     * With the default thread mode, EventBus delivers the event on the thread that posted it. A
     * null event leaves the label unchanged.
     */
    @Subscribe
    public void onEventMainThread(AddressEvent addressEvent){
        if (addressEvent!=null) tv_address.setText(addressEvent.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        // The picker is created on the UI thread before the worker starts, so loadArea can
        // configure it later.
        pvOptions = new OptionsPickerView(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loading is delayed 100 ms. An interrupt is only logged, and loading
                    // continues.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The lists are filled off the UI thread and handed to the picker only inside
                // runOnUiThread.
                initDatas();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadArea();
                        is_load=true;
                    }
                });
            }
        }).start();
    }

    /**
     * For each province it queries the cities by the province CODE, and for each city the
     * districts by the city CODE. A city with no districts still adds an empty list, so positions
     * in the three option lists stay aligned.
     */
    private void initDatas() {
        dataHelper = CityDataHelper.getInstance(getApplicationContext());
        db = dataHelper.openDataBase();
        provinceDatas = dataHelper.getProvice(db);
        for (int i = 0; i < provinceDatas.size(); i++) {
            cityDatas = dataHelper.getCityByParentId(db, provinceDatas.get(i).CODE);
            ArrayList<String> city_item = new ArrayList<>();
            ArrayList<ArrayList<String>> area_item = new ArrayList<>();
            for (int j = 0; j < cityDatas.size(); j++) {
                districtDatas = dataHelper.getDistrictById(db, cityDatas.get(j).CODE);
                ArrayList<String> area_item_item = new ArrayList<>();
                for (int z = 0; z < districtDatas.size(); z++) {
                    area_item_item.add(districtDatas.get(z).NAME);
                }
                city_item.add(cityDatas.get(j).NAME);
                area_item.add(area_item_item);
            }
            // All three adds happen once per province, after its cities are done, so index i
            // matches in every list.
            options3Items.add(area_item);
            options2Items.add(city_item);
            options1Items.add(provinceDatas.get(i).NAME);
        }
    }

    @Override
    protected void registerListener() {

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ly_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so the picker is not covered by it.
                hideSoftKeyboard();
                if (is_load)
                    pvOptions.show();
                else
                    showShortToast("稍等...地址加载中...");
            }
        });

        ly_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShangjiaActivity.this, ChooseAreaActivity.class);
                intent.putExtra("type",1);
                startActivity(intent);
            }
        });


        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first failing check shows its toast and stops. The ID must be exactly 18
                // chars and the contact mobile exactly 11; only length is checked, so a 17-char ID
                // is refused while 18 letters pass. The city and address checks compare the labels
                // with fixed prompt text, so a label still showing its prompt counts as empty.
                if (tv_city.getText().equals("请选择城市服务"))
                    showShortToast("城市不能为空");
                else if (tv_address.getText().toString().equals("请输入地址"))
                    showShortToast("地址不能为空");
                else if (edit_stroe.getText().toString().equals(""))
                    showShortToast("店铺不能为空");
                else if (edit_name.getText().toString().equals(""))
                    showShortToast("姓名不能为空");
                else if (edit_sosmobile.getText().toString().equals(""))
                    showShortToast("联络人手机不能为空");
                else if (edit_sosname.getText().toString().equals(""))
                    showShortToast("联络人不能为空");
                else if (edit_id.getText().toString().equals(""))
                    showShortToast("身份证号不能为空");
                else if (edit_id.getText().toString().length()!=18)
                    showShortToast("请输入正确的身份证号");
                else if (edit_sosmobile.getText().toString().length()!=11)
                    showShortToast("请输入正确的手机号");
                else
                    check();

            }
        });
    }

    /**
     * The token comes from default SharedPreferences, or an empty string if none is stored. A
     * reply code of 1 shows the success toast and finishes; any other code shows the server's msg.
     */
    private void check() {
        String url = "https://www.server.example/server.php/knight/supplier/verify";
        OkHttpUtils.post()
                .addParams("token", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token", ""))
                .addParams("province", str_pro)
                .addParams("city", str_city)
                .addParams("district", str_area)
                .addParams("address", tv_address.getText().toString())
                .addParams("store_name", edit_stroe.getText().toString())
                .addParams("real_name", edit_name.getText().toString())
                .addParams("identify_no", edit_id.getText().toString())
                .addParams("contact_people", edit_sosname.getText().toString())
                .addParams("contact_mobile", edit_sosmobile.getText().toString())
                .url(url)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        if (dialog!=null) dialog.show();
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        showShortToast("认证失败，请检查网络连接");
                        if (dialog!=null) dialog.dismiss();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        if (dialog!=null) dialog.dismiss();
                        JSONObject obj = JSONObject.parseObject(response);
                        if (obj.getIntValue("code") == 1) {
                            showShortToast("提交成功,请等待审核");
                            finish();
                        }else{
                            showShortToast(obj.getString("msg"));
                        }
                    }
                });
    }

    //隐藏键盘的方法
    protected void hideSoftKeyboard() {

        // Skipped when the window's soft input mode equals SOFT_INPUT_STATE_HIDDEN. Otherwise it
        // hides the keyboard using the focused view's window token.
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private void loadArea() {
        // true links the three columns, so the city and district columns follow the chosen
        // province and city. Cycling is off in all columns, and the starting selection is the
        // first entry of each.
        pvOptions.setPicker(options1Items, options2Items, options3Items, true);
        pvOptions.setTitle("选择城市");
        pvOptions.setCyclic(false, false, false);
        pvOptions.setSelectOptions(0, 0, 0);
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // Names are joined with no separator, so province "A", city "B" and district "C"
                // show as "ABC".
                String tx = options1Items.get(options1)
                        + options2Items.get(options1).get(option2)
                        + options3Items.get(options1).get(option2).get(options3);
                str_pro = options1Items.get(options1);
                str_city = options2Items.get(options1).get(option2);
                str_area = options3Items.get(options1).get(option2).get(options3);
                tv_city.setText(tx);
            }
        });
    }
}
