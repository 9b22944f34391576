/*
 * Shows one news article in a WebView. It fetches the article body and wraps it in a locally built
 * HTML page with a title, metadata line and two inline scripts that resize images and iframes to
 * the screen. The chrome client lets HTML5 full-screen content take over the window in landscape,
 * moving the WebView out of its parent and back. Requests are tagged and cancelled in onStop;
 * onStart sends the fetch again while the loading view is still visible.
 */
package com.evnetor.news.fragment;

import com.evnetor.network.ServerUrlList;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.network.model.News;
import com.evnetor.network.model.NewsContent;
import com.evnetor.network.request.NewsContentRequest;

import qc.utillibrary.DisplayUtil;

/**
 * news detail fragment
 */
public class NewsContentFragment extends BaseFragment {
    private static final String TAG = NewsContentFragment.class.toString();
    public static final String ARG_NEWS = "news";

    /**
     * Static and rebuilt in every onCreateView from the current screen width, so all instances
     * share the most recent values.
     */
    private static String imageScript;
    private static String videoScript;

    private WebView webView;

    private View loadingView;

    // 视频全屏参数
    private WebChromeClient webChromeClient = new WebChromeClient() {
        // Non-null only while a full-screen view is attached to the decor view; onHideCustomView
        // returns early when it is null.
        private View fullscreenView = null;
        private CustomViewCallback callback = null;
        // The WebView's original container, remembered so onHideCustomView can put the WebView
        // back in it.
        private ViewGroup parent;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Grants location to the requesting origin; the final false means the grant is not
            // remembered for later requests.
            callback.invoke(origin, true, false);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * 处理 Javascript 需要全屏支持的资源 例如HTML5 视频
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Orientation and full-screen flag are changed before the check below, so they apply
            // even on the early return.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            hideStatusBar();

            // 如果已有全屏视图，则关闭它并直接返回
            if (null != this.callback) {
                this.callback.onCustomViewHidden();
                this.callback = null;
                return;
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayUtil.getScreenWidth(activity),
                    DisplayUtil.getScreenHeight(activity));
            view.setLayoutParams(layoutParams);
            view.setBackgroundColor(Color.BLACK);
            // The WebView is detached from its parent so only the full-screen view is on screen;
            // onHideCustomView reattaches it to this same parent.
            this.parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            ((ViewGroup) (activity.getWindow().getDecorView()))
                    .addView(view);
            this.fullscreenView = view;
            this.callback = callback;
            webChromeClient = this;
        }

        /**
         * 隐藏HTML5资源
         */
        @Override
        public void onHideCustomView() {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            showStatusBar();
            // Orientation and status bar are restored even when no full-screen view was shown.
            if (null == this.fullscreenView)
                return;

            if (null != this.callback) {
                this.callback.onCustomViewHidden();
                this.callback = null;
            }

            // Remove the custom view from its container.
            ((ViewGroup) activity.getWindow().getDecorView())
                    .removeView(this.fullscreenView);
            this.parent.addView(webView);
            this.fullscreenView = null;
        }

        // Sets FLAG_FULLSCREEN on the window so the status bar hides; showStatusBar clears the
        // same bit and leaves all other flags as they were.
        private void hideStatusBar() {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(params);
        }

