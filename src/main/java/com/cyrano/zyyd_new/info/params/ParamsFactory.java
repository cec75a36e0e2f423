/*
 * Builds the request argument object for every server call. Each static method creates an empty
 * Param, copies its arguments into the fields named for that call and turns int arguments into
 * text with String.valueOf. It then returns the object for the caller to serialize, while the two
 * pay methods serialize it with the shared Gson themselves. The methods keep no state and depend
 * on nothing else, so they can be called in any order. Each call returns a new object, so a caller
 * that changes its copy affects no other request.
 */
package com.cyrano.zyyd_new.info.params;

import com.google.gson.Gson;

/*
 * 接口请求参数工厂。
 *
 * Every request is POST act=<act> and param=<JSON of a Param>. The keys each method
 * puts into the JSON are listed below (act: method -> keys). All values are JSON strings, even
 * where the caller passes an int; null arguments are left out of the JSON entirely.
 *
 * module.app.ad.position.ad.list:  getAdvertisingParam(userId)            -> user_id
 * module.app.push.list:            getAttentionRecommendParam(userId, page) -> user_id, page_num, column="attention"
 *                                  getFiveStarParam(userId, page)         -> user_id, page_num, page_limit="4", column="fivestar"
 *                                  getFiveStarParam(userId, page, limit)  -> user_id, page_num, page_limit, column="fivestar"
 *                                  getHotListenList(1, page, limit)       -> position_id="1", page_num, page_limit, column="hotlisten"
 *                                  getPickedRecommentParam(userId, page)  -> user_id, page_num, column="picked"
 *                                  (AttentionFragment also sends getSubscribeList() with this act once; that param
 *                                  carries no column and wants the attention recommendations)
 * audio.class.all.get:             getAudioClassAllGetParam()             -> {} (no keys)
 * audio.class.items.get:           getAudioClassItems("", classId, limit, page) -> user_id, class_id, page_limit, page_num
 * audio.item.chapter.list:         getAudioItemChapterList("", itemId, limit, page, flag)
 *                                                                         -> user_id, item_id, page_limit, page_num, flag
 * audio.item.info.get:             getAudioItemInfo("", itemId)           -> user_id, item_id
 * audio.item.search.list:          getSearchAudioList(userId, keyword, page, limit) -> user_id, keyword, page_num, page_limit
 * magazine.article.search.list:    getSearchArticleList(userId, keyword, page, limit, "1")
 *                                                                         -> user_id, keyword, page_num, page_limit, search_type
 * magazine.item.search.list:       getSearchMagazineList(userId, keyword, "0", page, limit)
 *                                                                         -> user_id, keyword, class_id, page_num, page_limit
 * module.get.hot.keywords:         getHotKeyword(userId)                  -> user_id
 * magazine.class.get:              getMagazineClass("")                   -> user_id
 * magazine.class.items.get:        getMagazineClassResources(userId, classId, page, limit)
 *                                                                         -> user_id, class_id, page_num, page_limit
 * magazine.item.info.get:          getMagaizneInfo(itemId)                -> item_id (the issue id)
 * magazine.item.article.list:      getMagazineArticlesListparamInfo(userId, itemId) -> user_id, item_id
 * magazine.item.article.info.get:  getMagazineArticlesReadParamInfo(articleId) -> article_id
 * magazine.item.article.recommend.list:
 *                                  getRecommendArticle(userId, kind, "1", limit, page, "0")
 *                                                                         -> user_id, kind, status, page_limit, page_num, flag
 * magazine.history.items.year.get: getMagazineHistoryList(magazineId, "1", "s") -> magazine_id, page_num, type
 * magazine.article.comment.list:   getArticleCommentListParams(articleId, page, limit) -> article_id, page_num, page_limit
 * magazine.article.support.add:    getArticleSupportParams(userId, articleId) -> user_id, article_id
 * member.user.subscribe.list:      getSubscribeList(userId, limit, page)  -> user_id, page_limit, page_num
 * member.user.subscribe.add:       getMagazineSubscribe(userId, type, "2", resourceId, "1")
 *                                                                         -> user_id, type, category_id, resource_id, status
 * member.user.subscribe.cancle:    getCancleSubscribe(userId, resourceId) -> user_id, resource_id
 * member.user.check.subscribe:     getMagazineSubscribeCheck(userId, magazineId) -> user_id, resource_id
 * member.user.favorites.list:      getMagazineCollectionList(userId, offset, limit) -> user_id, offset, page_limit
 * member.user.favorites.add:       getFavoritesAddParams(userId, articleId)    -> user_id, article_id
 * member.user.favorites.cancel:    getFavoritesCancelParams(userId, articleId) -> user_id, article_id
 * member.mobilenum.judge:          getMemberJudgeParams(mobile)           -> mobile
 * member.smscode.send:             getSMSCode(mobile)                     -> mobile
 * member.user.register:            getRegisterParams(mobile, smsCode, password) -> mobile, sms_code, password
 * member.user.find.password:       getFindPassWrod(mobile, smsCode, password)   -> mobile, sms_code, password
 * member.user.login:               getLoginParams(imei, userName, password)     -> imei, user_name, password
 * member.password.change:          getmemberpasswordchange(userId, old, new, repeat)
 *                                                                         -> user_id, old_password, new_password, repeat_password
 * member.readcard.activate:        getReadCardActivateParams(userId, cardNum, cardPassword)
 *                                                                         -> user_id, card_num, card_password
 * module.app.version.get:          getModuleAppVersion(userId, versionName) -> user_id, app_version
 * module.app.opinion.add:          getOpinionAddParams(userId, content)   -> user_id, content
 * pay.goods.list.get:              getCommodityListParams(userId)         -> user_id (returned as JSON text)
 * pay.order.add:                   getOrgerCreateParam(userId, goodsId)   -> user_id, goods_id (returned as JSON text)
 *
 * Literal arguments whose meaning the callers do not show, and the keys they go under:
 * - getHotListenList's first int (always 1): position_id, the slot of the hot-listen column.
 * - getMagazineClass("") : user_id, empty like the "" user ids of the audio calls (no user).
 * - getAudioClassItems / getAudioItemChapterList / getAudioItemInfo first "" : user_id (no user).
 * - getMagazineHistoryList "1": page_num (one page holds the whole history); "s": type, as in
 *   the subscribe calls ("s" magazine subscription, "m" from the recommendation grid).
 * - getMagazineSubscribe "2": category_id (2 = magazine); last "1": status, 1 = subscribe.
 * - getRecommendArticle "1" (third): status; "0" (last): flag. Both constant; a server may ignore
 *   them. kind is "1" for picked (精选) and "2" for health (养生) articles.
 * - getSearchArticleList last "1": search_type, constant.
 * - getSearchMagazineList "0": class_id, 0 = all classes.
 * Audio chapter flag: "0" normal paging, "1" fetching the chapter list to save for a download.
 */

