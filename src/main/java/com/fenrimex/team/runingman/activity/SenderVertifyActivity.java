/*
 * Collects a sender's identity verification (a region chosen from a three-level picker, real name,
 * ID number, emergency contact and phone, plus up to three photos) and posts it as one multipart
 * request. Region names are read from the city database on a worker thread into three nested
 * lists, which loadArea then hands to the picker on the main thread before setting is_load. Each
 * photo button starts PhotoPicker with its own request code, and onActivityResult stores the
 * chosen file path in the matching image field. submit checks the inputs in a fixed order and
 * calls upLoadData only when every check passes; upLoadData reads those paths, the picked region
 * and the text fields.
 */
package com.fenrimex.team.runingman.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.OptionsPickerView;
import com.bumptech.glide.Glide;
import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.base.BaseActivity;
import com.fenrimex.team.runingman.bean.RegionInfo;
import com.fenrimex.team.runingman.dbutils.CityDataHelper;
import com.fenrimex.team.runingman.model.CityModel;
import com.fenrimex.team.runingman.model.DistrictModel;
import com.fenrimex.team.runingman.model.ProvinceModel;
import com.fenrimex.team.runingman.utils.ProgressDialogHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import me.iwf.photopicker.PhotoPicker;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

//发送实名认证
public class SenderVertifyActivity extends BaseActivity {

    static ArrayList<RegionInfo> item1;
    static ArrayList<ArrayList<RegionInfo>> item2 = new ArrayList<>();
    static ArrayList<ArrayList<ArrayList<RegionInfo>>> item3 = new ArrayList<>();

    private RelativeLayout choose_city;
    private TextView city_tv;
    private OptionsPickerView pvOptions;
    private ImageView my_id_img;
    private ImageView my_drive_img;
    private ImageView my_handle_id_img;
    private EditText real_name_et;
    private EditText id_card_et;
    private EditText emergency_contact_et;
    private EditText emergency_mobile_et;
    private Dialog dialog;
    private SharedPreferences sp;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println(System.currentTimeMillis());
            pvOptions.setPicker(item1, item2, item3, true);        //三级选择器
            pvOptions.setCyclic(false, false, false);
            pvOptions.setSelectOptions(0, 0, 0);            //设置默认选中的三级项目
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    //省市区
    private String province = "";
    private String city = "";
    private String district = "";
    private String real_name = "";
    private String id_card = "";
    private String emergency_contact = "";
    private String emergency_mobile = "";
    private List<ProvinceModel> provinceDatas = new ArrayList<>();
    private List<CityModel> cityDatas = new ArrayList<>();
    private List<DistrictModel> districtDatas = new ArrayList<>();

    /**
     * Parallel nested lists indexed the same way. options1Items[i] is a province name,
     * options2Items[i][j] is the name of city j in that province, and options3Items[i][j][z] is
     * the name of district z in that city. A picker selection of (2, 0, 1) therefore reads
     * province 2, its first city and that city's second district.
     */
    private ArrayList<String> options1Items = new ArrayList<String>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<ArrayList<ArrayList<String>>>();

    private boolean is_load = false;
    /**
     * Accepts 15 characters (14 digits and a final letter or digit) or 18 characters (17 digits
     * and a final letter or digit), so a final X passes. Pattern.matches must match the whole
     * trimmed text, so 16 characters or any extra symbol fail.
     */
    public String REGEX_ID_CARD = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";

    /**
     * Each field holds a local file path taken from PhotoPicker, or stays empty until a photo is
     * chosen. submit requires handler_img and positive_img, while upLoadData sends reverse_img
     * only when it is non-empty.
     */
    private String handler_img = ""; //手持身份证
    private String positive_img = ""; //身份证正面
    private String reverse_img = ""; //身份证反面

    //数据库
    private CityDataHelper dataHelper;
    private SQLiteDatabase db;

    @Override
    protected void getIntentData(Bundle savedInstanceState) {

    }

    @Override
    protected void loadXml() {
        setContentView(R.layout.sender_vertify);
        choose_city = (RelativeLayout) findViewById(R.id.choose_city);
        city_tv = (TextView) findViewById(R.id.city_tv);
        my_id_img = (ImageView) findViewById(R.id.my_id_img);
        my_drive_img = (ImageView) findViewById(R.id.my_drive_img);
        my_handle_id_img = (ImageView) findViewById(R.id.my_handle_id_img);
        real_name_et = (EditText) findViewById(R.id.real_name_et);
        id_card_et = (EditText) findViewById(R.id.id_card_et);
        emergency_contact_et = (EditText) findViewById(R.id.emergency_contact_et);
        emergency_mobile_et = (EditText) findViewById(R.id.emergency_mobile_et);
    }

