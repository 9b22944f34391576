/*
 * Shows a forum thread in which item 0 acts as the main post and later items as replies, each row
 * drawing its HTML body in a WebView. getView binds author, floor label, time and an optional
 * title header, then loads the body wrapped by constructContent with scripts that size images and
 * iframes to the screen. Since a WebView's height is unknown until it renders, initWebView
 * measures each page 600 ms after it finishes and caches the height in webViewHeightMap by
 * position. Later binds reuse that height and skip reloading a row still showing the same
 * position.
 */
package com.evnetor.common.adapter;

import com.evnetor.network.ServerUrlList;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.CommonAdapter;
import com.evnetor.network.model.PostDetail;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.DisplayUtil;
import qc.utillibrary.StringUtil;
import qc.utillibrary.TimeUtil;

public class PostDetailListAdapter extends CommonAdapter {

    private static final String TAG = PostDetailListAdapter.class.toString();
    /**
     * Measured WebView heights in pixels keyed by the row position as a string, e.g. "2" maps to
     * 840; filled by the delayed measure in initWebView and read by getView. This class only adds
     * entries, so a cached height stays tied to its position.
     */
    public Map<String, Integer> webViewHeightMap;
    private OnActionListener listener;
    /**
     * Once stopVideo sets this, every later getView pauses the WebView it binds; nothing in this
     * class sets it back to false.
     */
    private boolean stopVideoPlay = false;

    /**
     * Both scripts are static, so each adapter constructed overwrites them for every instance;
     * they are built in the constructor because the image script embeds the current screen width.
     */
    private static String imageScript;
    private static String videoScript;

    public interface OnActionListener {
        public void onItemClick(int position);
    }

    public PostDetailListAdapter(Context context, ArrayList<PostDetail> list) {
        super(context);
        addData(list);
        webViewHeightMap = new HashMap<String, Integer>();
        // The context must be an Activity, or this cast throws ClassCastException.
        int screenWidth = DisplayUtil.getScreenWidth((Activity) context);
        // Each img gets an onload handler: once loaded, an image wider than a quarter of
        // screenWidth (e.g. wider than 270 when screenWidth is 1080) is stretched to 100% width
        // with its height and style removed, while narrower images keep their own size.
        imageScript = "<script> var imgs = document.getElementsByTagName('img'); for (var i = 0; i < imgs.length; i++) { imgs[i].setAttribute(\"onload\", \"get(this)\");}"
                + "function get(ts) {"
                + "if (ts.width > " + screenWidth * 0.25 + ") {"
                + "ts.setAttribute(\"width\",\"100%\"); ts.removeAttribute(\"height\");ts.removeAttribute(\"style\"); }}</script>";
        // Each iframe is set to 100% width, its height and style are dropped, and its height is
        // then set to offsetWidth / 1.6, a 16:10 box, e.g. 360 wide gives 225 high.
        videoScript = "<script> var videos = document.getElementsByTagName('iframe'); for (var i = 0; i < videos.length; i++) { videos[i].setAttribute(\"width\",\"100%\");videos[i].removeAttribute(\"height\");videos[i].removeAttribute(\"style\"); videos[i].setAttribute(\"height\", videos[i].offsetWidth/1.6);} </script>";
    }

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Records that this row was just inflated, which forces the WebView to load below even if
        // the holder's default position field happens to equal this position.
        boolean isNewView = false;
        if (convertView == null) {
            isNewView = true;
            convertView = layoutInflater.inflate(R.layout.listview_item_post_detail, parent, false);
            PostDetailViewHolder postDetailViewHolder = new PostDetailViewHolder();

            postDetailViewHolder.main = convertView.findViewById(R.id.listview_item_post_detail_main);
            postDetailViewHolder.title = (TextView) convertView.findViewById(R.id.listview_item_post_detail_title);
            postDetailViewHolder.visitNum = (TextView) convertView.findViewById(R.id.listview_item_post_detail_visit_num);
            postDetailViewHolder.replyNum = (TextView) convertView.findViewById(R.id.listview_item_post_detail_reply_num);
            postDetailViewHolder.authorPhoto = (CircleImageView) convertView.findViewById(R.id.listview_item_post_detail_author_photo);
            postDetailViewHolder.author = (TextView) convertView.findViewById(R.id.listview_item_post_detail_author);
            postDetailViewHolder.sort = (TextView) convertView.findViewById(R.id.listview_item_post_detail_sort);
            postDetailViewHolder.time = (TextView) convertView.findViewById(R.id.listview_item_post_detail_time);
            postDetailViewHolder.message = (WebView) convertView.findViewById(R.id.lisetview_item_post_detail_webview);
            postDetailViewHolder.action = convertView.findViewById(R.id.lisetview_item_post_detail_action);

            convertView.setTag(postDetailViewHolder);
        }
        PostDetailViewHolder postDetailViewHolder = (PostDetailViewHolder) convertView.getTag();

