/*
 * Shows the combined search result in three sections, for magazines, articles and listen items.
 * Each section is filled from lists passed in the fragment arguments and has a "view all" link
 * that shows its total from the matching page info. Clicking a link hands a type code to
 * OnLoadAllButtonClickedListener, and clicking a row opens that row's detail screen. A receiver
 * registered in onCreate redraws the article rows on an "update_content" broadcast, and onDestroy
 * unregisters it.
 */
package com.cyrano.zyyd_new.search.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.MagazineArticlesListAdapter;
import com.cyrano.zyyd_new.adapter.MagazineListAdapter;
import com.cyrano.zyyd_new.common.BaseFragment;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.ModulePageInfo;
import com.cyrano.zyyd_new.listen.activity.ListenDirectoryActivity;
import com.cyrano.zyyd_new.listen.adapter.ListenListAdapter;
import com.cyrano.zyyd_new.magazine.activtity.MagazineArticleReadActivity;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;

import java.util.ArrayList;

/**
 * 综合搜索Fragment
 */
public class SearchContentFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "SearchContentFragment";
    /**
     * Request code for the magazine directory screen; onActivityResult acts on this code alone.
     */
    private static final int REQUEST_G = 7;
    private static final int REQUEST_H = 8;
    protected boolean isArticleOk;
    protected boolean isListenOk;
    private View search_magazine_text, search_article_text, search_listen_text;
    private TextView txt_magazine, txt_article, txt_listen;
    private ListView magazineListView, articleListView, listenListView;
    private MagazineListAdapter magazineListAdapter;
    private MagazineArticlesListAdapter magazineArticlesListAdapter;
    private ListenListAdapter listenListAdapter;

    private OnLoadAllButtonClickedListener onLoadAllButtonClickedListener;
    private ArrayList<MagazineArticleListInfo> articles;
    private ArrayList<MagazineListInfo> magazines;
    private ArrayList<ListenItemInfo> listens;
    /**
     * Listens for the "update_content" broadcast that SearchArticleFragment sends after its
     * receiver handles an event, so the article rows here are redrawn too.
     */
    private BroadcastReceiver receiver;



    public SearchContentFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register();
    }

    private void register() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, intent.getAction());
                // Only the article section is redrawn; the magazine and listen adapters are left
                // as they are.
                magazineArticlesListAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter("update_content");
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * The lists go into the arguments Bundle, but the listener is kept only in a field. A fragment
     * recreated through the no-arg constructor has no listener until
     * setOnLoadAllButtonClickedListener is called, and onClick's null checks then skip the call.
     */
    public SearchContentFragment(ArrayList<MagazineArticleListInfo> articleListInfos,
                                 ArrayList<MagazineListInfo> magazineListInfos,
                                 ArrayList<ListenItemInfo> listenItemInfos,
                                 ArrayList<ModulePageInfo> modulePageInfos,
                                 OnLoadAllButtonClickedListener searchActivityContent) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("article", articleListInfos);
        bundle.putSerializable("magazine", magazineListInfos);
        bundle.putSerializable("listen", listenItemInfos);
        // page_info is read by index in initView: 0 for articles, 1 for magazines, 2 for listen
        // items. It therefore needs at least three entries, in that order.
        bundle.putSerializable("page_info", modulePageInfos);
        setArguments(bundle);
        setOnLoadAllButtonClickedListener(searchActivityContent);
    }

    @Override
    protected int getRootViewResId() {
        return R.layout.fragment_content_search;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getActivity returns null once the fragment is detached, and the unregister is then
        // skipped.
        if (receiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void initView() {
        setupTitles();
        setupListViews();
        search_listen_text = findViewById(R.id.search_listen_text);
        search_article_text = findViewById(R.id.search_article_text);
        search_magazine_text = findViewById(R.id.search_magazine_text);

        txt_magazine = (TextView) findViewById(R.id.txt_load_magazine);
        txt_article = (TextView) findViewById(R.id.txt_load_article);
        txt_listen = (TextView) findViewById(R.id.txt_load_listen);
        articles = (ArrayList<MagazineArticleListInfo>) getArguments().getSerializable("article");
        magazines = (ArrayList<MagazineListInfo>) getArguments().getSerializable("magazine");
        listens = (ArrayList<ListenItemInfo>) getArguments().getSerializable("listen");
        ArrayList<ModulePageInfo> modulePageInfos = (ArrayList<ModulePageInfo>) getArguments().getSerializable("page_info");
        Log.i("sssssssss", modulePageInfos.toString());
        // A section whose total is zero hides both its header and its "view all" link. Example: a
        // total of 25 articles shows the text 查看全部25个搜索结果.
        if (modulePageInfos.get(0).getTotal_item_num() == 0) {
            txt_article.setVisibility(View.GONE);
            search_article_text.setVisibility(View.GONE);
        } else {
            txt_article.setVisibility(View.VISIBLE);
            search_article_text.setVisibility(View.VISIBLE);
            txt_article.setText("查看全部" + modulePageInfos.get(0).getTotal_item_num() + "个搜索结果");
        }
        if (modulePageInfos.get(1).getTotal_item_num() == 0) {
            txt_magazine.setVisibility(View.GONE);
            search_magazine_text.setVisibility(View.GONE);
        } else {
            txt_magazine.setVisibility(View.VISIBLE);
            search_magazine_text.setVisibility(View.VISIBLE);
            txt_magazine.setText("查看全部" + modulePageInfos.get(1).getTotal_item_num() + "个搜索结果");
        }
        if (modulePageInfos.get(2).getTotal_item_num() == 0) {
            txt_listen.setVisibility(View.GONE);
            search_listen_text.setVisibility(View.GONE);
        } else {
            txt_listen.setVisibility(View.VISIBLE);
            txt_listen.setText("查看全部" + modulePageInfos.get(2).getTotal_item_num() + "个搜索结果");
            search_listen_text.setVisibility(View.VISIBLE);
        }
        // The three adapters are filled from the arguments only while the magazine adapter is
        // empty; its count is the only one checked.
        if (magazineListAdapter.getCount() == 0) {
            magazineListAdapter.addAll(magazines, 4);
            magazineArticlesListAdapter.add(articles, 4);
            listenListAdapter.addAll(listens, 4);
        }
    }

    @Override
    public void initEvent() {
        setupLoadAllButton();
        magazineListView.setOnItemClickListener(this);
        articleListView.setOnItemClickListener(this);
        listenListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each link calls the listener only when one is set; otherwise a click does nothing.
        switch (v.getId()) {
            // 期刊的查看全部点击
            case R.id.txt_load_magazine:
                if (onLoadAllButtonClickedListener != null) {
                    onLoadAllButtonClickedListener.onClicked(2);
                }
                break;
            // 文章的查看全部点击
            case R.id.txt_load_article:
                if (onLoadAllButtonClickedListener != null) {
                    onLoadAllButtonClickedListener.onClicked(1);
                }
                break;
            // 听书的查看全部点击
            case R.id.txt_load_listen:
                if (onLoadAllButtonClickedListener != null) {
                    onLoadAllButtonClickedListener.onClicked(3);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves all three lists, so the clicked row's section is told apart by the
        // ListView's id.
        switch (parent.getId()) {
            // 期刊的Item的点击
            case R.id.search_magazine_list:
                Log.i("SearchContentFragment期刊", magazineListAdapter.getItem(position).toString());
                // Started for a result with REQUEST_G, so onActivityResult can refresh the
                // magazine rows when the directory screen returns RESULT_OK.
                startActivityForResult(new Intent(getActivity(), MagazineDirectoryActivity.class)
                                .putExtra("magazineListInfo", magazineListAdapter.getItem(position)),
                        REQUEST_G);
                break;
            // 文章的Item的点击
            case R.id.search_article_list:
                // These are plain ListViews with no header rows, so position indexes the adapter
                // data directly. The reader gets every article row and starts at the tapped one.
                startActivity(new Intent(getActivity(), MagazineArticleReadActivity.class)
                        .putExtra("wherefrom", "picked")
                        .putExtra("position", position)
                        .putExtra("magazine_articles", magazineArticlesListAdapter.getData()));
                break;
            // 听书的Item的点击
            case R.id.search_listen_list:
                startActivity(new Intent(getActivity(), ListenDirectoryActivity.class)
                        .putExtra("ListenItemInfo", listenListAdapter.getItem(position)));
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back from a detail screen checks the lists again. If all
        // three are empty the no-data view is shown, and if any has rows the normal view is shown.
        if (articles.size() == 0 && magazines.size() == 0 && listens.size() == 0) {
            showErrorNoData();
        } else {
            tryToShowNormalView();
        }
    }

    /**
     * Nothing is fetched here: all results come in through the constructor's arguments.
     */
    @Override
    public void loadData() {

    }

    public void setOnLoadAllButtonClickedListener(OnLoadAllButtonClickedListener onLoadAllButtonClickedListener) {
        this.onLoadAllButtonClickedListener = onLoadAllButtonClickedListener;
    }

    private void setupListViews() {
        magazineListView = (ListView) findViewById(R.id.search_magazine_list);
        articleListView = (ListView) findViewById(R.id.search_article_list);
        listenListView = (ListView) findViewById(R.id.search_listen_list);
        magazineListAdapter = new MagazineListAdapter(getActivity());
        magazineArticlesListAdapter = new MagazineArticlesListAdapter(getActivity());
        listenListAdapter = new ListenListAdapter(getActivity());
        magazineListView.setAdapter(magazineListAdapter);
        articleListView.setAdapter(magazineArticlesListAdapter);
        listenListView.setAdapter(listenListAdapter);
    }

    /**
     * Uses the TextViews that initView finds, so initView must have run first.
     */
    private void setupLoadAllButton() {
        txt_magazine.setOnClickListener(this);
        txt_article.setOnClickListener(this);
        txt_listen.setOnClickListener(this);
    }

    /**
     * Each section header reuses one layout that holds a module_name title and a text_more link.
     * The titles are set here and text_more is hidden, leaving the txt_load_* views as the "view
     * all" links.
     */
    private void setupTitles() {
        TextView txt_title_magazine = (TextView) findViewById(R.id.search_magazine_text).findViewById(R.id.module_name);
        TextView txt_title_article = (TextView) findViewById(R.id.search_article_text).findViewById(R.id.module_name);
        TextView txt_title_listen = (TextView) findViewById(R.id.search_listen_text).findViewById(R.id.module_name);
        TextView txt_more_magazine = (TextView) findViewById(R.id.search_magazine_text).findViewById(R.id.text_more);
        TextView txt_more_article = (TextView) findViewById(R.id.search_article_text).findViewById(R.id.text_more);
        TextView txt_more_listen = (TextView) findViewById(R.id.search_listen_text).findViewById(R.id.text_more);
        txt_title_magazine.setText("期刊");
        txt_title_article.setText("文章");
        txt_title_listen.setText("听书");
        txt_more_magazine.setVisibility(View.GONE);
        txt_more_article.setVisibility(View.GONE);
        txt_more_listen.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_G is handled: magazineListAdapter.update receives the
        // itemId the directory screen returned. Any other request code, or a result that is not
        // OK, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_G:
                    magazineListAdapter.update(data.getStringExtra("itemId"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callback for the "view all" links. type is 1 for articles, 2 for magazines and 3 for listen
     * items.
     */
    public interface OnLoadAllButtonClickedListener {
        void onClicked(int type);
    }


}