/**
 * 接口请求参数工厂: one static method per request; see the key table above.
 */
public class ParamsFactory {

    /**
     * Only the two methods that return JSON text use it; a Gson instance can be reused across
     * calls, so one is kept for the class.
     */
    private static final Gson GSON = new Gson();

    /** The column ids module.app.push.list tells its four lists apart by. */
    private static final String COLUMN_FIVE_STAR = "fivestar";
    /**
     * Each column constant is set by exactly one building method, so changing one value affects
     * that list alone.
     */
    private static final String COLUMN_HOT_LISTEN = "hotlisten";
    private static final String COLUMN_PICKED = "picked";
    private static final String COLUMN_ATTENTION = "attention";

    /** A five-star pager page has 4 slots. */
    private static final String FIVE_STAR_PAGE_LIMIT = "4";

    /**
     * Private, so the class only holds static methods and cannot be instantiated.
     */
    private ParamsFactory() {
    }

    /** 首页广告 */
    public static Param getAdvertisingParam(String userId) {
        // With a null userId nothing is set, and the request serializes to an empty object.
        Param param = new Param();
        param.user_id = userId;
        return param;
    }

    /** 推荐关注 */
    public static Param getAttentionRecommendParam(String userId, String pageNum) {
        // The page number is copied as text unchecked, and no page size is set, so the request
        // carries no page_limit key.
        Param param = new Param();
        param.user_id = userId;
        param.page_num = pageNum;
        param.column = COLUMN_ATTENTION;
        return param;
    }

