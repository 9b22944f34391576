/*
 * Shows the posts of one circle, passed in the intent, as a paged list with a banner header,
 * pull-to-refresh and a load-more footer. requestData asks for page currentPage with 10 items per
 * page and reads shared state to decide how to use the reply. currentPage is reset to 1 by a
 * refresh, raised by load-more and lowered again when a load-more fails. The request takes two
 * success listeners: the first fills the list only for page 1 outside a manual refresh. The second
 * either replaces or appends rows depending on whether a load-more is running. onStop cancels the
 * tagged request, and onRestart sends it again if a load was cut off.
 */
package com.evnetor.circle.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.circle.adapters.CirclePostListAdapter;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.common.activity.SearchActivity;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Circle;
import com.evnetor.network.model.CirclePost;
import com.evnetor.network.request.CirclePostListRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.DisplayUtil;

public class CirclePostListActivity extends BaseActivity {
	private static final String TAG = CirclePostListActivity.class.toString();
	
	/** 传进来的是Circle实体 */
	public static final String KEY_CIRCLE = "CIRCLE";
	
	private Circle circle;
	
	private PtrFrameLayout ptrFrameLayout;
	private LoadMoreListView circlePostListView;
	private LoadingView loadingView;
	
	private CirclePostListAdapter listAdapter;
	
