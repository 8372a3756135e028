/*
 * Adapts a list of OrderDataBean to item_get_order rows. Each row shows the type label, pickup and
 * shipping address, the fee and a rob button. Pressing rob posts the stored token and the order id
 * to the robOrder API. On code 1 the order leaves the list, the stored task_count goes up by one
 * and the new count is reported through CallBackChangeCount; on any other code the server's msg is
 * shown. setDatas does not notify, so whoever calls it must refresh the view.
 */
package com.fenrimex.team.runingman.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.bean.OrderDataBean;
import com.fenrimex.team.runingman.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

/**
 * 抢单列表，每条订单带一个抢单按钮
 */
public class GetOrderListAdapter extends BaseAdapter {

    /**
     * Receives the new task count after each successful rob; for example, a stored 2 becomes 3 and
     * changeCount(3) is called.
     */
    public interface CallBackChangeCount {
        void changeCount(int totalcount);
    }

    private final Context context;
    /**
     * Labels read from R.array.order_types and indexed directly by each order's order_type.
     */
    private final String[] types;
    /**
     * Held by reference, so robOrder removes from the very list the caller supplied.
     */
    private List<OrderDataBean> datas;
    private CallBackChangeCount callBackChangeCount;

    public GetOrderListAdapter(Context context, List<OrderDataBean> datas) {
        this.context = context;
        this.types = context.getResources().getStringArray(R.array.order_types);
        this.datas = datas;
    }

    public void setDatas(List<OrderDataBean> datas) {
        this.datas = datas;
    }

    public void setCallBackChangeCount(CallBackChangeCount callBackChangeCount) {
        this.callBackChangeCount = callBackChangeCount;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The server's order id doubles as the row id.
        return datas.get(position).getOrder_id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, but every field and the click listener are reset below,
        // so nothing from its previous order remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_get_order, parent, false);
        // Final so the listener captures this row's order object rather than its position, which
        // shifts after removals.
        final OrderDataBean bean = datas.get(position);
        ((TextView) view.findViewById(R.id.order_type)).setText(types[bean.getOrder_type()]);
        ((TextView) view.findViewById(R.id.pickup_address)).setText(bean.getPickup_address());
        ((TextView) view.findViewById(R.id.shipping_address)).setText(bean.getShipping_address());
        ((TextView) view.findViewById(R.id.service_amount)).setText(bean.getService_amount() + "元");
        // Replaced on every bind, so a recycled row always robs the order it currently shows.
        view.findViewById(R.id.rob_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                robOrder(bean);
            }
        });
        return view;
    }

    /**
     * The request runs asynchronously; by the time a callback arrives, the row may have been
     * rebound or refreshed away.
     */
    private void robOrder(final OrderDataBean bean) {
        // The default preferences hold both the token sent with the request and the task_count
        // string updated on success.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String url = "https://www.host.example/server.php/api/robOrder";
        // A missing token is sent as an empty string.
        OkHttpUtils.post().url(url)
                .addParams("token", sp.getString("token", ""))
                .addParams("order_id", String.valueOf(bean.getOrder_id()))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // Every transport failure gets the same network message and leaves the
                        // list unchanged.
                        ToastUtils.showToast(context, "请检查网络连接");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        JSONObject obj = JSONObject.parseObject(response);
                        // Only code 1 counts as taken. Any other code toasts msg, such as 该订单已被抢
                        // for an order someone already took.
                        if (obj.getIntValue("code") == 1) {
                            // OrderDataBean keeps Object's equality, so removal matches this exact
                            // instance; if a refresh has swapped in a new list, nothing is
                            // removed.
                            datas.remove(bean);
                            notifyDataSetChanged();
                            // task_count is stored as text with 0 as the default; for example, "2"
                            // becomes 3.
                            int count = Integer.parseInt(sp.getString("task_count", "0")) + 1;
                            // commit writes before returning, so the stored count matches the
                            // value passed to the callback.
                            sp.edit().putString("task_count", String.valueOf(count)).commit();
                            callBackChangeCount.changeCount(count);
                        } else {
                            ToastUtils.showToast(context, obj.getString("msg"));
                        }
                    }
                });
    }
}
