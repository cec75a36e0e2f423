/*
 * Generic result holder: the constructor fixes the code and message, isSuccess compares the code
 * with SUCCESS, and the list stays null until setList is called, even on success.
 */
package com.cyrano.zyyd_new.wxpay.api;

import java.util.List;

/**
 * 支付接口的处理结果：状态码、提示信息和数据列表。code 100 表示成功。
 */
public class ActionResponse<T> {

    /** 成功的状态码，与服务器的 status_code 相同 */
    public static final int SUCCESS = 100;

    private int code;
    private String message;
    private List<T> list;

    public ActionResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
