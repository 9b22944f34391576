/*
 * Question list screen: it loads the question categories first, then builds a category filter and
 * a status filter and requests the question list page by page. Control runs from onStart to
 * requestCategory, whose response goes to configView; configView sets up both spinners and calls
 * requestData. Changing a spinner or pulling down calls refreshData, which restarts at page 1. A
 * first page replaces the list through configListView, and pages fetched by the load-more listener
 * are appended through appendListView. The callbacks share currentPage, categoryId and status, and
 * onStop cancels every request tagged with TAG.
 */
package com.evnetor.qaa.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.common.activity.SearchActivity;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Qaa;
import com.evnetor.network.model.QaaCategory;
import com.evnetor.network.request.QaaCategoryRequest;
import com.evnetor.network.request.QaaListRequest;
import com.evnetor.qaa.adapters.QaaCategorySpinnerAdapter;
import com.evnetor.qaa.adapters.QaaListAdapter;
import com.evnetor.qaa.adapters.QaaStatusSpinnerAdapter;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import qc.utillibrary.DebugFlag;

public class QaaFragment extends BaseFragment {
    private static final String TAG = QaaFragment.class.toString();

    private Spinner categorySpinner;
    private Spinner statusSpinner;
    private LoadingView loadingView;
    private LoadMoreListView qaaListView;
    private QaaListAdapter listAdapter;
    private View filterView;
    private PtrFrameLayout ptrFrameLayout;
    private QaaCategorySpinnerAdapter qaaCategorySpinnerAdapter;

    /**
     * One-based page number of the pending or last loaded list request. Load-more raises it before
     * requesting, and failures lower it back.
     */
    private int currentPage = 1;
    /**
     * Category id sent with each list request; configView starts it at the id of the added first
     * entry, which is null.
     */
    private String categoryId;
    /**
     * Status sent with each list request: null for status spinner position 0, "-1" for position 1
     * and "1" for position 2.
     */
    private String status;

    public QaaFragment() {
        // Required empty public constructor
    }

