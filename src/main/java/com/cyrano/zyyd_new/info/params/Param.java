/*
 * One flat bag shared by every request: each factory method sets only its few fields, so most stay
 * null and vanish from the JSON. The fields are package-private and have no @SerializedName, so
 * renaming a field renames the key the server sees.
 */
package com.cyrano.zyyd_new.info.params;

/**
 * 接口请求参数（act 之外的 param 字段）。
 *
 * A plain Gson bean: each field is one request argument and its name is the JSON key the server
 * reads. Only ParamsFactory fills it. Fields left null (guest user id, absent page size) are
 * dropped by Gson, so the key is simply missing from the JSON. Every value is sent as a JSON
 * string, including the ones callers pass as int.
 */
public class Param {

    String user_id;
    /**
     * page_num and offset are two paging schemes; no factory method sets both on one object.
     */
    String page_num;
    String page_limit;
    /** Row offset (items already loaded), used instead of page_num by the favourites list. */
    String offset;
    String item_id;
    String magazine_id;
    String class_id;
    String keyword;
    String mobile;
    String sms_code;
    String password;
    String old_password;
    String new_password;
    String repeat_password;
    String content;
    String app_version;
    String resource_id;
    String type;
    String category_id;
    String kind;
    String article_id;
    String goods_id;
    String imei;
    String user_name;
    String flag;
    String card_num;
    String card_password;
    /**
     * Shared by two requests: the subscription status and the recommend list's constant both land
     * here.
     */
    String status;
    /** module.app.push.list column: "fivestar", "hotlisten", "picked" or "attention". */
    String column;
    /** module.app.push.list position id of the hot-listen column (callers always pass 1). */
    String position_id;
    /** magazine.article.search.list search type (callers always pass "1"). */
    String search_type;

}
