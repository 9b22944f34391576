/*
 * Lets the user compose a new post, a reply or a feedback message, attach images, and send it to
 * the server. onCreate reads the mode, parent id and QAA flag from the launching Intent and shows
 * or hides the title and price inputs to match. The image grid adapter asks for images through a
 * listener that opens the picker, and onActivityResult adds the chosen URIs back to the adapter.
 * The send menu item validates the inputs, then queues a Volley request whose success callback
 * closes the screen and whose error callback shows a toast.
 */
package com.evnetor.common.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.adapter.PostSendImageGridViewAdapter;
import com.evnetor.network.request.PostNewRequest;
import com.evnetor.network.request.PostReplyRequest;

import java.util.ArrayList;

import nl.changer.polypicker.Config;
import nl.changer.polypicker.ImagePickerActivity;

import qc.utillibrary.StringUtil;

public class PostSendActivity extends BaseActivity {
    /**
     * Class.toString() yields "class " plus the full class name; the value serves as both the log
     * tag and the request tag that onDestroy cancels by.
     */
    private static final String TAG = PostSendActivity.class.toString();

    public static final String KEY_TYPE = "TYPE";
    public static final String KEY_PARENT_ID = "PARENT_ID";
    public static final String KEY_IS_QAA = "IS_QAA";

    public static final int INTENT_REQUEST_CODE = 10;
    public static final int INTENT_RESULT_CODE_NEW = 1;
    public static final int INTENT_RESULT_CODE_REPLY = 2;

    /**
     * Picker request code, matched in onActivityResult so that results for other request codes are
     * ignored.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 110;

    /**
     * Chooses the screen title, which inputs are shown and which request is sent; Feedback reuses
     * the new-post request with a fixed price of 0.
     */
    public enum Type {
        New,
        Reply,
        Feedback
    }

    private Type type;
    private String parentId;

    private EditText inputTitle;
    private EditText inputMessage;

    private View priceView;
    private EditText inputPrice;

    /**
     * Read once in onCreate; when true in New mode, a price is required and sent with the post.
     */
    private boolean isQAA;

    private PostSendImageGridViewAdapter adapter;

