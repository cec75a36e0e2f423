/*
 * Shows one article at a time from a list passed in by the opener. The article scrolls as the
 * header of its comment list, and the user can step through the list, like the article, and add it
 * to or remove it from the favourites. show() resets every view from the list item and calls
 * loadData(), which takes the body from the local download database or the network and always
 * fetches the first page of comments. Each network callback compares an id captured at send time
 * with articleId, so replies for an article the user has moved away from are dropped. Likes and
 * favourite changes live in per-screen collections that survive moves between articles and are
 * handed back in finish().
 */
package com.cyrano.zyyd_new.magazine.activtity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.CommentAdapter;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineArticlesReadInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.info.CommentInfo;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.SettingsSharedPreferences;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章阅读界面
 * <p>
 * Extras: "magazine_articles" (ArrayList&lt;MagazineArticleListInfo&gt;, the opener's whole list),
 * "position" (index of the article shown first), "wherefrom" ("picked", "collection" or absent for a
 * magazine issue) and "page_num" (the opener's page; not needed here: 上一篇／下一篇 move within the
 * given list). The opener gates the article it opens; moving within an issue gates its articles
 * after the 5th as MagazineDirectoryActivity does.
 * <p>
 * The body comes from the "magazine_download" database when the issue was downloaded
 * (MagazineDownloadService stores MagazineArticlesReadInfo rows by magazine_article_id), otherwise
 * from act magazine.item.article.info.get.
 * <p>
 * Result: RESULT_OK with "supporedIds" (ids of the articles liked here) and "cancel" (ids removed from
 * the favourites), both ArrayList&lt;Integer&gt;, when a like or a favourite change succeeded; otherwise
 * the result stays RESULT_CANCELED.
 */
public class MagazineArticleReadActivity extends FragmentActivity implements View.OnClickListener {

    protected static final String TAG = "MagazineArticleReadActivity";
    private static final String URL = "http://api.reader.example/open_api/rest2.php";
    /**
     * Page size sent with the comment request. Only page 1 is ever requested, so at most this many
     * comments are listed, while the title can still show a larger total from page_info.
     */
    private static final String COMMENT_PAGE_LIMIT = "20";

    /**
     * disableHtmlEscaping keeps characters such as < and = unescaped in the JSON placed in the
     * "param" request field.
     */
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    private ArrayList<MagazineArticleListInfo> articles;
    /** opened for a magazine issue (no "wherefrom") */
    private boolean fromIssue;
    /**
     * Index into articles of the article shown. show() sets it, and the previous and next buttons
     * read it.
     */
    private int position;
    private MagazineArticleListInfo article;
    /**
     * Id of the article shown. Every request captures it at send time and compares it on reply to
     * detect stale responses.
     */
    private int articleId;

    private View layout_article_root, layout_article_header;
    private ListView listview_comment;
    private TextView txt_article_title, txt_article_author, txt_article_content;
    private TextView txt_comment_title, txt_comment_empty;
    private TextView txt_support, txt_collect, txt_previous, txt_next;
    private CommentAdapter mCommentAdapter;

    /** 点赞数（不含本次点赞） */
    private int supportCount;
    /**
     * Set while a like or favourite request is in flight. A second tap is ignored until the
     * callback clears the flag.
     */
    private boolean isSupporting, isCollecting;
    /** ids of the articles liked here, each with its like count before the like */
    private final LinkedHashMap<Integer, Integer> supportedCounts = new LinkedHashMap<Integer, Integer>();
    /** ids of the articles in the favourites, as far as this screen knows */
    private final ArrayList<Integer> collectedIds = new ArrayList<Integer>();
    /** ids the user removed from the favourites here; read by CollectionActivity */
    private final ArrayList<Integer> canceledIds = new ArrayList<Integer>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView. The screen draws its own title bar, and setTitle writes
        // into txt_title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_article_read);

        Intent intent = getIntent();
        articles = (ArrayList<MagazineArticleListInfo>) intent.getSerializableExtra("magazine_articles");
        // A local copy; show() stores it in the field once the list and the index have been
        // checked.
        int position = intent.getIntExtra("position", 0);
        // A missing list or an out-of-range index ends the screen before any view is touched, so
        // later code can rely on articles.get(position) working.
        if (articles == null || position < 0 || position >= articles.size()) {
            Toast.makeText(this, "文章不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Any wherefrom value, even one not listed, turns off the login and card gate in move().
        fromIssue = intent.getStringExtra("wherefrom") == null;
        // 从收藏列表进入时，文章已收藏
        if ("collection".equals(intent.getStringExtra("wherefrom"))) {
            // Every article of a favourites list counts as collected, so the button starts as 已收藏
            // and a tap sends a cancel.
            for (MagazineArticleListInfo info : articles) {
                collectedIds.add(info.getMagazine_article_id());
            }
        }

        // Views must exist before applySettings and show, which set text, colours and adapter
        // contents on them.
        initView();
        initEvent();
        applySettings();
        show(position);
    }

    /**
     * Shows the article at this position of the list, with its own body, comments, like count and
     * favourite state.
     */
    private void show(int position) {
        this.position = position;
        // The list item may be the opener's own object (extras are not always copied), so it is
        // only read here, never changed; the opener's list may already count a like made here.
        article = articles.get(position);
        articleId = article.getMagazine_article_id();
        // After a like here, the count saved before the like is reused, because the list item may
        // already include the like; updateSupportView adds one for display. Example: the item says
        // 7 and 7 is stored with the like, so 赞(8) shows whether or not the list was updated.
        supportCount = supported() ? supportedCounts.get(articleId) : article.getArt_support_count();

        setTitle(TextUtils.isEmpty(article.getItem_name()) ? "文章详情" : article.getItem_name());
        txt_article_title.setText(article.getTitle());
        showAuthor(article.getAuthor());
        // Placeholder until loadData delivers the body. The network path may replace it with a
        // failure message.
        txt_article_content.setText("正在加载...");
        // Clears the previous article's comments so the empty hint matches this article until its
        // own comments arrive.
        mCommentAdapter.set(new ArrayList<CommentInfo>(), -1);
        // Starts with the count from the list item; getCommentsFromNet replaces it with the
        // fetched count.
        showCommentCount(article.getComments());
        updateSupportView();
        updateCollectView();
        // INVISIBLE keeps the space of a hidden button. Invisible views take no clicks, so move()
        // never gets an index outside the list.
        txt_previous.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        txt_next.setVisibility(position < articles.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        // Scrolls back to the top so the new article's header is in view.
        listview_comment.setSelection(0);
        loadData();
    }

    /**
     * 上一篇／下一篇; within an issue, the articles after the 5th need a login and a reading card,
     * as in MagazineDirectoryActivity.
     */
    private void move(int to) {
        // Index 4 is the fifth article, so only indexes 5 and above are gated, and only for issue
        // lists; picked and favourites lists move freely.
        if (fromIssue && to > 4) {
            if (!PersonUtil.isLogin(this)) {
                Utils.showLoginDialog(this);
                return;
            }
            if (!PersonUtil.hasPermission()) {
                Utils.showPermissionDialog(this, "您没有阅读权限，请激活阅读卡");
                return;
            }
        }
        // Reached only when the gate passes. A failed check leaves the current article on screen.
        show(to);
    }

    private void initView() {
        layout_article_root = findViewById(R.id.layout_article_root);
        listview_comment = (ListView) findViewById(R.id.listview_comment);
        layout_article_header = findViewById(R.id.layout_article_header);
        txt_article_title = (TextView) findViewById(R.id.txt_article_title);
        txt_article_author = (TextView) findViewById(R.id.txt_article_author);
        txt_article_content = (TextView) findViewById(R.id.txt_article_content);
        txt_comment_title = (TextView) findViewById(R.id.txt_comment_title);
        txt_comment_empty = (TextView) findViewById(R.id.txt_comment_empty);
        txt_support = (TextView) findViewById(R.id.txt_support);
        txt_collect = (TextView) findViewById(R.id.txt_collect);
        txt_previous = (TextView) findViewById(R.id.txt_previous);
        txt_next = (TextView) findViewById(R.id.txt_next);

        // The article (title, author, body) scrolls as the header of the comment list.
        ((ViewGroup) layout_article_header.getParent()).removeView(layout_article_header);
        // The header is detached from its parent first because a view can have only one parent.
        // List children need AbsListView.LayoutParams, so its layout params are replaced.
        layout_article_header.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Added as not selectable, so taps on the article body are not item clicks. It is added
        // before setAdapter, which older Android versions require for header views.
        listview_comment.addHeaderView(layout_article_header, null, false);
        mCommentAdapter = new CommentAdapter(this);
        listview_comment.setAdapter(mCommentAdapter);
    }

    private void initEvent() {
        txt_support.setOnClickListener(this);
        txt_collect.setOnClickListener(this);
        txt_previous.setOnClickListener(this);
        txt_next.setOnClickListener(this);
    }

    /**
     * 正文字号（1 小，2 中，3 大）和夜间模式
     */
    private void applySettings() {
        SettingsSharedPreferences settings = new SettingsSharedPreferences(this);
        int textSize = settings.getTextSize();
        // Any value other than small or big, including an unknown one, gives the middle size.
        // Example: big gives a 21sp body and a 25sp title.
        float contentSize = textSize == SettingsSharedPreferences.TEXT_SIZE_SMALL ? 15 : (textSize == SettingsSharedPreferences.TEXT_SIZE_BIG ? 21 : 18);
        txt_article_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize);
        txt_article_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize + 4);

        // Only the views listed below are recoloured for night mode; the comment rows are drawn by
        // the adapter.
        boolean night = settings.getNightMode();
        int background = night ? Color.parseColor("#1e1e1e") : Color.parseColor("#ffffff");
        int textColor = night ? Color.parseColor("#8a8a8a") : Color.parseColor("#393939");
        int minorColor = night ? Color.parseColor("#666666") : Color.parseColor("#949494");
        layout_article_root.setBackgroundColor(background);
        listview_comment.setBackgroundColor(background);
        txt_article_title.setTextColor(textColor);
        txt_article_content.setTextColor(textColor);
        txt_article_author.setTextColor(minorColor);
        txt_comment_title.setTextColor(textColor);
        txt_comment_empty.setTextColor(minorColor);
    }

    private void loadData() {
        // A downloaded copy saves the network call for the body. Comments are requested in both
        // cases.
        MagazineArticlesReadInfo offline = findOfflineArticle();
        if (offline != null) {
            showArticle(offline);
        } else {
            getArticleFromNet();
        }
        getCommentsFromNet();
    }

    public void onBack(View view) {
        onBackPressed();
    }

    public void setTitle(String title) {
        // Looked up on each call; a layout without txt_title is silently skipped.
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        if (txt_title != null) {
            txt_title.setText(title);
        }
    }

    @Override
    public void finish() {
        // "supporedIds" holds the articles liked here, read by the openers that wait for a result.
        // Every list showing articles (FirstPageFragmentChild's two lists,
        // MagazineFirstPagerFragmentChild, CollectionActivity, SearchArticleFragment,
        // MagazinePickedArticleActivity, and MagazineDirectoryActivity for its list and its
        // downloaded rows) also has a NotifyBroadcastReceiver for the REFRESH broadcast sent in
        // support(), which reaches the openers that start this screen without waiting for a result
        // and the nested fragments whose results never arrive. MagazineDirectoryActivity counts
        // the like from the broadcast only; its result handler just saves the downloaded rows.
        if (!supportedCounts.isEmpty() || !canceledIds.isEmpty()) {
            // Only the ids go back to the opener; the stored pre-like counts stay here.
            ArrayList<Integer> supportedIds = new ArrayList<Integer>(supportedCounts.keySet());
            setResult(RESULT_OK, new Intent()
                    .putIntegerArrayListExtra("supporedIds", supportedIds)
                    .putIntegerArrayListExtra("cancel", canceledIds));
        }
        // Called last so the result is set before the activity closes. A result set after
        // super.finish() would not reach the opener.
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_support:
                support();
                break;
            case R.id.txt_collect:
                collect();
                break;
            case R.id.txt_previous:
                move(position - 1);
                break;
            case R.id.txt_next:
                move(position + 1);
                break;
            default:
                break;
        }
    }

    /*****************************************正文****************************************************/

    /**
     * 已下载期刊的离线正文；没有则返回 null
     */
    private MagazineArticlesReadInfo findOfflineArticle() {
        try {
            // findById returns null when no row has this id, which sends loadData to the network.
            // A database error is treated the same as not downloaded.
            return DbUtils.create(this, "magazine_download").findById(MagazineArticlesReadInfo.class, articleId);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void getArticleFromNet() {
        // Captured so the reply can be ignored if the user has moved to another article before it
        // arrives.
        final int id = articleId;
        RequestParams params = new RequestParams();
        params.add("act", "magazine.item.article.info.get");
        params.add("param", mGson.toJson(ParamsFactory.getMagazineArticlesReadParamInfo(articleId)));
        HttpClient.post(this, URL, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                if (id != articleId) { // moved on to another article
                    return;
                }
                try {
                    JSONObject result = new JSONObject(responseBody).getJSONObject("result");
                    // A missing status_info parses from the literal "null" to a null object. That
                    // is treated as success, and the article info is read.
                    StatusInfo statusInfo = mGson.fromJson(result.optString("status_info", "null"), StatusInfo.class);
                    if (statusInfo != null && statusInfo.getStatus_code() != 100) {
                        txt_article_content.setText("文章加载失败");
                        Toast.makeText(MagazineArticleReadActivity.this, statusInfo.getStatus_message(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // getString throws when the key is absent, which lands in the catch and shows
                    // the failure text.
                    MagazineArticlesReadInfo info = mGson.fromJson(result.getString("magazine_article_info"),
                            MagazineArticlesReadInfo.class);
                    // A JSON null article info leaves the loading text in place.
                    if (info != null) {
                        showArticle(info);
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                    txt_article_content.setText("文章加载失败");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                if (id != articleId) {
                    return;
                }
                txt_article_content.setText("文章加载失败");
                Toast.makeText(MagazineArticleReadActivity.this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showArticle(MagazineArticlesReadInfo info) {
        if (!TextUtils.isEmpty(info.getTitle())) {
            txt_article_title.setText(info.getTitle());
        }
        if (!TextUtils.isEmpty(info.getAuthor())) {
            showAuthor(info.getAuthor());
        }
        String content = info.getContent();
        // The body is HTML, and Html.fromHtml renders its basic tags as styled text. A null body
        // shows as empty.
        txt_article_content.setText(content == null ? "" : Html.fromHtml(content));
        // The fetched count replaces the list item's count only while the article has no like
        // here. Once liked, the count stored with the like stays in use.
        if (!supported()) {
            supportCount = info.getArt_support_count();
            updateSupportView();
        }
    }

    private void showAuthor(String author) {
        if (TextUtils.isEmpty(author)) {
            txt_article_author.setVisibility(View.GONE);
        } else {
            txt_article_author.setText("作者：" + author);
            txt_article_author.setVisibility(View.VISIBLE);
        }
    }

    /*****************************************评论****************************************************/

    private void getCommentsFromNet() {
        // Captured for the same stale-reply check as the article request.
        final int id = articleId;
        RequestParams params = new RequestParams();
        params.add("act", "magazine.article.comment.list");
        params.add("param", mGson.toJson(ParamsFactory.getArticleCommentListParams(articleId + "", "1",
                COMMENT_PAGE_LIMIT)));
        HttpClient.post(this, URL, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                if (id != articleId) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(responseBody).getJSONObject("result");
                    // Unlike the article request, a missing or failed status here leaves the
                    // item's count and the empty list on screen.
                    StatusInfo statusInfo = mGson.fromJson(result.getString("status_info"), StatusInfo.class);
                    if (statusInfo == null || statusInfo.getStatus_code() != 100) {
                        return;
                    }
                    List<CommentInfo> comments = mGson.fromJson(result.optString("comment_list", "null"),
                            new TypeToken<List<CommentInfo>>() {
                            }.getType());
                    // A missing comment_list parses to null and is treated as no comments.
                    if (comments == null) {
                        comments = new ArrayList<CommentInfo>();
                    }
                    mCommentAdapter.set(comments, -1);
                    int count = comments.size();
                    ModulePageInfo pageInfo = mGson.fromJson(result.optString("page_info", "null"),
                            ModulePageInfo.class);
                    // The page_info total is shown when it exceeds the comments received. Example:
                    // 20 received with a total of 57 shows 评论（57）; without page_info, the list
                    // size is shown.
                    if (pageInfo != null && pageInfo.getTotal_item_num() > count) {
                        count = pageInfo.getTotal_item_num();
                    }
                    showCommentCount(count);
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                // 离线阅读时没有评论，不提示
            }
        });
    }

    private void showCommentCount(int count) {
        txt_comment_title.setText("评论（" + count + "）");
        // Reads the adapter's current rows, so callers fill the adapter before calling this.
        txt_comment_empty.setVisibility(mCommentAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /*****************************************点赞****************************************************/

    private void support() {
        // Checks run in order: login, already liked, then request in flight.
        if (!PersonUtil.isLogin(this)) {
            Utils.showLoginDialog(this);
            return;
        }
        if (supported()) {
            Toast.makeText(this, "您已经赞过了", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isSupporting) {
            return;
        }
        isSupporting = true;
        final int id = articleId;
        // The count before the like is saved with the id. The display and show() then add one to
        // it instead of reading a count that may already include the like.
        final int count = supportCount;
        RequestParams params = new RequestParams();
        params.add("act", "magazine.article.support.add");
        params.add("param", mGson.toJson(ParamsFactory.getArticleSupportParams(PersonUtil.getCurrentUserId(this),
                articleId + "")));
        HttpClient.post(this, URL, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // Cleared first in both callbacks, so a parse error still allows another tap.
                isSupporting = false;
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                try {
                    JSONObject result = new JSONObject(responseBody).getJSONObject("result");
                    StatusInfo statusInfo = mGson.fromJson(result.getString("status_info"), StatusInfo.class);
                    if (statusInfo == null) {
                        return;
                    }
                    if (statusInfo.getStatus_code() == 100) {
                        // Stored under the captured id, so a reply that arrives after a move still
                        // records the like for the right article. updateSupportView then redraws
                        // for whichever article is shown.
                        supportedCounts.put(id, count);
                        updateSupportView();
                        Toast.makeText(MagazineArticleReadActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();
                        // Reports the like to every list showing the article (see finish()).
                        sendBroadcast(new Intent(NotifyBroadcastReceiver.ACTION_REFRESH)
                                .putExtra(NotifyBroadcastReceiver.ARTICLE_ID, id)
                                .putExtra(NotifyBroadcastReceiver.SUPPORT_COUNT, true));
                    } else {
                        Toast.makeText(MagazineArticleReadActivity.this, statusInfo.getStatus_message(),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                isSupporting = false;
                Toast.makeText(MagazineArticleReadActivity.this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** a like of the article shown succeeded in this session */
    private boolean supported() {
        return supportedCounts.containsKey(articleId);
    }

    private void updateSupportView() {
        // Example: supportCount 7 shows 赞(7) before a like and 赞(8) after it.
        txt_support.setText("赞(" + (supportCount + (supported() ? 1 : 0)) + ")");
        txt_support.setSelected(supported());
    }

    /*****************************************收藏****************************************************/

    private void collect() {
        if (!PersonUtil.isLogin(this)) {
            Utils.showLoginDialog(this);
            return;
        }
        if (isCollecting) {
            return;
        }
        isCollecting = true;
        // Decided from this screen's state at tap time: a tap on a collected article cancels,
        // otherwise it adds.
        final boolean cancel = collectedIds.contains(articleId);
        final int id = articleId;
        String userId = PersonUtil.getCurrentUserId(this);
        RequestParams params = new RequestParams();
        if (cancel) {
            params.add("act", "member.user.favorites.cancel");
            params.add("param", mGson.toJson(ParamsFactory.getFavoritesCancelParams(userId, articleId + "")));
        } else {
            params.add("act", "member.user.favorites.add");
            params.add("param", mGson.toJson(ParamsFactory.getFavoritesAddParams(userId, articleId + "")));
        }
        HttpClient.post(this, URL, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                isCollecting = false;
                if (Global.DEBUG) {
                    Log.i(TAG, responseBody);
                }
                try {
                    JSONObject result = new JSONObject(responseBody).getJSONObject("result");
                    StatusInfo statusInfo = mGson.fromJson(result.getString("status_info"), StatusInfo.class);
                    if (statusInfo == null) {
                        return;
                    }
                    if (statusInfo.getStatus_code() == 100) {
                        if (cancel) {
                            // Integer.valueOf selects remove(Object); a plain int would remove by
                            // index instead.
                            collectedIds.remove(Integer.valueOf(id));
                            // Kept free of duplicates, since the user may cancel, re-add and
                            // cancel again.
                            if (!canceledIds.contains(id)) {
                                canceledIds.add(id);
                            }
                            Toast.makeText(MagazineArticleReadActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
                        } else {
                            // Favourited again: the favourites list keeps the row.
                            collectedIds.add(id);
                            canceledIds.remove(Integer.valueOf(id));
                            Toast.makeText(MagazineArticleReadActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                        }
                        // Redraws for the article shown now, which may differ from id if the user
                        // has moved on.
                        updateCollectView();
                    } else {
                        Toast.makeText(MagazineArticleReadActivity.this, statusInfo.getStatus_message(),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonSyntaxException | JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                isCollecting = false;
                Toast.makeText(MagazineArticleReadActivity.this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateCollectView() {
        boolean collected = collectedIds.contains(articleId);
        txt_collect.setText(collected ? "已收藏" : "收藏");
        txt_collect.setSelected(collected);
    }
}
