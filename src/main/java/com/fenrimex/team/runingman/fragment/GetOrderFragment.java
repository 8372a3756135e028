/*
 * Shows a paged, pull-to-refresh list of orders fetched from a robList endpoint, filtered by a
 * numeric category type and paged by a from_id cursor. onRefresh, resume, the category popup and
 * SetType events all clear the cursor and call loadFirstPage, which replaces the list and builds a
 * new adapter. onLoad sets the cursor to the last shown order id and calls loadData, which appends
 * to the list. Both requests read lat, lng and business_id from shared preferences and add the
 * type and from_id fields, so those fields must be set before either loader runs. The adapter
 * reports count changes back through changeCount, which rewrites the task counter.
 */
package com.fenrimex.team.runingman.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chanven.lib.cptr.loadmore.SwipeRefreshHelper;
import com.fenrimex.team.runingman.R;
import com.fenrimex.team.runingman.activity.HomeActivity;
import com.fenrimex.team.runingman.activity.LoginActivity;
import com.fenrimex.team.runingman.activity.MyMissionActivity;
import com.fenrimex.team.runingman.adapter.GetOrderListAdapter;
import com.fenrimex.team.runingman.adapter.PopupListAdapter;
import com.fenrimex.team.runingman.base.BaseActivity;
import com.fenrimex.team.runingman.bean.OrderDataBean;
import com.fenrimex.team.runingman.bean.RobOrderList;
import com.fenrimex.team.runingman.bean.SetType;
import com.fenrimex.team.runingman.utils.NetUtils;
import com.fenrimex.team.runingman.utils.ToastUtils;
import com.fenrimex.team.runingman.view.RefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as its own refresh, load-more and adapter count listener, so all paging is driven from
 * methods of this class.
 */
public class GetOrderFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RefreshLayout.OnLoadListener, GetOrderListAdapter.CallBackChangeCount {


    private View view;
    private TextView choose_tv, same_city_tv, battle_order_tv, task_count, line1, line2;
    private LinearLayout choose_layout, my_mission_llayout;
    private ListView mListView;
    /**
     * Index of the chosen popup row, handed to PopupListAdapter so the current choice is marked
     * when the popup reopens; starts at 0, the first row.
     */
    private int currentPosition = 0;
    /**
     * Popup labels, rebuilt on every showing; a row's index doubles as its type value.
     */
    ArrayList<String> strs = new ArrayList<>();
    private SharedPreferences sp;
    /**
     * Read from preferences on each resume; decides whether the mission area opens
     * MyMissionActivity or LoginActivity.
     */
    private Boolean is_login;
    /**
     * Paging cursor sent as from_id: empty asks for the first page, otherwise it holds the order
     * id of the last loaded row.
     */
    private String from_id = "";
    /**
     * Category filter sent as the type parameter, set from the popup row index or from a SetType
     * event.
     */
    private int type = 0;
    /**
     * Set to null whenever the list is being reloaded; loadData then drops the page it receives.
     */
    private GetOrderListAdapter getOrderListAdapter;
    /**
     * Backing list shared with the adapter; replaced on a first-page load and appended to by
     * loadData, and null until the first successful load.
     */
    private List<OrderDataBean> orderDataBeans;
    /**
     * Holds the last parsed response of either loader.
     */
    private RobOrderList robOrderList;
    private RefreshLayout swipeLayout;
    private int current_page = 1;
    private SwipeRefreshHelper mSwipeRefreshHelper;
    private SwipeRefreshLayout mSryt;
    private String currentitem;
    private List<OrderDataBean> tempOrderDataBeans;
    /**
     * Cached at the end of onCreateView; the null checks below guard the case where no activity is
     * attached.
     */
    private HomeActivity homeActivity;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        view = inflater.inflate(R.layout.fragment_getorder, null);

        choose_layout = (LinearLayout) view.findViewById(R.id.choose_layout);
        my_mission_llayout = (LinearLayout) view.findViewById(R.id.my_mission_llayout);
        choose_tv = (TextView) view.findViewById(R.id.choose_tv);
        task_count = (TextView) view.findViewById(R.id.task_count);
        // Pairs with the unregister in onDestroy; without it onEventMainThread never receives
        // SetType events.
        EventBus.getDefault().register(this);
        if (getActivity() != null) {
            // sp stays null when there is no activity, yet onResume and both loaders read it.
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        }
        initView();

