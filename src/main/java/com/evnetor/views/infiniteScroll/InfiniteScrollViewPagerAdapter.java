/*
 * Supplies banner pages as ImageViews for a looping ViewPager: for two or more news items it
 * reports two extra pages, a copy of the last item before the first and a copy of the first after
 * the last. Each page loads the item's title picture through ImageLoader over a placeholder and
 * reports its item to an optional click listener. Views removed by destroyItem are queued and
 * reused by instantiateItem.
 */
package com.evnetor.views.infiniteScroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evnetor.R;
import com.evnetor.network.model.News;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;

import qc.utillibrary.SystemInfoUtil;
import qc.utillibrary.imageCache.ImageCacheHelper;
import qc.utillibrary.imageCache.SoftReferenceImageCacheHelper;

/**
 * 描述 : 无限滚动的banner的adapter
 */
public class InfiniteScrollViewPagerAdapter extends PagerAdapter {
    private LinkedList<ImageView> imageViewLinkedList;
    private Context context;
    private ArrayList<News> dataList;

    public interface OnItemClickListener {
        void OnClick(News newsItem);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public InfiniteScrollViewPagerAdapter(Context context, ArrayList<News> dataList) {
        this.context = context;
        this.dataList = dataList;
        imageViewLinkedList = new LinkedList<>();

        if (SystemInfoUtil.isAboveHONEYCOMB_MR1()) {
            imageCacheHelper = new ImageCacheHelper();
        } else {
            softReferenceImageCacheHelper = SoftReferenceImageCacheHelper.getInstance();
        }
    }

    @Override
    public int getCount() {
        // Null or empty data gives 0 pages and a single item gives 1 page with no copies;
        // otherwise n items give n+2, so 4 items give 6 pages.
        if (dataList != null) {
            switch (dataList.size()) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                default:
                    return dataList.size() + 1 + 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView;
        // Reuses a queued view when one is free; the scale type and placeholder are reset because
        // a reused view still holds the previous page's picture.
        if (!imageViewLinkedList.isEmpty()) {
            imageView = imageViewLinkedList.remove();
        } else {
            imageView = new ImageView(context);
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.ph_news_banner);

        // Position 0 shows the last item, position getCount()-1 the first, and any position p in
        // between shows item p-1; a single item always shows item 0.
        if (dataList.size() > 1) {
            if (position == 0) {
                News lastNews = dataList.get(dataList.size() - 1);
                ImageLoader.getInstance().displayImage(lastNews.getTitlePicUrl(), imageView);
            } else if (position == getCount() - 1) {
                News firstNews = dataList.get(0);
                ImageLoader.getInstance().displayImage(firstNews.getTitlePicUrl(), imageView);
            } else {
                News normalNews = dataList.get(position - 1);
                ImageLoader.getInstance().displayImage(normalNews.getTitlePicUrl(), imageView);
            }
        } else {
            ImageLoader.getInstance().displayImage(dataList.get(0).getTitlePicUrl(), imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                News clickNewsItem;
                // Uses the same position-to-item mapping as the image choice, worked out at click
                // time from the captured position; with one item, position 0 maps to item size-1,
                // which is item 0.
                if (position == 0) {
                    clickNewsItem = dataList.get(dataList.size() - 1);
                } else if (position == getCount() - 1) {
                    clickNewsItem = dataList.get(0);
                } else {
                    clickNewsItem = dataList.get(position - 1);
                }
                if (listener != null) {
                    listener.OnClick(clickNewsItem);
                }
            }
        });
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        container.removeView(imageView);
        imageViewLinkedList.add(imageView);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page on
        // notifyDataSetChanged, so new data is always shown.
        return POSITION_NONE;
    }


    private ImageCacheHelper imageCacheHelper;
    private SoftReferenceImageCacheHelper softReferenceImageCacheHelper;

    /**
     * Looks up the bitmap in the cache helper chosen in the constructor by the same version check.
     * On a miss it loads the image with ImageLoader, stores it in that cache and sets it on the
     * view when loading completes; a failed or cancelled load leaves the view unchanged.
     */
    private void loadImage(String source, final ImageView imageView) {
        Bitmap image;
        if (SystemInfoUtil.isAboveHONEYCOMB_MR1()) {
            image = imageCacheHelper.getBitmap(source);
        } else {
            image = softReferenceImageCacheHelper.get(source);
        }
        if (image == null) {
            ImageLoader.getInstance().loadImage(source, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (SystemInfoUtil.isAboveHONEYCOMB_MR1()) {
                        imageCacheHelper.putBitmap(imageUri, loadedImage);
                    } else {
                        softReferenceImageCacheHelper.put(imageUri, loadedImage);
                    }
                    imageView.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            imageView.setImageBitmap(image);
        }
    }

    /**
     * Only swaps the list; callers must call notifyDataSetChanged so that the pager and getCount
     * pick up the new size.
     */
    public void setDataList(ArrayList<News> dataList) {
        this.dataList = dataList;
    }

    public ArrayList<News> getDataList() {
        return dataList;
    }

}
