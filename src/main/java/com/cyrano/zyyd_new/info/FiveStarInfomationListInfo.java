/*
 * Holds one five-star magazine entry as Gson fills it from server JSON; the fields are private
 * with getters only, so their values come solely from deserialization.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;

/**
 * 五星名刊中的一本杂志（module.app.push.list 的 column_info.columndetail）。
 * item_id is the magazine id and lastest_id its newest issue.
 */
public class FiveStarInfomationListInfo implements Serializable {

    /**
     * A fixed serialVersionUID, so a serialized copy reads back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String item_id;
    private String item_name;
    private String lastest_id;
    /** 最新一期封面 */
    private String lastest_image;
    private String description;

    public String getItem_id() {
        return item_id;
    }

    public String getItem_name() {
        return item_name;
    }

    public String getLastest_id() {
        return lastest_id;
    }

    public String getLastest_image() {
        return lastest_image;
    }

    public String getDescription() {
        return description;
    }
}
