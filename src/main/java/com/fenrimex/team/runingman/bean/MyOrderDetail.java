/*
 * Mirrors the order detail response field for field, so each field name follows the server's JSON
 * key.
 */
package com.fenrimex.team.runingman.bean;

/**
 * api/orderDetail 的返回
 */
public class MyOrderDetail {

    public int code;
    public String msg;
    public Data data;

    /**
     * Every value is kept as a string, including numbers and flags such as order_status and
     * task_status, so callers compare text, for example "4".
     */
    public static class Data {
        public String order_status;
        public String order_type;
        public String task_status;
        public String is_evaluate;
        public String order_no;
        public String content;
        public String remark;
        public String service_amount;
        public String service_time;
        public String pickup_type;
        public String pay_status;
        public String finish_code;
        public String created_at;
        public String rob_at;
        public String pick_at;
        public String finish_at;
        public String pick_distance;
        public String pick_ship_distance;
        public Address pickup_address;
        public Address shipping_address;
        public String server_id;
        public String server_alias;
        public String server_img;
        public String server_mobile;
        public String server_score;
        public String server_count;
        public String server_ease;
        public String server_gender;
        public String server_lat;
        public String server_lng;
        public String is_supplier;
        public String location;
    }

    /**
     * Shared shape of pickup_address and shipping_address. An order with no pickup point carries
     * all three fields blank.
     */
    public static class Address {
        public String address;
        public String lat;
        public String lng;
    }
}
