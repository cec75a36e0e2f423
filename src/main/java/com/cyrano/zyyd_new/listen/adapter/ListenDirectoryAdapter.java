/*
 * Lists the chapters of one audio item and drives each chapter's download from one button per row.
 * Each row shows a numeric download state from 1 to 5 as the button's text and colour. A click
 * moves the chapter between states: it deletes a finished file, sends a stop or start intent to
 * ListenDownloadService, or first runs login, permission and network checks. The item record, its
 * optional detail record and the chapter records share one local database. The first started
 * download of an item saves the item and requests its chapter list from the server to store it.
 * Callers feed rows through addAll and push newer chapter copies back through setItemState.
 */
package com.cyrano.zyyd_new.listen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.download.listen.ListenDownloadService;
import com.cyrano.zyyd_new.info.ListenChapterInfo;
import com.cyrano.zyyd_new.info.ListenItemInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.listen.info.ListenItemDetailInfo;
import com.cyrano.zyyd_new.utils.Global;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.SettingsSharedPreferences;
import com.cyrano.zyyd_new.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenDirectoryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ListenChapterInfo> mList;
    /**
     * Item whose chapters are shown. Its download flag (1 once saved for download, 0 otherwise)
     * decides whether a start click saves it first; clear sets this field to null.
     */
    private ListenItemInfo mListenItemInfo;
    /**
     * Optional detail record stored next to the item on its first download; when null that save is
     * skipped.
     */
    private ListenItemDetailInfo mItemDetailInfo;
    /**
     * One local database for chapter, item and item-detail records, opened in the constructor.
     */
    private DbUtils mDbUtils;

    public ListenDirectoryAdapter(Context context, ListenItemInfo info) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        mList = new ArrayList<ListenChapterInfo>();
        this.mListenItemInfo = info;
        mDbUtils = DbUtils.create(context, "listen_download");
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ListenChapterInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_listen_chapter, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
            viewHolder.txt_download = (TextView) convertView.findViewById(R.id.txt_download);
            // The listener is attached only once per inflated view, so it cannot capture a row. It
            // reads the current position from the tag that setupDataToView rewrites on every bind,
            // which keeps a recycled view pointing at the chapter it now shows.
            viewHolder.txt_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    ListenChapterInfo info = mList.get(position);
                    Log.i("当前下载状态", info.getDownload_state() + "");
                    switch (info.getDownload_state()) {
                        // 已下载：点击后删除文件
                        case 1:
                            String path = info.getFile_path();
                            if (!TextUtils.isEmpty(path)) {
                                File file = new File(path);
                                // State changes only when the file existed and was removed; a
                                // missing or undeletable file leaves the row in state 1.
                                if (file.exists() && file.delete()) {
                                    info.setDownload_state(3);
                                    TextView txt_download = (TextView) v;
                                    txt_download.setSelected(false);
                                    txt_download.setText("下载");
                                    txt_download.setTextColor(Color.parseColor("#f44336"));
                                    // Path and progress are cleared before the save so the stored
                                    // record matches the not-downloaded row. On a DbException the
                                    // same save is tried once more, and a second failure is only
                                    // printed.
                                    try {
                                        info.setFile_path(null);
                                        info.setProgress(0);
                                        mDbUtils.saveOrUpdate(info);
                                    } catch (DbException e) {
                                        try {
                                            mDbUtils.saveOrUpdate(info);
                                        } catch (DbException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // This runs for every click on a state-1 row, even when no file was
                            // deleted. Once no chapter of this item is still state 1, the item
                            // record is removed and the item unflagged, so a later download saves
                            // it again.
                            try {
                                // The chapter just deleted was saved as state 3 above, so it is
                                // not counted. For example, with two downloaded chapters, deleting
                                // one gives count 1 and the item stays; deleting the second gives
                                // 0 and the item is removed.
                                long count = mDbUtils.count(Selector.from(ListenChapterInfo.class).where(WhereBuilder.b("download_state", "=", 1).and("item_id", "=", mListenItemInfo.getItem_id())));
                                Log.i("数量", count + "");
                                if (count <= 0) {
                                    mDbUtils.deleteById(ListenItemInfo.class, mListenItemInfo.getItem_id());
                                    mListenItemInfo.setDownload(0);
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            break;
                        //正在下载和等待下载 点击后 执行暂停下载
                        case 2:
                        case 4:
                            // The row is marked paused at once and the service is told to stop
                            // this chapter; the label changes only when the row is bound again.
                            info.setDownload_state(5);
                            context.startService(new Intent(context, ListenDownloadService.class).
                                    setAction("stop").
                                    putExtra("ListenChapterInfo", info));
                            Log.i("当前下载状态", info.getDownload_state() + "");
                            break;
                        case 3:
                        case 5:
                            // Checks run in this order: login, download permission, any network,
                            // then mobile data allowed in settings or a Wi-Fi connection. The
                            // first check that fails shows its prompt and ends the click with the
                            // state left at 3 or 5.
                            if (!PersonUtil.isLogin(context)) {
                                //调用登录提示框
                                Utils.showLoginDialog(context);
                            } else if (!PersonUtil.hasPermission()) {
                                //调用权限提示框
                                Utils.showPermissionDialog(context, "您没有下载权限，请激活阅读卡");
                            } else if (!Utils.isNetworkAvailable(context)) {
                                //调用网络错误提醒框
                                Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                            } else if (!new SettingsSharedPreferences(context).get2G_3G_4G() && !Utils.isWifi(context)) {
                                //调用是否跳转到移动网络设置界面
                                Utils.toOpen4G(context);
                            } else {

                                //ListenItemInfo 尚未标记为下载时保存
                                try {
                                    // Runs once per item. The flag is set to 1 right after the
                                    // chapter request is sent, without waiting for its reply;
                                    // onFailure puts it back to 0 so a later start asks again.
                                    if (mListenItemInfo.getDownload() != 1) {
                                        getAllChapterFromNet();
                                        mListenItemInfo.setDownload(1);
                                        mDbUtils.saveOrUpdate(mListenItemInfo);
                                        if (mItemDetailInfo != null && mListenItemInfo != null) {
                                            // The detail record takes the item's cover image so
                                            // both stored records carry the same cover.
                                            mItemDetailInfo.setCover_image(mListenItemInfo.getCover_image());

                                        }
                                        if (mItemDetailInfo != null) {
                                            mDbUtils.save(mItemDetailInfo);
                                        }
                                    }
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                PersonUtil.setNewDownload(true);
                                // State 4 is set before the service starts, so the row shows the
                                // waiting label until a newer state reaches it.
                                info.setDownload_state(4);
                                context.startService(new Intent(context, ListenDownloadService.class).
                                        setAction("start").
                                        putExtra("ListenChapterInfo", info));
                                Log.i("当前下载状态", info.getDownload_state() + "");
                            }
                            break;
                    }
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setupDataToView(viewHolder, position);
        return convertView;
    }

    /**
     * Public entry to the chapter-list request; it returns before the reply arrives.
     */
    public void getAllChapterFromNet() {
        getChapterListDataFromNet();

    }


    /**
     * Appends after any rows already present; duplicate chapters are not filtered out.
     */
    public void addAll(List<ListenChapterInfo> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The cast holds because mList is always the ArrayList built in the constructor. The live list
     * is returned, so changes made by the caller alter the rows directly.
     */
    public ArrayList<ListenChapterInfo> getData() {
        return (ArrayList<ListenChapterInfo>) mList;
    }

    private void setupDataToView(ViewHolder viewHolder, int position) {
        ListenChapterInfo info = mList.get(position);
        viewHolder.txt_title.setText(info.getChapter_name());
        // Position tag read back by the click listener.
        viewHolder.txt_download.setTag(position);
        setDownloadState(viewHolder.txt_download, info);
        // Without permission only positions 0 and 1 keep the normal title colour, and titles from
        // the third row on are greyed; with permission every row is normal.
        if (position > 1 && !PersonUtil.hasPermission()) {
            viewHolder.txt_title.setTextColor(Color.parseColor("#949494"));
        } else {
            viewHolder.txt_title.setTextColor(Color.parseColor("#393939"));
        }

    }

    private void setDownloadState(TextView txt_download, ListenChapterInfo info) {
        int download = info.getDownload_state();
        // States 1 to 5 each set the label; any other value leaves the view as it was last bound.
        switch (download) {
            case 1:
                txt_download.setSelected(true);
                txt_download.setText("删除");
                txt_download.setTextColor(Color.WHITE);
                break;
            case 2:
                txt_download.setSelected(false);
                txt_download.setTextColor(Color.parseColor("#f44336"));
                // For example, progress 37 shows as 37%.
                txt_download.setText(info.getProgress() + "%");
                break;
            case 3:
                txt_download.setSelected(false);
                txt_download.setText("下载");
                txt_download.setTextColor(Color.parseColor("#f44336"));
                break;
            case 4:
                txt_download.setSelected(false);
                txt_download.setText("等待中");
                txt_download.setTextColor(Color.parseColor("#f44336"));
                break;
            case 5:
                txt_download.setSelected(false);
                txt_download.setText("暂停");
                txt_download.setTextColor(Color.parseColor("#f44336"));
                break;
        }
    }

    /**
     * Matches by chapter id rather than position, so an updated copy built elsewhere can be
     * applied. Each match is replaced by the passed object and the view is refreshed. The chapter
     * id of info must not be null, or equals throws NullPointerException.
     */
    public void setItemState(ListenChapterInfo info) {
        for (int i = 0; i < mList.size(); i++) {
            ListenChapterInfo member = mList.get(i);
            if (info.getChapter_id().equals(member.getChapter_id())) {
                mList.set(i, info);
                Log.i("sssss", "正在更新下载状态" + mList.get(i));
                notifyDataSetChanged();
            }
        }
    }

    private void getChapterListDataFromNet() {

        RequestParams params = new RequestParams();

        params.add("act", "audio.item.chapter.list");

        // HTML escaping is off so characters such as < > & = in the JSON parameter are sent as
        // they are rather than as unicode escapes.
        final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
        String param = mGson.toJson(ParamsFactory.getAudioItemChapterList("", mListenItemInfo.getItem_id() + "", "50", 1 + "", "1"));

        params.add("param", param);
        HttpClient.post(context, "http://api.reader.example/open_api/rest2.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (Global.DEBUG) {
                    Log.i("下载全部", responseString);
                }
                try {

                    JSONObject jsonObject = new JSONObject(responseString);
                    // The chapter array is read from result.audio_chapter_list. A missing key
                    // raises JSONException and malformed chapters raise JsonSyntaxException; each
                    // is only printed, and then nothing is saved.
                    List<ListenChapterInfo> infos = mGson.fromJson(jsonObject.getJSONObject("result").getString("audio_chapter_list"), new TypeToken<List<ListenChapterInfo>>() {

                    }.getType());
                    for (int i = 0; i < infos.size(); i++) {
                        // The item id is stamped on each chapter so the per-item count in the
                        // delete branch can find them.
                        infos.get(i).setItem_id(mListenItemInfo.getItem_id() + "");
                    }
                    // Saves new chapters and updates those already stored.
                    mDbUtils.saveOrUpdateAll(infos);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (DbException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mListenItemInfo.setDownload(0); // the next download asks for the list again
                try {
                    mDbUtils.saveOrUpdate(mListenItemInfo); // also when the album is opened again
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clear() {

        // Drops the item and empties the rows, so the list view then shows nothing.
        mListenItemInfo = null;
        mList.clear();
        notifyDataSetChanged();
    }

    public ListenItemDetailInfo getmItemDetailInfo() {
        return mItemDetailInfo;
    }

    public void setmItemDetailInfo(ListenItemDetailInfo mItemDetailInfo) {
        this.mItemDetailInfo = mItemDetailInfo;
    }

    class ViewHolder {

        TextView txt_title;
        TextView txt_download;
    }

}
