/*
 * Shows a forum post and its replies in a list that pages forward, with pull-down to reload and
 * scroll-to-end to load more. requestData sends a PostDetailRequest for currentPage, ten items a
 * page. Its two success listeners and its error listener read ptrFrameLayout.isRefreshing and
 * postDetailListView.isLoadingMore to decide whether a reply replaces the list, is appended, or
 * rolls back the page count. On a question-type post, the author can mark a reply as best answer
 * through a confirm dialog; the action button opens the reply screen and the menu adds the post to
 * favorites. Requests are tagged with TAG so they can be cancelled together.
 */
package com.evnetor.common.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.adapter.PostDetailListAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.PostDetail;
import com.evnetor.network.request.PostDetailRequest;
import com.evnetor.network.request.PostFavoriteRequest;
import com.evnetor.network.request.QaaBestAnswerRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;
import com.melnykov.fab.FloatingActionButton;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class PostDetailActivity extends BaseActivity  {
    private static final String TAG = PostDetailActivity.class.toString();
    /**
     * Intent extra holding the post id used by every request and by the reply screen.
     */
    public static final String KEY_POST_ID = "POST_ID";
    public static final String KEY_POST_TITLE = "POST_TITLE";

    /**
     * One-based page number; load-more raises it before a request, and a failed or empty load-more
     * lowers it again.
     */
    private int currentPage = 1;
    private String postId;

    private LoadMoreListView postDetailListView;
    private LoadingView loadingView;
    private PtrFrameLayout ptrFrameLayout;
    private PostDetailListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        initTopDefault(true);
        postId = getIntent().getStringExtra(KEY_POST_ID);
        toolbarTitle.setText("帖子详情");

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.post_detail_activity_pull_refresh_frame);
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // Any pull-down reloads from page 1 through refreshData.
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        postDetailListView = (LoadMoreListView) findViewById(R.id.post_detail_activity_list_view);

        loadingView = (LoadingView) findViewById(R.id.post_detail_activity_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        FloatingActionButton replyBtn = (FloatingActionButton) findViewById(R.id.post_detail_fab);
        // The button is attached to the list, so the list's scrolling can act on it.
        replyBtn.attachToListView(postDetailListView);
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the send screen in reply mode for this post.
                DirectUtil.openPostSendActivity(PostDetailActivity.this, PostSendActivity.Type.Reply, postId, false);
            }
        });

        requestData();
    }

    @Override
    protected void refreshData() {
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        loadingView.refreshLoadingView(false);

        PostDetailRequest request = new PostDetailRequest(db, postId, String.valueOf(currentPage), "10", new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                // Fills the list only for a first page-1 load with no pull in progress.
                if(currentPage == 1 && !ptrFrameLayout.isRefreshing())
                    configListView(response);
            }
        }, new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                // Without a load-more in progress, this reply is a first load or a pull reload, so
                // it replaces the list and closes the header.
                if(!postDetailListView.isLoadingMore()) {
                    configListView(response);
                    if(ptrFrameLayout.isRefreshing())
                        ptrFrameLayout.refreshComplete();

                    // The load-more listener is installed only once and only while more pages
                    // exist. For example, page 1 not last installs it; scrolling to the end then
                    // asks for page 2, which is appended.
                    if(!response.isLast() && !postDetailListView.hasOnLoadMoreListener()) {
                        postDetailListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                currentPage++;
                                requestData();
                            }
                        });
                    }

                }else {
                    appendListView(response);
                    // On the last page the listener is removed, so scrolling to the end starts no
                    // more requests.
                    if(response.isLast())
                        postDetailListView.removeOnLoadMoreListener();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(ptrFrameLayout.isRefreshing())
                    ptrFrameLayout.refreshComplete();
                // Lowers the page raised by onLoadMore, so the next load-more asks for the same
                // page again.
                if(postDetailListView.isLoadingMore()) {
                    currentPage--;
                    postDetailListView.onLoadMoreComplete();
                }
                loadingView.refreshLoadingView(true);
                Toast.makeText(PostDetailActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);

        engine.addToRequestQueue(request);
    }

    /**
     * The first call creates the adapter and checks the first row, the main post, to decide
     * whether replies can be marked as best answer. Later calls replace the rows in place. A null
     * or unavailable reply shows the loading view's retry state.
     */
    private void configListView(DBasePageModel result) {
        if(result != null && result.isAvailable()) {
            if(listAdapter == null) {
                listAdapter = new PostDetailListAdapter(PostDetailActivity.this, result.getList());
                postDetailListView.setAdapter(listAdapter);

                // Row 0 is taken as the main post; its author is compared with the signed-in user.
                PostDetail mainPost = (PostDetail) listAdapter.getItem(0);
                // 是问答帖子并且未解决
                if("3".equals(mainPost.getSpecial()) && !mainPost.isSolved()
                        // 发帖者为当前登录用户
                        && mainPost.getAuthorId().equals(DUser.getCurrentUser().getId()))
                    listAdapter.setListener(actionListener);
                else
                    listAdapter.setListener(null);

            }else {
                listAdapter.updateData(result.getList());
                listAdapter.webViewHeightMap.clear(); // 刷新的时候清空listadapter存储的webview高度map
                listAdapter.notifyDataSetChanged();
            }
            loadingView.setVisibility(View.GONE);
            // The pull gesture is enabled only after a page has been shown.
            ptrFrameLayout.setEnabled(true);

        }else {
            DebugFlag.print(TAG, "PostList return null");
            loadingView.refreshLoadingView(true);
        }
    }

    /**
     * Appends a further page and ends the load-more state in both branches. An unusable reply
     * lowers currentPage so the same page is asked for again.
     */
    private void appendListView(DBasePageModel result) {
        if(result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            postDetailListView.onLoadMoreComplete();

        }else {
            DebugFlag.print(TAG, "morePost return null");
            currentPage--;
            postDetailListView.onLoadMoreComplete();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            setBestAnswer(position);
        }
    };

    private PostDetailListAdapter.OnActionListener actionListener = new PostDetailListAdapter.OnActionListener() {
        @Override
        public void onItemClick(final int position) {
            setBestAnswer(position);
        }
    };

    /**
     * Checks the chosen row before asking for confirmation. Row 0 only logs, a reply by the
     * signed-in user shows a toast, and any other reply opens a confirm dialog. Confirming sends
     * the post id with the reply's own id and reloads page 1 on success.
     */
    private void setBestAnswer(int position) {
        final PostDetail postDetail = (PostDetail) listAdapter.getItem(position);
        if(position == 0) {
            // 主楼不能做最佳答案
            DebugFlag.print(TAG, "主楼不能设为最佳答案");

        }else {
            // 不能设自己的回复为最佳答案
            if(postDetail.getAuthorId().equals(DUser.getCurrentUser().getId())) {
                Toast.makeText(PostDetailActivity.this, "不能设置自己的回复为最佳答案", Toast.LENGTH_SHORT).show();

            }else {
                new com.afollestad.materialdialogs.MaterialDialog.Builder(this)
                        .title("最佳答案")
                        .content("将当前条目设置为最佳答案")
                        .positiveText("确定").negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                showLoadingDialog("正在设置最佳答案");
                                QaaBestAnswerRequest request = new QaaBestAnswerRequest(postId, postDetail.getPostId(), new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        hideLoadingDialog();
                                        refreshData();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hideLoadingDialog();
                                        Toast.makeText(PostDetailActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                request.setTag(TAG);
                                engine.addToRequestQueue(request);
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter exists only after a first successful load, hence the null check; stopping
        // video keeps playback from going on while the screen is paused.
        if(listAdapter != null)
            listAdapter.stopVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the requests tagged with TAG when the screen is destroyed.
        engine.cancel(TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_favorite) {
            showLoadingDialog("正在收藏...");
            // Sends the post id with true; success and failure both hide the dialog before the
            // toast.
            PostFavoriteRequest request = new PostFavoriteRequest(postId, true, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    hideLoadingDialog();
                    Toast.makeText(PostDetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoadingDialog();
                    Toast.makeText(PostDetailActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            request.setTag(TAG);
            engine.addToRequestQueue(request);

        }else
            return super.onOptionsItemSelected(item);

        // Reached only after the favorite item, which counts as handled.
        return true;
    }
}
