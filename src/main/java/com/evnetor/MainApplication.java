package com.evnetor;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.evnetor.im.IMUtil;
import com.evnetor.network.model.DUser;
import com.evnetor.utils.AccountUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import qc.utillibrary.SystemInfoUtil;

/**
 * Program start: sets up the image loader and IM, and restores the saved user.
 */
public class MainApplication extends Application {

    /** User photos in lists: the default user icon while loading, for an empty uri and on failure. */
    public static DisplayImageOptions LIST_PHOTO_OPTION = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.icon_user_default).showImageForEmptyUri(R.drawable.icon_user_default)
            .showImageOnFail(R.drawable.icon_user_default).cacheInMemory(true).cacheOnDisk(true).build();

    /** Circle thumbnails in lists, with the item placeholder. */
    public static DisplayImageOptions LIST_CIRCLE_OPTION = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ph_news_item).showImageForEmptyUri(R.drawable.ph_news_item)
            .showImageOnFail(R.drawable.ph_news_item).cacheInMemory(true).cacheOnDisk(true).build();

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        IMUtil.init(this);

        DUser user = AccountUtil.loadUserInfo(getSharedPreferences("SUNSET_R", MODE_PRIVATE));
        if (user != null) {
            DUser.setCurrentUser(user);
        }
    }

    /**
     * Gives the status-bar placeholder in root the status bar's height on KitKat and up, where the
     * status bar is translucent and the content draws under it.
     *
     * @return the placeholder, or null when root has none
     */
    public static View configStatusBar(Activity activity, View root) {
        View statusBar = root.findViewById(R.id.status_bar);
        if (statusBar != null && SystemInfoUtil.isAboveKITKAT()) {
            int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                ViewGroup.LayoutParams params = statusBar.getLayoutParams();
                params.height = activity.getResources().getDimensionPixelSize(resId);
                statusBar.setLayoutParams(params);
            }
            statusBar.setVisibility(View.VISIBLE);
        }
        return statusBar;
    }
}
