package com.evnetor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import qc.utillibrary.StringUtil;

/**
 * Stand-in for the chat app's share service, which can't be had here: sharing goes through the
 * system share sheet as plain text.
 */
public class ShareUtil {
    private Context context;

    private ShareUtil(Context context) {
        this.context = context;
    }

    public static ShareUtil getInstance(Context context) {
        return new ShareUtil(context);
    }

    /**
     * Shares the title as subject and the description followed by the page link as text. The
     * thumbnail and image url have no place in a text share.
     */
    public void shareWX(String title, String description, Bitmap thumb, String imageUrl, String pageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, (StringUtil.isEmpty(description) ? "" : description + "\n") + pageUrl);
        Intent chooser = Intent.createChooser(intent, "分享到");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