    /** 五星名刊，每页4条 */
    public static Param getFiveStarParam(String userId, String pageNum) {
        // Delegates with "4", so this overload and the three-argument one with "4" build equal
        // objects.
        return getFiveStarParam(userId, pageNum, FIVE_STAR_PAGE_LIMIT);
    }

    /** 五星名刊 */
    public static Param getFiveStarParam(String userId, String pageNum, String pageLimit) {
        // page_limit is copied as given; a null drops the key, while the two-argument overload
        // always sends "4".
        Param param = new Param();
        param.user_id = userId;
        param.page_num = pageNum;
        param.page_limit = pageLimit;
        param.column = COLUMN_FIVE_STAR;
        return param;
    }

    /** 热门听书 */
    public static Param getHotListenList(int positionId, int pageNum, int pageLimit) {
        Param param = new Param();
        // All three ints become decimal text, e.g. 1, 2 and 10 give "1", "2" and "10"; a negative
        // value passes as "-1".
        param.position_id = String.valueOf(positionId);
        param.page_num = String.valueOf(pageNum);
        param.page_limit = String.valueOf(pageLimit);
        param.column = COLUMN_HOT_LISTEN;
        return param;
    }

    /** 精选推荐（下载） */
    public static Param getPickedRecommentParam(String userId, String pageNum) {
        // Same shape as the attention request except for the column value; no page size is sent.
        Param param = new Param();
        param.user_id = userId;
        param.page_num = pageNum;
        param.column = COLUMN_PICKED;
        return param;
    }

    /** 听书全部分类 */
    public static Param getAudioClassAllGetParam() {
        // A new Param with every field null; nothing is shared between calls, so a caller may fill
        // it further.
        return new Param();
    }

    /** 听书分类下的专辑 */
    public static Param getAudioClassItems(String userId, String classId, String pageLimit, int pageNum) {
        // Only pageNum is converted here; pageLimit must already be text.
        Param param = new Param();
        param.user_id = userId;
        param.class_id = classId;
        param.page_limit = pageLimit;
        param.page_num = String.valueOf(pageNum);
        return param;
    }

    /** 听书章节列表 */
    public static Param getAudioItemChapterList(String userId, String itemId, String pageLimit, String pageNum,
            String flag) {
        // All five values pass through as text; a null flag drops the key rather than sending a
        // default.
        Param param = new Param();
        param.user_id = userId;
        param.item_id = itemId;
        param.page_limit = pageLimit;
        param.page_num = pageNum;
        param.flag = flag;
        return param;
    }

    /** 听书专辑详情 */
    public static Param getAudioItemInfo(String userId, String itemId) {
        // Any non-null userId keeps the user_id key in the JSON; only null removes it.
        Param param = new Param();
        param.user_id = userId;
        param.item_id = itemId;
        return param;
    }

    /** 搜索听书 */
    public static Param getSearchAudioList(String userId, String keyword, String pageNum, String pageLimit) {
        // Gson escapes the keyword for JSON when the object is serialized; nothing here trims or
        // checks it.
        Param param = new Param();
        param.user_id = userId;
        param.keyword = keyword;
        param.page_num = pageNum;
        param.page_limit = pageLimit;
        return param;
    }

    /** 搜索文章 */
    public static Param getSearchArticleList(String userId, String keyword, String pageNum, String pageLimit,
            String searchType) {
        // Adds search_type on top of the audio search keys; otherwise built the same way.
        Param param = new Param();
        param.user_id = userId;
        param.keyword = keyword;
        param.page_num = pageNum;
        param.page_limit = pageLimit;
        param.search_type = searchType;
        return param;
    }

    /** 搜索杂志 */
    public static Param getSearchMagazineList(String userId, String keyword, String classId, String pageNum,
            String pageLimit) {
        // classId is passed through as text and narrows the search to one class.
        Param param = new Param();
        param.user_id = userId;
        param.keyword = keyword;
        param.class_id = classId;
        param.page_num = pageNum;
        param.page_limit = pageLimit;
        return param;
    }

    /** 热门搜索关键词 */
    public static Param getHotKeyword(String userId) {
        // Same one-key object as the advertising request; only the act sent with it differs.
        Param param = new Param();
        param.user_id = userId;
        return param;
    }

