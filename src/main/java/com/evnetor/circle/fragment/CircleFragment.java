/*
 * Hosts the circle tab. It loads the list of circle categories and shows one pager page per
 * category under sliding tabs, with refresh entry points that reach the child fragments.
 * requestData is sent from onStart until the pager has an adapter, and both success listeners pass
 * the list to configView. The refresh methods walk the child fragment manager and call refreshData
 * on the mine page, the category pages, or both; CircleCategoryFragment calls refreshMineFragment
 * after a join or quit.
 */
package com.evnetor.circle.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.circle.adapters.CirclePagerAdapter;
import com.evnetor.common.BaseFragment;
import com.evnetor.network.model.CircleCategory;
import com.evnetor.network.request.CircleCategoryRequest;
import com.evnetor.views.KindViewPager;
import com.evnetor.views.LoadingView;
import com.evnetor.views.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

import qc.utillibrary.DebugFlag;

public class CircleFragment extends BaseFragment {
    private static final String TAG = CircleFragment.class.toString();

    private SlidingTabLayout slidingTabLayout;

    private KindViewPager viewPager;

    private CirclePagerAdapter circlePagerAdapter;

    private ArrayList<CircleCategory> circleCategories;

    private LoadingView loadingView;

    /**
     * Returns the last non-empty category list that was loaded, or null before the first one.
     */
    public ArrayList<CircleCategory> getCircleCategories() {
        return circleCategories;
    }

    public static CircleFragment newInstance() {
        return new CircleFragment();
    }

    public CircleFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_circle, container, false);

        MainApplication.configStatusBar(activity, rootView);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.common_toolbar);
        TextView titleView = (TextView) toolbar.findViewById(R.id.common_toolbar_title);
        titleView.setText(R.string.tab_circle);

        slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.circle_fragment_tab);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.main_color));

        viewPager = (KindViewPager) rootView.findViewById(R.id.circle_fragment_viewpager);

        loadingView = (LoadingView) rootView.findViewById(R.id.circle_loading);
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
        // Asks for the categories at every start until the pager has pages, so a request that
        // onStop cancelled is sent again.
        if (viewPager.getAdapter() == null) {
            requestData();
        }
    }

    private void requestData() {
        // Puts the loading view in its non-error state. A failed request or empty list sets it
        // back with true, where its retry action calls requestData again.
        loadingView.refreshLoadingView(false);

        // Both success listeners do the same thing, so whichever one delivers a list sets up the
        // tabs.
        CircleCategoryRequest request = new CircleCategoryRequest(db, new Response.Listener<ArrayList<CircleCategory>>() {

            @Override
            public void onResponse(ArrayList<CircleCategory> response) {
                configView(response);
            }
        }, new Response.Listener<ArrayList<CircleCategory>>() {

            @Override
            public void onResponse(ArrayList<CircleCategory> response) {
                configView(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.refreshLoadingView(true);
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    private void configView(ArrayList<CircleCategory> result) {
        // An empty list is treated like a failure, because there would be no tab to show.
        if (result == null || result.isEmpty()) {
            DebugFlag.print(TAG, "circle category return null");
            loadingView.refreshLoadingView(true);
        }
        else {
            circleCategories = result;
            // A new view's pager has no adapter yet, though the fragment may keep an earlier one.
            if (viewPager.getAdapter() == null) {
                circlePagerAdapter = new CirclePagerAdapter(getChildFragmentManager(), result);
                // Keeps every category page alive off screen, so the child fragments stay in the
                // child fragment manager where the refresh methods find them. With 5 categories,
                // each page keeps up to 5 neighbours on each side, so none is destroyed.
                viewPager.setOffscreenPageLimit(result.size());
                viewPager.setAdapter(circlePagerAdapter);
            }
            else {
                circlePagerAdapter.setCircleCategories(result);
                circlePagerAdapter.notifyDataSetChanged();
            }
            // The tabs are rebound after each load so they match the new category list.
            slidingTabLayout.setViewPager(viewPager);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshData() {
        // getFragments can return null or hold null entries. Null entries fail both instanceof
        // tests and are skipped.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null && !childFragments.isEmpty()) {
            for (Fragment fragment : childFragments) {
                if (fragment instanceof CircleMineFragment) {
                    ((CircleMineFragment) fragment).refreshData();
                }
                else if (fragment instanceof CircleCategoryFragment) {
                    ((CircleCategoryFragment) fragment).refreshData();
                }
            }
        }
    }

    /**
     * Only the mine page is refreshed.
     */
    public void refreshMineFragment() {
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null && !childFragments.isEmpty()) {
            for (Fragment fragment : childFragments) {
                if (fragment instanceof CircleMineFragment) {
                    ((CircleMineFragment) fragment).refreshData();
                }
            }
        }
    }

    /**
     * Refreshes every category page and skips the mine page.
     */
    public void refreshFragmentsExceptMine() {
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null && !childFragments.isEmpty()) {
            for (Fragment fragment : childFragments) {
                // Anything that is not a category page is skipped, including the mine page and
                // null entries.
                if (!(fragment instanceof CircleCategoryFragment)) {
                    continue;
                }
                else {
                    ((CircleCategoryFragment) fragment).refreshData();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the category request tagged TAG; onStart sends it again if no pager adapter has
        // been set.
        engine.cancel(TAG);
    }

}
