/*
 * Shows the table of contents for one magazine issue: a list header with cover, name, volume,
 * introduction, a follow button and a download button, and below it the issue's articles. When the
 * issue is fully downloaded the header and articles are read from the local "magazine_download"
 * database; otherwise two HTTP requests, one for the issue info and one for the article list, run
 * side by side and can finish in either order. Each request sets its own completion flag. Only the
 * list flag decides when the normal view replaces loading, and a late header fills the issue info
 * in afterwards. Two broadcast receivers keep state in step: one mirrors like and comment changes
 * into cached article rows, the other switches the download button to its finished state when a
 * download of this issue completes. Follow status is fetched and changed over HTTP, and the
 * callbacks report back to the UI through message codes handled by a Handler.
 */
package com.cyrano.zyyd_new.magazine.activtity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.adapter.MagazineArticlesListAdapter;
import com.cyrano.zyyd_new.attention.info.CheckAttentionInfo;
import com.cyrano.zyyd_new.common.BaseActivity;
import com.cyrano.zyyd_new.common.NotifyBroadcastReceiver;
import com.cyrano.zyyd_new.download.magazine.MagazineDownloadService;
import com.cyrano.zyyd_new.info.MagazineArticleListImageInfo;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineItemInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.SettingsSharedPreferences;
import com.cyrano.zyyd_new.utils.Utils;
import com.cyrano.zyyd_new.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineDirectoryActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "MagazineDirectoryActivity";
    /**
     * Request code for the article reader; onActivityResult acts only on results that carry this
     * code together with RESULT_OK.
     */
    private static final int REQUEST_C = 3;

    private String user_id;
    private SharedPreferences user_information;
    /**
     * Filled in initView from the person preferences, with "0" when the key is absent.
     */
    private String psbc_status = "0";
    
    private SettingsSharedPreferences settings;
    private BroadcastReceiver receiver;
    private ProgressBar progressBar;
    // 杂志来源
    private MagazineListInfo magazine_list_info;

    /**
     * Holds the status_info parsed by whichever follow request answered last; every follow
     * callback overwrites it.
     */
    private StatusInfo statusInfo;
    // 标题栏和Header
    private TextView txt_attention, txt_download;
    private TextView txt_magazine_name, txt_magazine_date, txt_magazine_intraduction;
    private ImageView img_magazine_conver;
    // 数据
    private ListView mListView;
    private MagazineArticlesListAdapter mAdapter;
    private NotifyBroadcastReceiver mNotifyBroadcastReceiver;

    //数据库相关
    private DbUtils mDbUtils;
    /**
     * The issue record: loaded from the database by updateLoadUI or replaced from the server by
     * setUpDataToHeader. A load_state of -1 marks a finished download, and it stays null while
     * neither source has produced a record.
     */
    private MagazineItemInfo magazineItemInfo;
    private View footerView;
    //缓存
    private boolean hasCache;
    /**
     * Completion flags for the header and list loads; the header response checks isSuccess_list to
     * learn whether the list arrived first.
     */
    private boolean isSuccess_header;
    private boolean isSuccess_list;

    /**
     * Reuses this screen for another issue. The adapter is cleared and the new extra is read
     * before updateLoadUI, because updateLoadUI recomputes hasCache from the new issue's id and
     * loadDataFromNet then branches on that value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("--onNewIntent---");
        // Cleared first so the previous issue's articles are not shown while the new ones load.
        mAdapter.clean();
        magazine_list_info = (MagazineListInfo) intent.getSerializableExtra("magazineListInfo");
        updateLoadUI();
        if (PersonUtil.isLogin(this)) {
			// The follow status is checked only for a logged-in user; otherwise the button keeps
			// its current text.
			checkMagazineAttention(magazine_list_info, PersonUtil.getCurrentUserId(this));
		}
        mListView.setSelection(0);
        dismissAllViews();
        loadDataFromNet();
    }

    
    /**
     * Unregisters the two receivers registered in initView; the null checks cover an initView that
     * stopped before registering them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (mNotifyBroadcastReceiver != null) {
            unregisterReceiver(mNotifyBroadcastReceiver);
        }
    }

    @Override
    public void onBack(View v) {
        onBackPressed();
    }

    /**
     * is_subcribe_changed flips on every successful follow or unfollow, so two successful toggles
     * cancel out and no result is set. When it is set, the caller gets the magazine id under
     * "itemId".
     */
    @Override
    public void onBackPressed() {
        if (is_subcribe_changed ) {
    		setResult(RESULT_OK, new Intent().putExtra("itemId", magazine_list_info.getMagazine_id()));
		}
        super.onBackPressed();
    }

    /**
     * In spite of its name, with hasCache it reads only the database: the articles whose item_id
     * equals the issue's latest id, then the images of each article by magazine_article_id, which
     * is one extra query per article. The header is drawn from the magazineItemInfo that
     * updateLoadUI found, which is non-null whenever hasCache is true. Without a cache, the header
     * and list requests are both started and finish independently.
     */
    private void loadDataFromNet(){
        if (hasCache){
            updateHeaderUI();
            try {
                List<MagazineArticleListInfo> list = mDbUtils.findAll(Selector.from(MagazineArticleListInfo.class).where(WhereBuilder.b("item_id","=",magazine_list_info.getLastest_id())));
                for (int i = 0; i < list.size(); i++){
                    MagazineArticleListInfo Info = list.get(i);
                    List<MagazineArticleListImageInfo> findAll = mDbUtils.findAll(Selector.from(MagazineArticleListImageInfo.class).where(WhereBuilder.b("magazine_article_id","=",Info.getMagazine_article_id())));
                    Info.setArticle_image_list(findAll);
                }
                // On a DbException the list flag stays false, so tryToShowNormalView is never
                // reached from this path.
                mAdapter.setData(list);
                isSuccess_list = true;
                tryToShowNormalView();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }else{
            Log.i(TAG,"加载网络");
            setUpDataToHeader();
            setUpDataToArticleList();
        }
    }

    /**
     * Picks one of three states for the issue record. A record with load_state -1 means
     * downloaded, so the button is shown disabled. No record means never downloaded, so the button
     * is clickable. Any other state means a download is still running, so the button is hidden
     * behind the progress bar. progressBar and txt_download must already be bound, which is why
     * initView calls this last.
     */
    private void updateLoadUI() {
        try {
            Log.i("缓存",(mDbUtils==null)+" , "+(magazine_list_info == null));
           // The issue is looked up by the latest id from the intent extra, the same key the cache
           // branch of loadDataFromNet filters articles on.
           magazineItemInfo = mDbUtils.findFirst(Selector.from(MagazineItemInfo.class).where(WhereBuilder.b("item_id","=",magazine_list_info.getLastest_id())));
            if (magazineItemInfo != null && magazineItemInfo.getLoad_state() == -1){
                hasCache = true;
                txt_download.setText("已下载");
                txt_download.setClickable(false);
                txt_download.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }else if(magazineItemInfo == null){
                txt_download.setText("下载");
                txt_download.setClickable(true);
                hasCache = false;
                txt_download.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }else{
                hasCache = false;
                txt_download.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }
            setHasCache(hasCache);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /*****************************************设置头的视图****************************************************/
    protected void setUpDataToHeader() {
        RequestParams params = new RequestParams();
        params.add("act", "magazine.item.info.get");
        params.add("param",mGson.toJson(ParamsFactory.getMagaizneInfo(magazine_list_info.getLastest_id())));
        System.out.println("路径1");
       HttpClient.post(this, "http://api.magazine-service.example/open_api/rest2.php", params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, Header[] arg1,
							String responseBody) {
						System.out.println("路径2");
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(responseBody);
							magazineItemInfo = mGson.fromJson(
									jsonObject.getJSONObject("result").getString(
											"magazine_item_info"),
									MagazineItemInfo.class);
							updateHeaderUI();
							// Handing the same article list back together with the issue info lets
							// rows that were drawn before the header arrived pick up the issue
							// name.
							if (isSuccess_list) { // 列表先到时，补上期刊名
								mAdapter.setData(mAdapter.getData(), magazineItemInfo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Only an HTTP failure switches to the error view; a malformed body is handled
					// in the catch above.
					public void onFailure(int arg0, org.apache.http.Header[] arg1,
							String arg2, Throwable arg3) {
						showErrorView();
					};
				});
    }

    /**
     * Needs a non-null magazineItemInfo. The introduction comes from the intent extra rather than
     * the server record, and it is written only when non-empty, so otherwise the view keeps the
     * text it already had.
     */
    private void updateHeaderUI() {
        MyImageLoader.loadBitmap(magazineItemInfo.getImage(), img_magazine_conver,this,R.drawable.magazine_default);
        txt_magazine_name.setText(magazineItemInfo.getItem_name());
        txt_magazine_date.setText(magazineItemInfo.getVolume());
        if (Utils.isNotEmpty(magazine_list_info.getContent())) {
            txt_magazine_intraduction.setText(magazine_list_info.getContent());
        }
        // Repeats the button label chosen in updateLoadUI so the header stays consistent when it
        // is redrawn after a network load.
        if (hasCache){
            txt_download.setText("已下载");
            txt_download.setClickable(false);
        }else {
            txt_download.setText("下载");
            txt_download.setClickable(true);
        }
        setTitle(magazineItemInfo.getItem_name());
        // Setting the header flag does not by itself show the page, because tryToShowNormalView in
        // this class checks only the list flag.
        isSuccess_header = true;
        tryToShowNormalView();
    }
    
    /*****************************************设置listView视图************************************************/
    private void setUpDataToArticleList() {
        RequestParams params = new RequestParams();
        params.add("act", "magazine.item.article.list");
        params.add("param", mGson.toJson(ParamsFactory.getMagazineArticlesListparamInfo(PersonUtil.getCurrentUserId(this), magazine_list_info.getLastest_id())));
        HttpClient.post(this, "http://api.magazine-service.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, String responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    List<MagazineArticleListInfo> mList = mGson.fromJson(jsonObject.getJSONObject("result").getString("magazine_article_list"), new TypeToken<List<MagazineArticleListInfo>>(){}.getType());

                    if (magazineItemInfo != null){
                        mAdapter.setData(mList,magazineItemInfo);
                    } else { // 列表可能先于期刊信息返回
                        mAdapter.setData(mList);
                    }
                    isSuccess_list = true;
                    tryToShowNormalView();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissDialog();
                    showErrorView();
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
                dismissDialog();
                showErrorView();
            }
        });
    }

    /**
     * Handles the "more issues" footer, the follow button and the download button, which are all
     * wired up in initEvent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_load_more:
                if (Utils.isNetworkAvailable(this)) {
                    // The history screen is opened only once the issue info is known, and the
                    // issue name is copied into magazine_list_info so that the extra passed on
                    // carries it.
                    if(magazineItemInfo != null){
                        magazine_list_info.setMagazine_name(magazineItemInfo.getItem_name());
                        startActivity(new Intent(MagazineDirectoryActivity.this, MagazineHistoryListActivity.class).putExtra("magazinelistinfo", magazine_list_info));
                    }
                } else {
                    Toast.makeText(MagazineDirectoryActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.txt_attention:
                if (!PersonUtil.isLogin(this)) {
                	Utils.showLoginDialog(this);
                    return;
                }
                user_id = PersonUtil.getCurrentUserId(this); // 打开本页后才登录时，initView 读到的是空
                // The follow action is chosen from the button's current text, so it must match the
                // exact strings the Handler writes. If the status check has not set either string
                // yet, a click does nothing.
                if (user_id.isEmpty() || user_id.length() == 0) {
					Toast.makeText(MagazineDirectoryActivity.this, "您尚未登录，无法关注", Toast.LENGTH_SHORT).show();
				}else {
					if (txt_attention.getText().toString().equals("关注")) {
						addMagazineAttention();
					} else if(txt_attention.getText().toString().equals("已关注")){
						cancleMagazineAttention();
					}
				}
                break;
            // The checks run in a fixed order: login, then reading-card permission, then network.
            // After them a Wi-Fi connection downloads at once, mobile data downloads only when the
            // 2G/3G/4G setting allows it, and any other case goes to Utils.toOpen4G.
            case R.id.txt_download:
                if (!PersonUtil.isLogin(this)) {
                	Utils.showLoginDialog(this);
                    return;
                }
                if (!PersonUtil.hasPermission()) {
                	Utils.showPermissionDialog(this,"您没有下载权限，请激活阅读卡");
					return;
				}
                if (!Utils.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Settings are read fresh on every click, so a change made in the settings screen
                // takes effect without reopening this page.
                settings = new SettingsSharedPreferences(this);
				// 如果WiFi打开并且网络可用，直接下载
				if (Utils.isNetworkAvailable(this)&& Utils.isWifi(this)){
					try {
						// Hides the button behind the progress bar at once. The "download_ok"
						// receiver reverses this when the service reports the issue as finished.
						txt_download.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						txt_download.setClickable(false);
						PersonUtil.setNewDownload(true);
						// 设置actilce_item_id
						ArrayList<MagazineArticleListInfo> data = mAdapter.getData();
						// Each article is stamped with the issue's item_id before it is saved.
						// loadDataFromNet later selects cached articles by that column when the
						// issue is opened offline.
						for (int i = 0; i < data.size(); i++) {
							data.get(i).setItem_id(magazineItemInfo.getItem_id());
						}
						// 将article列表也存入数据库
						mDbUtils.saveOrUpdateAll(data);
						Log.i(TAG,mAdapter.getData().toString());
						// The issue's introduction text is stored in class_name on the record
						// handed to the download service.
						magazineItemInfo.setClass_name(magazine_list_info.getContent());
						startService(new Intent(this, MagazineDownloadService.class).putExtra("magazine_article_list", mAdapter.getData()).putExtra("magazineItemInfo", magazineItemInfo));
					} catch (DbException e) {
						e.printStackTrace();
					}
					return;
				}

				// 当前使用的是2/3/4G网络，用户又设定在2/3/4G网络下,直接下载，否则弹出dialog
				if (!Utils.isWifi(this) && Utils.isNetworkAvailable(this)
						&& settings.get2G_3G_4G()) {
					try {
						txt_download.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						txt_download.setClickable(false);
						PersonUtil.setNewDownload(true);
						// 设置actilce_item_id
						ArrayList<MagazineArticleListInfo> data = mAdapter.getData();
						// Same steps as the Wi-Fi branch: stamp and save the articles, then pass
						// the adapter's list and the issue record to MagazineDownloadService.
						for (int i = 0; i < data.size(); i++) {
							data.get(i).setItem_id(magazineItemInfo.getItem_id());
						}
						// 将article列表也存入数据库
						mDbUtils.saveOrUpdateAll(data);
						Log.i(TAG,mAdapter.getData().toString());
						magazineItemInfo.setClass_name(magazine_list_info.getContent());
						startService(new Intent(this, MagazineDownloadService.class).putExtra("magazine_article_list", mAdapter.getData()).putExtra("magazineItemInfo", magazineItemInfo));
					} catch (DbException e) {
						e.printStackTrace();
					}
					return;
				}

				// Reached only when the connection is mobile data and the setting forbids
				// downloading on it.
				Utils.toOpen4G(this);
                break;
        }
    }
    
    /***************************************判断是否关注管理 ***********************************************/
	private boolean is_subcribe_changed;
	/**
	 * Message codes passed from the HTTP callbacks to mHandler; each one picks a toast and/or a
	 * new follow label.
	 */
	private final int CHECKATTENTION = 1;
	private final int ADDATTENTION = 2;
	private final int CANCLEATTENTION = 3;
	private final int ADDATTENTIONFAILED = 4;
	private final int CANCLEATTENTIONFAILED = 5;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECKATTENTION:
				// msg.obj carries "0" or "1" from checkMagazineAttention; any other value leaves
				// the label unchanged.
				if (msg.obj.equals("0")) {
					txt_attention.setText("关注");
				} else if (msg.obj.equals("1")) {
					txt_attention.setText("已关注");
				}
				break;
			case ADDATTENTION:
				Toast.makeText(MagazineDirectoryActivity.this, "添加关注成功", Toast.LENGTH_SHORT).show();
				txt_attention.setText("已关注");
				break;
			case CANCLEATTENTION:
				Toast.makeText(MagazineDirectoryActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
				txt_attention.setText("关注");
				break;
			case ADDATTENTIONFAILED:
				Toast.makeText(MagazineDirectoryActivity.this, "添加关注失败", Toast.LENGTH_SHORT).show();
				break;
			case CANCLEATTENTIONFAILED:
				Toast.makeText(MagazineDirectoryActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Posts act "member.user.check.subscribe" with the user id and the magazine id as a string.
	 * Only a status_code of 100 leads to a label update, and then only for a
	 * resource_subscribe_status of "0" or "1". Every other status, a parse error and an HTTP
	 * failure leave the button as it is.
	 */
	private void checkMagazineAttention(final MagazineListInfo info, String user_id) {
		RequestParams params = new RequestParams();
		params.add("act", "member.user.check.subscribe");
		params.add("param",mGson.toJson(ParamsFactory.getMagazineSubscribeCheck(user_id, info.getMagazine_id()+"")));
		System.out.println("判断是否关注http://api.magazine-service.example/open_api/rest2.php?act=member.user.check.subscribe&param="+mGson.toJson(ParamsFactory.getMagazineSubscribeCheck(user_id, info.getMagazine_id()+"")));
		HttpClient.post(this, "http://api.magazine-service.example/open_api/rest2.php", params,new TextHttpResponseHandler() {
			public void onSuccess(int arg0, Header[] arg1, String responseBody) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseBody);
					statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"),StatusInfo.class);
					System.out.println("nihao"+statusInfo.getStatus_code());
					if (statusInfo.getStatus_code() == 100) {
						CheckAttentionInfo checkAttentionInfo = mGson.fromJson(
								jsonObject.getJSONObject("result").getString("user_subscribe_resource_status"),
								new TypeToken<CheckAttentionInfo>() {
								}.getType());
						Message msg = mHandler.obtainMessage();
						if (checkAttentionInfo.getResource_subscribe_status().equals("0")) {
							msg.obj = "0";
							msg.what = CHECKATTENTION;
							mHandler.sendMessage(msg);
						} else if (checkAttentionInfo.getResource_subscribe_status().equals("1")) {
							msg.obj = "1";
							msg.what = CHECKATTENTION;
							mHandler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			public void onFailure(int arg0, org.apache.http.Header[] arg1,
					String responseBody, Throwable arg3) {
			};
		});
	}

	/**
	 * Uses the user_id field that onClick refreshes just before calling here, and the magazine id
	 * from magazineItemInfo, which must be non-null. A status of 100 sends ADDATTENTION and flips
	 * is_subcribe_changed. Any other status shows the server's status_message as a toast, and a
	 * parse error or HTTP failure sends ADDATTENTIONFAILED.
	 */
	private void addMagazineAttention() {
		RequestParams params = new RequestParams();
		Param param = ParamsFactory.getMagazineSubscribe(user_id, "s", "2", magazineItemInfo.getMagazine_id()+"", "1");
		params.put("act", "member.user.subscribe.add");
		params.put("param", mGson.toJson(param));
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(10000);
		System.out.println(mGson.toJson(param));
		HttpClient.post("http://api.magazine-service.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
			public void onSuccess(int arg0, Header[] arg1,
					String responseBody) {
				System.out.println("返回值"+responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseBody);
					// Replaces the shared mGson with one that does not escape HTML. Later toJson
					// calls in other methods therefore use whichever instance was assigned last,
					// and cancleMagazineAttention resets it to a default Gson.
					mGson = new GsonBuilder().disableHtmlEscaping().create();
					statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"),StatusInfo.class);
					if (statusInfo.getStatus_code() == 100) {
						Message msg = mHandler.obtainMessage();
						msg.what = ADDATTENTION;
						mHandler.sendMessage(msg);
						is_subcribe_changed = !is_subcribe_changed;
					} else {
						Toast.makeText(MagazineDirectoryActivity.this, statusInfo.getStatus_message(),Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.what = ADDATTENTIONFAILED;
					mHandler.sendMessage(msg);
				}
			};
			
			public void onFailure(int arg0, Header[] arg1,
					String arg2, Throwable arg3) {
				Message msg = mHandler.obtainMessage();
				msg.what = ADDATTENTIONFAILED;
				mHandler.sendMessage(msg);
			};
		});
	}

	/**
	 * Mirrors addMagazineAttention for act "member.user.subscribe.cancle". The difference is that
	 * a status other than 100 shows nothing, while only a parse error or HTTP failure sends
	 * CANCLEATTENTIONFAILED.
	 */
	private void cancleMagazineAttention() {
		mGson = new Gson();
		RequestParams params = new RequestParams();
		Param param = ParamsFactory.getCancleSubscribe(user_id, magazineItemInfo.getMagazine_id()+"");
		params.put("act", "member.user.subscribe.cancle");
		params.put("param", mGson.toJson(param));
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(10000);
		HttpClient.post("http://api.magazine-service.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
			public void onSuccess(int arg0, Header[] arg1, String responseBody) {
				System.out.println("返回值"+responseBody);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(responseBody);
					mGson = new GsonBuilder().disableHtmlEscaping().create();
					statusInfo = mGson.fromJson(jsonObject.getJSONObject("result").getString("status_info"),StatusInfo.class);
					if (statusInfo.getStatus_code() == 100) {
						Message msg = mHandler.obtainMessage();
						msg.what = CANCLEATTENTION;
						mHandler.sendMessage(msg);
						is_subcribe_changed = !is_subcribe_changed;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.what = CANCLEATTENTIONFAILED;
					mHandler.sendMessage(msg);
				}
			};
			
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				Message msg = mHandler.obtainMessage();
				msg.what = CANCLEATTENTIONFAILED;
				mHandler.sendMessage(msg);
			};
		});
	}

	/**
	 * Opens the "magazine_download" database here. initView's updateLoadUI queries mDbUtils, so
	 * this must run before initView.
	 */
	@Override
	protected int getContentViewId() {
        mDbUtils = DbUtils.create(this,"magazine_download");
        return R.layout.activity_magazine_directory;
	}
    @Override
    protected void initView() {
    	// 获取用户的id
        user_id = PersonUtil.getCurrentUserId(MagazineDirectoryActivity.this);
		// 读取psbc账号的信息
		PersonSharedPreferences personSharedPreferences = new PersonSharedPreferences(
				this);
		user_information = personSharedPreferences.getPersonPreferences();
		psbc_status = user_information.getString("psbc_status", "0");
		user_id = PersonUtil.getCurrentUserId(this);
		
		mProgressDialog = new CustomProgressDialog(this, null);
        mProgressDialog.show();
		
        Intent intent = getIntent();
        if (null == intent) {
            finish();
        }
        magazine_list_info = (MagazineListInfo)intent.getSerializableExtra("magazineListInfo");
        Log.i("MagazineDirectoryActivity", magazine_list_info.toString());

        mListView = (ListView) findViewById(R.id.listview_magazine_directory);
        
      //初始化适配器
        mAdapter = new MagazineArticlesListAdapter(this,true);
        // After the parent receiver has run, the same change is mirrored into the cached article
        // row so offline reads show it. A support flag of true adds one like; for example, 4 likes
        // becomes 5. A comment_count extra of exactly 0 adds one comment, while the default -1
        // means no change. A missing article id reads as 0, and a row that is not found is
        // skipped.
        mNotifyBroadcastReceiver = new NotifyBroadcastReceiver(mAdapter){
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                try {
                    MagazineArticleListInfo item = mDbUtils.findById(MagazineArticleListInfo.class, intent.getIntExtra("com.cyrano.zyyd_new.article_id",0));
                    if (item != null){
                        if (intent.getBooleanExtra("com.cyrano.zyyd_new.support_count",false)){
                            item.setArt_support_count(item.getArt_support_count() + 1);
                        }
                        int comment_count = intent.getIntExtra("com.cyrano.zyyd_new.comment_count", -1);
                        if (comment_count == 0){
                            item.setComments(item.getComments()+1);
                        }
                        mDbUtils.saveOrUpdate(item);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        };
        registerReceiver(mNotifyBroadcastReceiver,NotifyBroadcastReceiver.getIntentFilter());

        // Reacts to "download_ok" broadcasts. The int item_id extra is compared as a string with
        // the issue's latest id; for example, 57 becomes "57" and must equal getLastest_id(). A
        // download of any other issue is ignored.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // only the issue shown here
                if (!String.valueOf(intent.getIntExtra("item_id", -1)).equals(magazine_list_info.getLastest_id())) {
                    return;
                }
                txt_download.setVisibility(View.VISIBLE);
                txt_download.setText("已下载");
                txt_download.setClickable(false);
                progressBar.setVisibility(View.GONE);
            }
        };
        registerReceiver(receiver, new IntentFilter("download_ok"));
        
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_magazine_directory, null, false);
        img_magazine_conver = (ImageView) headerView.findViewById(R.id.img_magazine_conver);
        txt_magazine_name = (TextView) headerView.findViewById(R.id.img_magazine_name);
        txt_magazine_date = (TextView) headerView.findViewById(R.id.img_magazine_date);
        txt_magazine_intraduction = (TextView) headerView.findViewById(R.id.img_magazine_intraduction);
        txt_attention = (TextView) headerView.findViewById(R.id.txt_attention);
        txt_download = (TextView) headerView.findViewById(R.id.txt_download);
        footerView = findViewById(R.id.layout_load_more);
        // The header is added as non-selectable. It takes list position 0, so every article
        // position is one higher than its index in the adapter.
        mListView.addHeaderView(headerView,null,false);
        mListView.setAdapter(mAdapter);

        // Bound before updateLoadUI, which shows or hides this bar together with the download
        // button.
        progressBar = (ProgressBar) headerView.findViewById(R.id.loading);
        updateLoadUI();
    }

    /**
     * Sets the article click, follow, download and footer listeners. They rely on views bound in
     * initView.
     */
    @Override
    protected void initEvent() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 to 5, which are the first five articles, open without checks. From
                // position 6, the sixth article, login and reading-card permission are required.
                if (position > 5) {
                    if (!PersonUtil.isLogin(MagazineDirectoryActivity.this)) {
                    	Utils.showLoginDialog(MagazineDirectoryActivity.this);
                        return;
                    }

                    if (!PersonUtil.hasPermission()) {
                    	Utils.showPermissionDialog(MagazineDirectoryActivity.this,"您没有阅读权限，请激活阅读卡");
                        return;
                    }
                }

                // Subtracting one removes the header offset, so position 6 opens article index 5
                // of the list passed to the reader.
                startActivityForResult(new Intent(MagazineDirectoryActivity.this,MagazineArticleReadActivity.class).putExtra("position",position - 1).putExtra("magazine_articles",mAdapter.getMagazineArticles()),REQUEST_C);

            }
        });
        
        txt_attention.setOnClickListener(this);
        txt_download.setOnClickListener(this);
        footerView.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
    	if(PersonUtil.isLogin(this)){
			checkMagazineAttention(magazine_list_info,PersonUtil.getCurrentUserId(this));
		}
        mListView.setSelection(0);
        loadDataFromNet();
    }
    
    /**
     * Only the article list decides when the normal view appears. The header may arrive later and
     * fills its views in place.
     */
    @Override
	public void tryToShowNormalView() {
    	if (isSuccess_list) {
    		super.tryToShowNormalView();
		}
	}

    /**
     * Handles the reader's RESULT_OK for REQUEST_C. When the reader reports at least one liked
     * article id under "supporedIds", the adapter's current list is written back to the database.
     * This happens only for a downloaded issue, because only then is the database the source this
     * screen reads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_C && resultCode == RESULT_OK){
        	ArrayList<Integer> supportedIds = data.getIntegerArrayListExtra("supporedIds");
        	if (supportedIds != null && supportedIds.size() > 0) {
				// 点赞数已由 REFRESH 广播加过，这里只保存
				if (hasCache) {
					try {
						mDbUtils.saveOrUpdateAll(mAdapter.getData());
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
        }
    }
}
