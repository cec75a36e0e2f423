/*
 * Shows magazine articles in a ListView with one of several row layouts per item (big image, text
 * only, one image, three images), picked by getItemViewType and reused by type. getView inflates
 * the layout for the type and collects its views in a ViewHolder, and setUpDataToView fills them
 * from the item at that position. The add, setData and update methods change the shared mList in
 * place or replace it, then call notifyDataSetChanged. Like-count and comment-count updates, and
 * removals, are applied to the local items so the list reflects them without reloading.
 */
package com.cyrano.zyyd_new.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.common.INotifyAdapter;
import com.cyrano.zyyd_new.info.MagazineArticleListInfo;
import com.cyrano.zyyd_new.info.MagazineItemInfo;
import com.cyrano.zyyd_new.utils.MyImageLoader;
import com.cyrano.zyyd_new.utils.PersonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 杂志列表  ListView 列表适配器
 */
public class MagazineArticlesListAdapter extends BaseAdapter implements INotifyAdapter {
    private Context context;
    private List<MagazineArticleListInfo> mList;
    private LayoutInflater inflater;
    private int show_num = -1;//控制显示数量，-1：显示所有
    /**
     * Set only by the two-argument constructor; when true, setUpDataToView greys titles past the
     * fifth row for users without permission.
     */
    private boolean mPermission;//判断是否具有权限
    
    public MagazineArticlesListAdapter(Context context,List<MagazineArticleListInfo> mList1,int show_number){
        this.context = context;
        this.mList = mList1 == null ? new ArrayList<MagazineArticleListInfo>():mList1;
        this.show_num = show_number;
        this.inflater = LayoutInflater.from(context) ;
    }
    public MagazineArticlesListAdapter(Context context){
        this(context,new ArrayList<MagazineArticleListInfo>(),-1);
    }
    public MagazineArticlesListAdapter(Context context,boolean permission){
        this(context,new ArrayList<MagazineArticleListInfo>(),-1);
        mPermission = permission;
    }
    
    @Override
    public int getCount() {
        return  show_num == -1 || show_num >= mList.size() ? mList.size() : show_num;
    }
    
    @Override
    public int getItemViewType(int position) {
    	int type = 0;
    	if (mList != null && position < mList.size()) {
    		MagazineArticleListInfo item = mList.get(position);
    		if (item.getApp_display_image() == 1){
    			type = MagazineArticleListInfo.BIG_IMAGE;
    		} else {
    			type = item.getStyle_type_id(); 
    		}
    	} else {
    		type = super.getItemViewType(position);
    	}
    	return type;
    }
    
    @Override
    public int getViewTypeCount() {
    	return MagazineArticleListInfo.TYPE_COUNT;
    }