    public static QaaFragment newInstance(String param1, String param2) {
        return new QaaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qaa, container, false);
        MainApplication.configStatusBar(getActivity(), rootView);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.common_toolbar);
        toolbar.inflateMenu(R.menu.menu_qaa);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_new_question) {
                    // Opens a new question in the currently selected category id, which is null
                    // before categories load or while the added first entry is chosen.
                    DirectUtil.openPostSendActivity(
                            activity, PostSendActivity.Type.New, categoryId, true);

                } else if (item.getItemId() == R.id.action_search) {
                    // The category adapter exists only after configView has run, so search is
                    // skipped until categories have loaded.
                    if (qaaCategorySpinnerAdapter != null
                            && qaaCategorySpinnerAdapter.getCount() != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("TYPE", SearchActivity.Type.Qaa);
                        // Builds a query suffix with one fids[]= part per category spinner entry,
                        // in spinner order, joined by "&&". No separator follows the last entry.
                        String suffix = "?";
                        for (int i = 0; i < qaaCategorySpinnerAdapter.getCount(); i++) {
                            QaaCategory qaaCategory = (QaaCategory)
                                    qaaCategorySpinnerAdapter.getItem(i);
                            suffix += "fids[]=" + qaaCategory.getCategoryId();
                            if (i != qaaCategorySpinnerAdapter.getCount() - 1)
                                suffix += "&&";
                        }
                        bundle.putString("SUFFIX", suffix);
                        DirectUtil.openSearchActivity(activity, bundle);
                    } else {
                        DebugFlag.print(TAG, "没有可搜索的类别");
                    }
                }
                return true;
            }
        });

        TextView title = (TextView) toolbar.findViewById(R.id.common_toolbar_title);
        title.setText(R.string.tab_qaa);

        filterView = rootView.findViewById(R.id.qaa_fragment_filter);
        categorySpinner = (Spinner) rootView.findViewById(R.id.qaa_fragment_spinner_category);
        statusSpinner = (Spinner) rootView.findViewById(R.id.qaa_fragment_spinner_status);

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getActivity());
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.qaa_fragment_pull_refresh_frame);
        // The header resists the finger by a factor of 1.7, a refresh needs a pull of 1.2 header
        // heights, and closing takes 200 ms for the content and 600 ms for the header. With
        // setPullToRefresh(false) the refresh starts on release, not as soon as that distance is
        // reached.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        // Horizontal swipes are not taken as a pull, so horizontal gestures inside the content are
        // left alone.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the content cannot scroll further up, so dragging in the
                // middle of the list scrolls the list instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        qaaListView = (LoadMoreListView) rootView.findViewById(R.id.qaa_fragment_list_view);
        loadingView = (LoadingView) rootView.findViewById(R.id.qaa_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                // Categories must load first; configView then issues the list request.
                if (categorySpinner.getAdapter() == null) {
                    requestCategory();
                } else {
                    requestData();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Categories must load first; configView then sets up both filters and issues the first
        // list request. Later starts send again a list request that onStop cancelled.
        if (categorySpinner.getAdapter() == null) {
            requestCategory();
        } else if (qaaListView.getAdapter() == null || ptrFrameLayout.isRefreshing()
                || qaaListView.isLoadingMore()) {
            requestData();
        }
    }

    /**
     * 刷新数据
     */
    @Override
    public void refreshData() {
        currentPage = 1;
        requestData();
    }

    /**
     * 获取类型数据
     */
    private void requestCategory() {
        // Resets the loading view before the request; the error listener calls it with true, which
        // makes onRetry reachable.
        loadingView.refreshLoadingView(false);

        // Both success listeners pass the category list to configView, so the filters are set up
        // the same way whichever one the request calls.
        QaaCategoryRequest request = new QaaCategoryRequest(db, "37",
                new Response.Listener<ArrayList<QaaCategory>>() {
            @Override
            public void onResponse(ArrayList<QaaCategory> qaaCategories) {
                configView(qaaCategories);
            }
        }, new Response.Listener<ArrayList<QaaCategory>>() {
            @Override
            public void onResponse(ArrayList<QaaCategory> qaaCategories) {
                configView(qaaCategories);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.refreshLoadingView(true);
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        // The tag lets onStop cancel this request together with any pending list request.
        engine.addToRequestQueue(request);
    }

    /**
     * 获取帖子列表信息 第一页刷新ListView 之後页面添加到ListView
     */
    private void requestData() {
        loadingView.refreshLoadingView(false);

        // Sends the current category, status and page, with the page turned into a string.
        QaaListRequest request = new QaaListRequest(db, categoryId, status,
                String.valueOf(currentPage), null,
                new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel dBasePageModel) {
                // This listener draws page 1 only when no pull-to-refresh is running. Ending a
                // refresh and wiring load-more are left to the second listener.
                if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                    configListView(dBasePageModel);
                }
            }
        }, new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel dBasePageModel) {
                // With no load-more running, the response is treated as a new first page: it
                // replaces the list, ends any running pull-to-refresh and, if more pages exist,
                // attaches the load-more listener.
                if (!qaaListView.isLoadingMore()) {
                    configListView(dBasePageModel);
                    if (ptrFrameLayout.isRefreshing())
                        ptrFrameLayout.refreshComplete();

                    // hasOnLoadMoreListener keeps repeated refreshes from attaching a second
                    // listener. The listener is removed once the last page has been appended.
                    if (!dBasePageModel.isLast() && !qaaListView.hasOnLoadMoreListener()) {
                        qaaListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                // The page is raised before requesting. If the request fails, it
                                // is lowered again: when page 3 fails, currentPage goes back to 2
                                // and the next load-more asks for page 3 again.
                                currentPage += 1;
                                requestData();
                            }
                        });
                    }

                } else {
                    //下滑加载
                    appendListView(dBasePageModel);
                    if (dBasePageModel.isLast()) {
                        qaaListView.removeOnLoadMoreListener();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.refreshLoadingView(true);
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                // Only a load-more moved the page forward, so only a failed load-more lowers it; a
                // failed first page stays at page 1.
                if (qaaListView.isLoadingMore()) {
                    currentPage--;
                    qaaListView.onLoadMoreComplete();
                }
            }
        });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    /**
     * The added entry goes to index 0, so spinner position 0 is the unlimited choice and every
     * server category moves down one place. The list passed in is changed in place.
     */
    private void configView(ArrayList<QaaCategory> result) {
        QaaCategory unlimitedCategory = new QaaCategory();
        unlimitedCategory.setCategoryId(null);
        unlimitedCategory.setCategoryName("不限分类");
        result.add(0, unlimitedCategory);

        qaaCategorySpinnerAdapter = new QaaCategorySpinnerAdapter(activity, result);
        categorySpinner.setAdapter(qaaCategorySpinnerAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a category swaps the filter and restarts from page 1.
                QaaCategory category = (QaaCategory) categorySpinner.getAdapter().getItem(position);
                categoryId = category.getCategoryId();
                refreshData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        QaaStatusSpinnerAdapter qaaStatusSpinnerAdapter = new QaaStatusSpinnerAdapter(activity);
        statusSpinner.setAdapter(qaaStatusSpinnerAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 falls through to default and clears the status filter.
                switch (position) {
                    case 1:
                        status = "-1";
                        break;
                    case 2:
                        status = "1";
                        break;
                    default:
                        status = null;
                        break;
                }
                refreshData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        filterView.setVisibility(View.VISIBLE);
        // Starts with the first entry's id, the null id of the added entry, then issues the first
        // list request.
        categoryId = result.get(0).getCategoryId();
        requestData();
    }

    /**
     * 配置ListView
     */
    private void configListView(DBasePageModel page) {
        // A null or unavailable page shows the loading view in its retry state and hides the list,
        // so the user can try again through onRetry.
        if (page != null && page.isAvailable()) {
            qaaListView.setVisibility(View.VISIBLE);
            // The adapter is created once per view; later pages replace its data instead of
            // creating a new adapter.
            if (qaaListView.getAdapter() == null) {
                listAdapter = new QaaListAdapter(activity, page.getList());
                qaaListView.setAdapter(listAdapter);
                qaaListView.setOnItemClickListener(itemClickListener);
            } else {
                listAdapter.updateData(page.getList());
                listAdapter.notifyDataSetChanged();
            }
            loadingView.setVisibility(View.GONE);
            // Pull-to-refresh is enabled here, after a page has been shown.
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "qaa return null");
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            qaaListView.setVisibility(View.GONE);
        }
    }

    /**
     * 添加元素到ListView
     */
    private void appendListView(DBasePageModel page) {
        // A null list leaves the data unchanged and lowers the page, so the next load-more asks
        // for the same page. onLoadMoreComplete runs on both paths so the list can trigger
        // load-more again.
        if (page != null && page.getList() != null) {
            listAdapter.addData(page.getList());
            listAdapter.notifyDataSetChanged();
            qaaListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "moreQaa return null");
            currentPage--;
            qaaListView.onLoadMoreComplete();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Takes the question at the clicked position from the adapter and opens its detail
            // screen with its id and title; a null item is ignored.
            Qaa qaa = (Qaa) listAdapter.getItem(position);
            if (qaa != null) {
                DirectUtil.openPostDetailActivity(
                        activity, qaa.getQaaId(), qaa.getTitle());
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged TAG, so no category or list response reaches this
        // fragment's views after it stops.
        engine.cancel(TAG);
    }
}
