/*
 * A search screen that sends a keyword query for one of four kinds of content and shows the paged
 * results in a pull-to-refresh list. The kind comes from the Type passed in the launching intent.
 * Pressing Enter or pulling the list calls refreshData, which resets to page 1 and calls
 * requestData; requestData queues a tagged request of the matching kind, 20 items per page. Every
 * request reports to the shared resultListener and errorListener. The first page builds or refills
 * the adapter for the type, and later pages, pulled in by the load-more listener, are appended to
 * it. Circle results also let the user join or leave a circle, which sets a result code for the
 * caller.
 */
package com.evnetor.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.circle.adapters.CircleListAdapter;
import com.evnetor.circle.adapters.CirclePostListAdapter;
import com.evnetor.common.BaseActivity;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Circle;
import com.evnetor.network.model.CirclePost;
import com.evnetor.network.model.News;
import com.evnetor.network.model.Qaa;
import com.evnetor.network.request.CircleJoinRequest;
import com.evnetor.network.request.CircleQuitRequest;
import com.evnetor.network.request.CircleSearchRequest;
import com.evnetor.network.request.NewsSearchRequest;
import com.evnetor.network.request.PostSearchRequest;
import com.evnetor.network.request.QaaSearchRequest;
import com.evnetor.news.adapters.NewsListAdapter;
import com.evnetor.qaa.adapters.QaaListAdapter;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.Timer;
import java.util.TimerTask;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

/**
 * engine, statusBar, showLoadingDialog, hideLoadingDialog, color and dimension are not declared
 * here, so they come from BaseActivity.
 */
public class SearchActivity extends BaseActivity {

    // 搜索类型
    public enum Type {
        /**
         * searchType picks the request, adapter and click listener everywhere below; if the intent
         * carries no type it stays null, no branch in requestData matches and no request is ever
         * sent.
         */
        News, Circle, Post, Qaa
    }

    /**
     * Used both as the tag on every Volley request queued here and as the debug log tag.
     */
    private final static String TAG = SearchActivity.class.toString();
    /**
     * Intent extra keys: PARENT_ID and TITLE are read only for Post searches, SUFFIX only for Qaa
     * searches.
     */
    public static final String KEY_TYPE = "TYPE";
    public static final String KEY_PARENT_ID = "PARENT_ID";
    public static final String KEY_TITLE = "TITLE";
    public static final String KEY_SUFFIX = "SUFFIX";

    private Type searchType;
    private String parentId;
    private String title;
    private String suffix;
    /**
     * 1-based page number sent with each request: refreshData resets it to 1, load-more raises it,
     * and a failed or empty load-more lowers it again so the next attempt asks for the same page.
     */
    private int currentPage = 1;

    private EditText keywordInput;

    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView searchResultListView;
    private LoadingView loadingView;

