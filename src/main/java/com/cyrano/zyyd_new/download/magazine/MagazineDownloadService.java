/*
 * Downloads a magazine for offline reading, one intent at a time on the IntentService worker
 * thread. The intent supplies the magazine and its article list. The cover is fetched first, then
 * each article's images, then each article's content, and all are stored in the
 * "magazine_download" database. The client is synchronous, so each request's callback has run
 * before the next line, which lets the cover's local path be read right after downloadImage
 * returns. After the last article the magazine's load_state becomes -1 and a "download_ok"
 * broadcast names its item id.
 */
package com.cyrano.zyyd_new.download.magazine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyrano.zyyd_new.info.MagazineArticleListImageInfo;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineArticlesReadInfo;
import com.cyrano.zyyd_new.info.MagazineItemInfo;
import com.cyrano.zyyd_new.info.params.ParamsFactory;
import com.cyrano.zyyd_new.utils.HttpClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂志下载进程
 */
public class MagazineDownloadService extends IntentService{

	private Gson mGson;
	private DbUtils mDbUtils;
	private MagazineItemInfo magazineItemInfo;
	private ArrayList<MagazineArticleListInfo> list;
	/**
	 * Static and replaced by each constructor call, so all instances use the client made last.
	 */
	private static SyncHttpClient httpClient;
	//图片存储路径
	private static final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/image/" + "magazine" + "/";
	public MagazineDownloadService() {
		this("MagazineDownloadService");
	}

	public MagazineDownloadService(String name) {
		super(name);
		httpClient = new SyncHttpClient();
	}

	@Override
	protected void onHandleIntent(Intent intent) { 
		// The Gson and the database are made once, on the first intent this instance handles.
		if (mDbUtils == null) { 
			mGson = new GsonBuilder().disableHtmlEscaping().create();

			mDbUtils = DbUtils.create(this, "magazine_download");
		}
		//缓存文章列表
		list = (ArrayList<MagazineArticleListInfo>) intent.getSerializableExtra("magazine_article_list");
		//缓存丛书对象
		magazineItemInfo = (MagazineItemInfo) intent.getSerializableExtra("magazineItemInfo");
		try {
			// 0 while this magazine downloads, -1 once it is stored (below).
			magazineItemInfo.setLoad_state(0);
			// The cover goes through the image download path by way of a temporary record; on
			// success downloadImage also saves that record to the database.
			MagazineArticleListImageInfo mai = new MagazineArticleListImageInfo();
			mai.setArticle_image_path(magazineItemInfo.getImage());
			//下载丛书封面
			downloadImage(mai,0);
			
			//设置丛书封面图片本地路径
			magazineItemInfo.setImage(mai.getArticle_image_path());
			Log.i("封面", magazineItemInfo.getImage());
			//保存到数据库
			mDbUtils.saveOrUpdate(magazineItemInfo);
			//遍历文章 下载文章列表中文章图片
			for (int i = 0; i < list.size(); i++) {
				List<MagazineArticleListImageInfo> imageList = list.get(i).getArticle_image_list();
				// Articles without an image list skip straight to the content request.
				if (imageList!=null) {
					for (int j = 0; j < imageList.size(); j++) {
						MagazineArticleListImageInfo imageInfo = imageList.get(j);
						// The article id must be set first, because it is part of the image's file
						// name and stored row.
						imageInfo.setMagazine_article_id(list.get(i).getMagazine_article_id());
						//下载文章图片
						downloadImage(imageInfo,j);
					}
					//将文章列表对象 列表图片列表保存
					mDbUtils.saveOrUpdateAll(imageList);
				} 
				//将文章列表中的文章内容进行下载
				getArticleDataFromNet(list.get(i));
				
			}
			// Every issue of a queue is marked downloaded and announced as it is done, not only the last.
			magazineItemInfo.setLoad_state(-1);
			// Only the load_state column is written.
			mDbUtils.update(magazineItemInfo,"load_state");
			sendBroadcast(new Intent("download_ok").putExtra("item_id", magazineItemInfo.getItem_id()));
		} catch (DbException e) {
			e.printStackTrace();
		}
		 
	}
	/**
	 * 下载文章
	 * @param info
	 */ 
	private void getArticleDataFromNet(MagazineArticleListInfo info) {
		// Requests one article's content by id. On success the "magazine_article_info" member of
		// "result" is parsed and saved; parse and database errors are printed and that article is
		// skipped.
		RequestParams params = new RequestParams();
		params.add("act", "magazine.item.article.info.get");
		params.add("param", mGson.toJson(ParamsFactory.getMagazineArticlesReadParamInfo(info.getMagazine_article_id())));
		
		httpClient.post(this, HttpClient.getUrl("http://api.service.example/open_api/rest2.php"), params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				try {
					JSONObject jo = new JSONObject(responseBody);
		    		JSONObject result = jo.getJSONObject("result");
		    		//文章对象
		    		MagazineArticlesReadInfo obj = mGson.fromJson(result.getString("magazine_article_info"), MagazineArticlesReadInfo.class);
		    		//存入数据库
					mDbUtils.saveOrUpdate(obj); 
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody,
					Throwable throwable) {
				
			}
		    
		});
		
	}
	/**
	 * True only when the canonical file path starts with the canonical image directory plus a
	 * separator; an unresolvable path gives false. An item id of "../.." would place the file
	 * above the directory, so it is refused.
	 */
	private static boolean isInImageDir(File file) {
		try {
			String basePath = new File(path).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * 下载图片
	 * @param info
	 * @param index
	 */
	private void downloadImage(final MagazineArticleListImageInfo info, final int index) {
		
		httpClient.get(this,info.getArticle_image_path(),new BinaryHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] result) {
				//下载图片	
				String filename = path+magazineItemInfo.getItem_id()+"/"+info.getMagazine_article_id()+"/"+index+".jpg";
				File file = new File(filename);
				if (!isInImageDir(file)) {
					// A refused path writes nothing and leaves the record's remote URL unchanged.
					return;
				}
				if (file.exists()) {
					file.delete();
				} 
				try {
					// Creates the item and article directories on first use.
					file.getParentFile().mkdirs();
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				BufferedOutputStream bos = null;
				try {
					bos = new BufferedOutputStream(new FileOutputStream(file));
					bos.write(result);
					//清空到文件
					bos.flush();
					bos.close();
					
					info.setArticle_image_path("file://"+filename);
					mDbUtils.saveOrUpdate(info);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (DbException e) {
					e.printStackTrace();
				} finally {
					// A failed write leaves the stream open otherwise; closing it twice does nothing.
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
						}
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,
					Throwable error) {
				
			}
		});
		
	}
}
