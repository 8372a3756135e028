/*
 * Shows the detail screen for an order the user posted, reloading it from the server every time
 * the activity resumes. The loadData response is parsed into the data field, and the views are
 * shown, hidden or filled from order_status, task_status, order_type and the other fields it
 * carries. The click listeners registered in registerListener all read that same data field. They
 * open chat, dial the server's number, open the evaluation screen, show the rider's position, or
 * cancel the order. Every cancel path ends in cancelOrder, which closes the screen when the server
 * reports success.
 */
package com.fenrimex.team.runingman.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.base.BaseActivity;
import com.fenrimex.team.runingman.bean.MyOrderDetail;
import com.fenrimex.team.runingman.utils.ProgressDialogHandle;
import com.fenrimex.team.runingman.view.CircleImageView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 发单的订单详情
 */
public class MySendOrderDetailActivity extends BaseActivity{


    @InjectView(R.id.activity_change_iv_back)
    ImageView back;
    @InjectView(R.id.no_pay)
    RelativeLayout ly_no_pay;
    @InjectView(R.id.img)
    CircleImageView img;
    @InjectView(R.id.name1)
    TextView name;
    @InjectView(R.id.item_pingjia_score)
    RatingBar ratingBar;
    @InjectView(R.id.score)
    TextView score;
    @InjectView(R.id.server_count)
    TextView server_count;
    @InjectView(R.id.chat)
    ImageView chat;
    @InjectView(R.id.mobile)
    ImageView tel;
    @InjectView(R.id.finish_code)
    TextView finish_code;
    @InjectView(R.id.finish_codes)
    TextView finish_codes;
    @InjectView(R.id.image_status)
    ImageView image_status;
    @InjectView(R.id.created_at)
    TextView created_at;
    @InjectView(R.id.rob_at)
    TextView rob_at;
    @InjectView(R.id.pick_at)
    TextView pick_at;
    @InjectView(R.id.finish_at)
    TextView finish_at;
    @InjectView(R.id.distance)
    TextView distance;
    @InjectView(R.id.service_amount)
    TextView service_amount;
    @InjectView(R.id.pickup_address)
    TextView pickup_address;
    @InjectView(R.id.image_distance)
    TextView image_distance;
    @InjectView(R.id.shipping_address)
    TextView shipping_address;
    @InjectView(R.id.status)
    TextView status;
    @InjectView(R.id.sendcode)
    TextView sendcode;
    @InjectView(R.id.send_time)
    TextView send_time;
    @InjectView(R.id.image_state)
    ImageView image_state;
    @InjectView(R.id.content)
    TextView content;
    @InjectView(R.id.remix)
    TextView remix;
    @InjectView(R.id.count)
    TextView count;
    @InjectView(R.id.pay_status)
    TextView pay_status;
    @InjectView(R.id.cancel)
    FrameLayout cancel;
    @InjectView(R.id.ing)
    LinearLayout ing;
    @InjectView(R.id.no_get)
    Button no_get;
    @InjectView(R.id.complete)
    Button complete;
    @InjectView(R.id.btn_cancel)
    Button btn_cancel;
    @InjectView(R.id.qishi_location)
    Button qishi_location;
    @InjectView(R.id.layout_cancel1)
    LinearLayout layout_cancel1;
    @InjectView(R.id.layout_cancel2)
    LinearLayout layout_cancel2;
    @InjectView(R.id.divide)
    TextView divide;
    @InjectView(R.id.ll_address_01)
    LinearLayout lladdr;
    @InjectView(R.id.tv_address_02)
    TextView tvaddr;

    /**
     * Read from the "order_id" intent extra in getIntentData and sent as the order_id parameter of
     * both the detail and the cancel requests.
     */
    String order_id;

    /**
     * Replaced by each loadData response; every click listener reads the latest parsed order
     * through this field rather than from the views.
     */
    private MyOrderDetail data;

    /**
     * Progress dialog created in initView, shown in onBefore of the detail request and dismissed
     * on both error and response, so it never stays up after the call ends.
     */
    private Dialog dialog;

    private String mobile="";

    @Override
    protected void getIntentData(Bundle savedInstanceState) {
        // getStringExtra returns null when the caller passed no "order_id" extra.
        order_id = getIntent().getStringExtra("order_id");
    }