    // 加载数据
    private Response.Listener resultListener = new Response.Listener<DBasePageModel>() {
        @Override
        public void onResponse(DBasePageModel response) {

            // 首次加载
            if (!searchResultListView.isLoadingMore()) {
                configListView(response);
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                // The listener is attached only when more pages exist and none is attached yet, so
                // repeated first loads never stack listeners.
                if (!response.isLast() && !searchResultListView.hasOnLoadMoreListener()) {
                    searchResultListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // Raising the page before requesting makes this call fetch the next
                            // page, e.g. after page 1 is shown a scroll to the bottom requests
                            // page 2.
                            currentPage++;
                            requestData();
                        }
                    });
                }
            }
            // 加载更多
            else {
                appendListView(response);
                // On the last page the listener is removed so scrolling stops requesting; a later
                // fresh search re-attaches it at the check above, because hasOnLoadMoreListener is
                // then false.
                if (response.isLast()) {
                    searchResultListView.removeOnLoadMoreListener();
                }
            }
        }
    };

    // 加载失败
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (ptrFrameLayout.isRefreshing()) {
                ptrFrameLayout.refreshComplete();
            }
            if (searchResultListView.isLoadingMore()) {
                // Undoes the increment made in onLoadMore, e.g. if page 3 fails currentPage drops
                // back to 2, and the next scroll requests page 3 again.
                currentPage--;
                searchResultListView.onLoadMoreComplete();
            }
            // The error notice is shown even when only a load-more failed and earlier pages are
            // still in the list.
            loadingView.refreshLoadingView(true);
            loadingView.getFinishNotice().setText("搜索出现错误");
            Toast.makeText(SearchActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    // 新闻item点击监听
    private AdapterView.OnItemClickListener newsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The scope hint TextView added in onCreate is a list header at position 0, so the
            // header count is subtracted to get the adapter index; a tap on the header gives -1
            // and is ignored.
            position -= searchResultListView.getHeaderViewsCount();
            if (position >= 0) {
                News news = (News) newsListAdapter.getItem(position);
                if (news != null) {
                    DirectUtil.openNewsContentActivity(SearchActivity.this, news);
                }
            }
        }
    };
    private NewsListAdapter newsListAdapter;

    public static final int INTENT_REQUEST_CODE = 99;
    /**
     * Set as the activity result after a join or quit succeeds, so the screen that started this
     * one can tell that circle membership changed.
     */
    public static final int INTENT_RESULT_CODE_UPDATE_CIRCLE = 1;

    // 圈子item点击监听
    private AdapterView.OnItemClickListener circleItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            position -= searchResultListView.getHeaderViewsCount();
            if (position >= 0) {
                Circle circle = (Circle) circleListAdapter.getItem(position);
                if (circle != null) {
                    DirectUtil.openCirclePostListActivity(SearchActivity.this, circle);
                }
            }
        }
    };
    private CircleListAdapter circleListAdapter;

    // 文章item点击监听
    private AdapterView.OnItemClickListener postItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            position -= searchResultListView.getHeaderViewsCount();
            if (position >= 0) {
                CirclePost post = (CirclePost) postListAdapter.getItem(position);
                if (post != null) {
                    DirectUtil.openPostDetailActivity(SearchActivity.this, post.getPostId(), post.getTitle());
                }
            }
        }
    };
    private CirclePostListAdapter postListAdapter;

    // 问答item点击监听
    private AdapterView.OnItemClickListener qaaItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            position -= searchResultListView.getHeaderViewsCount();
            if (position >= 0) {
                Qaa qaa = (Qaa) qaaListAdapter.getItem(position);
                if (qaa != null) {
                    DirectUtil.openPostDetailActivity(SearchActivity.this, qaa.getQaaId(), qaa.getTitle());
                }
            }
        }
    };
    private QaaListAdapter qaaListAdapter;

    // 按钮点击事件监听
    private CircleListAdapter.OnJoinBtnClickListener joinListener = new CircleListAdapter.OnJoinBtnClickListener() {
        @Override
        public void onClick(String circleId, boolean isJoin) {
            // 加入
            if (!isJoin) {
                showLoadingDialog("加入圈子...");
                CircleJoinRequest request = new CircleJoinRequest(circleId, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideLoadingDialog();
                        Toast.makeText(SearchActivity.this, "加入成功", Toast.LENGTH_SHORT).show();
                        // The circle to update is taken from the response body, not from the id of
                        // the tapped item; this local shadows the parameter of the same name.
                        String circleId = response;
                        circleListAdapter.updateCircleJoinStatus(circleId, true);
                        setResult(INTENT_RESULT_CODE_UPDATE_CIRCLE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoadingDialog();
                        Toast.makeText(SearchActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                request.setTag(TAG);
                engine.addToRequestQueue(request);
            }
            // 退出
            else {
                showLoadingDialog("退出圈子...");
                CircleQuitRequest request = new CircleQuitRequest(circleId, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideLoadingDialog();
                        Toast.makeText(SearchActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                        String circleId = response;
                        circleListAdapter.updateCircleJoinStatus(circleId, false);
                        setResult(INTENT_RESULT_CODE_UPDATE_CIRCLE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoadingDialog();
                        Toast.makeText(SearchActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                request.setTag(TAG);
                engine.addToRequestQueue(request);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        statusBar = MainApplication.configStatusBar(this, getWindow().getDecorView());

        // 搜索类型
        searchType = (Type) getIntent().getSerializableExtra(KEY_TYPE);
        // Only Post searches need a parent id, with the title shown in the header hint; only Qaa
        // searches need the suffix that QaaSearchRequest takes.
        if (searchType == Type.Post) {
            parentId = getIntent().getStringExtra(KEY_PARENT_ID);
            title = getIntent().getStringExtra(KEY_TITLE);
        } else if (searchType == Type.Qaa) {
            suffix = getIntent().getStringExtra(KEY_SUFFIX);
        }

        // 输入框
        keywordInput = (EditText) findViewById(R.id.search_activity_input);
        keywordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true for Enter consumes the key, so no newline reaches the input; all
                // other keys return false and are handled normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if ( StringUtil.isEmpty(keywordInput.getText().toString()) ) {
                        Toast.makeText(SearchActivity.this, "关键字不能为空", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // 新搜索从第一页开始
                        refreshData();
                        hideKeyboard();
                    }
                    return true;
                }
                return false;
            }
        });

        // 取消按钮
        Button cancelBtn = (Button) findViewById(R.id.search_activity_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 下拉刷新配置
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.search_activity_pull_refresh_frame);
        // Pull resistance 1.7; a refresh starts once the pull reaches 1.2 times the header height,
        // and the header closes in 200 ms and 600 ms.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // With false the refresh starts on release rather than while pulling; the header stays
        // visible while refreshing, and horizontal swipes do not start a pull.
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull follows the same path as Enter but has no empty-keyword check, so it
                // searches page 1 with whatever is in the input.
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows the pull only while the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        // 列表
        searchResultListView = (LoadMoreListView) findViewById(R.id.search_activity_list_view);

        // 列表顶端搜索范围提示文字
        AbsListView.LayoutParams headerLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        TextView headerTV = new TextView(this);
        headerTV.setTextColor(color(R.color.gray));
        headerTV.setBackgroundColor(color(R.color.light_gray));
        headerTV.setLayoutParams(headerLayoutParams);
        int inset = (int) dimension(R.dimen.inset_normal);
        headerTV.setPadding(inset, inset, inset, inset);
        // The header is added before any adapter is set, because older Android versions reject
        // addHeaderView after setAdapter.
        searchResultListView.addHeaderView(headerTV);
        if (searchType == Type.News) {
            headerTV.setText("在 新闻 中搜索");
        } else if (searchType == Type.Circle) {
            headerTV.setText("在 圈子 中搜索");
        } else if (searchType == Type.Post) {
            headerTV.setText("在 " + title + " 中搜索");
        } else if (searchType == Type.Qaa) {
            headerTV.setText("在 问答 中搜索");
        }

        // loading
        loadingView = (LoadingView) findViewById(R.id.search_activity_loading);
        // Starts in the finished state with a prompt; no request is sent until the user searches.
        loadingView.refreshLoadingView(true);
        loadingView.getFinishNotice().setText("输入关键字后搜索");
        showKeyboard();
    }

    @Override
    protected void refreshData() {
        // Runs for Enter and for pull-to-refresh: page 1 is always the start of a new result list.
        currentPage = 1;
        requestData();
    }

    // 关键字搜索
    private void requestData() {
        // Switches the loading view to its waiting state before the request goes out;
        // configListView or errorListener switches it back.
        loadingView.refreshLoadingView(false);
        loadingView.getWaitNotice().setText("搜索中...");
        // The keyword is trimmed here, while the Enter check tests the untrimmed text; page and
        // page size are sent as strings.
        String keyword = keywordInput.getText().toString().trim();
        if (searchType == Type.News) {
            NewsSearchRequest request = new NewsSearchRequest(keyword, String.valueOf(currentPage),
                    "20", resultListener, errorListener);
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        } else if (searchType == Type.Circle) {
            CircleSearchRequest request = new CircleSearchRequest(keyword, String.valueOf(currentPage),
                    "20", resultListener, errorListener);
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        } else if (searchType == Type.Post) {
            PostSearchRequest request = new PostSearchRequest(keyword, parentId, String.valueOf(currentPage),
                    "20", resultListener, errorListener);
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        } else if (searchType == Type.Qaa) {
            // QaaSearchRequest takes the suffix before the keyword, unlike the other requests,
            // which take the keyword first.
            QaaSearchRequest request = new QaaSearchRequest(suffix, keyword, String.valueOf(currentPage),
                    "20", resultListener, errorListener);
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        }
    }

    // 延迟呼出键盘
    private void showKeyboard() {
        // Waits 500 ms before asking for the keyboard; the task runs on the Timer's background
        // thread, and toggleSoftInput shows the keyboard because it starts hidden.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);
    }

    // 搜索后隐藏键盘
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the input's window token, so the list of results is not
        // covered.
        imm.hideSoftInputFromWindow(keywordInput.getWindowToken(), 0);
    }

    // 配置列表
    private void configListView(DBasePageModel page) {
        if (page != null && page.isAvailable()) {
            searchResultListView.setVisibility(View.VISIBLE);
            if (searchType == Type.News) {
                // adapter
                if (newsListAdapter == null) {
                    newsListAdapter = new NewsListAdapter(this, page.getList());
                    // The adapter and its click listener are bound only when the adapter is first
                    // created; later first pages just refresh the data.
                    searchResultListView.setAdapter(newsListAdapter);
                    searchResultListView.setOnItemClickListener(newsItemClickListener);
                } else {
                    newsListAdapter.updateData(page.getList());
                    newsListAdapter.notifyDataSetChanged();
                }
            }
            else if (searchType == Type.Circle) {
                // adapter
                if (circleListAdapter == null) {
                    circleListAdapter = new CircleListAdapter(this, page.getList());
                    // Only circle results carry join and quit buttons, so only this adapter gets a
                    // button listener.
                    circleListAdapter.setListener(joinListener);
                    searchResultListView.setAdapter(circleListAdapter);
                    searchResultListView.setOnItemClickListener(circleItemClickListener);
                } else {
                    circleListAdapter.updateData(page.getList());
                    circleListAdapter.notifyDataSetChanged();
                }
            }
            else if (searchType == Type.Post) {
                // adapter
                if (postListAdapter == null) {
                    postListAdapter = new CirclePostListAdapter(this, page.getList());
                    searchResultListView.setAdapter(postListAdapter);
                    searchResultListView.setOnItemClickListener(postItemClickListener);
                } else {
                    postListAdapter.updateData(page.getList());
                    postListAdapter.notifyDataSetChanged();
                }
            }
            else if (searchType == Type.Qaa) {
                // adapter
                if (qaaListAdapter == null) {
                    qaaListAdapter = new QaaListAdapter(this, page.getList());
                    searchResultListView.setAdapter(qaaListAdapter);
                    searchResultListView.setOnItemClickListener(qaaItemClickListener);
                } else {
                    qaaListAdapter.updateData(page.getList());
                    qaaListAdapter.notifyDataSetChanged();
                }
            }

            loadingView.setVisibility(View.GONE);
            // Turns pull-to-refresh on once results are showing.
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "return null");
            loadingView.refreshLoadingView(true);
            loadingView.getFinishNotice().setText("未搜索到结果，点击重试");
            // Retry calls requestData without resetting currentPage, so it asks for the same page
            // again, page 1 when the first load was empty.
            loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
                @Override
                public void onRetry(View v) {
                    requestData();
                }
            });
            loadingView.setVisibility(View.VISIBLE);
            searchResultListView.setVisibility(View.GONE);
        }
    }

    // 加载更多
    private void appendListView(DBasePageModel page) {
        if (page != null && page.getList() != null) {
            if (searchType == Type.News) {
                newsListAdapter.addData(page.getList());
                newsListAdapter.notifyDataSetChanged();
            } else if (searchType == Type.Circle) {
                circleListAdapter.addData(page.getList());
                circleListAdapter.notifyDataSetChanged();
            } else if (searchType == Type.Post) {
                postListAdapter.addData(page.getList());
                postListAdapter.notifyDataSetChanged();
            } else if (searchType == Type.Qaa) {
                qaaListAdapter.addData(page.getList());
                qaaListAdapter.notifyDataSetChanged();
            }
            // Ends the load-more state, so the next response counts as a first load unless another
            // load-more begins.
            searchResultListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more return null");
            // An empty page steps the page number back just as a failure does, so the next scroll
            // asks for the same page again.
            currentPage--;
            searchResultListView.onLoadMoreComplete();
        }
    }
}
