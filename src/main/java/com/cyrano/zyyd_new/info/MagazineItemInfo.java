/*
 * Describes one magazine issue. Gson fills it from the issue info response, and xUtils stores it
 * as a download record keyed by item_id. The download code rewrites image, class_name and
 * load_state through their setters; the other fields stay as the server sent them.
 */
package com.cyrano.zyyd_new.info;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 一期杂志（result.magazine_item_info），也是离线下载表中的一行。
 */
public class MagazineItemInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 期刊 id, the xUtils primary key; not auto-incremented, so it comes from the server.
     */
    @Id
    @NoAutoIncrement
    private int item_id;
    private String item_name;
    private String volume;
    /** Cover URL; becomes "file://..." once the cover is downloaded. */
    private String image;
    /** The magazine (title) this issue belongs to; numeric ids arrive as text too. */
    private String magazine_id;
    /** Holds the magazine's introduction (the list's content) for the download list. */
    private String class_name;
    /** Local only: 0 downloading, 1 waiting, -1 finished. */
    private int load_state;

    public int getItem_id() {
        return item_id;
    }

    public String getItem_name() {
        return item_name;
    }

    public String getVolume() {
        return volume;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMagazine_id() {
        return magazine_id;
    }

    public String getClass_name() {
        return class_name;
    }

    public void setClass_name(String class_name) {
        this.class_name = class_name;
    }

    public int getLoad_state() {
        return load_state;
    }

    /**
     * Nothing here rejects codes other than the three listed, and a new object starts at 0, the
     * downloading code.
     */
    public void setLoad_state(int load_state) {
        this.load_state = load_state;
    }

    @Override
    public String toString() {
        // Lists every field, local ones included, for logging.
        return "MagazineItemInfo [item_id=" + item_id + ", item_name=" + item_name + ", volume=" + volume
                + ", image=" + image + ", magazine_id=" + magazine_id + ", class_name=" + class_name
                + ", load_state=" + load_state + "]";
    }
}
