/*
 * Shows one news item, received as a serializable news extra, in a pager and lets the user comment
 * on it, share it or add it to favorites. When the extra is present, onCreate builds the pager
 * from a NewsContentPagerAdapter and wires the comment bar, whose send action queues a
 * SendNewsCommentRequest; a successful send reloads the comment page. The options menu shares a
 * link built from the news id and queues a favorite request. Both network paths open a loading
 * dialog that their success and error callbacks close, and both tag their requests with TAG.
 */
package com.evnetor.news.activity;

import com.evnetor.network.ServerUrlList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.network.model.News;
import com.evnetor.network.model.User;
import com.evnetor.network.request.NewsFavoriteRequest;
import com.evnetor.network.request.SendNewsCommentRequest;
import com.evnetor.news.adapters.NewsContentPagerAdapter;
import com.evnetor.news.fragment.NewsCommentFragment;
import com.evnetor.utils.ShareUtil;
import com.evnetor.views.CommentInputBar;
import com.evnetor.views.KindViewPager;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class NewsContentActivity extends BaseActivity {
    private static final String TAG = NewsContentActivity.class.toString();

    private KindViewPager viewPager;
    private CommentInputBar inputBar;

    private News news;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);
        // May be null, in which case all of the setup below is skipped and viewPager and inputBar
        // stay unset.
        news = (News) getIntent().getSerializableExtra("news");
        initTopDefault(true);
        toolbarTitle.setText("新闻详情");

        if (news != null) {
            NewsContentPagerAdapter adapter = new NewsContentPagerAdapter(getSupportFragmentManager(), news);
            viewPager = (KindViewPager) findViewById(R.id.news_content_viewpager);
            // Keeps up to two pages on each side of the current one alive instead of destroying
            // them when they scroll off screen.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    DebugFlag.print(TAG, "onPageScrolled" + position);
                }

                @Override
                public void onPageSelected(int position) {
                    DebugFlag.print(TAG, "onPageSelected" + position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    DebugFlag.print(TAG, "onPageScrollStateChanged" + state);
                    // Comment input loses focus as soon as a swipe starts.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        // inputBar is assigned just after this listener is added, before any user
                        // drag can fire it.
                        inputBar.releaseInputFocus();
                    }
                }
            });

            inputBar = (CommentInputBar) findViewById(R.id.news_content_comment_input_bar);
            inputBar.setHint("我要评论");
            inputBar.setListener(new CommentInputBar.OnCommentInputBarActionListener() {
                @Override
                public void onSendBtnClick(View v, String comment) {
                    showLoadingDialog("发送评论...");
                    User user = User.getCurrentUser();
                    if (!StringUtil.isEmpty(user.getUserId()) && !StringUtil.isEmpty(user.getAccount()) &&
                            !StringUtil.isEmpty(user.getToken())) {
                    }
                    // The listener is typed String because SendNewsCommentRequest hands over the
                    // raw data string.
                    SendNewsCommentRequest request = new SendNewsCommentRequest(news.getNewsId(), comment,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    hideLoadingDialog();
                                    // On success the input is cleared and the comment page
                                    // reloaded before the toast appears.
                                    inputBar.clearInput();
                                    reloadComment();
                                    Toast.makeText(NewsContentActivity.this, "评论成功",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Both callbacks close the loading dialog that was opened before the
                            // request was built.
                            hideLoadingDialog();
                            Toast.makeText(NewsContentActivity.this, error.getLocalizedMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Volley tag; every request sharing TAG can be cancelled at once with
                    // cancelAll.
                    request.setTag(TAG);
                    engine.addToRequestQueue(request);
                }
            });
        }
    }

    private void reloadComment() {
        // Page 1 of the adapter is cast straight to NewsCommentFragment, so the adapter must keep
        // the comment page at that position.
        NewsCommentFragment commentFragment = (NewsCommentFragment)
                ((NewsContentPagerAdapter) viewPager.getAdapter()).getItem(1);
        commentFragment.reloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news_content, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retVal = true;
        if (id == R.id.action_share) {
            // The share link is the domain, then the share suffix, then the news id; an id of 42
            // gives a link ending in 42.
            StringBuilder sb = new StringBuilder(ServerUrlList.URL_DOMAIN + ServerUrlList.NEWS_DETAIL_SHARE_SUFFIX);
            sb.append(news.getNewsId());
            ShareUtil.getInstance(NewsContentActivity.this).shareWX(
                    news.getTitle(), news.getDesc(), null, news.getTitlePicUrl(), sb.toString());
        } else if (id == R.id.action_favorite) {
            // As with commenting, both callbacks below close this dialog.
            showLoadingDialog("正在收藏...");
            NewsFavoriteRequest request = new NewsFavoriteRequest(news.getNewsId(), true,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            hideLoadingDialog();
                            Toast.makeText(NewsContentActivity.this, "收藏成功",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoadingDialog();
                    Toast.makeText(NewsContentActivity.this, error.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            });
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        } else {
            // Items other than share and favorite go to the superclass, whose result is returned.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to super; the activity adds no handling of its own.
        super.onConfigurationChanged(newConfig);
    }
}