        // The cast assumes the host is HomeActivity; any other host throws ClassCastException
        // here.
        homeActivity = (HomeActivity) getActivity();
        return view;


    }

    /**
     * Wires the list and the RefreshLayout; pull-to-refresh leads to onRefresh and reaching the
     * bottom leads to onLoad.
     */
    private void initView() {
        mListView = (ListView) view.findViewById(R.id.list);
        swipeLayout = (RefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.color_main);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setOnLoadListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Preferences are re-read on each resume, so a login made in another screen takes effect
        // on return.
        is_login = sp.getBoolean("is_login", false);
        // Shows the stored count in parentheses, e.g. a stored "3" shows "(3)", and "(0)" when
        // nothing is stored.
        task_count.setText("(" + sp.getString("task_count", "0") + ")");

        // Posting defers the spinner until the layout is attached; the Runnable is wrapped in a
        // Thread, but only its run method is called on the UI thread and no thread is started.
        swipeLayout.post(new Thread(new Runnable() {
            @Override
            public void run() {
                if (homeActivity != null) {
                    if (NetUtils.isNetworkConnected(homeActivity)) {
                        swipeLayout.setRefreshing(true);
                    }
                }
            }
        }));
        if (homeActivity != null) {
            if (NetUtils.isNetworkConnected(homeActivity)) {
                // Every resume reloads the first page when the network is up.
                onRefresh();
            }
        }

        // When the stored flag holds "success" it is overwritten with "" before reloading, so only
        // the next resume triggers this extra first-page load.
        if (sp.getString("get_order_sucess", null) != null) {
            if ("success".equals(sp.getString("get_order_sucess", null))) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("get_order_sucess", "");
                editor.commit();
                getOrderListAdapter = null;
                from_id = "";
                loadFirstPage();
            }
        }
        // Listeners are reassigned on each resume, and each new one replaces the old.
        choose_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoosePop(choose_layout);
            }
        });
        my_mission_llayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (homeActivity != null) {
                    if (NetUtils.isNetworkConnected(homeActivity)) {
                        // Uses the login state read at the last resume.
                        if (is_login) {

                            Intent intent = new Intent(getActivity(), MyMissionActivity.class);
                            startActivity(intent);
                        } else {

                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        // When offline, a tap only shows a toast and opens nothing.
                        ToastUtils.showToast(homeActivity, "请检查网络连接");
                    }
                }

            }
        });


    }


    /**
     * Builds a fresh drop-down popup on each call, anchored under the given view with zero
     * offsets; it is focusable and outside-touchable, so a tap outside it or on the header or
     * bottom views dismisses it.
     */
    private void showChoosePop(View view) {
        final PopupWindow pop = new PopupWindow(getActivity());
        View popview = getActivity().getLayoutInflater().inflate(R.layout.choose_pop, null);
        popview.findViewById(R.id.header_popview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null) {
                    pop.dismiss();
                }
            }
        });
        popview.findViewById(R.id.bottom_popview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop != null) {
                    pop.dismiss();
                }
            }
        });
        ListView lv = (ListView) popview.findViewById(R.id.pop_list_ask);
        WindowManager windowManager = getActivity().getWindowManager();
        windowManager.getDefaultDisplay();
        pop.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        pop.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The second setBackgroundDrawable call replaces this one; a non-null background is what
        // lets outside touches dismiss a PopupWindow on older platforms.
        pop.setBackgroundDrawable(new BitmapDrawable());
        // 0x000000 has an alpha of 0, so the background is fully transparent.
        ColorDrawable cd = new ColorDrawable(0x000000);

        pop.setBackgroundDrawable(cd);
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        getActivity().getWindow().setAttributes(lp);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setContentView(popview);
        pop.showAsDropDown(view, 0, 0);
        // On dismiss the window alpha is put back to 1, so the host window is fully opaque again.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });
        // Clearing first keeps repeated showings from doubling the seven labels.
        if (strs != null) {
            strs.clear();
        } else {
            strs = new ArrayList<>();
        }
        strs.add("全部");
        strs.add("即时送");
        strs.add("当日达");
        strs.add("帮我买");
        strs.add("维修");
        strs.add("兼职");
        strs.add("其他");
        // currentPosition tells the adapter which row to mark as selected.
        lv.setAdapter(new PopupListAdapter(getActivity(), strs, currentPosition));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
                // The row index becomes both the remembered selection and the type, e.g. the
                // fourth row (index 3) sends type "3".
                currentPosition = position;
                pop.dismiss();
                type = position;
                choose_tv.setText(strs.get(position));
                // Clearing the old rows and nulling the adapter before the request means a
                // load-more response that arrives in the meantime is discarded by loadData.
                if (orderDataBeans != null) {
                    orderDataBeans.clear();
                }
                getOrderListAdapter = null;
                from_id = "";
                loadFirstPage();
            }
        });

    }

    /**
     * Lets other components change the category through EventBus; it resets the same state as a
     * popup choice but leaves currentPosition and the label text unchanged.
     */
    @Subscribe
    public void onEventMainThread(final SetType event) {
        type = event.type;
        if (orderDataBeans != null) {
            orderDataBeans.clear();
        }
        getOrderListAdapter = null;
        from_id = "";
        loadFirstPage();
    }

    /**
     * Converts dp to pixels using the display density, e.g. 10 dp at density 2.0 gives 20.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }


    /**
     * 加载第一次数据
     */
    private void loadFirstPage() {
        // Posts business_id, lat, lng, type and from_id, and a missing preference is sent as an
        // empty string. Callers set from_id to "" first, so the server returns the first page.
        String url = "https://www.host.example/server.php/api/robList";
        String lat = sp.getString("lat", "");
        String lng = sp.getString("lng", "");
        String business_id = sp.getString("business_id", "");
        OkHttpUtils.post().url(url).addParams("business_id", business_id).addParams("lat", lat).addParams("lng", lng).addParams("type", String.valueOf(type)).addParams("from_id", from_id).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                // The refresh and load indicators are switched off as soon as the request starts.
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoading(false);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoading(false);
                // The cast assumes the host is a BaseActivity.
                BaseActivity baseActivity = (BaseActivity) getActivity();
                if (baseActivity != null) {
                    ToastUtils.showToast(baseActivity, "请检查网络连接");
                }
            }

            @Override
            public void onResponse(String response, int id) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoading(false);
                mListView.setVisibility(View.VISIBLE);
                Log.e("response", response);
                // fastjson reads only code and msg: code 1 is success, and any other code shows
                // msg as a toast.
                JSONObject obj = JSONObject.parseObject(response);
                if (obj.getIntValue("code") == 1) {
                    Gson gson = new Gson();
                    // This local Type shadows the type field inside the callback.
                    Type type = new TypeToken<RobOrderList>() {
                    }.getType();
                    //把获取到的json串转化为对应的接口数据
                    robOrderList = gson.fromJson(response, type);

                    if (robOrderList != null) {
                        if (robOrderList.getData() != null) {
                            // The response list becomes the backing list directly, replacing all
                            // earlier rows, and a fresh adapter is bound for it.
                            orderDataBeans = robOrderList.getData();

                            getOrderListAdapter = new GetOrderListAdapter(getActivity(), orderDataBeans);
                            mListView.setAdapter(getOrderListAdapter);
                            // Registering this fragment lets the adapter call changeCount.
                            getOrderListAdapter.setCallBackChangeCount(GetOrderFragment.this);
                            if (robOrderList.getData().size() == 0) {
                            }
                        }
                    }

                } else if (getActivity() != null) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), obj.getString("msg"));
                }

            }
        });
    }

    /**
     * 滑动到底部加载更多数据
     */
    private void loadData() {
        String url = "https://www.host.example/server.php/api/robList";
        String lat = sp.getString("lat", "");
        String lng = sp.getString("lng", "");
        String business_id = sp.getString("business_id", "");
        // Sends the same request as loadFirstPage; only the response handling differs, appending
        // rows instead of replacing them.
        OkHttpUtils.post().url(url).addParams("business_id", business_id).addParams("lat", lat).addParams("lng", lng).addParams("type", String.valueOf(type)).addParams("from_id", from_id).build().execute(new StringCallback() {
            @Override
            public void onBefore(Request request, int id) {
                super.onBefore(request, id);
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoading(false);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoading(false);
                BaseActivity baseActivity = (BaseActivity) getActivity();
                if (baseActivity != null) {
                    ToastUtils.showToast(baseActivity, "请检查网络连接");
                }
            }

            @Override
            public void onResponse(String response, int id) {
                Log.i("oye", response);
                swipeLayout.setRefreshing(false);
                swipeLayout.setLoading(false);
                mListView.setVisibility(View.VISIBLE);
                JSONObject obj = JSONObject.parseObject(response);
                if (obj.getIntValue("code") == 1) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<RobOrderList>() {
                    }.getType();
                    //把获取到的json串转化为对应的接口数据
                    robOrderList = gson.fromJson(response, type);
                    // A null or empty data list counts as the end of data and only shows a toast;
                    // from_id is unchanged, so the next pull repeats the same request.
                    if (robOrderList != null && robOrderList.getData() != null && robOrderList.getData().size() != 0) {
                        if (getOrderListAdapter != null) { // null while a type change reloads: this page is of the old list
                            // Appends into the same list the adapter already holds, passes it to
                            // setDatas, then notifies the adapter so the rows redraw.
                            orderDataBeans.addAll(robOrderList.getData());
                            getOrderListAdapter.setDatas(orderDataBeans);
                            getOrderListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtils.showToast(getActivity(), "已无更多数据");
                    }
                } else if (getActivity() != null) {
                    ToastUtils.showToast(getActivity().getApplicationContext(), obj.getString("msg"));
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the bus from delivering SetType to a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void changeCount(int totalcount) {
        // The adapter passes the new total, which is shown as "(n)".
        task_count.setText("(" + totalcount + ")");
    }

    @Override
    public void onLoad() {
        // Uses the last row's order id as the cursor, e.g. rows ending with order 57 send from_id
        // "57"; an empty list sends "", so the first page is appended. orderDataBeans must already
        // be set by a successful first load.
        if (orderDataBeans.size() != 0) {
            from_id = String.valueOf(orderDataBeans.get(orderDataBeans.size() - 1).getOrder_id());
            loadData();
        } else {
            from_id = "";
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        // The network check comes before any state is reset; when offline, only the indicators
        // stop and a toast shows, and from_id keeps its value.
        if (NetUtils.isNetworkConnected(getActivity())) {
            from_id = "";
            loadFirstPage();
        } else {
            swipeLayout.setRefreshing(false);
            swipeLayout.setLoading(false);
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity != null) {
                ToastUtils.showToast(baseActivity, "请检查网络连接");
            }
        }
    }
}
