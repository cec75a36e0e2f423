/*
 * Gson target for the password change result; only the status code is read.
 */
package com.cyrano.zyyd_new.info;

/**
 * 修改密码结果 result.change_password_status。change_status 1 表示修改成功。
 */
public class PasswordChangeInfo {

    private int change_status;

    public int getChange_status() {
        return change_status;
    }
}
