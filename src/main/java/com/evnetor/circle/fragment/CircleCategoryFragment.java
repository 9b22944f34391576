/*
 * Shows one circle category as a paged list with pull-to-refresh, load-more, and join or quit
 * buttons for each circle. The category comes from the fragment arguments. onStart, the retry
 * action and refreshData all go through requestData, which queues a paged list request for
 * currentPage. Its responses go to configListView, which builds or replaces the list, or to
 * appendListView, which adds a load-more page; the load-more listener it attaches advances
 * currentPage. Join and quit results update the adapter and ask the parent CircleFragment to
 * refresh its mine page, so this fragment must be that fragment's child.
 */
package com.evnetor.circle.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.circle.adapters.CircleListAdapter;
import com.evnetor.common.BaseFragment;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Circle;
import com.evnetor.network.model.CircleCategory;
import com.evnetor.network.request.CircleJoinRequest;
import com.evnetor.network.request.CircleListRequest;
import com.evnetor.network.request.CircleQuitRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class CircleCategoryFragment extends BaseFragment {
    /**
     * Built from the class, so it is the same for every instance. It tags the list, join and quit
     * requests so onStop can cancel them by tag, but it cannot tell two category pages apart.
     */
    private static final String TAG = CircleCategoryFragment.class.toString();

    protected static final String ARG_CATEGORY = "category";

    protected CircleCategory mCategory;

    /**
     * One-based page number for the next list request. refreshData resets it to 1, load-more adds
     * one, and a failed or empty load-more takes it back.
     */
    private int currentPage = 1;

    private CircleListAdapter listAdapter;

    private PtrFrameLayout ptrFrameLayout;

    private LoadingView loadingView;

    private LoadMoreListView circleListView;

    /**
     * The category is stored as a Serializable argument so onCreate can read it back, also after
     * the system re-creates the fragment.
     */
    public static CircleCategoryFragment newInstance(CircleCategory category) {
        CircleCategoryFragment fragment = new CircleCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    public CircleCategoryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments this stays null, and requestData then fails on mCategory, so
            // instances should come from newInstance.
            mCategory = (CircleCategory) getArguments().getSerializable(ARG_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_circle_category, container, false);

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getActivity());
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.circle_pull_refresh_frame);
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // Refresh begins on release once the pull passes 1.2 header heights, and the kept header
        // stays visible until refreshComplete is called.
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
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
                // Allows a pull only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        circleListView = (LoadMoreListView) rootView.findViewById(R.id.circle_list_view);

        loadingView = (LoadingView) rootView.findViewById(R.id.circle_category_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {

            @Override
            public void onRetry(View v) {
                // Retries with the current page, not page 1.
                requestData();
            }

        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start sends the first load; later ones send again a first load, refresh or
        // load-more that onStop cancelled.
        if (circleListView.getAdapter() == null || ptrFrameLayout.isRefreshing()
                || circleListView.isLoadingMore()) {
            requestData();
        }
    }

    @Override
    public void refreshData() {
        // Paging goes back to page 1. The reply then replaces the list in the second listener,
        // because no load-more is under way.
        currentPage = 1;
        requestData();
    }

    @Override
    public void onStop() {
        super.onStop();
        engine.cancel(TAG);
    }

    private void requestData() {
        // Puts the loading view in its non-error state before each request; a failure or unusable
        // result switches it back with true.
        loadingView.refreshLoadingView(false);

        // Asks for page currentPage of this category with 10 items per page; both numbers are
        // passed as strings.
        CircleListRequest request = new CircleListRequest(db, mCategory.getCategoryId(), String.valueOf(currentPage), "10", new Response.Listener<DBasePageModel>() {

            @Override
            public void onResponse(DBasePageModel response) {
                // This first listener only builds the list for the initial page when it is shown
                // without a pull refresh. During a refresh or load-more it does nothing, and the
                // second listener handles the reply.
                if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                    configListView(response);
                }
            }
        }, new Response.Listener<DBasePageModel>() {

            @Override
            public void onResponse(DBasePageModel response) {
                // When no load-more is running, this is a first load or a refresh. The page
                // replaces the list and the refresh header closes. A load-more listener is
                // attached once, only if the server reports more pages.
                if (!circleListView.isLoadingMore()) {
                    configListView(response);
                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }
                    if (!response.isLast() && !circleListView.hasOnLoadMoreListener()) {
                        circleListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

                            @Override
                            public void onLoadMore() {
                                // Example: after page 1 is shown, the first load-more sets
                                // currentPage to 2 and requests page 2.
                                currentPage += 1;
                                requestData();
                            }
                        });
                    }
                }
                else {
                    // A load-more reply is appended. At the last page the listener is removed, so
                    // no further page is asked for.
                    appendListView(response);
                    if (response.isLast()) {
                        circleListView.removeOnLoadMoreListener();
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
                // Takes back the step made by onLoadMore. After a failed request for page 3,
                // currentPage is 2, and the next load-more asks for page 3 again.
                if (circleListView.isLoadingMore()) {
                    currentPage--;
                    circleListView.onLoadMoreComplete();
                }
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    private void configListView(DBasePageModel result) {
        // A null or unavailable result puts the loading view into the same state as a failed
        // request.
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "circles return null");
            loadingView.refreshLoadingView(true);
        }
        else {
            // The adapter and its join handler are made once; later results, such as a refresh,
            // only replace its data.
            if (listAdapter == null) {
                listAdapter = new CircleListAdapter(activity, result.getList());
                listAdapter.setListener(new CircleListAdapter.OnJoinBtnClickListener() {

                    @Override
                    public void onClick(String id, boolean isJoin) {
                        // isJoin is the circle's current state: false sends a join request, true
                        // sends a quit request.
                        if (!isJoin) {
                            activity.showLoadingDialog("加入圈子...");
                            CircleJoinRequest request = new CircleJoinRequest(id, new Response.Listener() {

                                @Override
                                public void onResponse(Object response) {
                                    activity.hideLoadingDialog();
                                    Toast.makeText(activity, "加入成功", Toast.LENGTH_SHORT).show();
                                    // The response is cast to a String circle id, which is passed
                                    // to the adapter to mark that circle as joined.
                                    String circleId = (String) response;
                                    listAdapter.updateCircleJoinStatus(circleId, true);
                                    // A join changes the user's own circles, so the parent's mine
                                    // page is asked to reload.
                                    refreshMineFragment();
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    activity.hideLoadingDialog();
                                    Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                                }
                            });
                            request.setTag(TAG);
                            engine.addToRequestQueue(request);
                        }
                        else {
                            activity.showLoadingDialog("退出圈子...");
                            CircleQuitRequest request = new CircleQuitRequest(id, new Response.Listener() {

                                @Override
                                public void onResponse(Object response) {
                                    activity.hideLoadingDialog();
                                    Toast.makeText(activity, "退出成功", Toast.LENGTH_SHORT).show();
                                    String circleId = (String) response;
                                    // Same as the join path, but marks the circle as not joined.
                                    listAdapter.updateCircleJoinStatus(circleId, false);
                                    refreshMineFragment();
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    activity.hideLoadingDialog();
                                    Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                                }
                            });
                            request.setTag(TAG);
                            engine.addToRequestQueue(request);
                        }
                    }
                });
                circleListView.setAdapter(listAdapter);
                circleListView.setOnItemClickListener(itemClickListener);
            }
            else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }
            // Once any page is shown, the loading view is hidden and pull-to-refresh is enabled.
            loadingView.setVisibility(View.GONE);
            ptrFrameLayout.setEnabled(true);
        }
    }

    /**
     * Appends one load-more page. A null or unavailable result ends the load-more with the page
     * stepped back.
     */
    private void appendListView(DBasePageModel result) {
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "moreCircles return null");
            currentPage--;
            circleListView.onLoadMoreComplete();
        }
        else {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();

            circleListView.onLoadMoreComplete();
        }
    }

    /**
     * Casts the parent to CircleFragment, so this throws ClassCastException when the fragment is
     * hosted elsewhere and NullPointerException when it has no parent.
     */
    private void refreshMineFragment() {
        ((CircleFragment) getParentFragment()).refreshMineFragment();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row whose item is null is not opened.
            Circle circle = (Circle) listAdapter.getItem(position);
            if (circle != null) {
                DirectUtil.openCirclePostListActivity(activity, circle);
            }
        }
    };

}
