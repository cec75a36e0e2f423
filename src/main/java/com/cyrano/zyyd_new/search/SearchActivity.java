/*
 * Search entry screen that fetches hot keywords from the server and shows each one as a tappable
 * bubble. A typed or tapped keyword is handed to SearchActivityContent. The keyword request starts
 * in onCreate, and its asynchronous success callback fills keywordInfos and then calls
 * initChildViews. Bubbles therefore appear only after a reply whose status code is 100. Both the
 * search button and the bubbles start SearchActivityContent with a "keyword" extra and then finish
 * this activity, so pressing back there does not return here.
 */
package com.cyrano.zyyd_new.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.info.KeywordInfo;
import com.cyrano.zyyd_new.info.StatusInfo;
import com.cyrano.zyyd_new.info.params.Param;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;
import com.cyrano.zyyd_new.view.SearchBubbleView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivity implements View.OnClickListener {

	private ImageView search_back;
	private ImageView search_cancle;
	private EditText search_edittext;
	private TextView search_button;
	private LinearLayout search_module;
	
	private SearchBubbleView searchBubbleView;
	/**
	 * Shared between the response callback and initChildViews; it is cleared and refilled on each
	 * successful reply.
	 */
	private List<KeywordInfo> keywordInfos = new ArrayList<>();
	private StatusInfo statusInfo;
	/**
	 * First built plainly to serialise the request, then replaced in the success callback by an
	 * instance without HTML escaping, which is used for parsing.
	 */
	private Gson gson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		// The response arrives through a callback after onCreate returns, so the views found by
		// initView are ready when the bubbles are built.
		getHotKeyword();
		initView();
		initEven();
		
	}
	private void initView(){
		search_back=(ImageView)findViewById(R.id.search_back);
		search_cancle=(ImageView)findViewById(R.id.search_cancle);
		search_edittext=(EditText)findViewById(R.id.search_edittext);
		search_button=(TextView)findViewById(R.id.search_button);
		search_module=(LinearLayout)findViewById(R.id.search_module);
		
	}
	private void initEven(){
		search_back.setOnClickListener(this);
		search_cancle.setOnClickListener(this);
		search_button.setOnClickListener(this);
		
		
	}
	/**
	 * 创建热词
	 * */
	private void initChildViews(){
		
		// New bubbles are appended without removing existing children, so each call adds a further
		// full set.
		searchBubbleView = (SearchBubbleView)findViewById(R.id.search_bubble);
		// One params object with 15-pixel margins on every side is reused for every bubble.
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = 15;
	    lp.rightMargin = 15;
	    lp.topMargin = 15;
	    lp.bottomMargin = 15;
	    System.out.println("ssss"+keywordInfos.size());
	    // Adds one bubble per keyword in list order; an empty list adds nothing.
	    for (int i = 0; i < keywordInfos.size(); i++) {
	    	TextView view = new TextView(this);
			view.setText(keywordInfos.get(i).getKeywords());
			
			view.setTextColor(Color.BLACK);
			
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.textview_search));
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Copies the bubble text into the box so the extra is read from the same place
					// as on the typed-search path.
					search_edittext.setText(view.getText());
					Intent intent_search=new Intent();
					intent_search.setClass(SearchActivity.this, SearchActivityContent.class);
					intent_search.putExtra("keyword", search_edittext.getText().toString());
					startActivity(intent_search);
					// Finishing here removes the search screen from the back stack.
					finish();
				}
			});
			searchBubbleView.addView(view, lp);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Handles the three views registered in initEven by id.
		switch (v.getId()) {
		case R.id.search_back:
			finish();
			break;
		case R.id.search_cancle:
			search_edittext.setText(null);
			break;
		case R.id.search_button:
			// True only for completely empty text; a query of only spaces passes and is sent as
			// the keyword.
			if (search_edittext.getText().toString().isEmpty()&&search_edittext.getText().toString().length()==0) {
				Toast.makeText(this, "输入框不能为空", Toast.LENGTH_SHORT).show();
			}else {
				Intent intent_search=new Intent();
				intent_search.setClass(this, SearchActivityContent.class);
				intent_search.putExtra("keyword", search_edittext.getText().toString());
				startActivity(intent_search);
				// Like a bubble tap, this finishes the screen after starting the results activity.
				finish();
			}
			break;

		default:
			break;
		}
		
	}
	/**
	 * 获取热词
	 * */
	private void getHotKeyword(){
		gson = new Gson();
		RequestParams params= new RequestParams();
		// A null argument is passed to the factory for the hot-keyword parameters.
		Param param=ParamsFactory.getHotKeyword(null);
		params.put("act", "module.get.hot.keywords");
		params.put("param", gson.toJson(param));
		System.out.println("搜索热词接口+++++++++++"+"http://api.magreader.example/open_api/rest2.php"+"?act=module.get.hot.keywords&param="+gson.toJson(param));
		// Unlike the suggestion post, this overload takes no context.
		HttpClient.post("http://api.magreader.example/open_api/rest2.php", params, new TextHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				System.out.println("返回热词"+responseBody);
				try {
					JSONObject jsonObject=new JSONObject(responseBody);
					gson=new GsonBuilder().disableHtmlEscaping().create();
					statusInfo=gson.fromJson(jsonObject.getJSONObject("result").getString("status_info"), StatusInfo.class);
					if (statusInfo.getStatus_code()==100) {
						keywordInfos.clear();
						// The TypeToken keeps the generic List<KeywordInfo> type for Gson. A null
						// result, for example a JSON null, is skipped by the guard.
						List<KeywordInfo> keywords=gson.fromJson(jsonObject.getJSONObject("result").getString("keywords"), new TypeToken<List<KeywordInfo>>() {}.getType());
						if (keywords != null) keywordInfos.addAll(keywords);
						
						initChildViews();
					}
				} catch (JSONException | JsonParseException e) {
					e.printStackTrace();
				}
			}
			
			
			// Transport failures are ignored, and the user gets no message and no bubbles.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody,
					Throwable throwable) {
				
				
			}
		});
	}
}