        // Both backgrounds are reset to white on every bind because a recycled view may still
        // carry the highlight colour set for a best-answer row.
        convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
        postDetailViewHolder.message.setBackgroundColor(context.getResources().getColor(R.color.white));

        if (stopVideoPlay) {
            // 通过反射调用 WebView.onPause 以停止视频播放
            try {
                Method method = postDetailViewHolder.message.getClass().getMethod("onPause");
                method.invoke(postDetailViewHolder.message, (Object[]) null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        PostDetail postDetail = (PostDetail) mData.get(position);
        ImageLoader.getInstance().displayImage(postDetail.getAuthorPhoto(), postDetailViewHolder.authorPhoto, MainApplication.LIST_PHOTO_OPTION);
        postDetailViewHolder.author.setText(postDetail.getAuthor());

        // Only rows with a title show the header block of title, visit count and reply count; rows
        // without one hide it, and the else branch makes it visible again on recycled views.
        if (StringUtil.isEmpty(postDetail.getTitle())) {
            postDetailViewHolder.main.setVisibility(View.GONE);
        } else {
            String title;
            // A special value of "3" marks a thread with a solved state, so the title gets a
            // prefix chosen by isSolved.
            if ("3".equals(postDetail.getSpecial())) {
                title = (postDetail.isSolved() ? "【已解决】" : "【未解决】") + postDetail.getTitle();
            } else {
                title = postDetail.getTitle();
            }
            postDetailViewHolder.title.setText(title);
            postDetailViewHolder.visitNum.setText(postDetail.getVisitNum());
            postDetailViewHolder.replyNum.setText(postDetail.getReplyNum());
            postDetailViewHolder.main.setVisibility(View.VISIBLE);
        }

        String sort = postDetail.getPosition();
        // getPosition must be a decimal string or parseInt throws; floors 1 to 4 get fixed labels
        // and any other number keeps its digits followed by the floor suffix, e.g. "5" becomes 5
        // plus that suffix.
        switch (Integer.parseInt(sort)) {
            case 1:
                sort = "楼主";
                break;
            case 2:
                sort = "沙发";
                break;
            case 3:
                sort = "板凳";
                break;
            case 4:
                sort = "地板";
                break;
            default:
                sort = sort + "楼";
                break;
        }
        postDetailViewHolder.sort.setText(sort);
        postDetailViewHolder.time.setTextColor(context.getResources().getColor(R.color.gray));
        postDetailViewHolder.time.setText(TimeUtil.formatData("yyyy-MM-dd HH:mm:ss", Integer.parseInt(postDetail.getTime())));

        // Called on every bind, so the WebView's tag and WebViewClient always refer to the
        // position it currently shows.
        initWebView(postDetailViewHolder.message, position);

        // Thread-level checks read item 0 as the main post, so mData must be non-empty here; every
        // row consults that item's special value and solved flag.
        PostDetail mainPost = (PostDetail) mData.get(0);
        if ("3".equals(mainPost.getSpecial())) {
            // 最佳答案：问题已解决，且第一条回复的时间比主帖晚 1 秒
            if (mainPost.isSolved() && position == 1 && (Integer.parseInt(postDetail.getTime()) - Integer.parseInt(mainPost.getTime())) == 1) {
                postDetailViewHolder.time.setTextColor(context.getResources().getColor(R.color.main_color));
                postDetailViewHolder.time.setText("最佳答案");
                convertView.setBackgroundColor(0xffffffdd);
                postDetailViewHolder.message.setBackgroundColor(0xffffffdd);
            }
            // The action view is shown and its click reports this row's position to the listener,
            // if one is set.
            postDetailViewHolder.action.setVisibility(View.VISIBLE);
            postDetailViewHolder.action.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });

        }

        // Looked up before loading, so the first load of a position always uses WRAP_CONTENT and
        // the delayed measure can record the page's natural height.
        boolean hasHeight = webViewHeightMap.containsKey(String.valueOf(position));
        // Trace: the first bind of position 3 inflates a view and loads with WRAP_CONTENT; 600 ms
        // after the page finishes its height is cached; a later bind of the same view to position
        // 3 finds all three conditions false and skips the reload; binding that view to position 5
        // reloads it.
        if (isNewView || postDetailViewHolder.position != position || hasHeight == false) {
            postDetailViewHolder.position = position;
            if (hasHeight) {
                DebugFlag.print(TAG, "getView:" + position + " = " + webViewHeightMap.get(String.valueOf(position)));
                ViewGroup.LayoutParams webViewLayoutParams = postDetailViewHolder.message.getLayoutParams();
                // With a cached height the WebView takes its measured size at once instead of
                // wrapping content while the page loads again.
                webViewLayoutParams.height = webViewHeightMap.get(String.valueOf(position));
                postDetailViewHolder.message.setLayoutParams(webViewLayoutParams);
            } else {
                ViewGroup.LayoutParams webViewLayoutParams = postDetailViewHolder.message.getLayoutParams();
                webViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                postDetailViewHolder.message.setLayoutParams(webViewLayoutParams);
            }
            // The body is loaded against BASE_URL so relative links and image paths in the post
            // resolve against the server; constructContent returns null when the message is null.
            postDetailViewHolder.message.loadDataWithBaseURL(ServerUrlList.BASE_URL, constructContent(postDetail.getMessage()), "text/html", "UTF-8", null);
        }

        return convertView;
    }

