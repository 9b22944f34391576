/*
 * Backs the image ViewPager with one zoomable PhotoView per NewsImage. When allowReply is true, a
 * single shared NewsImageCommentView is added as the final page. The activity reaches that comment
 * view only through this adapter: configCommentInputBar, refreshCommentPage and leaveCommentPage
 * pass straight through to it. getPageTitle returns the caption for image pages, which the
 * activity shows outside the pager.
 */
package com.evnetor.news.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evnetor.R;
import com.evnetor.network.model.News;
import com.evnetor.network.model.NewsImage;
import com.evnetor.news.views.NewsImageCommentView;
import com.evnetor.views.CommentInputBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import qc.utillibrary.DebugFlag;

import uk.co.senab.photoview.PhotoView;

public class NewsImagePagerAdapter extends PagerAdapter {

    private static final String TAG = NewsImagePagerAdapter.class.toString();

    // 是否允许评论
    private boolean allowReply = true;

    private Context context;
    private ArrayList<NewsImage> dataList;

    private NewsImageCommentView commentView;

    /**
     * The comment view is created once here and reused every time its page is instantiated.
     */
    public NewsImagePagerAdapter(Context context, News news,ArrayList<NewsImage> dataList) {
        this.context = context;
        this.dataList = dataList;
        commentView = new NewsImageCommentView(context);
        commentView.setBackgroundColor(context.getResources().getColor(R.color.near_white));
    }

    public void setAllowReply(boolean allowReply) {
        this.allowReply = allowReply;
    }

    public void configCommentInputBar(CommentInputBar.OnCommentInputBarActionListener listener) {
        commentView.setInputBarListener(listener);
    }

    public void refreshCommentPage() {
        commentView.refresh();
    }
    public void leaveCommentPage() {
        commentView.hideKeyboard();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;

        if (position < dataList.size()) {
            // Before creating a new PhotoView, it looks in the container for one already tagged
            // with this position.
            PhotoView image = (PhotoView) container.findViewWithTag(position);
            if (image == null) {
                DebugFlag.print(TAG, "image at position " + position);

                image = new PhotoView(context);
                image.setTag(position);

                container.addView(image);
            }
            view = image;

            // Clears any old bitmap so a reused view does not briefly show another image.
            image.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(dataList.get(position).getImageURL(), image);
        } else {
            DebugFlag.print(TAG, "CommentPage");

            // The same commentView instance is added each time; destroyItem removes it so it can
            // be added again.
            container.addView(commentView);
            view = commentView;
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < dataList.size()) {
            PhotoView image = (PhotoView) object;
            container.removeView(image);
        } else {
            container.removeView(commentView);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns null for the comment page, where the activity hides the caption area.
        return position < dataList.size() ? dataList.get(position).getNewsContent() : null;
    }

    @Override
    public int getCount() {
        // For example, 3 images give 4 pages when replies are allowed and 3 when they are not.
        return allowReply ? dataList.size() + 1 : dataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so matching is a reference
        // comparison.
        return view == object;
    }
}
