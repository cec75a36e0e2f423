/*
 * Supplies MagazineListInfo rows to a list or a grid, choosing the layout by the Mode set in the
 * constructors. getView inflates or reuses a row, and setUpData fills it from mList; in list mode
 * each row also gets a follow toggle. Tapping the toggle stores the current user id in user_id,
 * then calls addMagazineAttention or cancleMagazineAttention. Those post to the REST endpoint and,
 * when the server answers status code 100, write the new is_subcribe value back into the item so
 * later rebinds show it. mList, show_num, user_id and mGson are shared by all these paths.
 */
package com.cyrano.zyyd_new.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lidroid.xutils.HttpUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/****************************************************************************************************************************************
*************************************************************杂志列表适配器*****************************************************************
***************************************************************************************************************************************/

public class MagazineListAdapter extends BaseAdapter {

    /**
     * Picks the row layout: LISTVIEW inflates item_magazine_list with date, introduction and a
     * follow toggle, and GRIDVIEW inflates item_magazine_grid with only a cover and a title.
     */
    public static enum Mode {
        LISTVIEW, GRIDVIEW
    }

    private Mode mode = Mode.LISTVIEW;

    private LayoutInflater inflater;
    private List<MagazineListInfo> mList;
    /**
     * -1 means no cap; any other value caps the number of rows getCount reports.
     */
    private int show_num = -1; //显示的数量

    private Context context;
    private boolean choiceMode;

    public MagazineListAdapter(Context context) {
        this(context, new ArrayList<MagazineListInfo>());
    }
    /**
     * Starts with an empty list and a cap of -1; rows arrive later through addAll or set.
     */
    public MagazineListAdapter(Context context, Mode mode){
        this(context, new ArrayList<MagazineListInfo>());
        this.mode = mode;
    }

    public MagazineListAdapter(Context context, List<MagazineListInfo> mList) {
        this(context, mList, -1);
    }

