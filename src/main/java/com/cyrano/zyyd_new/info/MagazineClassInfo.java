/*
 * One magazine category as Gson reads it from the class list: id, name and cover address, all kept
 * as server text and readable only through getters.
 */
package com.cyrano.zyyd_new.info;

import java.io.Serializable;

/**
 * 杂志分类（result.class 中的一项）。
 */
public class MagazineClassInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String class_id;
    private String class_name;
    /** 分类封面图片地址（服务器字段名如此拼写） */
    private String class_conver;

    public String getClass_id() {
        return class_id;
    }

    public String getClass_name() {
        return class_name;
    }

    public String getClass_conver() {
        return class_conver;
    }
}
