/*
 * Shows Article items as rows that can each be open or closed. openStates holds one boolean per
 * article; it is sized from the list at construction and starts out all false. getView reads it by
 * position to show or hide the content layout and to choose the indicator drawable. A recycled row
 * is reused when it carries a NewsViewHolder tag, and otherwise a new row is inflated and its
 * views are cached in a holder.
 */
package ui.news.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.welvorix.data.Article;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;

import java.util.Arrays;
import java.util.List;
import androidx.appcompat.content.res.AppCompatResources;

public class NewsListAdapter extends ArrayAdapter<Article> {
    public LayoutInflater inflater;
    /**
     * Indexed by the position getView receives. Its length is the article count at construction
     * time.
     */
    public boolean[] openStates;
    public Drawable closeDrawable;
    public Drawable openDrawable;

    public NewsListAdapter(Context context, int resource, List<Article> articleList) {
        super(context, resource, articleList);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        openStates = new boolean[articleList.size()];
        Arrays.fill(openStates, false);

        // As chosen in getView, closeDrawable marks an open row and openDrawable marks a closed
        // one.
        closeDrawable = AppCompatResources.getDrawable(context, R.drawable.news_close);
        openDrawable = AppCompatResources.getDrawable(context, R.drawable.news_open);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        final Article article = getItem(position);
        final NewsViewHolder viewHolder;

        if(convertView != null && convertView.getTag() != null) {
            rowView = convertView;
            viewHolder = (NewsViewHolder) convertView.getTag();

        } else {
            // Inflating without a parent means the root's XML layout params are not applied. The
            // row gets its AbsListView params at the end of getView instead.
            rowView = inflater.inflate(R.layout.news_listview, null);
            viewHolder = new NewsViewHolder();
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.newsTitle);
            viewHolder.timeView = (TextView) rowView.findViewById(R.id.newsTime);
            viewHolder.contentView = (TextView) rowView.findViewById(R.id.newsContent);
            viewHolder.indicatorView = (ImageView) rowView.findViewById(R.id.openCloseIndicator);
            viewHolder.contentLayout = (LinearLayout) rowView.findViewById(R.id.newsContentLayout);

            rowView.setTag(viewHolder);
        }
        AbsListView.LayoutParams params;

        // タイトル設定
        viewHolder.titleView.setText(article.title);

        // 時刻設定
        String timeDisplay = AppUtils.formatDateTime(article.updateAt);
        viewHolder.timeView.setText(timeDisplay);

        // 本文設定
        viewHolder.contentView.setText(article.content);

        // 開閉状態の表示
        if(openStates[position]) {
            // 表示状態に合わせて開閉マークを設定
            viewHolder.contentLayout.setVisibility(View.VISIBLE);
            // An open row shows its content and the close indicator. A closed row hides its
            // content with GONE, so the content takes no height.
            viewHolder.indicatorView.setImageDrawable(closeDrawable);

        } else {
            viewHolder.contentLayout.setVisibility(View.GONE);
            viewHolder.indicatorView.setImageDrawable(openDrawable);
        }
        // Each bind sets fill-parent width and wrap-content height, replacing whatever params a
        // recycled row carried.
        params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        rowView.setLayoutParams(params);
        return rowView;
    }

    /**
     * Child views that are looked up once for each inflated row and attached to it as its tag.
     */
    public static class NewsViewHolder {
        // タイトル
        public TextView titleView;

        // 配信時刻
        public TextView timeView;

        // 記事本文
        public TextView contentView;

        // 開閉インジケータ
        public ImageView indicatorView;

        /**
         * Switched between VISIBLE and GONE according to the row's open state.
         */
        public LinearLayout contentLayout;
    }

}