    @Override
    protected void initView() {
        dialog = ProgressDialogHandle.getProgressDialog(this, null);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    // 数据库查询
    private void initDatas() {
        // Runs on the worker thread started in initData. It issues one query for the provinces,
        // one per province for its cities, and one per city for its districts, so the three lists
        // are complete before runOnUiThread gives them to the picker.
        dataHelper = CityDataHelper.getInstance(getApplicationContext());
        db = dataHelper.openDataBase();
        provinceDatas = dataHelper.getProvice(db);
        // For each province, the city names and the per-city district lists are built as new lists
        // and appended at the same index i in all three outputs. This keeps the indexes aligned; a
        // province with no cities still adds empty lists at its index.
        for (int i = 0; i < provinceDatas.size(); i++) {
            cityDatas = dataHelper.getCityByParentId(db, provinceDatas.get(i).CODE);
            ArrayList<String> city_item = new ArrayList<String>();
            ArrayList<ArrayList<String>> area_item = new ArrayList<ArrayList<String>>();
            for (int j = 0; j < cityDatas.size(); j++) {

                districtDatas = dataHelper.getDistrictById(db, cityDatas.get(j).CODE);
                ArrayList<String> area_item_item = new ArrayList<String>();
                for (int z = 0; z < districtDatas.size(); z++) {
                    area_item_item.add(districtDatas.get(z).NAME);
                }
                city_item.add(cityDatas.get(j).NAME);
                area_item.add(area_item_item);
            }
            options3Items.add(area_item);
            options2Items.add(city_item);
            options1Items.add(provinceDatas.get(i).NAME);
        }
    }

    //更新地址
    private String str_pro;
    /**
     * Together with str_pro, these hold the province, city and district names last confirmed in
     * the picker. They stay null until the first selection, which is why submit checks str_pro
     * before anything else; upLoadData sends all three.
     */
    private String str_city;
    private String str_area;

    private void loadArea() {
        // Passes the nested name lists built by initDatas, so the columns take their entries from
        // options1Items, options2Items and options3Items. The same title, setCyclic and
        // setSelectOptions calls follow, so the picker opens on the first entry of each column.
        pvOptions.setPicker(options1Items, options2Items, options3Items, true);        //三级选择器
        pvOptions.setTitle("选择城市");
        pvOptions.setCyclic(false, false, false);
        pvOptions.setSelectOptions(0, 0, 0);            //设置默认选中的三级项目
        //监听确定选择按钮
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = options1Items.get(options1)
                        + options2Items.get(options1).get(option2)
                        + options3Items.get(options1).get(option2).get(options3);
                // The three confirmed indexes address the nested lists directly. For example, (1,
                // 3, 0) gives options1Items[1], options2Items[1][3] and options3Items[1][3][0],
                // which are also joined without separators for city_tv.
                str_pro = options1Items.get(options1);
                str_city = options2Items.get(options1).get(option2);
                str_area = options3Items.get(options1).get(option2).get(options3);
                city_tv.setText(tx);
            }
        });
    }


    @Override
    protected void initData() {
        // Creates the picker on the main thread before the worker starts, so the loadArea call
        // that follows always finds a picker to fill.
        pvOptions = new OptionsPickerView<>(this);

        // The region tables are read off the main thread; is_load turns true on the main thread only
        // after loadArea has handed the filled lists to the picker, so until then tapping the city
        // row shows a waiting toast instead of the picker.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // initDatas must finish before loadArea, which hands the finished lists to the
                // picker and registers the listener that sets str_pro, str_city and str_area; the
                // picker is a view, so loadArea runs on the main thread.
                initDatas();
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadArea();
                        is_load = true;
                    }
                });

            }
        }).start();


        pvOptions.setTitle("选择城市");
        pvOptions.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                //返回的分别是三个级别的选中位置
                String tx = item1.get(options1).getPickerViewText()
                        + item2.get(options1).get(option2).getPickerViewText()
                        + item3.get(options1).get(option2).get(options3).getPickerViewText();
                city_tv.setText(tx);
                province = item1.get(options1).getPickerViewText();
                city = item2.get(options1).get(option2).getPickerViewText();
                district = item3.get(options1).get(option2).get(options3).getPickerViewText();

            }
        });

    }

    @Override
    protected void registerListener() {
        choose_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭输入法
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Closes any soft keyboard opened by the text fields before the picker is shown or
                // the waiting toast appears.
                imm.hideSoftInputFromWindow(choose_city.getWindowToken(), 0);
                if (is_load) {
                    pvOptions.show();
                } else {
                    showShortToast("稍等...地址加载中...");
                }
            }

        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //上传手持身份证
    public void myIdCard(View view) {
        // Request code 1 makes onActivityResult store the chosen path in handler_img and show it
        // in my_handle_id_img. Only one photo can be picked, and the camera is offered.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(false)
                .setPreviewEnabled(true)
                .start(SenderVertifyActivity.this, 1);
    }

    //上传身份证正面
    public void idCard(View view) {
        // Request code 2 routes the result to positive_img and my_id_img.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(false)
                .setPreviewEnabled(true)
                .start(SenderVertifyActivity.this, 2);
    }

    //驾照
    public void driveId(View view) {
        // Request code 3 routes the result to reverse_img and my_drive_img. This photo is optional
        // for submit.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setShowCamera(true)
                .setShowGif(false)
                .setPreviewEnabled(true)
                .start(SenderVertifyActivity.this, 3);
    }

    //提交
    public void submit(View view) {
        // The checks run in order and stop at the first failure, showing only that one toast. Only
        // when all of them pass is upLoadData called.
        if (TextUtils.isEmpty(str_pro)) {
            showShortToast("请选择城市！");
        } else if (TextUtils.isEmpty(real_name_et.getText())) {
            showShortToast("请填写真实姓名！");
        } else if (TextUtils.isEmpty(id_card_et.getText())) {
            showShortToast("请填写身份证号！");
        } else if (!Pattern.matches(REGEX_ID_CARD, id_card_et.getText().toString().trim())) {
            showShortToast("请填写正确身份证号码！");
        } else if (TextUtils.isEmpty(emergency_contact_et.getText())) {
            showShortToast("请填写紧急联络人！");
        } else if (TextUtils.isEmpty(emergency_mobile_et.getText())) {
            showShortToast("请填写联络人手机号码！");
        } else if (!Pattern.matches("^[\\d]{11}|[\\d]{11}$", emergency_mobile_et.getText().toString().trim())) {
            showShortToast("请填写正确手机号码！");
        } else if (TextUtils.isEmpty(handler_img)) {
            showShortToast("请上传手持身份证照片！");
        } else if (TextUtils.isEmpty(positive_img)) {
            showShortToast("请上传身份证照片！");
        } else {
            upLoadData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick does not change anything, so a photo chosen earlier for the
        // same slot stays in place.
        if (resultCode == RESULT_OK) {
            ArrayList<String> img_url = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            File file = new File(img_url.get(0));
            Uri imageUri = Uri.fromFile(file);
            // The request code set by the button that started PhotoPicker decides which image view
            // is updated and which path field is overwritten. A later pick for the same slot
            // replaces the earlier path.
            switch (requestCode) {
                //手持身份证
                case 1:
                    if (img_url != null && img_url.size() > 0) {
                        Glide.with(this).load(imageUri).into(my_handle_id_img);
                        handler_img = img_url.get(0);
                    }
                    break;
                //身份证
                case 2:
                    if (img_url != null && img_url.size() > 0) {
                        Glide.with(this).load(imageUri).into(my_id_img);
                        positive_img = img_url.get(0);
                    }
                    break;

                //驾照
                case 3:
                    if (img_url != null && img_url.size() > 0) {
                        Glide.with(this).load(imageUri).into(my_drive_img);
                        reverse_img = img_url.get(0);
                    }
                    break;
            }
        }
    }

    //摧毁页面
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 回收handler中的消息
        handler.removeCallbacksAndMessages(null);
    }

    // 提交
    private void upLoadData() {
        // 图片表单
        String url = "https://www.runner-api.example/server.php/knight/verify";
        // The session token is read from the default SharedPreferences under the key "token", and
        // an empty string is sent if it is absent.
        String token = sp.getString("token", "");
        // 表单
        RequestParams params = new RequestParams(url);
        // Multipart encoding is needed because the photos are added as File bodies alongside the
        // plain text fields.
        params.setMultipart(true);
        params.addBodyParameter("handler_img", new File(handler_img));
        params.addBodyParameter("positive_img", new File(positive_img));
        // The third photo is attached only when one was picked, since submit lets it stay empty.
        if(!reverse_img.equals("")){
            params.addBodyParameter("reverse_img", new File(reverse_img));
        }
        params.addBodyParameter("token", token);
        params.addBodyParameter("province", str_pro);
        params.addBodyParameter("city", str_city);
        params.addBodyParameter("district", str_area);
        params.addBodyParameter("real_name", real_name_et.getText().toString());
        params.addBodyParameter("id_card", id_card_et.getText().toString());
        params.addBodyParameter("emergency_contact", emergency_contact_et.getText().toString());
        params.addBodyParameter("emergency_mobile", emergency_mobile_et.getText().toString());
        // The progress dialog is shown just before posting, and each of onSuccess, onError and
        // onCancelled dismisses it.
        if (dialog != null) {
            dialog.show();
        }
        x.http().post(params,
                new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The screen closes only when the response JSON has a "msg" value, which
                        // is also shown as a toast. A response without it leaves the form open
                        // with the dialog dismissed, so the user can send it again.
                        JSONObject obj = JSONObject.parseObject(result);
                        if (obj.getString("msg") != null) {
                            showShortToast(obj.getString("msg"));
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // On a transport or server error, the form keeps all its input so it can
                        // be submitted again.
                        showShortToast("提交失败，网络错误");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        showShortToast("提交失败，请求取消");
                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }
}
