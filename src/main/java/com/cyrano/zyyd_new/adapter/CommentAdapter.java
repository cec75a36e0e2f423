/*
 * Feeds comment rows to a list view, each row showing an avatar, a nickname, the comment text and
 * a time from a CommentInfo. A show_num cap limits how many rows are reported. addAll appends to
 * the current list while set replaces it, and both refresh the view. The support text view is
 * hidden on every row.
 */
package com.cyrano.zyyd_new.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrano.read1.R;
import com.cyrano.zyyd_new.magazine.info.CommentInfo;
import com.cyrano.zyyd_new.utils.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private List<CommentInfo> mList;

    private Context context;

    private LayoutInflater inflater;
    /**
     * Set through addAll or set(list, num); set(list) leaves it unchanged.
     */
    private int show_num = -1;//显示数量，-1表示全部显示

    public CommentAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mList = new ArrayList<>();
    }

    public CommentAdapter(Context context, List<CommentInfo> mList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mList = mList;
    }

    public int getCount() {
        // A cap of -1, or one at least the list size, shows every comment; for example a cap of 3
        // with 10 comments shows 3, and a cap of 20 with 10 shows 10.
        if (show_num == -1 || show_num >= mList.size()) {
            return mList.size();
        } else {
            return show_num;
        }
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // Views are looked up once per inflated row and cached in the holder stored as the
            // row's tag.
            convertView = inflater.inflate(R.layout.item_comment_read, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar_comment);
            viewHolder.txt_nickname = (TextView) convertView.findViewById(R.id.txt_nickname_comment);
            viewHolder.txt_comment = (TextView) convertView.findViewById(R.id.txt_comment_);
            viewHolder.txt_time_comment = (TextView) convertView.findViewById(R.id.txt_time_comment);
            viewHolder.txt_support = (TextView) convertView.findViewById(R.id.txt_support_comment);
            // Hidden only when the row is created; setupData never shows it, so recycled rows stay
            // hidden too.
            viewHolder.txt_support.setVisibility(View.GONE);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setupData(viewHolder, position);
        return convertView;
    }

    private void setupData(final ViewHolder viewHolder, int position) {
        final CommentInfo info = mList.get(position);
        // A new avatar load is started on every bind, so a recycled row gets the image for its
        // current position.
        MyImageLoader.loadBitmap(info.getHeadpic(), viewHolder.img_avatar, context);
        viewHolder.txt_time_comment.setText(info.getCreate_time().trim());
        viewHolder.txt_nickname.setText(info.getNick_name() + "");
        viewHolder.txt_comment.setText(info.getContent());
    }

    /**
     * 添加list，并设置评论显示条数
     *
     * @param list     list集合
     * @param show_num 需要显示的条数
     */
    public void addAll(List<CommentInfo> list, int show_num) {
        // Appends in place, so with the list-taking constructor the caller's list object grows
        // too; the new cap replaces the old one.
        mList.addAll(list);
        this.show_num = show_num;
        notifyDataSetChanged();
    }

    /**
     * 设置list，并设置评论显示条数；list为null时不做处理
     *
     * @param list     list集合
     * @param show_num 需要显示的条数
     */
    public void set(List<CommentInfo> list, int show_num) {
        // A null list is ignored entirely and the previous cap stays.
        if (list != null) {
            this.mList = list;
            this.show_num = show_num;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the list but keeps the previous show_num cap.
     */
    public void set(List<CommentInfo> list) {
        this.mList = list;
        notifyDataSetChanged();
    }


    class ViewHolder {
        ImageView img_avatar;
        TextView txt_nickname;
        TextView txt_comment;
        TextView txt_time_comment;
        TextView txt_support;
    }
}
