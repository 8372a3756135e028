package com.fenrimex.team.runingman;

import static com.fenrimex.team.runingman.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.team.runingman.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        backend.addAccount("13800000001", "rider-token", "", "张三");
        TestSupport.prefs().edit().putString("token", "rider-token").commit();
    }

    @Test
    public void startShowsTheOpenOrders() throws Exception {
        backend.addOrder(1, "12.00", BackendServer.place("天河路1号", "23.13", "113.32"), BackendServer.place("体育西路2号", "23.14", "113.32"));
        backend.addOrder(3, "8.50", BackendServer.place("", "", ""), BackendServer.place("中山大道3号", "23.12", "113.36"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        android.view.View first = list.getAdapter().getView(0, null, list);
        assertEquals("帮我买", ((TextView) first.findViewById(R.id.order_type)).getText().toString());
        assertEquals("中山大道3号", ((TextView) first.findViewById(R.id.shipping_address)).getText().toString());
    }
}
