/*
 * Backs the order-type popup with plain TextViews built in code, one per item string. The row at
 * index current is coloured color_main and all others text_dark. current is fixed at construction,
 * so a different selection needs a new adapter.
 */
package com.fenrimex.team.runingman.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrimex.team.runingman.R;

import java.util.ArrayList;

/**
 * 订单类型弹窗的列表，当前类型以主色标出
 */
public class PopupListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> items;
    private final int current;

    public PopupListAdapter(Context context, ArrayList<String> items, int current) {
        this.context = context;
        this.items = items;
        this.current = current;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so item clicks report index and id alike.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight to TextView, because this adapter never creates any
        // other kind.
        TextView tv = convertView == null ? new TextView(context) : (TextView) convertView;
        tv.setPadding(40, 30, 40, 30);
        tv.setText(items.get(position));
        // The colour is set on every bind, so a recycled row that was highlighted loses the
        // highlight when it shows another item.
        tv.setTextColor(context.getResources().getColor(position == current ? R.color.color_main : R.color.text_dark));
        return tv;
    }
}