    /**
     * The given list is held by reference, so later changes the caller makes to it show up after
     * notifyDataSetChanged. mGson is built without HTML escaping, so characters such as < or =
     * stay literal in the JSON sent as the param field.
     */
    public MagazineListAdapter(Context context, List<MagazineListInfo> mList, int show_num) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.show_num = show_num;
        this.mList = mList;
        mGson = new GsonBuilder().disableHtmlEscaping().create();

    }

    @Override
    public int getCount() {
        // Worked example: with 10 items, show_num 3 gives 3 rows, while show_num 12 or -1 gives
        // all 10, so a cap larger than the list never reports rows that do not exist.
        if (show_num == -1 || show_num >= mList.size()) {
            return mList.size();
        } else {
            return show_num;
        }
    }

    @Override
    public MagazineListInfo getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when rows are inserted or
        // removed before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on mode, which is set only in the constructors, so every row of
        // one adapter reports the same type.
        return mode == Mode.LISTVIEW ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A row is inflated only when there is nothing to recycle; a recycled view brings its
        // ViewHolder in the tag and keeps the click listener set up here.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (mode == Mode.LISTVIEW) {
                convertView = inflater.inflate(R.layout.item_magazine_list, parent, false);
                viewHolder.txt_magazine_name = (TextView) convertView.findViewById(R.id.txt_magazine_name);
                viewHolder.txt_magazine_date = (TextView) convertView.findViewById(R.id.txt_magazine_date);
                viewHolder.txt_magazine_intraduction = (TextView) convertView.findViewById(R.id.txt_magazine_intraduction);
                viewHolder.img_attention = (TextView) convertView.findViewById(R.id.img_attention);

                // The listener is attached once per created row and stays on it after recycling,
                // so it reads the row position from the view's tag (set in setUpData) instead of
                // capturing the position of the first bind.
                viewHolder.img_attention.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // user_id is refreshed on every tap before either request method reads it,
                        // so requests use whoever is logged in at tap time.
                        user_id = PersonUtil.getCurrentUserId(context);
                        if (!PersonUtil.isLogin(context)){
                            Utils.showLoginDialog(context); //显示登陆信息
                        }else {
                            TextView img_attention = (TextView) v;
                            int position = (Integer) img_attention.getTag();
                            // Selection is the follow state. On follow the button is selected at
                            // once, before the server answers, and the response handler confirms
                            // or reverts it; on unfollow it stays selected until the server
                            // confirms.
                            if (!img_attention.isSelected()) {
                                //当前未选中，点击为添加关注模式
                                img_attention.setSelected(true);  //当前添加关注
                                addMagazineAttention(position, img_attention);  //添加杂志关注

                            } else {
                                //当前已选中，点击为取消关注模式
                                cancleMagazineAttention(position , img_attention);   //取消杂志关注
                            }
                        }

                    }
                });
            } else {
                convertView = inflater.inflate(R.layout.item_magazine_grid, parent, false);
                viewHolder.txt_magazine_name = (TextView) convertView.findViewById(R.id.txt_title);
            }
            // Both layouts provide img_conver, so it is looked up outside the mode branch.
            viewHolder.img_conver = (ImageView) convertView.findViewById(R.id.img_conver);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so every bind rewrites the bound text, selection
        // and position tag.
        setUpData(viewHolder, position);

        return convertView;
    }

    /**
     * Appends and also resets show_num to -1, lifting any cap set earlier.
     */
    public void addAll(List<MagazineListInfo> mList) {
        addAll(mList, -1);
    }

    /**
     * With clear true the existing rows are dropped first, so the call replaces the content;
     * either way the cap is reset to -1.
     */
    public void addAll(List<MagazineListInfo> mList, boolean clear) {
        if (clear) {
            this.mList.clear();
        }
        addAll(mList, -1);
    }

    /**
     * Appends to the held list itself, so a list passed to the constructor is modified too; then
     * the cap is replaced and the view refreshed.
     */
    public void addAll(List<MagazineListInfo> mList, int show_num) {
        this.mList.addAll(mList);
        this.show_num = show_num;
        notifyDataSetChanged();
    }

    /**
     * Reads mList directly, so position must be below mList.size(); the cap only limits how many
     * positions the view asks for.
     */
    private void setUpData(ViewHolder viewHolder, int position) {
        MagazineListInfo magazineListInfo = mList.get(position);
        Log.e("当前关注状态",magazineListInfo.getIs_subcribe()+"");

        MyImageLoader.loadBitmap(magazineListInfo.getLastest_image(), viewHolder.img_conver, context, R.drawable.magazine_default);
        // The grid title comes from item_name, while the list title comes from magazine_name.
        if (mode == Mode.GRIDVIEW) {
            Log.i("ssssss",magazineListInfo.toString());
            viewHolder.txt_magazine_name.setText(magazineListInfo.getItem_name());
        }
        // Date, introduction and the toggle exist only in the list layout; in grid mode those
        // ViewHolder fields stay null, so they are touched only in this branch.
        if (mode == Mode.LISTVIEW) {
            viewHolder.txt_magazine_name.setText(magazineListInfo.getMagazine_name());
            viewHolder.txt_magazine_date.setText(magazineListInfo.getLastest_volume());
            viewHolder.txt_magazine_intraduction.setText(magazineListInfo.getTitle());
            // Rebinding restores the toggle from the model, so a tap's selection survives
            // recycling only after a response handler has written is_subcribe.
            viewHolder.img_attention.setSelected(magazineListInfo.getIs_subcribe() == 1);
            // The tag carries the position to the click listener attached in getView.
            viewHolder.img_attention.setTag(position);
        }

    }

    public boolean isChoiceMode() {
        return choiceMode;
    }

    public void setChoiceMode(boolean choiceMode) {
        this.choiceMode = choiceMode;
    }

    /**
     * Keeps the row's child views in the row's tag so findViewById runs only at inflation.
     */
    class ViewHolder {
        ImageView img_conver;
        TextView txt_magazine_name;
        TextView txt_magazine_date;
        TextView txt_magazine_intraduction;
        TextView img_attention;
    }

    /******************************************************************************************************************************************
     ****************************************************************添加、取消关注************************************************************
     ******************************************************************************************************************************************/
    private Gson mGson;
    /**
     * Posts act member.user.subscribe.add with the param object as JSON. The item and the button
     * are captured as finals, so the handler updates that item and that view even if the row now
     * shows another position.
     */
    private void addMagazineAttention(final int position, final TextView img_attention) {
        final MagazineListInfo magazineListInfo = mList.get(position);

        RequestParams params = new RequestParams();
        Param param = ParamsFactory.getMagazineSubscribe(user_id , "s", "2", magazineListInfo.getMagazine_id(), "1");
        params.put("act", "member.user.subscribe.add");
        params.put("param", mGson.toJson(param));
        HttpUtils httpUtils = new HttpUtils();
        //10秒缓存
        httpUtils.configCurrentHttpCacheExpiry(1000 * 10);
        System.out.println(mGson.toJson(param));

        HttpClient.post("http://api.magazine.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                System.out.println("返回值"+responseString);
                try {
                    // The body must be a JSON object whose result object holds status_info as a
                    // string; that string is parsed again with Gson into StatusInfo.
                    JSONObject json = new JSONObject(responseString);
                    mGson = new GsonBuilder().disableHtmlEscaping().create();
                    StatusInfo status_info = mGson.fromJson(json.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    // Code 153 reverts the early selection with a toast, and code 100 records the
                    // subscription in the model; any other code leaves the button as the tap set
                    // it.
                    if (status_info.getStatus_code() == 153){
                        //关注失败
                        Toast.makeText(context, "关注失败，请重试", Toast.LENGTH_SHORT).show();
                        img_attention.setSelected(false);
                    }else if (status_info.getStatus_code() == 100){
                        magazineListInfo.setIs_subcribe(1);
                        img_attention.setSelected(true);
                    }

                    img_attention.setClickable(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "关注失败, 请重试", Toast.LENGTH_SHORT).show();
                    img_attention.setSelected(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(context, "关注失败, 请重试", Toast.LENGTH_SHORT).show();
                img_attention.setSelected(false);
                img_attention.setClickable(true);
            }
        });
    }

    /**
     * Replaces the shared mGson with a default Gson, so this request's param is serialized with
     * HTML escaping, unlike the add request; the response handler rebuilds the non-escaping
     * instance.
     */
    private void cancleMagazineAttention(final int position, final TextView img_attention ) {
        mGson = new Gson();
        final MagazineListInfo magazineListInfo = mList.get(position);

        RequestParams params = new RequestParams();
        params.put("act", "member.user.subscribe.cancle");
        Param param = ParamsFactory.getCancleSubscribe(user_id , magazineListInfo.getMagazine_id());
        params.put("param", mGson.toJson(param));
        HttpUtils httpUtils = new HttpUtils();
        //10秒缓存
        httpUtils.configCurrentHttpCacheExpiry(1000 * 10);

        HttpClient.post("http://api.magazine.example/open_api/rest2.php", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                System.out.println("返回值"+responseString);
                try {
                    JSONObject json = new JSONObject(responseString);
                    mGson = new GsonBuilder().disableHtmlEscaping().create();
                    StatusInfo status_info = mGson.fromJson(json.getJSONObject("result").getString("status_info"), StatusInfo.class);
                    // Any code other than 100 counts as failure and leaves the button selected;
                    // only success clears the model flag and the selection.
                    if (status_info.getStatus_code() != 100){
                        //取消关注失败
                        Toast.makeText(context, "取消关注失败, 请重试", Toast.LENGTH_SHORT).show();
                    } else {
                        //取消成功
                        magazineListInfo.setIs_subcribe(0);
                        img_attention.setSelected(false);
                    }

                    img_attention.setClickable(true);

                } catch (JSONException e) {
                    // A malformed body is only printed: the button keeps its state and no toast is
                    // shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(context, "取消关注失败, 请重试", Toast.LENGTH_SHORT).show();
                img_attention.setClickable(true);
            }

        });
    }
    /**
     * Returns the live list, so edits by the caller change what the adapter shows at the next
     * refresh.
     */
    public List<MagazineListInfo> getData() {
        return mList;
    }

    /**
     * Swaps in the given list without touching show_num, so an earlier cap still applies.
     */
    public void set(List<MagazineListInfo> _mList) {

        this.mList = _mList;

        notifyDataSetChanged();
    }

    /**
     * Flips is_subcribe of the first item whose magazine id equals item_id, for example 1 to 0,
     * and refreshes. Later duplicates are left alone, a null item_id returns at once, and no
     * refresh happens when nothing matches.
     */
    public void update(String item_id) {
        if (item_id == null) return;
        for (int position = 0; position < mList.size(); position++) {
            MagazineListInfo info = mList.get(position);
            if (info.getMagazine_id().equals(item_id)) {
                info.setIs_subcribe(info.getIs_subcribe() == 1 ? 0 : 1);
                notifyDataSetChanged();
                return;
            }
        }
    }
    /******************************************************************************************************************************************
     ****************************************************************添加、取消关注************************************************************
     ******************************************************************************************************************************************/
    protected String user_id;
}
