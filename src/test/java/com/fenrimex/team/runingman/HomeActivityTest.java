/*
 * Robolectric tests of the home screen against BackendServer. Each test seeds a rider account and
 * orders, stores the token in preferences, starts HomeActivity and waits until the list adapter
 * reaches the expected row count. They cover ordering, network failure, paging, type filtering,
 * late page responses, robbing and the missions link.
 */
package com.fenrimex.team.runingman;

import static com.fenrimex.team.runingman.TestSupport.await;
import static com.fenrimex.team.runingman.TestSupport.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrimex.team.runingman.activity.HomeActivity;
import com.fenrimex.team.runingman.activity.LoginActivity;
import com.fenrimex.team.runingman.activity.MyMissionActivity;
import com.fenrimex.team.runingman.bean.SetType;
import com.fenrimex.team.runingman.fragment.GetOrderFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private BackendServer backend;
    private HomeActivity home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        backend.addAccount("13800000001", "rider-token", "", "张三");
        // Must equal the account's token, because rob requests send what is stored here.
        TestSupport.prefs().edit().putString("token", "rider-token").commit();
    }

    /**
     * Every order shares the 12.00 fee and the shipping place; only the type and the pickup text
     * vary.
     */
    private Map<String, Object> order(int type, String pickup) {
        return backend.addOrder(type, "12.00", BackendServer.place(pickup, "23.13", "113.32"),
                BackendServer.place("体育西路2号", "23.14", "113.32"));
    }

    private void start(int rows) throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = (ListView) home.findViewById(R.id.list);
        // Rows arrive asynchronously, so start waits for the count instead of reading the list at
        // once.
        awaitRows(rows);
    }

    private void awaitRows(final int rows) throws Exception {
        // The adapter is still null until the first response has been applied.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    private String rowText(int position, int id) {
        // Builds a fresh row through the adapter, so this works for positions that are not on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheOpenOrdersNewestFirst() throws Exception {
        order(1, "天河路1号");
        order(3, "");
        // The later type-3 order is listed first, so row 0 carries the 帮我买 label and row 1 holds
        // the first order.
        start(2);
        assertEquals("帮我买", rowText(0, R.id.order_type));
        assertEquals("天河路1号", rowText(1, R.id.pickup_address));
        assertEquals("12.00元", rowText(1, R.id.service_amount));
    }

    @Test
    public void aRefusedConnectionToastsTheNetworkCheck() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // Pointing the HTTPS proxy at port 1 makes connections fail, so the request's error path
        // shows the toast. The old value is restored afterwards.
        System.setProperty("https.proxyPort", "1");
        try {
            Robolectric.buildActivity(HomeActivity.class).setup();
            awaitToast("请检查网络连接");
        } finally {
            System.setProperty("https.proxyPort", port);
        }
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageUntilNoneIsLeft() throws Exception {
        // Twelve orders against a first page of ten, as start(10) expects.
        for (int i = 0; i < 12; i++) {
            order(1, "路" + i);
        }
        start(10);
        // Reaching row 9 of 10 triggers RefreshLayout's load, and the second page adds the two
        // oldest orders.
        list.smoothScrollToPosition(9);
        awaitRows(12);
        // 路0 was added first, so newest-first ordering puts it last, at row 11.
        assertEquals("路0", rowText(11, R.id.pickup_address));
        list.smoothScrollToPosition(11);
        // Scrolling to the end again loads an empty page, which produces this toast.
        awaitToast("已无更多数据");
    }

    @Test
    public void aTypeFromThePopupOrAnEventReloadsWithThatType() throws Exception {
        order(1, "即时送的取货点");
        order(3, "帮我买的取货点");
        order(4, "维修的取货点");
        start(3);
        // Opens the type popup, which Robolectric exposes as the latest popup window.
        home.findViewById(R.id.choose_layout).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView types = (ListView) pop.getContentView().findViewById(R.id.pop_list_ask);
        // Index 3 picks 帮我买, matching order type 3, and that label replaces the choose_tv text.
        types.performItemClick(null, 3, 3);
        awaitRows(1);
        assertEquals("帮我买", ((TextView) home.findViewById(R.id.choose_tv)).getText().toString());
        assertEquals("帮我买的取货点", rowText(0, R.id.pickup_address));
        // Posting SetType has the same effect as picking a type in the popup.
        EventBus.getDefault().post(new SetType(4));
        awaitRows(1);
        assertEquals("维修的取货点", rowText(0, R.id.pickup_address));
    }

    @Test
    public void aNextPageThatArrivesAfterATypeChangeIsDropped() throws Exception {
        for (int i = 0; i < 11; i++) {
            order(1, "路" + i);
        }
        order(3, "帮我买的取货点");
        start(10);
        ((GetOrderFragment) home.getSupportFragmentManager().findFragmentById(R.id.get_order_fragment)).onLoad();
        // After onLoad has requested page two without any scrolling, this waits up to about ten
        // seconds until the answer is queued on the main looper but not yet run.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10); // until the next page's answer is queued
        }
        // The type change must discard that queued page; otherwise its type-1 rows would be
        // appended to the single type-3 row.
        EventBus.getDefault().post(new SetType(3));
        awaitRows(1);
        assertEquals("帮我买的取货点", rowText(0, R.id.pickup_address));
    }

    @Test
    public void takingAnOrderCountsItAndATakenOneToastsTheServersMessage() throws Exception {
        order(1, "天河路1号");
        Map<String, Object> taken = order(2, "中山路5号");
        // A stored count of 2 means a successful rob should show (3).
        TestSupport.prefs().edit().putString("task_count", "2").commit();
        start(2);
        // Marked taken on the server only after the list has loaded, so the list still offers it.
        taken.put("order_status", "2");
        // Row 0 is the newer order, which is the taken one.
        list.getChildAt(0).findViewById(R.id.rob_btn).performClick();
        awaitToast("该订单已被抢");
        // Row 1 is still the first order, because the refused rob removed nothing.
        list.getChildAt(1).findViewById(R.id.rob_btn).performClick();
        await(() -> "(3)".equals(((TextView) home.findViewById(R.id.task_count)).getText().toString()));
        // Only the robbed order leaves the list; the refused one stays.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3", TestSupport.prefs().getString("task_count", ""));
    }

    @Test
    public void myMissionsOpensTheMissionsWhenLoggedInElseTheLogin() throws Exception {
        // No orders are seeded, so the page loads empty.
        start(0);
        home.findViewById(R.id.my_mission_llayout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The activity is rebuilt after is_login is set, so it starts with the flag already
        // stored.
        TestSupport.prefs().edit().putBoolean("is_login", true).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.my_mission_llayout).performClick();
        assertEquals(MyMissionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
