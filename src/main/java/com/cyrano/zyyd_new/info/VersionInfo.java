/*
 * Gson bean for the version check answer; all three values stay strings, so the caller does any
 * version comparison and the forced-update check.
 */
package com.cyrano.zyyd_new.info;

/**
 * 版本信息，module.app.version.get 的应答。
 * MainActivity parses the whole response body into this bean, so these keys sit at the top
 * level of the answer, without the usual result wrapper.
 */
public class VersionInfo {

    /** "1" 强制更新 */
    private String is_compel;
    /** 最新版本号, compared as a float with the app's versionName */
    private String version_num;
    /** 新版本下载地址 */
    private String download_address;

    public String getIs_compel() {
        return is_compel;
    }

    public String getVersion_num() {
        return version_num;
    }

    /**
     * Null when the answer lacks the key, since Gson leaves unmatched fields untouched.
     */
    public String getDownload_address() {
        return download_address;
    }
}
