/*
 * Shows recommended magazines in a grid of cover and name cells. A cell's cover opens
 * MagazineDirectoryActivity for that magazine; its follow button first checks login, then sends a
 * subscribe-add through getAttentionAdd and opens the same activity. Both listeners are attached
 * once per inflated cell and read the cell's current position from view tags that getView rewrites
 * on each bind.
 */
package com.cyrano.zyyd_new.attention.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.attention.info.AttentionRecommendInfo;
import com.cyrano.zyyd_new.info.MagazineListInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.magazine.activtity.MagazineDirectoryActivity;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.utils.PersonSharedPreferences;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MyAttentionAdapter extends BaseAdapter{
	private Context context;
	private BitmapUtils bitmapUtils;
	private SharedPreferences sp;
	/**
	 * Read once from the person preferences in the constructor, so it does not change when the
	 * user logs in or out later.
	 */
	private boolean login_status;
	private List<AttentionRecommendInfo> attentionRecommendInfos =new ArrayList<AttentionRecommendInfo>();
	
	/**
	 * Keeps the caller's list, replacing the empty list from the field initializer.
	 */
	public MyAttentionAdapter(Context context,List<AttentionRecommendInfo> attentionRecommendInfos) {
		this.context=context;
		this.attentionRecommendInfos=attentionRecommendInfos;
		sp = new PersonSharedPreferences(context).getPersonPreferences();	
		login_status = sp.getBoolean("login_state", false);
	}
	@Override
	public int getCount() {
		return attentionRecommendInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return attentionRecommendInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView ==null){
			mHolder = new ViewHolder();
			convertView= LayoutInflater.from(context).inflate(R.layout.item_attention_grid, parent,false);
			mHolder.imageView_cover=(ImageView)convertView.findViewById(R.id.img_attention_cover);
			mHolder.textView_magazine_name=(TextView)convertView.findViewById(R.id.txt_attention_name);
			mHolder.checkBox_attention=(TextView)convertView.findViewById(R.id.img_attention);
			mHolder.imageView_cover.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The index comes from the tag, not the captured position, because a recycled
					// cell keeps this listener while showing another item.
					int index = (Integer)v.getTag();
					Intent intent = new Intent(context, MagazineDirectoryActivity.class);
		            // The directory activity receives only the latest id, the magazine id (taken
		            // from the item id) and the description in the magazineListInfo extra.
		            MagazineListInfo magazineListInfo = new MagazineListInfo();
		            magazineListInfo.setLastest_id(attentionRecommendInfos.get(index).getLastest_id());
		            magazineListInfo.setMagazine_id(attentionRecommendInfos.get(index).getItem_id());
		            magazineListInfo.setContent(attentionRecommendInfos.get(index).getDescription());
		            intent.putExtra("magazineListInfo", magazineListInfo);
		            context.startActivity(intent);		
				}
			});
			mHolder.checkBox_attention.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (Integer)v.getTag();
					// A logged-out user only sees the login dialog; no request is sent and nothing
					// opens.
					if (!PersonUtil.isLogin(context)){
                        Utils.showLoginDialog(context); //显示登陆信息
                    }else {
                    	// The directory opens right after the request is sent, without waiting for
                    	// its result. The handler shows a toast only when the request fails.
                    	getAttentionAdd(context,PersonUtil.getCurrentUserId(context), attentionRecommendInfos.get(index).getItem_id());
                    	Intent intent = new Intent(context, MagazineDirectoryActivity.class);
        	            MagazineListInfo magazineListInfo = new MagazineListInfo();
        	            magazineListInfo.setLastest_id(attentionRecommendInfos.get(index).getLastest_id());
        	            magazineListInfo.setMagazine_id(attentionRecommendInfos.get(index).getItem_id());
        	            magazineListInfo.setContent(attentionRecommendInfos.get(index).getDescription());
        	            intent.putExtra("magazineListInfo", magazineListInfo);
        	            context.startActivity(intent);		
                    }
				}
			});
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder)convertView.getTag();
		}
		mHolder.textView_magazine_name.setText(attentionRecommendInfos.get(position).getItem_name());
		// A new BitmapUtils is created on every bind and kept in the field; each call loads the
		// current position's cover into the reused ImageView.
		bitmapUtils= new BitmapUtils(context);
		bitmapUtils.display(mHolder.imageView_cover,attentionRecommendInfos.get(position).getLastest_image());
		// Both tags are rewritten on every bind so the listeners above read the position this cell
		// currently shows.
		mHolder.checkBox_attention.setTag(position);
		mHolder.imageView_cover.setTag(position);
		return convertView;
	}
	class ViewHolder {
		ImageView imageView_cover;
		TextView textView_magazine_name;
		TextView checkBox_attention;
	}
	
	/**
	 * Sends a subscribe-add request for resource_id on behalf of user_id. Nothing is returned, the
	 * response is not read, and a failed request shows a toast.
	 */
	public void getAttentionAdd(Context context,String user_id,String resource_id) {
		// A fresh default Gson is used, so the param JSON is produced with HTML escaping.
		Gson gson_add= new Gson();
		RequestParams params_add = new RequestParams();
		// Same request shape as the list adapter's follow, except that the second argument here is
		// "m" rather than "s".
		Param param = ParamsFactory.getMagazineSubscribe(user_id, "m", "2", resource_id, "1");
    	params_add.put("act", "member.user.subscribe.add");
    	params_add.put("param", gson_add.toJson(param));
    	System.out.println("关注添加接口"+"http://api.magazine.example/open_api/rest2.php"+"?"+"act="+"module.app.push.list"+"&"+"param="+gson_add.toJson(param));
        HttpUtils httpUtils_add = new HttpUtils();
        //10秒缓存
        httpUtils_add.configCurrentHttpCacheExpiry(1000 * 10);

        // The toast in the handler uses this method's context argument, which shadows the field.
        HttpClient.post(context, "http://api.magazine.example/open_api/rest2.php", params_add, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(context, "关注失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

            }

        });
	}
}