    /** 杂志分类 */
    public static Param getMagazineClass(String userId) {
        // Output identical to getHotKeyword; the act the caller sends decides the meaning.
        Param param = new Param();
        param.user_id = userId;
        return param;
    }

    /** 分类下的杂志 */
    public static Param getMagazineClassResources(String userId, String classId, int pageNum, int pageLimit) {
        // Both ints are converted, so page 3 with 20 per page sends "3" and "20".
        Param param = new Param();
        param.user_id = userId;
        param.class_id = classId;
        param.page_num = String.valueOf(pageNum);
        param.page_limit = String.valueOf(pageLimit);
        return param;
    }

    /** 一期杂志的信息，itemId 为期刊 id */
    public static Param getMagaizneInfo(String itemId) {
        // Only item_id is set; no user id travels with this request.
        Param param = new Param();
        param.item_id = itemId;
        return param;
    }

    /** 一期杂志的文章目录 */
    public static Param getMagazineArticlesListparamInfo(String userId, String itemId) {
        // Sends the user and issue ids; the issue id arrives as text here, while the article id
        // below is an int.
        Param param = new Param();
        param.user_id = userId;
        param.item_id = itemId;
        return param;
    }

    /** 文章内容 */
    public static Param getMagazineArticlesReadParamInfo(int magazineArticleId) {
        Param param = new Param();
        // The int id becomes text, e.g. 1024 gives "1024"; an id of 0 is still sent as "0".
        param.article_id = String.valueOf(magazineArticleId);
        return param;
    }

    /** 精选 / 养生文章，kind "1" 精选，"2" 养生 */
    public static Param getRecommendArticle(String userId, String kind, String status, String pageLimit,
            String pageNum, String flag) {
        // Six strings map one-to-one onto fields; since all share one type, swapping pageLimit and
        // pageNum at a call site still compiles.
        Param param = new Param();
        param.user_id = userId;
        param.kind = kind;
        param.status = status;
        param.page_limit = pageLimit;
        param.page_num = pageNum;
        param.flag = flag;
        return param;
    }

    /** 往期杂志 */
    public static Param getMagazineHistoryList(String magazineId, String pageNum, String type) {
        // Carries no user id and no page size: the request names the magazine, the page and the
        // type only.
        Param param = new Param();
        param.magazine_id = magazineId;
        param.page_num = pageNum;
        param.type = type;
        return param;
    }

    /** 文章评论列表 */
    public static Param getArticleCommentListParams(String articleId, String pageNum, String pageLimit) {
        // No user id is set: the comment list request names only the article and the paging.
        Param param = new Param();
        param.article_id = articleId;
        param.page_num = pageNum;
        param.page_limit = pageLimit;
        return param;
    }

    /** 文章点赞 */
    public static Param getArticleSupportParams(String userId, String articleId) {
        // Same keys as the favourites add and cancel requests; only the act decides which action
        // the server takes.
        Param param = new Param();
        param.user_id = userId;
        param.article_id = articleId;
        return param;
    }

    /** 我的关注 */
    public static Param getSubscribeList(String userId, int pageLimit, int pageNum) {
        // The argument order is pageLimit then pageNum, the reverse of most methods here; both
        // ints become text.
        Param param = new Param();
        param.user_id = userId;
        param.page_limit = String.valueOf(pageLimit);
        param.page_num = String.valueOf(pageNum);
        return param;
    }

    /** 添加关注，type "s"/"m"，categoryId "2" 杂志，status "1" */
    public static Param getMagazineSubscribe(String userId, String type, String categoryId, String resourceId,
            String status) {
        // Five values go into five fields; a null in any of them drops just that key.
        Param param = new Param();
        param.user_id = userId;
        param.type = type;
        param.category_id = categoryId;
        param.resource_id = resourceId;
        param.status = status;
        return param;
    }

    /** 取消关注 */
    public static Param getCancleSubscribe(String userId, String resourceId) {
        // Cancel and check send the same two keys; resourceId is the subscribed resource's id as
        // text.
        Param param = new Param();
        param.user_id = userId;
        param.resource_id = resourceId;
        return param;
    }

