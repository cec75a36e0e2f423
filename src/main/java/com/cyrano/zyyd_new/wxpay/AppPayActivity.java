/*
 * Purchase screen that sells goods through WeChat Pay. onCreate binds the grid and pay button,
 * then asks PayAction for the user's goods list and loads it into the grid's adapter. Pressing pay
 * reads the checked grid position and asks the server to create an order for that item. On
 * success, the returned order fields are copied into a PayReq and sent to the WeChat app. Server
 * and network errors are shown as a toast.
 */
package com.cyrano.zyyd_new.wxpay;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cyrano.read1.R;
import com.cyrano.zyyd_new.utils.PersonUtil;
import com.cyrano.zyyd_new.wxpay.api.ActionResponse;
import com.cyrano.zyyd_new.wxpay.api.Callback;
import com.cyrano.zyyd_new.wxpay.api.IPayAction;
import com.cyrano.zyyd_new.wxpay.api.PayAction;

public class AppPayActivity extends FragmentActivity implements View.OnClickListener{
	private Button btn_pay;
	private GridView mGridView;
	private CommodityAdpter mAdapter;
	private IPayAction mIPayAction;
	private IWXAPI msgApi;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_app_pay);
		setTitle("购买阅读卡");
		initView();
        initEvent();
        // initData must run after initView because its callback fills mAdapter; it also assigns
        // mIPayAction, which onClick needs before any order can be created.
        initData();
	}
	
	
	private void initView() {
		btn_pay = (Button) findViewById(R.id.btn_pay);
		
		mGridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new CommodityAdpter(this);
		mGridView.setAdapter(mAdapter);
		// Marks position 0 as checked so that a pay press without any tap buys the first item.
		mGridView.setItemChecked(0, true);
	}
	
	private void initEvent() {
		btn_pay.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_pay:
				final int position = mGridView.getCheckedItemPosition();
			    CommodityInfo commodityInfo = mAdapter.getItem(position);
				mIPayAction.doCreateOrder(PersonUtil.getCurrentUserId(this), commodityInfo.getGoods_id(), new Callback<Weixin_info>() {
					
					@Override
					public void onSuccess(Weixin_info order) {
						// A new IWXAPI is created on each successful order and registered with the
						// app id the server returned, not with a fixed one.
						msgApi = WXAPIFactory.createWXAPI(AppPayActivity.this, null);
						msgApi.registerApp(order.getAppid());
						PayReq request = new PayReq();
						request.appId = order.getAppid();
						request.partnerId = order.getPartnerid();
						request.prepayId= order.getPrepayid();
						// Every field except this fixed package value comes from the server's
						// order; sign is passed through unchanged.
						request.packageValue = "Sign=WXPay";
						request.nonceStr= order.getNoncestr();
						request.timeStamp= order.getTimestamp();
						request.sign= order.getSign();
						msgApi.sendReq(request);
                       
					}
					
					@Override
					public void onFailture(int tag, String errorMsg) {
						Log.i("xc", "doCreateOrder onFailture:"+errorMsg);
						Toast.makeText(AppPayActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					}
				});
				break;
			default:
				break;
		}
		
	}


	private void initData() {
		mIPayAction = new PayAction();
		mIPayAction.doGetCommodityList(PersonUtil.getCurrentUserId(this), new Callback<ActionResponse<CommodityInfo>>() {
			
			@Override
			public void onSuccess(ActionResponse<CommodityInfo> object) {
				if(object.isSuccess()){
					mAdapter.set(object.getList());
				}else{
					Toast.makeText(AppPayActivity.this, object.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFailture(int tag, String errorMsg) {
				Toast.makeText(AppPayActivity.this, errorMsg, Toast.LENGTH_SHORT).show();				
			}
		});
	}
	
	/**
	 * Private String overload: it fills the layout's txt_title view and does nothing if the layout
	 * has no such view.
	 */
	private void setTitle(String title) {
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		if (txt_title != null) {
			txt_title.setText(title);
		}
	}

	public void onBack(View v) {
		onBackPressed();
	}
}