    @Override
    protected void loadXml() {
        setContentView(R.layout.activity_my_send_order_detail);
        // Must run after setContentView, because the injected view fields are looked up in the
        // layout inflated by that call.
        ButterKnife.inject(this);
    }

    @Override
    protected void initView() {
        // Created once here; the request callbacks check it for null before showing or dismissing
        // it.
        dialog = ProgressDialogHandle.getProgressDialog(this,null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means returning from another screen, such as the evaluation
        // screen, refreshes status, is_evaluate and the buttons from the server.
        loadData();
    }

    /**
     * Posts token, order_id, lat and lng to the order detail endpoint; token, lat and lng come
     * from default shared preferences and are empty strings when absent.
     */
    private void loadData(){
        String url = "https://api.runner.example/server.php/api/orderDetail";
        Log.e("lat",PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lat",""));
        Log.e("lng",PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lng",""));
        OkHttpUtils.post().url(url)
                .addParams("token", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token",""))
                .addParams("order_id", order_id)
                .addParams("lat", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lat",""))
                .addParams("lng", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("lng",""))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        if(dialog!=null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if(dialog!=null){
                            dialog.dismiss();
                        }
                        Log.e("error",e.toString());
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.e("reponse",response);
                        if(dialog!=null){
                            dialog.dismiss();
                        }
                        // The whole response is parsed into MyOrderDetail; code 1 means success,
                        // and any other code shows the server's msg as a toast.
                        data = JSONObject.parseObject(response,MyOrderDetail.class);
                        if(data.code==1){

                            // These branches only show or hide the views they name, and nothing
                            // resets them first; any view not named keeps whatever state the
                            // layout or an earlier response left. Status "1" (published) hides the
                            // server card ly_no_pay and shows the no_get cancel button.
                            if(data.data.order_status.equals("1")){
                                ly_no_pay.setVisibility(View.GONE);
                                status.setText("已发布");

                                no_get.setVisibility(View.VISIBLE);
                            }else if(data.data.order_status.equals("2")){
                                ly_no_pay.setVisibility(View.VISIBLE);
                                status.setText("已接单");
                            }else if(data.data.order_status.equals("3")){
                                ly_no_pay.setVisibility(View.VISIBLE);
                                if(data.data.is_evaluate.equals("0")){
                                    status.setText("未评价");
                                }else{
                                    status.setText("已评价");
                                }
                            }else if(data.data.order_status.equals("4")){
                                layout_cancel2.setVisibility(View.GONE);
                                layout_cancel1.setVisibility(View.GONE);
                                divide.setVisibility(View.GONE);
                                if(data.data.server_alias.equals("")){
                                    ly_no_pay.setVisibility(View.GONE);
                                }else{
                                    ly_no_pay.setVisibility(View.VISIBLE);
                                }
                                status.setText("已取消");
                                cancel.setVisibility(View.VISIBLE);
                            }
                            // Order types "6" and "7" use the shangmen1 to shangmen4 progress
                            // images, and all other types use fabu, jiedan, quhuo and wancheng.
                            // The task_status meanings are the same in both branches.
                            if(data.data.order_type.equals("6")||data.data.order_type.equals("7")){
                                if(data.data.task_status.equals("0")){
                                    //0 发布成功 1 已接单 2 已取货 3 已完成
                                    image_status.setImageResource(R.mipmap.shangmen1);
                                    no_get.setVisibility(View.VISIBLE);
                                }else if(data.data.task_status.equals("1")){
                                    ing.setVisibility(View.VISIBLE);
                                    qishi_location.setVisibility(View.GONE);
                                    image_status.setImageResource(R.mipmap.shangmen2);
                                }else if(data.data.task_status.equals("2")){
                                    ing.setVisibility(View.VISIBLE);
                                    btn_cancel.setVisibility(View.GONE);
                                    image_status.setImageResource(R.mipmap.shangmen3);
                                }else if(data.data.task_status.equals("3")){
                                    complete.setVisibility(View.VISIBLE);
                                    image_status.setImageResource(R.mipmap.shangmen4);
                                    finish_codes.setVisibility(View.GONE);
                                    finish_code.setVisibility(View.GONE);
                                }
                                // The cancelled-order handling is repeated after the task_status
                                // branch, so for order_status "4" the cancel frame ends up hidden.
                                if(data.data.order_status.equals("4")){
                                    layout_cancel2.setVisibility(View.GONE);
                                    layout_cancel1.setVisibility(View.GONE);
                                    divide.setVisibility(View.GONE);
                                    if(data.data.server_alias.equals("")){
                                        ly_no_pay.setVisibility(View.GONE);
                                    }else{
                                        ly_no_pay.setVisibility(View.VISIBLE);
                                    }
                                    status.setText("已取消");
                                    cancel.setVisibility(View.GONE);
                                }
                            }else{
                                if(data.data.task_status.equals("0")){
                                    //0 发布成功 1 已接单 2 已取货 3 已完成
                                    image_status.setImageResource(R.mipmap.fabu);
                                    no_get.setVisibility(View.VISIBLE);
                                }else if(data.data.task_status.equals("1")){
                                    ing.setVisibility(View.VISIBLE);
                                    qishi_location.setVisibility(View.GONE);
                                    image_status.setImageResource(R.mipmap.jiedan);
                                }else if(data.data.task_status.equals("2")){
                                    ing.setVisibility(View.VISIBLE);
                                    btn_cancel.setVisibility(View.GONE);
                                    image_status.setImageResource(R.mipmap.quhuo);
                                }else if(data.data.task_status.equals("3")){
                                    complete.setVisibility(View.VISIBLE);
                                    image_status.setImageResource(R.mipmap.wancheng);
                                    finish_codes.setVisibility(View.GONE);
                                    finish_code.setVisibility(View.GONE);
                                }
                                if(data.data.order_status.equals("4")){
                                    layout_cancel2.setVisibility(View.GONE);
                                    layout_cancel1.setVisibility(View.GONE);
                                    divide.setVisibility(View.GONE);
                                    if(data.data.server_alias.equals("")){
                                        ly_no_pay.setVisibility(View.GONE);
                                    }else{
                                        ly_no_pay.setVisibility(View.VISIBLE);
                                    }
                                    status.setText("已取消");
                                    cancel.setVisibility(View.GONE);
                                }
                            }
                            Glide.with(MySendOrderDetailActivity.this).load(data.data.server_img).error(R.drawable.empty_photo).into(img);//头像
                            mobile = data.data.server_mobile;
                            name.setText(data.data.server_alias);//名字
                            // Float.parseFloat needs server_score to be a numeric string, or it
                            // throws NumberFormatException. The same string is shown as text on
                            // the next line.
                            ratingBar.setRating(Float.parseFloat(data.data.server_score));//星级
                            score.setText(data.data.server_score);//分数
                            server_count.setText("服务："+data.data.server_count+"次");//服务次数
                            created_at.setText(data.data.created_at);//创建时间
                            rob_at.setText(data.data.rob_at);//接单时间
                            pick_at.setText(data.data.pick_at);//取货时间
                            finish_at.setText(data.data.finish_at);//完成时间
                            service_amount.setText(data.data.service_amount);//酬金

                            // pick_ship_distance is divided by 1000 and formatted to two decimals.
                            // For example "1500" becomes 1.5 and then "1.50", shown as the
                            // distance in kilometres.
                            float km = Float.parseFloat(data.data.pick_ship_distance)/1000;
                            DecimalFormat df=new DecimalFormat("0.00");
                            String kmunit=df.format(km);
                            image_distance.setText("距离" + kmunit + "千米");//配送距离

                            // An empty pickup address is handled by order type. For types "6" and
                            // "7" the pickup row is hidden and the shipping address is shown in
                            // its place. For other types a fixed nearest-purchase label and a
                            // fixed 2km replace the computed values, including the image_distance
                            // text set above.
                            if(data.data.pickup_address.address.equals("")){
                                if(data.data.order_type.equals("6")||data.data.order_type.equals("7")){
                                    lladdr.setVisibility(View.GONE);
                                    tvaddr.setText(data.data.shipping_address.address);
                                    tvaddr.setVisibility(View.VISIBLE);
                                }else{
                                    pickup_address.setText("就近购买");
                                    distance.setText("2km");
                                    image_distance.setText("距离2km");//配送距离
                                }
                            }else{
                                pickup_address.setText(data.data.pickup_address.address);//取货地址
                                // pick_distance is converted the same way as above; for example
                                // "850" becomes 0.85 and then "0.85km".
                                float k = Float.parseFloat(data.data.pick_distance)/1000;
                                DecimalFormat da=new DecimalFormat("0.00");
                                String ku=da.format(k);
                                distance.setText(ku+"km");
                            }
                            shipping_address.setText(data.data.shipping_address.address);//送往地址
                            sendcode.setText(data.data.order_no);//发单码
                            send_time.setText(data.data.service_time);//服务时间(发单时间)
                            // pickup_type "0" selects the lijiquhuo image; every other value
                            // selects yuyuequhuo.
                            if(data.data.pickup_type.equals("0")){
                                image_state.setImageResource(R.mipmap.lijiquhuo);
                            }else{
                                image_state.setImageResource(R.mipmap.yuyuequhuo);
                            }
                            content.setText(data.data.content);
                            remix.setText(data.data.remark);
                            count.setText(data.data.service_amount+"元");
                            // Only pay_status "1" counts as paid; any other value, including an
                            // empty string, shows the unpaid label.
                            if(data.data.pay_status.equals("1")){
                                pay_status.setText("已支付");
                            }else{
                                pay_status.setText("未支付");
                            }
                            finish_code.setText(data.data.finish_code);//完成码
                        }else{
                            showShortToast(data.msg);
                        }
                    }
                });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void registerListener() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MySendOrderDetailActivity.this.onBackPressed();
            }
        });
        // Opens ChatActivity with the server's alias, avatar and ease_user id. The flag extra is
        // "3" for a supplier (is_supplier "1"); otherwise it carries server_gender as sent by the
        // server.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MySendOrderDetailActivity.this,ChatActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name",data.data.server_alias);
                bundle.putString("logo",data.data.server_img);
                bundle.putString("ease_user",data.data.server_ease);
                if(data.data.is_supplier.equals("1")){
                    bundle.putString("flag","3");
                }else {
                    bundle.putString("flag", data.data.server_gender);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alert's title is the server's mobile number, and its single extra button
                // sits at position 0, so only that index starts dialing.
                final AlertView mAlertViewExt = new AlertView( data.data.server_mobile,null, "取消"
                        , new String[]{"拨号"},
                        null, MySendOrderDetailActivity.this, AlertView.Style.Alert, new OnItemClickListener(){
                    public void onItemClick(Object o,int position) {
                        if(position==0){
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ data.data.server_mobile));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // When CALL_PHONE is not granted, the click simply returns. No dial
                            // intent is started and no permission request is made.
                            if (ActivityCompat.checkSelfPermission(MySendOrderDetailActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            startActivity(intent);
                        }
                    }
                });
                mAlertViewExt.setCancelable(true);
                mAlertViewExt.show();
            }
        });
        // no_get is shown only for a published, not yet taken task. It cancels after a plain
        // confirmation, with no time check and no fee prompt.
        no_get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertView("确认取消？",null, "取消"
                        , new String[]{"确定"},
                        null, MySendOrderDetailActivity.this, AlertView.Style.Alert, new OnItemClickListener(){
                    public void onItemClick(Object o,int position) {
                        if(position==0){
                            cancelOrder();
                        }
                    }
                }).setCancelable(true).show();
            }
        });
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Evaluation opens only while is_evaluate is "0". The order id, server id, avatar,
                // score, count and alias are passed along with pingjia set to 0, and an already
                // evaluated order gets a toast instead.
                if(data.data.is_evaluate.equals("0")){
                    Intent intent = new Intent(MySendOrderDetailActivity.this,EvaluateActivity.class);
                    intent.putExtra("order_id",order_id);
                    intent.putExtra("pingjia",0);
                    intent.putExtra("server_id",data.data.server_id);
                    intent.putExtra("server_img",data.data.server_img);
                    intent.putExtra("server_score",data.data.server_score);
                    intent.putExtra("server_count",data.data.server_count);
                    intent.putExtra("server_name",data.data.server_alias);
                    startActivity(intent);
                }else{
                    showShortToast("您已评价过了");
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View view) {
                // Formatting with dashes only lets one split yield [year, month, day, hour,
                // minute, second]. Indices 2, 3 and 4 are then the day of month, hour and minute
                // compared below.
                Date curDate     =   new     Date(System.currentTimeMillis());//获取当前时间
                SimpleDateFormat     sDateFormat     =   new     SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                String     date     =     sDateFormat.format(curDate);
                Log.e("date",date);
                String[] now = date.split("-");

                // rob_at is split on a space into date and time parts, then on "-" and ":". It
                // must therefore contain a space and a colon-separated time, or the array access
                // throws.
                String[] robAt = data.data.rob_at.split(" ");
                String[] robDate = robAt[0].split("-");
                String[] robTime = robAt[1].split(":");
                Log.e("day",robDate[2]+now[2]);
                Log.e("hour",robTime[0]+now[3]);
                Log.e("min",robTime[1]+now[4]);
                // free cancellation only within 5 minutes of the order being taken
                if(robDate[2].equals(now[2])){
                    if(robTime[0].equals(now[3])){
                        // A negative difference also leads to the fee dialog, as does any case
                        // where the day or hour strings differ, whatever the minutes are.
                        if(Integer.parseInt(now[4])-Integer.parseInt(robTime[1])>5||Integer.parseInt(now[4])-Integer.parseInt(robTime[1])<0){
                            showSpecialCancle();
                        }else{
                            new AlertView("确认取消？",null, "取消"
                                    , new String[]{"确定"},
                                    null, MySendOrderDetailActivity.this, AlertView.Style.Alert, new OnItemClickListener(){
                                public void onItemClick(Object o,int position) {
                                    if(position==0){
                                        cancelOrder();
                                    }
                                }
                            }).setCancelable(true).show();
                        }
                    }else{
                        showSpecialCancle();
                    }
                }else{
                    showSpecialCancle();
                }
            }
        });
        qishi_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty server coordinates are taken to mean the rider is offline, and a toast is
                // shown instead of the map.
                if(data.data.server_lat.equals("")||data.data.server_lng.equals("")){
                    showShortToast("骑士不在线，无法查看");
                }else{
                    // LookQiShiActivity receives pickup, shipping and rider coordinates as start,
                    // end and qishi pairs, plus the location field, all as sent by the server.
                    Intent intent = new Intent(MySendOrderDetailActivity.this,LookQiShiActivity.class);
                    intent.putExtra("startLat",data.data.pickup_address.lat);
                    intent.putExtra("startLng",data.data.pickup_address.lng);
                    intent.putExtra("endLat",data.data.shipping_address.lat);
                    intent.putExtra("endLng",data.data.shipping_address.lng);
                    intent.putExtra("qishiLat",data.data.server_lat);
                    intent.putExtra("qishiLng",data.data.server_lng);
                    intent.putExtra("location",data.data.location);
                    startActivity(intent);
                }
            }
        });
    }

    //特殊取消订单弹框
    private void showSpecialCancle(){
        // Differs from the plain confirmation only in its title and message about the 5-minute
        // limit and a 5 yuan fee. Confirming calls the same cancelOrder, which sends no
        // fee-related parameter.
        new AlertView("提示","距接单时间已超过5分钟，取消订单需扣除5元手续费，是否确定取消订单?","取消"
                , new String[]{"确定"},
                null, MySendOrderDetailActivity.this, AlertView.Style.Alert, new OnItemClickListener(){
            public void onItemClick(Object o,int position) {
                if(position==0){
                    cancelOrder();
                }
            }
        }).setCancelable(true).show();
    }

    //调用取消订单接口
    private void cancelOrder(){
        // Posts only token and order_id. Unlike loadData, it shows no progress dialog, and a
        // network failure produces a generic toast.
        String url = "https://api.runner.example/server.php/api/cancelOrder";
        OkHttpUtils.post().url(url)
                .addParams("token", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("token",""))
                .addParams("order_id", order_id)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        showShortToast("网络错误");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.e("response",response);
                        // The response is read as a loose JSONObject rather than a bean. Code 1
                        // shows a success toast and finishes the activity, so the detail screen is
                        // not reloaded afterwards; any other code shows the server's msg and
                        // leaves the screen open.
                        JSONObject obj = JSONObject.parseObject(response);
                        if(obj.getIntValue("code") == 1){
                            showShortToast("取消成功");
                            MySendOrderDetailActivity.this.finish();
                        }else{
                            showShortToast(obj.getString("msg"));
                        }
                    }
                });
    }
}
