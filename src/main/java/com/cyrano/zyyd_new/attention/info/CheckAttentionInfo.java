/*
 * Serializable holder that pairs a resource id with its follow status, both kept as raw strings.
 */
package com.cyrano.zyyd_new.attention.info;

import java.io.Serializable;

/**
 * 判断是否已经关注信息实体类
 */
@SuppressWarnings("serial")
public class CheckAttentionInfo implements Serializable {
    private String resource_id;//资源id
    /**
     * No conversion happens here; whatever text is set is what the getter returns.
     */
    private String resource_subscribe_status;//是否已关注

    public String getResource_id() {
        return resource_id;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public String getResource_subscribe_status() {
        return resource_subscribe_status;
    }

    public void setResource_subscribe_status(String resource_subscribe_status) {
        this.resource_subscribe_status = resource_subscribe_status;
    }
}
