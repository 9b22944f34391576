/*
 * Shows a news article as swipeable full-size images, each with its own caption, followed by a
 * comment page. onCreate reads the News from the intent, wires the page listener and calls
 * loadData. loadData requests the article HTML. On success, parseContent splits it at each img tag
 * into NewsImage items, and configViewPager builds NewsImagePagerAdapter from them. The page
 * listener keeps the caption, the "n/total" counter and the header color in step with the current
 * page. The options menu shares the article or marks it as a favorite, using requests queued on
 * engine with the same TAG.
 */
package com.evnetor.news.activity;

import com.evnetor.network.ServerUrlList;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.network.discuz.DBaseRequest;
import com.evnetor.network.model.News;
import com.evnetor.network.model.NewsContent;
import com.evnetor.network.model.NewsImage;
import com.evnetor.network.model.User;
import com.evnetor.network.request.NewsContentRequest;
import com.evnetor.network.request.NewsFavoriteRequest;
import com.evnetor.network.request.SendNewsCommentRequest;
import com.evnetor.news.adapters.NewsImagePagerAdapter;
import com.evnetor.utils.ShareUtil;
import com.evnetor.views.CommentInputBar;
import com.evnetor.views.LoadingView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class NewsImageContentActivity extends BaseActivity {

    /**
     * Used both as the log tag and as the tag on every request this activity queues.
     */
    private static final String TAG = NewsImageContentActivity.class.toString();

    /**
     * Read from the "news" intent extra. When it is null, loadData shows the loading view's
     * refreshLoadingView(true) state, the same state used for request errors, and onRetry calls
     * loadData again.
     */
    private News news;

    /**
     * Stays null until configViewPager runs, and that method assigns it before
     * viewPager.setAdapter. The page listener therefore only sees a built adapter.
     */
    private NewsImagePagerAdapter adapter;
    private ViewPager viewPager;
    private TextView contentTextView;

    private TextView indexTextView;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_image_content);
        initTopDefault();

        // The header starts transparent because page 0 is always an image page.
        changeHeadColor(true);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        news = (News) getIntent().getSerializableExtra("news");

        viewPager = (ViewPager) findViewById(R.id.news_image_content_viewpager);
        // The listener is registered before contentTextView and indexTextView are looked up. Its
        // callbacks only arrive once an adapter is attached, and by then both fields are set.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                DebugFlag.print(TAG, "onPageScrolled" + position);
            }

            @Override
            public void onPageSelected(int position) {
                DebugFlag.print(TAG, "onPageSelected" + position);
                // Every page except the last is an image; the last is the comment page. For
                // example, 3 images give a count of 4: positions 0 to 2 show "1/3" to "3/3", and
                // position 3 hides the caption and the counter.
                if (position < adapter.getCount() - 1) {
                    changeHeadColor(true);
                    contentTextView.setText(adapter.getPageTitle(position));
                    // The caption scrolls inside its own bounds, so without this reset a new
                    // caption could open part-way down.
                    contentTextView.scrollTo(0, 0);
                    contentTextView.setVisibility(View.VISIBLE);

                    indexTextView.setText((position + 1) + "/" + (adapter.getCount() - 1));
                    indexTextView.setVisibility(View.VISIBLE);
                } else {
                    changeHeadColor(false);
                    contentTextView.setVisibility(View.GONE);

                    indexTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                DebugFlag.print(TAG, "onPageScrollStateChanged" + state);
                //评论页划走后，收起键盘
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // This runs at the start of any drag, whichever page is current.
                    adapter.leaveCommentPage();
                }
            }
        });

        contentTextView = (TextView) findViewById(R.id.news_image_content_text);
        // Lets a long caption scroll inside the fixed text area instead of growing over the image.
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());

        indexTextView = (TextView) findViewById(R.id.news_image_content_index);

        loadingView = (LoadingView) findViewById(R.id.news_image_content_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View view) {
                loadData();
            }
        });

        loadData();
    }

    /**
     * Transparent over image pages and main_color on the comment page. The status bar, when
     * present, and the toolbar get the same color.
     */
    private void changeHeadColor(boolean transparent) {
        int toColor;
        if (transparent) {
            toColor = getResources().getColor(R.color.transparent);
        } else {
            toColor = getResources().getColor(R.color.main_color);
        }

        if (statusBar != null) {
            statusBar.setBackgroundColor(toColor);
        }
        toolbar.setBackgroundColor(toColor);
    }

    private void loadData() {
        if (news == null) {
            loadingView.refreshLoadingView(true);
        } else {
            // Leaves the failure state before the request is sent; each failure path below returns
            // to it.
            loadingView.refreshLoadingView(false);

            NewsContentRequest newsContentRequest = new NewsContentRequest(db, news.getNewsId(), new Response.Listener<NewsContent>() {
                        @Override
                        public void onResponse(NewsContent response) {
                        }
                    }, new Response.Listener<NewsContent>() {
                        @Override
                        public void onResponse(NewsContent response) {
                            // The article body is HTML; each img tag in it becomes one image page.
                            ArrayList<NewsImage> imageList = parseContent(response.getNewsText());

                            configViewPager(imageList);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any network or parse error switches the loading view to the state
                            // from which onRetry reloads.
                            loadingView.refreshLoadingView(true);
                        }
                    }
            );

            newsContentRequest.setTag(TAG);
            engine.addToRequestQueue(newsContentRequest);
        }
    }

    // 解析彩信内容，每个图都要带正文
    private ArrayList<NewsImage> parseContent(String source) {
        // Stays null, rather than becoming an empty list, when source is null or contains no img
        // tag; configViewPager treats null as a failed load.
        ArrayList<NewsImage> imageList = null;
        if (source != null) {
            int index = 0;
            DebugFlag.print(TAG, "content = " + source);
            // Group 1 is the src value in single or double quotes, and the alt group is optional.
            // Matching ignores case and accepts a self-closing tag. For example, <IMG src='a.jpg'
            // alt="x"/> gives group(1) = "a.jpg".
            Pattern p = Pattern.compile("<\\s*img\\s+[^>]*?src\\s*=\\s*['\"](.*?)['\"]\\s*(alt=['\"](.*?)['\"])?[^>]*?\\/?\\s*>",Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(source);
            DebugFlag.print(TAG, "m.groupCount() = " + m.groupCount());
            while (m.find()) {
                DebugFlag.print(TAG, "m.group() = " + m.group());
                DebugFlag.print(TAG, "m.group(1) = " + m.group(1));
                if (imageList == null) {
                    imageList = new ArrayList<>();
                }

                NewsImage image = new NewsImage();
                image.setImgTag(m.group());
                // The raw src value goes through DBaseRequest.getFileURL before it is stored as
                // the loadable URL.
                image.setImageURL(DBaseRequest.getFileURL(m.group(1)));
                // Indices are 1-based strings: "1", "2", and so on.
                image.setIndex(String.valueOf(index + 1));
                index++;
                imageList.add(image);
            }

            // Each caption needs the next image's tag as its end marker, so captions are filled in
            // a second pass once all tags are known.
            if (imageList != null) {
                for (int i = 0; i < imageList.size(); i++) {
                    NewsImage image = imageList.get(i);
                    String imgTag = image.getImgTag();

                    NewsImage nextImage = null;
                    if (i < imageList.size() - 1) {
                        nextImage = imageList.get(i + 1);
                    }
                    String next = nextImage == null ? null : nextImage.getImgTag();

                    // Takes the text from this image's tag up to the next image's tag. For the
                    // last image, next is null.
                    String itemContent = StringUtil.substring(source, imgTag, next);
                    DebugFlag.print(TAG, "content" + i + " = " + itemContent);
                    itemContent = StringUtil.removeHtmlTag(itemContent);
                    // The text is trimmed only when StringUtil.isEmpty reports content, so an
                    // empty or null result is stored unchanged.
                    if (!StringUtil.isEmpty(itemContent)) {
                        itemContent = itemContent.trim();
                    }
                    image.setNewsContent(itemContent);
                    DebugFlag.print(TAG, "rhContent" + i + " = " + image.getNewsContent());
                }
            }
        }

        return imageList;
    }

    private void configViewPager(ArrayList<NewsImage> imageList) {
        if (imageList == null) {
            // No images means there is nothing to page through, so this is shown as a failed load
            // with retry.
            loadingView.refreshLoadingView(true);
        } else {
            adapter = new NewsImagePagerAdapter(this, news, imageList);
            adapter.configCommentInputBar(new CommentInputBar.OnCommentInputBarActionListener() {
                @Override
                public void onSendBtnClick(View view, String comment) {
                    // The dialog stays up until one of the two callbacks hides it. On success the
                    // comment page reloads; on failure the error's localized message is shown.
                    showLoadingDialog("发送评论...");
                    User user = User.getCurrentUser();
                    if (!StringUtil.isEmpty(user.getUserId()) && !StringUtil.isEmpty(user.getAccount()) && !StringUtil.isEmpty(user.getToken())) {
                    }
                    SendNewsCommentRequest request = new SendNewsCommentRequest(news.getNewsId(), comment, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            hideLoadingDialog();

                            adapter.refreshCommentPage();

                            Toast.makeText(NewsImageContentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideLoadingDialog();

                            Toast.makeText(NewsImageContentActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    request.setTag(TAG);
                    engine.addToRequestQueue(request);
                }
            });

            // The loading view is hidden only on this success path.
            loadingView.setVisibility(View.GONE);

            viewPager.setAdapter(adapter);
            // onPageSelected does not fire for the initial page, so page 0's caption and counter
            // are set here by hand.
            contentTextView.setText(adapter.getPageTitle(0));

            // For example, 5 images give a count of 6, so the counter starts at "1/5".
            indexTextView.setText("1/" + (adapter.getCount() - 1));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news_image_content, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        if (id == R.id.action_share) {
            // The share link is the domain, then the detail-share suffix, then the news id. It is
            // passed to ShareUtil.shareWX along with the title, description and title picture.
            String url = ServerUrlList.URL_DOMAIN + ServerUrlList.NEWS_DETAIL_SHARE_SUFFIX + news.getNewsId();
            ShareUtil.getInstance(NewsImageContentActivity.this).shareWX(news.getTitle(), news.getDesc(), null, news.getTitlePicUrl(), url);
            result = true;
        } else if (id == R.id.action_favorite) {
            showLoadingDialog("正在收藏...");
            // The true flag is sent with the news id. The progress dialog opened above is closed
            // in both callbacks.
            NewsFavoriteRequest request = new NewsFavoriteRequest(news.getNewsId(), true, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    hideLoadingDialog();
                    Toast.makeText(NewsImageContentActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoadingDialog();
                    Toast.makeText(NewsImageContentActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            request.setTag(TAG);
            engine.addToRequestQueue(request);
            result = true;
        } else {
            // Any other item, such as the home button, falls through to BaseActivity's handling.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