        private void showStatusBar() {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().setAttributes(params);
        }

    };

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from navigating when a link is tapped, so the
            // article page stays loaded.
            return true;
        }

    };

    public NewsContentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int width = DisplayUtil.getScreenWidth(activity);
        // Images wider than a quarter of the screen get width 100% and lose their height and
        // style. For example, a 1080-pixel screen gives a threshold of 270.0, so a 400-pixel image
        // is stretched to the page width and a 200-pixel one is left alone.
        imageScript = "<script> var imgs = document.getElementsByTagName('img'); for (var i = 0; i < imgs.length; i++) { imgs[i].setAttribute(\"onload\", \"get(this)\");}function get(ts) {if (ts.width > " + width * 0.25 + ") {ts.setAttribute(\"width\",\"100%\"); ts.removeAttribute(\"height\");ts.removeAttribute(\"style\"); }}</script>";
        // Every iframe is set to full width and given a height of its width divided by 1.6; a
        // 360-pixel-wide frame gets a height of 225.
        videoScript = "<script> var videos = document.getElementsByTagName('iframe'); for (var i = 0; i < videos.length; i++) { videos[i].setAttribute(\"width\",\"100%\");videos[i].removeAttribute(\"height\");videos[i].removeAttribute(\"style\"); videos[i].setAttribute(\"height\", videos[i].offsetWidth/1.6);} </script>";

        View rootView = inflater.inflate(R.layout.fragment_news_content, container, false);

        webView = (WebView) rootView.findViewById(R.id.news_content_web_view);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Single-column layout, wide viewport and overview mode together fit the page to the
        // screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        this.loadingView = rootView.findViewById(R.id.loading);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with webView.onPause in onStop, so page activity such as media is paused while
        // the fragment is stopped.
        webView.onResume();
        // The first start sends the first load; later ones send again one that onStop cancelled.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadData();
        }
    }

    private void loadData() {
        // Requires arguments to be set with ARG_NEWS; a missing news entry sends nothing and
        // leaves the loading view showing.
        News news = (News) getArguments().getSerializable(ARG_NEWS);
        if (news != null) {
            // Both success listeners render the same way, so whichever delivers a result the page
            // is rebuilt from it.
            NewsContentRequest request = new NewsContentRequest(db, news.getNewsId(), new Response.Listener<NewsContent>() {
                @Override
                public void onResponse(NewsContent response) {
                    loadWebView(response);
                }
            }, new Response.Listener<NewsContent>() {
                @Override
                public void onResponse(NewsContent response) {
                    loadWebView(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Hiding the loading view here also stops onStart from retrying, since it only
                    // loads while that view is visible.
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        }
    }

    private void loadWebView(NewsContent response) {
        loadingView.setVisibility(View.GONE);
        // The base URL lets relative image and link addresses in the article body resolve against
        // the server.
        webView.loadDataWithBaseURL(ServerUrlList.BASE_URL, constructContent(response), "text/html", "UTF-8", null);
    }

    /**
     * construct html content，add some inner js script
     *
     * @param responseContent response data
     * @return html content
     */
    private String constructContent(NewsContent responseContent) {
        String html;

        if (responseContent != null) {
            String source = "";
            if (responseContent.getSource() != null && !("".equals(responseContent.getSource().trim()))) {
                // Source is shown only when it is non-blank after trimming, and is HTML-encoded
                // like the other metadata.
                source = "来源:" + htmlText(responseContent.getSource()) + " &nbsp;&nbsp;&nbsp;&nbsp;";
            }

            html =
                    "<html><header><meta name=\"viewport\" content=\"" +
                            "width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no" +
                            "\"> </header><body width=" + DisplayUtil.getScreenWidth(activity) + "px style=\"word-wrap:break-word; font-family:Arial\"><div class=\"divcss5-b\">" +
                            "<div style=\"text-align:center;\"><p style=\"font-size: 20px;\"><b>" + htmlText(responseContent.getTitle()) + "</b>" +
                            "<p><span style=\"font-size: 12px;\">" + source + "  发布时间:" + htmlText(responseContent.getNewsTime()) + "  &nbsp;&nbsp;&nbsp;&nbsp;作者:" + htmlText(responseContent.getAuthor()) + "</span>" +
                            "<br><HR style=\"border:1 dashed #bdc3c7\" width=\"100%%\" color=#bdc3c7 SIZE=1/></div>" +
                            responseContent.getNewsText() + "</div></body>" +
                            imageScript +
                            videoScript +
                            "</html>";
        } else {
            html = null;
        }

        return html;
    }

    private static String htmlText(Object value) {
        // Converts to text first, so a null field shows as the word null, and then escapes markup;
        // "A&B" becomes "A&amp;B".
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
        engine.cancel(TAG);
    }
}
