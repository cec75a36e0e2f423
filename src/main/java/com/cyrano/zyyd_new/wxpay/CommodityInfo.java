/*
 * Read-only goods entry: four private fields exposed by getters only; an unset field reads as null
 * or 0.
 */
package com.cyrano.zyyd_new.wxpay;

/**
 * 商品（阅读卡），pay.goods.list.get 的 result.goods_list 中的一项。
 */
public class CommodityInfo {

    private int goods_id;
    private String goods_name;
    /** 价格（元），按服务器给的文本显示 */
    private String price;
    private String description;

    public int getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
