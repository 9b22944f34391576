/*
 * Shows a form for creating a circle: the user picks a category from a spinner filled with the
 * list passed in the launching intent, then enters a name and a description. The create menu
 * action checks that both text fields are non-empty, shows a loading dialog and queues a
 * CircleCreateRequest on the shared engine under this class's TAG. On success the activity sets a
 * success result code and goes back; on failure it shows the error message. onStop cancels any
 * request still pending under TAG.
 */
package com.evnetor.circle.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.circle.adapters.CircleCategorySpinnerAdapter;
import com.evnetor.common.BaseActivity;
import com.evnetor.network.model.CircleCategory;
import com.evnetor.network.request.CircleCreateRequest;

import java.util.ArrayList;

import qc.utillibrary.StringUtil;

public class CircleCreateActivity extends BaseActivity {
	private static final String TAG = CircleCreateActivity.class.toString();
	
	/**
	 * Intent extra key; the caller puts an ArrayList of CircleCategory under it, and onCreate
	 * casts it back and hands it to the spinner adapter.
	 */
	public static final String KEY_CIRCLE_CATEGORY = "CIRCLE_CATEGORY";
	/**
	 * Passed to setResult once the server accepts the new circle, so the launching screen can tell
	 * creation succeeded.
	 */
	public static final int INTENT_RESULT_CODE_SUCCESS = 1;
	public static final int INTENT_REQUEST_CODE = 88;
	
	/**
	 * Category last chosen in the spinner; the selection listener writes it and the create action
	 * reads its id for the request.
	 */
	private CircleCategory circleCategory;
	
	private EditText nameInput;
	private EditText descriptionInput;
	
	private CircleCategorySpinnerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_create);
		
		ArrayList<CircleCategory> data = (ArrayList<CircleCategory>) getIntent().getSerializableExtra(KEY_CIRCLE_CATEGORY);
		
		initTopDefault(true);
		toolbarTitle.setText("创建圈子");
		
		Spinner circleCategorySpinner = (Spinner)findViewById(R.id.circle_create_activity_category_spinner);
		adapter = new CircleCategorySpinnerAdapter(this, data);
		circleCategorySpinner.setAdapter(adapter);
		circleCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item at the chosen position becomes the category sent when the user
				// taps create.
				circleCategory = (CircleCategory) adapter.getItem(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		nameInput = (EditText) findViewById(R.id.circle_create_activity_circle_name_input);
		descriptionInput = (EditText) findViewById(R.id.circle_create_activity_circle_description_input);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_circle_create, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		int id = item.getItemId();
		
		// Each failed check shows a toast and returns true, so the menu event is consumed and no
		// request is sent.
		if(id == R.id.action_create) {
			if (StringUtil.isEmpty(nameInput.getText().toString())) {
				Toast.makeText(CircleCreateActivity.this, "请输入圈子名称", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			if (StringUtil.isEmpty(descriptionInput.getText().toString())) {
				Toast.makeText(CircleCreateActivity.this, "请输入圈子简介", Toast.LENGTH_SHORT).show();
				return true;
			}
			
			// Both the success and the error listener hide this dialog again.
			showLoadingDialog("正在创建圈子...");
			
			CircleCreateRequest request = new CircleCreateRequest(circleCategory.getCategoryId(), nameInput.getText().toString(), descriptionInput.getText().toString(), 
					new Response.Listener() {
						@Override
						public void onResponse(Object response) {
							hideLoadingDialog();
							Toast.makeText(CircleCreateActivity.this, "创建成功", Toast.LENGTH_SHORT).show();
							// The result is set before onBackPressed finishes the activity, so it
							// reaches the caller with the finish.
							setResult(CircleCreateActivity.INTENT_RESULT_CODE_SUCCESS);
							onBackPressed();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideLoadingDialog();
							Toast.makeText(CircleCreateActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						}
					});
			
			// The tag lets onStop cancel this request if the screen stops before the reply
			// arrives.
			request.setTag(TAG);
			
			engine.addToRequestQueue(request);
			

			return true;
			
		}else{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		engine.cancel(TAG);
	}
}
