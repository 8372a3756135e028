/*
 * Shows an evaluation page titled 评价 whose info text is the server_name extra from the starting
 * intent.
 */
package com.fenrimex.team.runingman.activity;

/**
 * 评价骑士，显示骑士名字
 */
public class EvaluateActivity extends InfoActivity {

    @Override
    protected String title() {
        return "评价";
    }

    @Override
    protected String info() {
        return getIntent().getStringExtra("server_name");
    }
}
