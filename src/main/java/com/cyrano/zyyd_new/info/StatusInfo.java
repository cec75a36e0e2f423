/*
 * Read first from each response's result; callers branch on its code before parsing anything else.
 */
package com.cyrano.zyyd_new.info;

/**
 * 接口返回状态 result.status_info。status_code 100 表示成功。
 */
public class StatusInfo {

    private int status_code;
    private String status_message;

    public int getStatus_code() {
        return status_code;
    }

    public String getStatus_message() {
        return status_message;
    }
}