	/**
	 * Page number sent with the next request; starts at 1 and stays in step with the pages already
	 * shown.
	 */
	private int currentPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_post_list);
		
		initTopDefault(true);
		
		circle = (Circle) getIntent().getSerializableExtra(KEY_CIRCLE);
		
		toolbarTitle.setText(circle.getTitle());
		
		final PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
		ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.circle_post_list_activity_pull_refresh_frame);
		
		// Pull-to-refresh tuning: the header must be pulled to 1.2 times its height to refresh,
		// and it stays visible while the refresh runs.
		ptrFrameLayout.setResistance(1.7f);
		ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrameLayout.setDurationToClose(200);
		ptrFrameLayout.setDurationToCloseHeader(600);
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
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		
		circlePostListView = (LoadMoreListView) findViewById(R.id.circle_post_list_activity_list_view);
		
		ImageView banner = new ImageView(this);
		banner.setImageResource(R.drawable.ph_circle_banner);
		int width = DisplayUtil.getScreenWidth(this);
		// Banner height keeps a 730:150 ratio to the screen width; for example, a width of 1080
		// gives 1080 * 150 / 730 = 221 with integer division.
		ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(width, width * 150 / 730);
		banner.setLayoutParams(layoutParams);
		
		ImageLoader.getInstance().displayImage(circle.getBanner(), banner);
		circlePostListView.addHeaderView(banner);
		
		loadingView = (LoadingView) findViewById(R.id.circle_post_list_activity_loading);
		loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
			@Override
			public void onRetry(View v) {
				// Retry simply re-sends the request for the current page.
				requestData();
			}
		});
		
		requestData();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Sends again a first load, refresh or load-more that onStop cancelled.
		if (listAdapter == null || ptrFrameLayout.isRefreshing() || circlePostListView.isLoadingMore()) {
			requestData();
		}
	}
	
	@Override
	protected void refreshData() {
		// Pull-to-refresh starts again from the first page; the reply then replaces the list in
		// the second success listener.
		currentPage = 1;
		requestData();
	}
	
	private void requestData() {
		// The loading view gets false at the start of each request and true on failure.
		loadingView.refreshLoadingView(false);
		
		CirclePostListRequest request = new CirclePostListRequest(db, circle.getCircleId(), String.valueOf(currentPage), "10", 
				new Response.Listener<DBasePageModel>() {
					@Override
					public void onResponse(DBasePageModel response) {
						if (currentPage == 1 
								&& !ptrFrameLayout.isRefreshing()) {//手动刷新时由下一个回调设置listview的数据
							configListView(response);
						}
					}
				}, new Response.Listener<DBasePageModel>() {
					@Override
					public void onResponse(DBasePageModel response) {
						// With no load-more running, the reply replaces the whole list, whether it
						// comes from the first load or from a refresh.
						if (!circlePostListView.isLoadingMore()) {
							configListView(response);
							
							if (ptrFrameLayout.isRefreshing()) {
								ptrFrameLayout.refreshComplete();
							}
							
							// The hasOnLoadMoreListener check keeps the listener from being added
							// twice. After a refresh it is added back if it was removed when the
							// last page was reached.
							if (!response.isLast() 
									&& !circlePostListView.hasOnLoadMoreListener()) {
								circlePostListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
									@Override
									public void onLoadMore() {
										// The page is raised before sending, and a failure lowers
										// it again, so a retry asks for the same page.
										currentPage++;
										requestData();
									}
								});
							}
						}else{
							appendListView(response);//listview表尾的加载更多旋转框也会在这个回调函数中调用circlePostListView.onLoadMoreComplete()方法让它失效
							
							if (response.isLast()) {
								circlePostListView.removeOnLoadMoreListener();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingView.refreshLoadingView(true);
						Toast.makeText(CirclePostListActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						if (ptrFrameLayout.isRefreshing()) {
							ptrFrameLayout.refreshComplete();
						}
						if (circlePostListView.isLoadingMore()) {
							// This undoes the increment from onLoadMore; for example, if page 3
							// fails, currentPage goes back to 2, so the next load-more asks for
							// page 3 again.
							currentPage--;
							circlePostListView.onLoadMoreComplete();
						}
					}
				});
		
		request.setTag(TAG);
		
		engine.addToRequestQueue(request);
	}

	/**
	 * The adapter is created on the first usable reply and only refilled after that, so the item
	 * click listener is set once. A null or unavailable reply leaves the rows as they were and
	 * puts the loading view in its failure state.
	 */
	private void configListView(DBasePageModel result) {
		if (result != null 
				&& result.isAvailable()) {
			if (listAdapter == null) {
				listAdapter = new CirclePostListAdapter(this, result.getList());
				circlePostListView.setAdapter(listAdapter);
				circlePostListView.setOnItemClickListener(itemClickListener);
			} else {
				listAdapter.updateData(result.getList());
				listAdapter.notifyDataSetChanged();
			}
			
			loadingView.setVisibility(View.GONE);
			// Pull-to-refresh is enabled only after the first page has been shown.
			ptrFrameLayout.setEnabled(true);
		}else{
			DebugFlag.print(TAG, "circlePostList return null");
			loadingView.refreshLoadingView(true);
		}
	}
	
	/**
	 * Expects listAdapter to exist already, since load-more is only offered after the first page
	 * was configured. An unusable reply rolls the page back and closes the footer spinner.
	 */
	private void appendListView(DBasePageModel result) {
		if (result != null 
				&& result.isAvailable()) {
			listAdapter.addData(result.getList());
			listAdapter.notifyDataSetChanged();
			
			circlePostListView.onLoadMoreComplete();
		} else {
			DebugFlag.print(TAG, "moreCirclesPost return null");
			currentPage--;
			circlePostListView.onLoadMoreComplete();
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
			// The banner header occupies the first raw positions; with one header, raw 0 is the
			// banner and gives -1, which is ignored, while raw 3 maps to adapter item 2.
			int position = rawPosition - circlePostListView.getHeaderViewsCount();
			if (position < 0) {
				return;
			}
			
			CirclePost item = (CirclePost) listAdapter.getItem(position);
			if (item != null) {
				DirectUtil.openPostDetailActivity(CirclePostListActivity.this, item.getPostId(), item.getTitle());
			}
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling here can interrupt a refresh or load-more; onRestart checks those states and
		// sends the request again.
		engine.cancel(TAG);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_circle_post_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		if (id == R.id.action_new_post) {
			// Opens the post editor in New mode for this circle.
			DirectUtil.openPostSendActivity(this, PostSendActivity.Type.New, circle.getCircleId(), false);
		}else if (id == R.id.action_search) {
			Bundle bundle = new Bundle();
			// The search screen reads these keys to search posts inside this circle and to show
			// its title.
			bundle.putSerializable("TYPE", SearchActivity.Type.Post);
			bundle.putString("PARENT_ID", circle.getCircleId());
			bundle.putString("TITLE", circle.getTitle());
			
			DirectUtil.openSearchActivity(this, bundle);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
