/*
 * Plain data holder for one followed resource: nine text fields, each with a getter and setter
 * that store and return the value unchanged. It is Serializable, so an instance can be written
 * with Java serialization, for example into an Intent extra. The annotation silences the warning
 * about a missing serial version id.
 */
package com.cyrano.zyyd_new.attention.info;

import java.io.Serializable;

/**
 * 关注的资源
 */
@SuppressWarnings("serial")
public class AttentionRecommendInfo implements Serializable {
    /**
     * Field names keep their underscores. The Gson built in the base classes sets no naming
     * policy, so with it each field maps to a JSON key spelled exactly the same.
     */
    private String item_id;
    private String lastest_image;
    private String item_name;
    private String category_id;
    private String lastest_id;
    private String lastest_volume;
    private String lastest_update_time;
    private String description;
    /**
     * Held as a string, not a boolean, so callers compare the raw text; nothing here parses or
     * checks it.
     */
    private String is_subcribe;

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getLastest_id() {
        return lastest_id;
    }

    public void setLastest_id(String lastest_id) {
        this.lastest_id = lastest_id;
    }

    public String getLastest_volume() {
        return lastest_volume;
    }

    public void setLastest_volume(String lastest_volume) {
        this.lastest_volume = lastest_volume;
    }

    public String getLastest_update_time() {
        return lastest_update_time;
    }

    public void setLastest_update_time(String lastest_update_time) {
        this.lastest_update_time = lastest_update_time;
    }

    public String getLastest_image() {
        return lastest_image;
    }

    public void setLastest_image(String lastest_image) {
        this.lastest_image = lastest_image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIs_subcribe() {
        return is_subcribe;
    }

    public void setIs_subcribe(String is_subcribe) {
        this.is_subcribe = is_subcribe;
    }
}