    /** 是否已关注 */
    public static Param getMagazineSubscribeCheck(String userId, String resourceId) {
        Param param = new Param();
        // Built exactly like the cancel request.
        param.user_id = userId;
        param.resource_id = resourceId;
        return param;
    }

    /** 收藏列表，offset 为已加载的条数 */
    public static Param getMagazineCollectionList(String userId, String offset, String pageLimit) {
        // offset replaces page_num here: with 10 rows loaded and limit 10, the next request sends
        // offset "10".
        Param param = new Param();
        param.user_id = userId;
        param.offset = offset;
        param.page_limit = pageLimit;
        return param;
    }

    /** 收藏文章 */
    public static Param getFavoritesAddParams(String userId, String articleId) {
        // Same two keys as the cancel and like requests.
        Param param = new Param();
        param.user_id = userId;
        param.article_id = articleId;
        return param;
    }

    /** 取消收藏 */
    public static Param getFavoritesCancelParams(String userId, String articleId) {
        Param param = new Param();
        param.user_id = userId;
        param.article_id = articleId;
        return param;
    }

    /** 手机号是否已注册 */
    public static Param getMemberJudgeParams(String mobile) {
        // Only the phone number is sent; the SMS code request builds the same one-key object.
        Param param = new Param();
        param.mobile = mobile;
        return param;
    }

    /** 发送短信验证码 */
    public static Param getSMSCode(String mobile) {
        Param param = new Param();
        param.mobile = mobile;
        return param;
    }

    /** 注册 */
    public static Param getRegisterParams(String mobile, String smsCode, String password) {
        // Registration and password recovery build identical objects; only the act differs.
        Param param = new Param();
        param.mobile = mobile;
        param.sms_code = smsCode;
        param.password = password;
        return param;
    }

    /** 找回密码 */
    public static Param getFindPassWrod(String mobile, String smsCode, String password) {
        Param param = new Param();
        param.mobile = mobile;
        param.sms_code = smsCode;
        param.password = password;
        return param;
    }

    /** 登录 */
    public static Param getLoginParams(String imei, String userName, String password) {
        // The only request that sends imei and user_name; no user_id key is set.
        Param param = new Param();
        param.imei = imei;
        param.user_name = userName;
        param.password = password;
        return param;
    }

    /** 修改密码 */
    public static Param getmemberpasswordchange(String userId, String oldPassword, String newPassword,
            String repeatPassword) {
        // All three passwords pass through unchanged; nothing here checks that the new and repeat
        // values match.
        Param param = new Param();
        param.user_id = userId;
        param.old_password = oldPassword;
        param.new_password = newPassword;
        param.repeat_password = repeatPassword;
        return param;
    }

    /** 激活阅读卡 */
    public static Param getReadCardActivateParams(String userId, String cardNum, String cardPassword) {
        Param param = new Param();
        // Card number and password are copied as text with no validation.
        param.user_id = userId;
        param.card_num = cardNum;
        param.card_password = cardPassword;
        return param;
    }

    /** 版本检查 */
    public static Param getModuleAppVersion(String userId, String appVersion) {
        Param param = new Param();
        // appVersion is the caller's version text; the answer is parsed into VersionInfo.
        param.user_id = userId;
        param.app_version = appVersion;
        return param;
    }

    /** 意见反馈 */
    public static Param getOpinionAddParams(String userId, String content) {
        Param param = new Param();
        // Feedback text is copied unchanged; Gson escapes quotes and newlines when serializing.
        param.user_id = userId;
        param.content = content;
        return param;
    }

    /**
     * 商品列表。Returns the JSON text itself, because the caller puts it into RequestParams
     * without Gson.
     */
    public static String getCommodityListParams(String userId) {
        Param param = new Param();
        // Serialized at once, so userId "7" gives {"user_id":"7"}, and a null userId gives {}.
        param.user_id = userId;
        return GSON.toJson(param);
    }

    /**
     * 创建订单。Returns the JSON text itself, because the caller puts it into RequestParams
     * without Gson.
     */
    public static String getOrgerCreateParam(String userId, int goodsId) {
        Param param = new Param();
        param.user_id = userId;
        // goodsId 12 becomes "12", so with userId "7" the text carries user_id "7" and goods_id
        // "12".
        param.goods_id = String.valueOf(goodsId);
        return GSON.toJson(param);
    }
}
