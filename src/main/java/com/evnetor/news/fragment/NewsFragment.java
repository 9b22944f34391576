/*
 * Hosts the news home screen: a toolbar with a search action above sliding tabs and a pager with
 * one page per news category. Categories are fetched in onStart until the pager has an adapter.
 * Any non-empty result builds or refreshes the pager adapter and binds the tab strip to it. onStop
 * cancels the pending request by tag, so the next start asks again.
 */
package com.evnetor.news.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.common.activity.SearchActivity;
import com.evnetor.network.model.NewsCategory;
import com.evnetor.network.request.NewsCategoryRequest;
import com.evnetor.news.adapters.NewsPagerAdapter;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.KindViewPager;
import com.evnetor.views.LoadingView;
import com.evnetor.views.SlidingTabLayout;

import java.util.ArrayList;

import qc.utillibrary.DebugFlag;

public class NewsFragment extends BaseFragment {

    private static final String TAG = NewsFragment.class.toString();

    private SlidingTabLayout slidingTabLayout;
    private KindViewPager viewPager;
    private LoadingView loadingView;
    private NewsPagerAdapter newsPagerAdapter;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_news, container,
                false);
        MainApplication.configStatusBar(getActivity(), rootView);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.common_toolbar);
        toolbar.inflateMenu(R.menu.menu_news);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_search) {
                    Bundle bundle = new Bundle();
                    // Tells the search screen to search news, passed under the "TYPE" key.
                    bundle.putSerializable("TYPE", SearchActivity.Type.News);
                    DirectUtil.openSearchActivity(activity, bundle);
                }
                // Every menu click is reported as handled, including items other than search.
                return true;
            }
        });
        ((TextView)toolbar.findViewById(R.id.common_toolbar_title)).setText("推荐阅读");

        this.slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.news_fragment_tab);
        this.viewPager = (KindViewPager) rootView.findViewById(R.id.news_fragment_viewpager);

        this.loadingView = (LoadingView) rootView.findViewById(R.id.news_loading);

        slidingTabLayout.setSelectedIndicatorColors(activity
                .color(R.color.main_color));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for the categories at every start until the pager has pages, so a request that
        // onStop cancelled is sent again.
        if (viewPager.getAdapter() != null) {
            return;
        }
        loadingView.refreshLoadingView(false);
        // Both success listeners go to configView, so either delivery of the category list builds
        // the pages.
        NewsCategoryRequest request = new NewsCategoryRequest(this.db, new Response.Listener<ArrayList<NewsCategory>>() {
            @Override
            public void onResponse(ArrayList<NewsCategory> response) {
                configView(response);
            }
        }, new Response.Listener<ArrayList<NewsCategory>>() {
            @Override
            public void onResponse(ArrayList<NewsCategory> response) {
                configView(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed fetch leaves the adapter null, so the next onStart requests the
                // categories again.
                loadingView.refreshLoadingView(true);
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        this.engine.addToRequestQueue(request);
    }

    private void configView(ArrayList<NewsCategory> result) {
        // An empty list is treated like a failed one: no pages are built and the loading view gets
        // the error state.
        if (result != null && !result.isEmpty()) {
            // The adapter is created once per view; later results replace its categories in place.
            if (viewPager.getAdapter() == null) {
                newsPagerAdapter = new NewsPagerAdapter(getChildFragmentManager(), result);
                // The off-screen limit equals the category count, so every category page stays
                // alive when the user swipes; with 5 categories no page is destroyed.
                viewPager.setOffscreenPageLimit(result.size());
                viewPager.setAdapter(newsPagerAdapter);
            } else {
                newsPagerAdapter.setNewsCategories(result);
                newsPagerAdapter.notifyDataSetChanged();
            }
            // The tabs are rebound on every result, so their titles follow the adapter's current
            // categories.
            slidingTabLayout.setViewPager(viewPager);
            loadingView.setVisibility(View.GONE);
        } else {
            DebugFlag.print(TAG, "news category return null");
            loadingView.refreshLoadingView(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the category request so its callback does not touch views after stop; onStart
        // re-sends it while the pager has no adapter.
        engine.cancel(TAG);
    }
}
