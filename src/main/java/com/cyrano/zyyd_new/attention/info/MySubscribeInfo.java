/*
 * Data holder for one subscription entry: eight text fields describing the subscription and its
 * resource, plus a selected flag. Unlike AttentionRecommendInfo and CheckAttentionInfo it does not
 * implement Serializable, so it cannot go into an Intent or Bundle as a Serializable extra.
 */
package com.cyrano.zyyd_new.attention.info;

public class MySubscribeInfo {
    /**
     * Ids are strings here, so comparing two entries' ids needs equals, not ==.
     */
    private String subscribe_id;//订阅的ID
    private String category_id;//资源分类
    private String resource_id;//资源的ID
    private String item_id;//资源某一期的ID
    private String resource_name;//资源名称
    private String item_volume;//资源的某一期号
    private String create_time;//创建时间
    /**
     * Stored as a string like the other fields; no format is checked here.
     */
    private String cover_image;


    private String introduction;//简介
    /**
     * The only non-string field; it is false on a new instance until setSelected is called.
     */
    private boolean selected;


    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }


    public String getSubscribe_id() {
        return subscribe_id;
    }

    public void setSubscribe_id(String subscribe_id) {
        this.subscribe_id = subscribe_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getResource_id() {
        return resource_id;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getCover_image() {
        return cover_image;
    }

    public void setCover_image(String cover_image) {
        this.cover_image = cover_image;
    }

    public String getResource_name() {
        return resource_name;
    }

    public void setResource_name(String resource_name) {
        this.resource_name = resource_name;
    }

    public String getItem_volume() {
        return item_volume;
    }

    public void setItem_volume(String item_volume) {
        this.item_volume = item_volume;
    }
}
