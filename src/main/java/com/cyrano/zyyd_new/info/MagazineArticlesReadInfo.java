/*
 * Carries one article's text and counters as Gson reads them from the article info response, and
 * is also an xUtils table row keyed by the article id for offline copies. Every field has a
 * setter, so a stored copy can be built or changed in code, and Serializable lets it be put in an
 * Intent extra.
 */
package com.cyrano.zyyd_new.info;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

import java.io.Serializable;

/**
 * 文章内容（magazine.item.article.info.get 的 result.magazine_article_info），
 * 离线下载时也存入数据库。
 */
public class MagazineArticlesReadInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The xUtils primary key, not auto-incremented: the same article is stored once.
     */
    @Id
    @NoAutoIncrement
    private int magazine_article_id;
    private String title;
    private String author;
    /** 正文，HTML 文本 */
    private String content;
    private String item_name;
    private String create_time;
    /** 点赞数 */
    private int art_support_count;
    /** 评论数 */
    private int comments;

    public int getMagazine_article_id() {
        return magazine_article_id;
    }

    /**
     * This is the primary key, so objects with the same id map to one stored row.
     */
    public void setMagazine_article_id(int magazine_article_id) {
        this.magazine_article_id = magazine_article_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    /**
     * Kept as the server's text; nothing here parses it into a date.
     */
    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public int getArt_support_count() {
        return art_support_count;
    }

    /**
     * No range check: any count, zero or negative included, is kept and later saved as given.
     */
    public void setArt_support_count(int art_support_count) {
        this.art_support_count = art_support_count;
    }

    public int getComments() {
        return comments;
    }

    /**
     * The comment count is stored as given, like the like count.
     */
    public void setComments(int comments) {
        this.comments = comments;
    }
}
