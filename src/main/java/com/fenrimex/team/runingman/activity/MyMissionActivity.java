/*
 * Missions page titled 我的任务 with an empty info text.
 */
package com.fenrimex.team.runingman.activity;

/**
 * 我的任务
 */
public class MyMissionActivity extends InfoActivity {

    @Override
    protected String title() {
        return "我的任务";
    }

    @Override
    protected String info() {
        return "";
    }
}
