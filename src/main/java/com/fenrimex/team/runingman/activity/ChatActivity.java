/*
 * Shows a chat page titled 聊天 whose info text is the name extra from the starting intent.
 */
package com.fenrimex.team.runingman.activity;

/**
 * 与骑士聊天（聊天服务不在本项目中），显示对方名字
 */
public class ChatActivity extends InfoActivity {

    @Override
    protected String title() {
        return "聊天";
    }

    @Override
    protected String info() {
        return getIntent().getStringExtra("name");
    }
}
