/*
 * Stand-in for the Android-PickerView library (com.bigkoo.pickerview), which no registry serves: a dialog with
 * three linked wheels, each a single-choice list (changing the first level refills the second, the second the
 * third), a title and a confirm button that hands the three chosen indices to the listener. setPicker and the
 * other setters only store their values, so they may be called off the main thread; show() builds the wheels.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context context;
    private ArrayList<T> options1Items;
    private ArrayList<ArrayList<T>> options2Items;
    private ArrayList<ArrayList<ArrayList<T>>> options3Items;
    private String title;
    private final int[] selected = new int[3];
    private OnOptionsSelectListener listener;
    private final ListView[] wheels = new ListView[3];

    public OptionsPickerView(Context context) {
        this.context = context;
    }

    /**
     * linkage is ignored and the wheels are always linked, while the library links them only when
     * linkage is true.
     */
    public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
                          ArrayList<ArrayList<ArrayList<T>>> options3Items, boolean linkage) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
        this.options3Items = options3Items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The list wheels never wrap around, which is what the app asks for (false on every level). */
    public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        selected[0] = option1;
        selected[1] = option2;
        selected[2] = option3;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Each call builds a new AlertDialog of tappable lists, while the library shows scrolling
     * wheels at the bottom of the screen.
     */
    public void show() {
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            final int level = i;
            wheels[i] = new ListView(context);
            wheels[i].setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            wheels[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    select(level, position);
                }
            });
            row.addView(wheels[i], new LinearLayout.LayoutParams(0, 600, 1));
        }
        fill(0);
        new AlertDialog.Builder(context).setTitle(title).setView(row)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onOptionsSelect(selected[0], selected[1], selected[2]);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Picks a row on one wheel; the wheels after it start again at their first row. */
    private void select(int level, int position) {
        selected[level] = position;
        for (int i = level + 1; i < 3; i++) {
            selected[i] = 0;
        }
        fill(level + 1);
    }

    /** Shows the rows of the wheels from this level on, for the rows chosen before them. */
    private void fill(int level) {
        for (int i = level; i < 3; i++) {
            List<T> items = i == 0 ? options1Items
                    : i == 1 ? options2Items.get(selected[0])
                    : options3Items.get(selected[0]).get(selected[1]);
            wheels[i].setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
            wheels[i].setItemChecked(selected[i], true);
        }
    }
}
