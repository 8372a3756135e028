/*
 * Shows the rider's position as lat,lng from the qishiLat and qishiLng extras, then the location
 * extra on a second line.
 */
package com.fenrimex.team.runingman.activity;

/**
 * 骑士位置（地图服务不在本项目中），显示骑士坐标和位置
 */
public class LookQiShiActivity extends InfoActivity {

    @Override
    protected String title() {
        return "骑士位置";
    }

    @Override
    protected String info() {
        // String concatenation turns any absent extra into the text null rather than failing.
        return getIntent().getStringExtra("qishiLat") + "," + getIntent().getStringExtra("qishiLng")
                + "\n" + getIntent().getStringExtra("location");
    }
}