    @Override
    public MagazineArticleListInfo getItem(int arg0) {
        return mList.get(arg0);
    }
    /**
     * 
     * @return 获得列表中的所有信息
     */
    public ArrayList<MagazineArticleListInfo> getMagazineArticles(){
    	// Returns the live list, not a copy, so edits by the caller change what the adapter shows.
    	// The cast requires mList to be an ArrayList, as the constructors supply, or else
    	// ClassCastException.
    	return (ArrayList<MagazineArticleListInfo>) mList;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        int type = getItemViewType(position);
        // A recycled convertView is only handed back for the same view type, so the holder it
        // carries already has the image views that this type needs.
        if(convertView == null ){
            viewHolder = new ViewHolder();
            switch (type) {
			case MagazineArticleListInfo.BIG_IMAGE:
				  convertView = inflater.inflate(R.layout.item_magazine_big_image, parent,false);
				  viewHolder.mImageView_1 = (ImageView) findViewById(convertView, R.id.big_img);
				
				break;
			case MagazineArticleListInfo.PLAIN_TEXT:
				convertView = inflater.inflate(R.layout.item_magazine_just_text, parent,false);
				break;
			case MagazineArticleListInfo.SINGLE_IAMGE:
				convertView = inflater.inflate(R.layout.item_magazine_single_image, parent,false);
				viewHolder.mImageView_1 = (ImageView) findViewById(convertView, R.id.layout_images);
				break;
			case MagazineArticleListInfo.THREE_IMAGE:
				convertView = inflater.inflate(R.layout.item_magazine_three_image, parent,false);
				viewHolder.mImageView_1 = (ImageView) findViewById(convertView, R.id.img_1);
				viewHolder.mImageView_2 = (ImageView) findViewById(convertView, R.id.img_2);
				viewHolder.mImageView_3 = (ImageView) findViewById(convertView, R.id.img_3);
				break;
			}
            viewHolder.mTextView_title  = (TextView)  findViewById(convertView, R.id.txt_title);
            viewHolder.mTextView_introdution = (TextView) findViewById(convertView, R.id.txt_introduction);
            viewHolder.mTextView_newspapaer_name  =  (TextView) findViewById(convertView, R.id.txt_newspager_name);
            viewHolder.mTextView_comment  =  (TextView) findViewById(convertView, R.id.txt_artcle_comment);
            viewHolder.mTextView_support  =  (TextView) findViewById(convertView, R.id.txt_artcle_support);
            convertView.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        // Data is bound only for positions inside the list, so a row past its end keeps its
        // inflated or recycled contents.
        if(mList.size()>position){
            setUpDataToView(type,position,viewHolder);
        }
        return  convertView;
    }
    
    class ViewHolder{
        ImageView mImageView_1,mImageView_2,mImageView_3;
        TextView mTextView_title,mTextView_introdution,mTextView_newspapaer_name,mTextView_comment,mTextView_support;
        ImageView mImageView_support,mImageView_comment;
    }
    /**
     * 设置子视图 ，为控件安排数据
     * @param type 视图类型
     * @param position 列表中的 position
     * @param mHolder  视图容器
     */
    private void setUpDataToView(int type,int position,ViewHolder mHolder){
        MagazineArticleListInfo mItemInfo = mList.get(position);
        switch (type) {
		case MagazineArticleListInfo.BIG_IMAGE:
			MyImageLoader.loadBitmap(mItemInfo.getApp_display_image_path(), mHolder.mImageView_1, context, R.drawable.article_image_default);
			break;
		// The single-image layout needs at least one entry in article_image_list, and the
		// three-image layout at least three; fewer throws IndexOutOfBoundsException.
		case MagazineArticleListInfo.SINGLE_IAMGE:
			MyImageLoader.loadBitmap(mItemInfo.getArticle_image_list().get(0).getArticle_image_path(),mHolder.mImageView_1,context,R.drawable.default_img);
			break;
		case MagazineArticleListInfo.THREE_IMAGE:
			MyImageLoader.loadBitmap(mItemInfo.getArticle_image_list().get(0).getArticle_image_path(),mHolder.mImageView_1,context,R.drawable.default_img);
			MyImageLoader.loadBitmap(mItemInfo.getArticle_image_list().get(1).getArticle_image_path(),mHolder.mImageView_2,context,R.drawable.default_img);
			MyImageLoader.loadBitmap(mItemInfo.getArticle_image_list().get(2).getArticle_image_path(),mHolder.mImageView_3,context,R.drawable.default_img);
			break;
		}
        mHolder.mTextView_title.setText(mItemInfo.getTitle());
        mHolder.mTextView_introdution.setText(mItemInfo.getIntroduction());
        mHolder.mTextView_newspapaer_name.setText(mItemInfo.getItem_name());
        mHolder.mTextView_comment.setText(mItemInfo.getComments()+"");
        mHolder.mTextView_support.setText(mItemInfo.getArt_support_count() + "");
        
        // With permission checking on, rows from position 5 onward (position > 4) get the grey
        // title when PersonUtil.hasPermission() is false; position 4 stays dark. The else branch
        // resets the colour because a recycled row keeps the colour of its previous item.
        if (mPermission && position > 4 && !PersonUtil.hasPermission()) {
			mHolder.mTextView_title.setTextColor(Color.parseColor("#949494"));
		} else {
			mHolder.mTextView_title.setTextColor(Color.parseColor("#393939"));
		}
    }
    /**
     * 辅助方法，
     * @param convertView
     * @param id  控件 id 值
     * @return 返回 控件对象
     */
    private View findViewById(View convertView,int id){
        return convertView.findViewById(id);
    }
    
    /**
     * 添加全部内容
     * @param magazineArticleList
     */
    public void add(List<MagazineArticleListInfo> magazineArticleList){
        add(magazineArticleList,-1);
    }
    
    /**
     * When clear is true the old items are dropped before appending; either way the display limit
     * goes back to -1.
     */
    public void add(List<MagazineArticleListInfo> magazineArticleList, boolean clear){
    	if( clear ){
    		mList.clear();
    	}
        add(magazineArticleList,-1);
    }
    
    /**
     * 显示全部内容
     * @param magazineArticleList
     * @param show_number 控制显示数量，-1：显示所有
     */
    public void add(List<MagazineArticleListInfo> magazineArticleList,int show_number){
    	// Appends to the existing list rather than replacing it, and the new limit applies to the
    	// combined list.
    	mList.addAll(magazineArticleList);
        this.show_num = show_number;
        this.notifyDataSetChanged();
    }
    
    public void setData(List<MagazineArticleListInfo> magazineArticleList){
    	this.mList = magazineArticleList;
    	this.notifyDataSetChanged();
    }
    
    public void setData(List<MagazineArticleListInfo> magazineArticleList,int show_number){
    	this.mList = magazineArticleList;
    	this.show_num = show_number;
    	this.notifyDataSetChanged();
    }
    
    public void setData( List<MagazineArticleListInfo> list , MagazineItemInfo m ){
    	this.mList = list;
    	// Overwrites item_name on every item of the passed list with the magazine's name, changing
    	// the caller's objects as well.
    	for ( int i = 0 ; i < mList.size() ; i ++ ) {
    		MagazineArticleListInfo item = mList.get(i);
    		item.setItem_name( m.getItem_name() );
    	}
    	this.notifyDataSetChanged();
    }
    
    public ArrayList<MagazineArticleListInfo> getData(){
    	return (ArrayList<MagazineArticleListInfo>) mList;
    }
    
    /**
	 * 清楚 所有数据
	 */
	public void clean() {
		// Empties the list without notifying, so the ListView redraws only after a later
		// notifyDataSetChanged.
		mList.clear();
	}

	/**
	 * 某条记录点赞后更新，用于本地做缓存
	 * 
	 * @param supportedIds
	 */
	public void update(ArrayList<Integer> supportedIds) {
		// Each item whose id appears in supportedIds gains exactly one support; the break means an
		// id listed twice still adds only 1. For example, ids [7, 7] make item 7 go from 3 to 4.
		for (int i = 0; i < mList.size(); i ++ ) {
			MagazineArticleListInfo item = mList.get(i);
			for (int j = 0; j < supportedIds.size(); j ++ ) {
				if ( supportedIds.get(j) == item.getMagazine_article_id() ) {
					item.setArt_support_count(item.getArt_support_count()+1);
					break;
				}
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 取消后更新本地缓存，从列表中移除 canceledIds 中的记录
	 * 
	 * @param supportedIds
	 * @param canceledIds
	 */
	public void update(ArrayList<Integer> supportedIds, ArrayList<Integer> canceledIds) {
		if (canceledIds != null && canceledIds.size() >0) {
			// The loop walks backward so remove(i) shifts only items already checked and none are
			// skipped. A null or empty canceledIds returns early with no notify.
			for (int i = mList.size() - 1; i >= 0; i--) {
				MagazineArticleListInfo item = mList.get(i);
				if (canceledIds != null && canceledIds.size() > 0) {
					for (int j = canceledIds.size() - 1; j >= 0; j--) {
						if (canceledIds.get(j) .equals( item .getMagazine_article_id())) {
							mList.remove(i);
							break;
						}
					}
				}
			}
			this.notifyDataSetChanged();
		}else{
			return;
		}
	}
	/**
	 * 某条点赞 或  评价后更新相应 数据  ，用于本地缓存
	 * @param id
	 * @param isSupport
	 * @param commentCount
	 */
	@Override
	public void update(int id, boolean isSupport, int commentCount) {
		// Only the first item matched from the end is changed. isSupport adds one support, and a
		// commentCount of exactly 0 adds one comment. The list is notified even when no id
		// matches.
		for (int i = mList.size() - 1; i >= 0; i--) {
			MagazineArticleListInfo item = mList.get(i);
			if (id == item.getMagazine_article_id()) {
				// 赞
				if ( isSupport ) {
					item.setArt_support_count(item.getArt_support_count() + 1);
				}
				// 评论
				if ( commentCount == 0 ) {
					item.setComments(item.getComments() + 1);
				}
				break;
			}
		}
		this.notifyDataSetChanged();
	}
}
