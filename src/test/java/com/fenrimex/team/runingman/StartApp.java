/*
 * Prints, rather than asserts, what HomeActivity's order list shows once the backend holds two
 * orders, the second with an empty pickup place. It runs the main looper until the list has an
 * adapter. It then prints the header texts and renders each row through the adapter's getView to
 * read the row's type, both addresses and amount.
 */
package com.fenrimex.team.runingman;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.team.runingman.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The start command (see README): launches HomeActivity under Robolectric against the backend stand-in with two
 * open orders and prints what the order list shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start();
        backend.addOrder(1, "12.00", BackendServer.place("天河路1号", "23.13", "113.32"),
                BackendServer.place("体育西路2号", "23.14", "113.32"));
        backend.addOrder(4, "30.00", BackendServer.place("", "", ""), BackendServer.place("中山大道3号", "23.12", "113.36"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) home.findViewById(R.id.list);
        // Runs the main looper until the list has an adapter, for at most about ten seconds; the
        // rows below are read from that adapter.
        TestSupport.await(() -> list.getAdapter() != null);
        System.out.println("HomeActivity: " + text(home.findViewById(R.id.choose_tv)) + " | 我的任务"
                + text(home.findViewById(R.id.task_count)));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh with no convertView and are never attached, so reading them
            // leaves the displayed list as it is.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row.findViewById(R.id.order_type)) + " " + text(row.findViewById(R.id.pickup_address))
                    + " -> " + text(row.findViewById(R.id.shipping_address)) + " " + text(row.findViewById(R.id.service_amount)) + " [抢单]");
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
