/*
 * Robolectric tests of the order detail page. setUp seeds a rider account, stores the sender's
 * token and location, adds one order and has the rider take it. open() starts
 * MySendOrderDetailActivity with that order id and waits for the status text. Tests then edit the
 * backend's order map and reopen the page to check status display, unknown orders, cancellation
 * fees, chat, calling, evaluation and the rider's location.
 */
package com.fenrimex.team.runingman;

import static com.fenrimex.team.runingman.TestSupport.await;
import static com.fenrimex.team.runingman.TestSupport.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.team.runingman.activity.ChatActivity;
import com.fenrimex.team.runingman.activity.EvaluateActivity;
import com.fenrimex.team.runingman.activity.LookQiShiActivity;
import com.fenrimex.team.runingman.activity.MySendOrderDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MySendOrderDetailActivityTest {

    private BackendServer backend;
    /**
     * The backend's live order map; edits here change what the next detail request returns.
     */
    private Map<String, Object> order;
    private MySendOrderDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        backend.addAccount("13900000002", "rider-token", "", "李四");
        // The expected 1.11 km matches the 0.01 degree latitude gap between this point, 23.12, and
        // the pickup at 23.13.
        TestSupport.prefs().edit().putString("token", "sender-token").putString("lat", "23.12").putString("lng", "113.32").commit();
        order = backend.addOrder(1, "12.00", BackendServer.place("天河路1号", "23.13", "113.32"),
                BackendServer.place("体育西路2号", "23.14", "113.32"));
        // The order starts out taken, so the page shows the rider's name and the finish code.
        backend.take(order, "rider-token");
    }

    private void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySendOrderDetailActivity.class);
        intent.putExtra("order_id", String.valueOf(order.get("order_id")));
        detail = Robolectric.buildActivity(MySendOrderDetailActivity.class, intent).setup().get();
        // The detail arrives asynchronously; a non-empty status means it has been applied.
        await(() -> text(R.id.status).length() > 0);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        detail.findViewById(id).performClick();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Runs queued main-thread work so the button's effects, such as a started request or the
        // dialog closing, happen before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void takenAndCancelledOrdersShowTheirDetail() throws Exception {
        open();
        assertEquals("已接单", text(R.id.status));
        assertEquals(R.mipmap.jiedan, shadowOf(((ImageView) detail.findViewById(R.id.image_status)).getDrawable()).getCreatedFromResId());
        assertEquals("李四", text(R.id.name1));
        assertEquals("距离1.11千米", text(R.id.image_distance));
        assertEquals("1.11km", text(R.id.distance));
        // finish_code is issued by the backend, so the expected value is read from the map rather
        // than written in.
        assertEquals(order.get("finish_code"), text(R.id.finish_code));
        assertEquals("12.00元", text(R.id.count));
        assertEquals("已支付", text(R.id.pay_status));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.no_pay).getVisibility());

        // Type 6, status 4 and a blank pickup: the order is cancelled, so cancel controls hide and
        // the empty pickup hides its address row.
        order.put("order_type", "6");
        order.put("order_status", "4");
        order.put("pickup_address", BackendServer.place("", "", ""));
        open();
        assertEquals("已取消", text(R.id.status));
        assertEquals(View.GONE, detail.findViewById(R.id.layout_cancel1).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_address_01).getVisibility());
        assertEquals("体育西路2号", text(R.id.tv_address_02));
        assertEquals(R.mipmap.shangmen2, shadowOf(((ImageView) detail.findViewById(R.id.image_status)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUnknownOrderToastsTheServersMessage() throws Exception {
        // No order 99 exists, so the page only toasts the server's msg.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MySendOrderDetailActivity.class).putExtra("order_id", "99");
        Robolectric.buildActivity(MySendOrderDetailActivity.class, intent).setup();
        awaitToast("订单不存在");
    }

    @Test
    public void cancellingIsFreeWithinFiveMinutesOfTheTakingAndWarnsOfTheFeeAfter() throws Exception {
        // Taken ten minutes ago, past the five-minute free window, so the confirmation warns of
        // the 5 yuan fee; the format matches rob_at's text.
        order.put("rob_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 10 * 60000)));
        open();
        click(R.id.btn_cancel);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("扣除5元手续费"));
        // The negative button closes the dialog without cancelling the order.
        press(AlertDialog.BUTTON_NEGATIVE);

        // Taken just now, inside the window, so only the plain 确认取消？ title appears.
        order.put("rob_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        open();
        click(R.id.btn_cancel);
        assertEquals("确认取消？", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        awaitToast("取消成功");
        // On success the page closes and the backend marks the order status 4.
        assertTrue(detail.isFinishing());
        assertEquals("4", order.get("order_status"));
    }

    @Test
    public void chatCallAndEvaluateReachTheRider() throws Exception {
        // With task_status 3 set before opening, the complete button leads to evaluation.
        order.put("task_status", "3");
        open();
        click(R.id.chat);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("李四", chat.getStringExtra("name"));

        // Permission is granted first, so the call path reaches a confirm dialog titled with the
        // rider's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(R.id.mobile);
        assertEquals("13900000002", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(detail).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the tel: number filled in; it does not place the
        // call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000002", dial.getDataString());

        click(R.id.complete);
        Intent evaluate = shadowOf(detail).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), evaluate.getComponent().getClassName());
        assertEquals("李四", evaluate.getStringExtra("server_name"));
        // Once is_evaluate is 1, the same button only shows a toast.
        order.put("is_evaluate", "1");
        open();
        click(R.id.complete);
        awaitToast("您已评价过了");
    }

    @Test
    public void theRiderLocationNeedsTheRidersCoordinates() throws Exception {
        // The rider has no reported position yet, so viewing the rider's location is refused.
        order.put("task_status", "2");
        open();
        click(R.id.qishi_location);
        awaitToast("骑士不在线，无法查看");

        // The detail is fetched again after locate and a fresh take, and the rider's coordinates
        // now reach LookQiShiActivity as extras.
        backend.locate("rider-token", "23.135", "113.33", "天河北路");
        backend.take(order, "rider-token");
        order.put("task_status", "2");
        open();
        click(R.id.qishi_location);
        Intent look = shadowOf(detail).getNextStartedActivity();
        assertEquals(LookQiShiActivity.class.getName(), look.getComponent().getClassName());
        assertEquals("23.135", look.getStringExtra("qishiLat"));
        assertEquals("天河北路", look.getStringExtra("location"));
    }
}