    private void initWebView(WebView webView, final int position) {
        // The tag tells a delayed measure below whether the WebView still shows this position.
        webView.setTag(position);
        // Each bind replaces the WebViewClient, so only the callback for the latest bound position
        // runs when this WebView finishes a page.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                // The Handler is created inside onPageFinished, which WebView calls on the UI
                // thread, so the measure runs there 600 ms later and can include layout changes
                // the onload scripts made after the page finished.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Records only if the WebView still shows this position and no height is
                        // cached yet, so a recycled view never stores a height under the wrong
                        // position and the first measurement wins; getContentHeight is converted
                        // with DisplayUtil.dip2px before storing.
                        if (Integer.valueOf(position).equals(view.getTag()) && webViewHeightMap.containsKey(String.valueOf(position)) == false) {
                            DebugFlag.print(TAG, "==============================" + position);
                            DebugFlag.print(TAG, position + " = " + view.getContentHeight());
                            webViewHeightMap.put(String.valueOf(position), DisplayUtil.dip2px(context, view.getContentHeight()));
                        }
                    }
                }, 600);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript must be on for imageScript and videoScript to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        // Single-column layout, a wide viewport and overview mode fit the page to the WebView
        // width; zoom is off, matching the non-scalable viewport meta tag.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    private String constructContent(String message) {
        if (message != null) {
            // Wraps the post HTML in a page fixed to the screen width with word wrapping, and
            // places both scripts after the body so the img and iframe elements already exist when
            // the scripts run.
            return "<html>" +
                    "<header><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"> </header>" +
                    "<body width=" + DisplayUtil.getScreenWidth((Activity) context) +
                    "px style=\"word-wrap:break-word; font-family:Arial\">" +
                    "<div class=\"divcss5-b\">" +
                    message +
                    "</div>" +
                    "</body>" +
                    imageScript +
                    videoScript +
                    "</html>";
        } else {
            return null;
        }
    }

    /**
     * notifyDataSetInvalidated makes the list rebind its rows, and each getView then pauses that
     * row's WebView because the flag is now set.
     */
    public void stopVideo() {
        stopVideoPlay = true;
        notifyDataSetInvalidated();
    }

    private class PostDetailViewHolder {
        TextView title;             // TextView
        TextView visitNum;          // TextView
        TextView replyNum;          // TextView
        CircleImageView authorPhoto;
        TextView author;            // TextView
        TextView sort;              // TextView
        TextView time;              // TextView
        WebView message;            // WebView
        View main;
        View action;

        /**
         * The row this holder last loaded into its WebView, letting getView skip a reload when the
         * view is rebound to the same row.
         */
        int position;
    }
}
