/*
 * Shows a fixed HTML snippet in a WebView, with a progress bar that follows page loading.
 * onPageStarted resets and shows the bar, onProgressChanged fills it, and onPageFinished hides it.
 * JavaScript alerts appear as a native dialog that cannot be cancelled, and location requests are
 * always refused.
 */
package com.evnetor.common.activity;

import com.evnetor.network.ServerUrlList;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evnetor.R;

public class WebActivity extends Activity {

    private ProgressBar mLoadingProgress;
    private WebView mWebView;
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            mLoadingProgress.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Reset to 0 so the bar does not start from the previous page's progress.
            mLoadingProgress.setProgress(0);
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
    };
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Refuses location to the requesting origin for this request only. The last false means
            // the answer is not retained, so later requests ask again and are refused again.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
            // Returning true tells the WebView that the alert is handled here; since the dialog
            // cannot be cancelled, it closes only through OK, which calls result.confirm and lets
            // the page continue.
            new AlertDialog.Builder(WebActivity.this)
                    .setTitle("提示(tip)")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            // WebView reports progress from 0 to 100, which this maps straight onto the bar.
            mLoadingProgress.setProgress(progress);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mLoadingProgress = (ProgressBar) findViewById(R.id.web_loading_progress);

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // JavaScript is enabled, so scripts in the loaded HTML run, including the alerts handled
        // by onJsAlert.
        mWebView.getSettings().setJavaScriptEnabled(true);

        // A literal HTML string: two 510 by 498 iframe embeds around lines of text; HTML collapses
        // the CRLF sequences into spaces, so they do not show as line breaks.
        String data = "<iframe height=498 width=510 src=\"http://player.youku.com/embed/XMTM1NjY3NTEwMA==\" frameborder=0 allowfullscreen></iframe>"
                +"按键哦文件藕粉我弄恩佛魏家坟村没品位鸠呃犯陪你玩何如观海卫如果温哥华问见个面未加入归脾丸个\r\n"
                    +"放进去屁哦饿往返车票氢化物gqg\r\n"
                    +"啊送饭坏脾气五合法好舒服破坏q \r\n" +
                     "都发收到回复破请我喝OP防火墙俄方qpfpqwh\r\n" +
                     "\r\n" +
                     "\r\n" +
                     "全微分破五合法q\r\n" +
                     "<iframe height=498 width=510 src=\"http://player.youku.com/embed/XMTM1ODIyMzkyMA==\" frameborder=0 allowfullscreen></iframe>";

        // ServerUrlList.BASE_URL is the base URL, so relative links resolve against it and the
        // content gets that origin; the null history URL means no history entry is added.
        mWebView.loadDataWithBaseURL(ServerUrlList.BASE_URL, data, "text/html", "UTF-8", null);
    }
}
