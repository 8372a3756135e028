/*
 * Binds ShangjiaActivity's annotated view fields. inject finds each view by id in source through
 * the Finder and casts it to the field's type. reset sets the same fields back to null. The field
 * description passed to findRequiredView names the field in the error ButterKnife raises when a
 * required view is missing.
 */
package com.fenrimex.team.runingman.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.fenrimex.team.runingman.R;

public class ShangjiaActivity$$ViewInjector {
  /**
   * Lookups run in field order. If a layout view is not the field's type, the cast throws
   * ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final ShangjiaActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.activity_change_iv_back, "field 'back'");
    target.back = (ImageView) view;
    view = finder.findRequiredView(source, R.id.ly_city, "field 'ly_city'");
    target.ly_city = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ly_address, "field 'ly_address'");
    target.ly_address = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tv_address, "field 'tv_address'");
    target.tv_address = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_city, "field 'tv_city'");
    target.tv_city = (TextView) view;
    view = finder.findRequiredView(source, R.id.edit_stroe, "field 'edit_stroe'");
    target.edit_stroe = (EditText) view;
    view = finder.findRequiredView(source, R.id.edit_name, "field 'edit_name'");
    target.edit_name = (EditText) view;
    view = finder.findRequiredView(source, R.id.edit_id, "field 'edit_id'");
    target.edit_id = (EditText) view;
    view = finder.findRequiredView(source, R.id.edit_sosname, "field 'edit_sosname'");
    target.edit_sosname = (EditText) view;
    view = finder.findRequiredView(source, R.id.edit_sosmobile, "field 'edit_sosmobile'");
    target.edit_sosmobile = (EditText) view;
    view = finder.findRequiredView(source, R.id.btn_check, "field 'btn_check'");
    target.btn_check = (Button) view;
  }

  /**
   * Clears exactly the eleven fields that inject set, so the activity stops referring to those
   * views; no other state is touched.
   */
  public static void reset(ShangjiaActivity target) {
    target.back = null;
    target.ly_city = null;
    target.ly_address = null;
    target.tv_address = null;
    target.tv_city = null;
    target.edit_stroe = null;
    target.edit_name = null;
    target.edit_id = null;
    target.edit_sosname = null;
    target.edit_sosmobile = null;
    target.btn_check = null;
  }
}
