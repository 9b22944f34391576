/*
 * Shows the signed-in user's circles in a pull-to-refresh list: the circles they created and the
 * circles they joined, under a header with search and create buttons. Pull-to-refresh, the retry
 * button, onStart and refreshData all lead to requestData. With no token, requestData shows the
 * loading view in place of the list. Otherwise it fetches the created list and then the joined
 * list, one after the other, and each response goes through configListView into the adapter's
 * separate created and joined data. Quitting a circle from a row sends a quit request, then
 * reloads this list and the parent's other fragments, and every request is tagged with TAG so
 * onStop can cancel them together.
 */
package com.evnetor.circle.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.circle.adapters.CircleListAdapter;
import com.evnetor.circle.adapters.CircleMineListAdapter;
import com.evnetor.common.BaseFragment;
import com.evnetor.common.activity.SearchActivity;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Circle;
import com.evnetor.network.request.CircleMineRequest;
import com.evnetor.network.request.CircleQuitRequest;
import com.evnetor.utils.AccountUtil;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class CircleMineFragment extends BaseFragment {

    /**
     * Set on every request sent from here, so onStop can cancel them as one group; it is also the
     * log tag in configListView.
     */
    private static final String TAG = CircleMineFragment.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private ListView circleListView;
    private CircleMineListAdapter listAdapter;
    private LoadingView loadingView;

    public static CircleMineFragment newInstance() {
        return new CircleMineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_circle_mine, container, false);
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getActivity());
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.circle_mine_pull_refresh_frame);
        {
            // Resistance 1.7 makes the pull stiffer, and ratio 1.2 means the pull must go past 1.2
            // times the header height; with setPullToRefresh(false), the refresh starts on release
            // rather than when that point is crossed.
            ptrFrameLayout.setResistance(1.7f);
            ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
            ptrFrameLayout.setDurationToClose(200);
            ptrFrameLayout.setDurationToCloseHeader(600);
            ptrFrameLayout.setPullToRefresh(false);
            ptrFrameLayout.setKeepHeaderWhenRefresh(true);
            ptrFrameLayout.disableWhenHorizontalMove(true);
            ptrFrameLayout.setHeaderView(header);
            // The classic header is both the header view and a UI handler, so it draws its own
            // pull, release and refreshing states.
            ptrFrameLayout.addPtrUIHandler(header);
            ptrFrameLayout.setPtrHandler(new PtrHandler() {
                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    refreshData();
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // Allows a pull only when the list is scrolled to its top, so dragging down
                    // mid-list scrolls instead of refreshing.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }
            });
        }

        initListView(rootView);

        loadingView = (LoadingView) rootView.findViewById(R.id.circle_mine_loading);
        // Retry goes through requestData, so it repeats the token check and refetches both lists.
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs at each start while the lists are not shown yet (a new view, or a load that onStop
        // cancelled), and for a refresh that onStop cancelled.
        if (loadingView.getVisibility() == View.VISIBLE || ptrFrameLayout.isRefreshing()) {
            requestData();
        }
    }

    private void initListView(View rootView) {
        circleListView = (ListView) rootView.findViewById(R.id.circle_mine_list_view);
        // The header must be added before configAdapter calls setAdapter, because older Android
        // versions reject addHeaderView once a ListView has an adapter.
        initHeaderView();
        configAdapter();
    }

    private void initHeaderView() {
        // Inflated with the list as parent but not attached, so it gets list-row layout params;
        // addHeaderView attaches it next.
        View listViewHeader = activity.getLayoutInflater().inflate(R.layout.listview_header_circle_mine, circleListView, false);
        circleListView.addHeaderView(listViewHeader);
        Button searchBtn = (Button) listViewHeader.findViewById(R.id.listview_header_circle_mine_search_btn);
        searchBtn.setText("搜索圈子");
        Button createBtn = (Button) listViewHeader.findViewById(R.id.listview_header_circle_mine_create_btn);
        createBtn.setText("创建圈子");
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("TYPE", SearchActivity.Type.Circle);
                DirectUtil.openSearchActivity(activity, bundle);
            }
        });
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the parent fragment, so this fragment must be hosted as a child of
                // CircleFragment, which supplies the categories the create screen is opened with.
                DirectUtil.openCircleCreateActivity(activity, ((CircleFragment)getParentFragment()).getCircleCategories());
            }
        });
    }

    private void configAdapter() {
        listAdapter = new CircleMineListAdapter(activity);
        // A row-button press sends a quit request for that circle's id while the activity's
        // loading dialog is shown.
        listAdapter.setListener(new CircleListAdapter.OnJoinBtnClickListener() {
            @Override
            public void onClick(String circleId, boolean isJoin) {
                activity.showLoadingDialog("退出圈子...");
                CircleQuitRequest request = new CircleQuitRequest(circleId, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        activity.hideLoadingDialog();
                        Toast.makeText(activity, "退出成功", Toast.LENGTH_SHORT).show();
                        // On success the list reloads from the server and the parent refreshes its
                        // other fragments, so they reflect the changed membership.
                        refreshData();
                        ((CircleFragment)getParentFragment()).refreshFragmentsExceptMine();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        activity.hideLoadingDialog();
                        // The dialog is hidden on both outcomes; on failure the list is left as it
                        // was.
                        Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                // Tagged so onStop can cancel a quit still in flight, in which case Volley
                // delivers neither callback.
                request.setTag(TAG);
                engine.addToRequestQueue(request);
            }
        });
        circleListView.setAdapter(listAdapter);
        // The listener is a field initialised at construction, so it already exists when
        // onCreateView reaches this line.
        circleListView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header views, so the header count is subtracted to get the
            // adapter index; with the single search/create header, tapping the first circle gives
            // position 1 and index 0.
            Circle circle = (Circle) listAdapter.getItem(position - circleListView.getHeaderViewsCount());
            if (circle != null) {
                DirectUtil.openCirclePostListActivity(activity, circle);
            }
        }
    };

    @Override
    public void refreshData() {
        requestData();
    }

    private void requestData() {
        // With no account token nothing is sent, and the loading view takes the list's place until
        // a later call finds a token.
        if (StringUtil.isEmpty(AccountUtil.getToken())) {
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            circleListView.setVisibility(View.GONE);
        } else {
            // Otherwise the loading view is refreshed with false before the fetch chain starts;
            // errors and successful responses later refresh it with true.
            loadingView.refreshLoadingView(false);
            requestCreateData();
        }

    }

    private void requestCreateData() {
        // Fetches the created circles (true flag) with the arguments "1" and "255". This request
        // takes two success listeners: the first is applied only when no pull-to-refresh is
        // running, and the second always applies its data, starts the joined fetch and closes the
        // refresh header.
        CircleMineRequest createCircleRequest = new CircleMineRequest(db, true, "1", "255", new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                // During a pull-to-refresh this listener's data is skipped, so the list stays
                // unchanged until the second listener delivers.
                if (!ptrFrameLayout.isRefreshing())
                    configListView(response, true);
            }
        }, new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                configListView(response, true);
                // The joined list is requested only after the created list answers, so the two
                // loads run in sequence and never in parallel.
                requestJoinData();
                if (ptrFrameLayout.isRefreshing())
                    ptrFrameLayout.refreshComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed created fetch still moves on to the joined fetch, so one failing list
                // does not block the other; the joined request then closes any running refresh.
                requestJoinData();
                loadingView.refreshLoadingView(true);
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        createCircleRequest.setTag(TAG);
        engine.addToRequestQueue(createCircleRequest);
    }

    private void requestJoinData() {
        // Same shape as the created fetch, but with false for the circles the user joined; it is
        // the last step of the chain.
        CircleMineRequest joinCircleRequest = new CircleMineRequest(db, false, "1", "255", new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                if (!ptrFrameLayout.isRefreshing())
                    configListView(response, false);
            }
        }, new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                configListView(response, false);
                if (ptrFrameLayout.isRefreshing())
                    ptrFrameLayout.refreshComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.refreshLoadingView(true);
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                // Closing the refresh here as well keeps the header from staying open when the
                // last request of the chain fails.
                if (ptrFrameLayout.isRefreshing())
                    ptrFrameLayout.refreshComplete();
            }
        });
        joinCircleRequest.setTag(TAG);
        engine.addToRequestQueue(joinCircleRequest);
    }

    private void configListView(DBasePageModel result, boolean isCreate) {
        // A null response is only logged, leaving the list, loading view and refresh state as they
        // were.
        if (result == null) {
            DebugFlag.print(TAG, isCreate + " circles return null");
        } else {
            if (isCreate) {
                // An unavailable result clears that half of the adapter, so circles from an
                // earlier load do not linger.
                if (result.isAvailable()) {
                    listAdapter.setCreateData(result.getList());
                } else {
                    listAdapter.clearCreateData();
                }
            } else {
                if (result.isAvailable()) {
                    listAdapter.setJoinData(result.getList());
                } else {
                    listAdapter.clearJoinData();
                }
            }
            listAdapter.notifyDataSetChanged();
            // Any non-null response, even one that cleared data, shows the list, hides the loading
            // view and enables pull-to-refresh.
            circleListView.setVisibility(View.VISIBLE);
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.GONE);
            ptrFrameLayout.setEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag drops every pending request along with its callbacks, so none of them
        // touches the views after stop; onStart then reloads if a load or refresh was cut off.
        engine.cancel(TAG);
    }

}