    /**
     * The selection limit is MAX_SIZE minus (adapter count minus one); for example, with a count
     * of 3 the picker allows MAX_SIZE - 2 more images.
     */
    private PostSendImageGridViewAdapter.OnPickImageActionListener pickImageActionListener = new PostSendImageGridViewAdapter.OnPickImageActionListener() {
        @Override
        public void onPickImageAction() {
            Intent intent = new Intent(PostSendActivity.this, ImagePickerActivity.class);
            Config config = new Config.Builder()
                    .setTabBackgroundColor(R.color.white)    // set tab background color.
                    .setTabSelectionIndicatorColor(R.color.main_color)
                    .setCameraButtonColor(R.color.main_color)
                    .setSelectionLimit(PostSendImageGridViewAdapter.MAX_SIZE - (adapter.getCount() - 1))    //max images can be selected
                    .build();
            // The config is set statically on the picker class before the picker starts, so the
            // picker can read it when it opens.
            ImagePickerActivity.setConfig(config);
            startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_send);

        initTopDefault(true);

        // Init data from intent start.
        type = (Type) getIntent().getSerializableExtra(KEY_TYPE);
        // Passed unchanged to both request types, including new posts and feedback.
        parentId = getIntent().getStringExtra(KEY_PARENT_ID);
        isQAA = getIntent().getBooleanExtra(KEY_IS_QAA, false); // If is qaa the price view will be visible.
        // Init data from intent end.

        if (null != toolbarTitle) {
            // If the Intent carries no type, none of these branches match and the toolbar keeps
            // its layout title; the send handler likewise sends nothing in that case.
            if (type == Type.New) {
                toolbarTitle.setText("发布");
            } else if (type == Type.Reply) {
                toolbarTitle.setText("回复");
            } else if (type == Type.Feedback) {
                toolbarTitle.setText("意见反馈");
            }
        }

        inputTitle = (EditText) this.findViewById(R.id.post_send_activity_input_title);
        inputMessage = (EditText) this.findViewById(R.id.post_send_activity_input_message);

        GridView imageGridView = (GridView) this.findViewById(R.id.post_send_activity_grid_view_image);
        adapter = new PostSendImageGridViewAdapter(this, pickImageActionListener);
        imageGridView.setAdapter(adapter);

        // Hiding the title is what lets replies pass validation without a title, because the send
        // check only requires a title while the field is visible.
        if (type == Type.Reply) {
            inputTitle.setVisibility(View.GONE);
        }

        priceView = this.findViewById(R.id.post_send_activity_price);
        inputPrice = (EditText) this.findViewById(R.id.post_send_activity_input_price);

        // The price row appears only for a new QAA post, which matches the only branch that reads
        // the price.
        if (type == Type.New && isQAA) {
            priceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_post_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so that a handled send reports the event as consumed, even when
        // validation stops it early.
        boolean result = true;

        if (item.getItemId() == R.id.action_send) {
            String title = inputTitle.getText().toString();
            String message = inputMessage.getText().toString();
            String priceStr = inputPrice.getText().toString();

            // Checks run in order: title (only if visible), then message, then the QAA price; the
            // first failure shows its toast and sends nothing.
            if (inputTitle.getVisibility() == View.VISIBLE && StringUtil.isEmpty(title)) {
                Toast.makeText(this, "请输入标题", Toast.LENGTH_SHORT).show();
            } else if (StringUtil.isEmpty(message)) {
                Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            } else {
                if (type == Type.New) {
                    // Stays 0 unless this is a QAA post, so non-QAA posts send "0" as the price.
                    int price = 0;

                    if (isQAA) {
                        if (StringUtil.isEmpty(priceStr)) {
                            Toast.makeText(this, "请输入悬赏金额", Toast.LENGTH_SHORT).show();
                            return true;
                        } else {
                            try {
                                // Input such as "abc", or a number beyond int range like
                                // "99999999999", throws; the handler shows a toast and returns
                                // without sending.
                                price = Integer.parseInt(priceStr);
                            } catch (NumberFormatException e) {
                                Toast.makeText(this, "请输入有效的悬赏金额", Toast.LENGTH_SHORT).show();
                                return true;
                            }
                        }
                    }

                    // Every success and error callback hides this dialog again.
                    showLoadingDialog("正在发布...");
                    PostNewRequest request = new PostNewRequest(this.parentId, title, message, isQAA, String.valueOf(price), adapter.getData(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            hideLoadingDialog();
                            // The launching screen receives INTENT_RESULT_CODE_NEW, which tells it
                            // apart from a reply, and then this screen closes.
                            setResult(INTENT_RESULT_CODE_NEW);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideLoadingDialog();
                            // On error the screen stays open with the inputs intact, so the user
                            // can press send again.
                            Toast.makeText(PostSendActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Tagging with TAG lets onDestroy cancel this request. A cancelled request
                    // delivers neither callback, so no dialog or finish() runs on a closed screen.
                    request.setTag(TAG);
                    engine.addToRequestQueue(request);
                } else if (type == Type.Reply) {
                    showLoadingDialog("正在回复...");
                    // Replies send only the parent id, message and images, with no title or price.
                    PostReplyRequest request = new PostReplyRequest(this.parentId, message, adapter.getData(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            hideLoadingDialog();
                            setResult(INTENT_RESULT_CODE_REPLY);
                            finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideLoadingDialog();
                            Toast.makeText(PostSendActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    request.setTag(TAG);
                    engine.addToRequestQueue(request);
                } else if (type == Type.Feedback) {
                    showLoadingDialog("正在发送反馈意见...");
                    // The price is fixed at "0" and isQAA is passed as given. No setResult is
                    // called here, so the caller gets the default RESULT_CANCELED when the screen
                    // finishes.
                    PostNewRequest request = new PostNewRequest(this.parentId, title, message, isQAA, String.valueOf(0), adapter.getData(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            hideLoadingDialog();
                            Toast.makeText(PostSendActivity.this, "感谢您的反馈！", Toast.LENGTH_SHORT).show();
                            PostSendActivity.this.finish();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideLoadingDialog();
                            Toast.makeText(PostSendActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    request.setTag(TAG);
                    engine.addToRequestQueue(request);
                }
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel all requests.
        engine.cancel(TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A picker closed without a selection returns a result other than RESULT_OK and changes
        // nothing.
        if (resultCode == RESULT_OK && requestCode == INTENT_REQUEST_GET_IMAGES) {
            // The extra key must match the one the picker library writes; a missing extra returns
            // null and nothing is added.
            Parcelable[] parcelableUris = intent.getParcelableArrayExtra("nl.changer.changer.nl.polypicker.extra.selected_image_uris");

            if (parcelableUris == null) {
                return;
            }

            //Java doesn't allow array casting, this is a little hack
            Uri[] uris = new Uri[parcelableUris.length];
            // System.arraycopy checks each element at runtime and throws ArrayStoreException if
            // any element is not a Uri, which a direct array cast could not do.
            System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

            if (uris.length > 0) {
                ArrayList<Uri> imageList = new ArrayList<>();

                for (Uri uri : uris) {
                    Log.i(TAG, " uri: " + uri);
                    imageList.add(uri);
                }

                if (!imageList.isEmpty()) {
                    // The new URIs are added to the images already in the adapter, which is why
                    // the picker limit is based on the current count.
                    adapter.addData(imageList);
                    // Invalidating the data set makes the grid redraw with the new images.
                    adapter.notifyDataSetInvalidated();
                }
           }
        }
    }
}
