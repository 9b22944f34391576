/*
 * Turns a list of News items into ListView rows, using one of two row layouts chosen by each
 * item's type. getItemViewType returns the ordinal of the item's NEWS_TYPE, and getViewTypeCount
 * returns the number of enum values, so the ListView keeps a separate recycle pool for each
 * layout. getView inflates a row only when no recycled view is given, sizes its thumbnails from
 * the screen width, and stores a holder in the view's tag. Each bind then resets every thumbnail
 * to a placeholder before starting an ImageLoader request, so a recycled row never keeps showing
 * the previous item's picture.
 */
package com.evnetor.news.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import qc.utillibrary.DisplayUtil;
import qc.utillibrary.StringUtil;

public class NewsListAdapter extends CommonAdapter {

    /**
     * The context must be an Activity, because getView casts it to one when it reads the screen
     * width; any other Context throws ClassCastException when the first row is inflated.
     */
    public NewsListAdapter(Context context, ArrayList<News> newsList) {
        super(context);
        addData(newsList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position is mapped back to the enum through the ordinal that getItemViewType
        // returned, so both methods must use the same enum order.
        News.NEWS_TYPE type = News.NEWS_TYPE.values()[getItemViewType(position)];
        if (convertView == null) {
            switch (type) {
                case NEWS_TYPE_SINGLE:
                    convertView = layoutInflater.inflate(R.layout.listview_item_news_type_single, parent, false);
                    NewsSingleViewHolder single = new NewsSingleViewHolder();
                    single.thumb = (ImageView) convertView
                            .findViewById(R.id.listview_item_news_type_single_thumb);
                    single.title = (TextView) convertView
                            .findViewById(R.id.listview_item_news_type_single_title);
                    single.desc = (TextView) convertView
                            .findViewById(R.id.listview_item_news_type_single_desc);
                    single.commentNum = (TextView) convertView
                            .findViewById(R.id.listview_item_news_type_single_comment_num);

                    // Single-layout thumbnails are a quarter of the screen width at a 4:3 ratio.
                    // For example, a 1080 px screen gives 270.0 × 202.5, which the int casts below
                    // truncate to 270 × 202.
                    double thumbWidth = DisplayUtil.getScreenWidth((Activity) context) * 0.25;
                    double thumbHeight = thumbWidth * 0.75;
                    // Sizing happens only at inflate time, so a recycled row keeps the size it was
                    // given when it was first built.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) single.thumb.getLayoutParams();
                    params.width = (int)thumbWidth;
                    params.height = (int)thumbHeight;
                    single.thumb.setLayoutParams(params);

                    convertView.setTag(single);
                    break;
                case NEWS_TYPE_MULTIPLE:
                    convertView = layoutInflater.inflate(R.layout.listview_item_news_type_multiple, parent, false);
                    NewsMultipleViewHolder multiple = new NewsMultipleViewHolder();
                    multiple.title = (TextView) convertView
                            .findViewById(R.id.listview_item_news_type_multiple_title);
                    multiple.thumb0 = (ImageView) convertView
                            .findViewById(R.id.listview_item_news_type_multiple_thumb_0);
                    multiple.thumb1 = (ImageView) convertView
                            .findViewById(R.id.listview_item_news_type_multiple_thumb_1);
                    multiple.thumb2 = (ImageView) convertView
                            .findViewById(R.id.listview_item_news_type_multiple_thumb_2);
                    multiple.commentNum = (TextView) convertView
                            .findViewById(R.id.listview_item_news_type_multiple_comment_num);

                    // The three thumbnails share the screen width left after two insets are taken
                    // out, each computed as twice inset_bit_small. With a 1080 px screen and an 8
                    // px inset, (1080 − 16 − 16) × 0.333 gives 348.98, stored as 348. Height is
                    // 0.75 of the unrounded width, 261.7, stored as 261.
                    int titlePadding =
                            context.getResources().getDimensionPixelSize(R.dimen.inset_bit_small) * 2;
                    int thumbMargin =
                            context.getResources().getDimensionPixelSize(R.dimen.inset_bit_small) * 2;
                    thumbWidth =
                            (DisplayUtil.getScreenWidth((Activity) context) - titlePadding - thumbMargin) * 0.333;
                    thumbHeight = thumbWidth * 0.75;

                    params = (LinearLayout.LayoutParams) multiple.thumb0.getLayoutParams();
                    params.width = (int)thumbWidth;
                    params.height = (int)thumbHeight;
                    multiple.thumb0.setLayoutParams(params);

                    params = (LinearLayout.LayoutParams) multiple.thumb1.getLayoutParams();
                    params.width = (int)thumbWidth;
                    params.height = (int)thumbHeight;
                    multiple.thumb1.setLayoutParams(params);

                    params = (LinearLayout.LayoutParams) multiple.thumb2.getLayoutParams();
                    params.width = (int)thumbWidth;
                    params.height = (int)thumbHeight;
                    multiple.thumb2.setLayoutParams(params);

                    convertView.setTag(multiple);
                    break;
                default:
                    break;
            }
        }

        // Binding runs on every call, for new and recycled views alike, after the switch above has
        // made sure a tag holder exists.
        News item = (News) mData.get(position);
        switch (type) {
            case NEWS_TYPE_SINGLE:
                NewsSingleViewHolder single = (NewsSingleViewHolder) convertView.getTag();
                // The placeholder is set on both branches. When a URL exists, the placeholder
                // stays visible until ImageLoader replaces it.
                if (StringUtil.isEmpty(item.getTitlePicUrl())) {
                    single.cleanImage();
                } else {
                    single.cleanImage();
                    ImageLoader.getInstance().displayImage(item.getTitlePicUrl(), single.thumb);
                }
                single.title.setText(item.getTitle());
                single.desc.setText(item.getDesc());
                // Shows the comment count followed by a fixed text suffix.
                single.commentNum.setText(item.getCommentNum() + "跟帖");
                break;
            case NEWS_TYPE_MULTIPLE:
                NewsMultipleViewHolder multiple = (NewsMultipleViewHolder) convertView.getTag();
                // This layout reads pics indices 0, 1 and 2 with no size check. A multiple-type
                // item must carry at least three entries, or get throws IndexOutOfBoundsException.
                // An empty entry leaves that slot on the placeholder.
                multiple.cleanImage(multiple.thumb0);
                if (!StringUtil.isEmpty(item.getPics().get(0))) {
                    ImageLoader.getInstance().displayImage(item.getPics().get(0), multiple.thumb0);
                }
                multiple.cleanImage(multiple.thumb1);
                if (!StringUtil.isEmpty(item.getPics().get(1))) {
                    ImageLoader.getInstance().displayImage(item.getPics().get(1), multiple.thumb1);
                }
                multiple.cleanImage(multiple.thumb2);
                if (!StringUtil.isEmpty(item.getPics().get(2))) {
                    ImageLoader.getInstance().displayImage(item.getPics().get(2), multiple.thumb2);
                }
                multiple.title.setText(item.getTitle());
                multiple.commentNum.setText(item.getCommentNum() + "跟帖");
                break;
            default:
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return News.NEWS_TYPE.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        News item = (News) mData.get(position);
        // The value must stay below getViewTypeCount, which holds because it is an ordinal of the
        // same enum.
        return item.getType().ordinal();
    }

    /**
     * Caches the row's child views, so findViewById runs only when a row is inflated.
     */
    private class NewsSingleViewHolder {
        ImageView thumb;
        TextView title;
        TextView desc;
        TextView commentNum;

        public void cleanImage() {
            thumb.setImageResource(R.drawable.ph_news_item);
        }
    }

    private class NewsMultipleViewHolder {
        TextView title;
        ImageView thumb0;
        ImageView thumb1;
        ImageView thumb2;
        TextView commentNum;

        /**
         * Takes the target view as an argument, so each of the three thumbnails can be reset
         * separately before its own load.
         */
        public void cleanImage(ImageView imageView) {
            imageView.setImageResource(R.drawable.ph_news_item);
        }
    }
}
