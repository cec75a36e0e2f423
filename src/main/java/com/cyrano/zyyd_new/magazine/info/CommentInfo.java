/*
 * Holds one comment of an article, filled by Gson from fields of the same names, with read-only
 * getters and no setters.
 */
package com.cyrano.zyyd_new.magazine.info;

import java.io.Serializable;

/**
 * 文章评论（magazine.article.comment.list 的 result.comment_list 中的一项）。
 */
public class CommentInfo implements Serializable {

    /**
     * Fixed version id for Java serialization of this class.
     */
    private static final long serialVersionUID = 1L;

    /** 评论人头像地址 */
    private String headpic;
    private String nick_name;
    private String content;
    private String create_time;

    public String getHeadpic() {
        return headpic;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getContent() {
        return content;
    }

    public String getCreate_time() {
        return create_time;
    }
}
