/*
 * Posts a new thread to a board as a multipart form, optionally as a reward question with a price
 * and with attached images. The multipart entity is built lazily on the first getBody call and
 * cached in entity. getBodyContentType reads the boundary-bearing content type from that same
 * entity, so it depends on getBody having run first. On a successful reply the listener gets null
 * rather than any response data.
 */
package com.evnetor.network.request;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;
import com.evnetor.utils.AccountUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

/**
 * 新发表帖子请求
 */
public class PostNewRequest extends DBaseRequest {

    private static final String TAG = PostNewRequest.class.toString();

    private String parentId;//版块id
    private String title;   //帖子标题
    private String message;
    private boolean isQAA; // 是否为悬赏问答
    private String price; // 悬赏金额
    private ArrayList<Uri> images; // 图片地址

    /**
     * Null until the first getBody call builds it. After that, later getBody and
     * getBodyContentType calls reuse it.
     */
    private HttpEntity entity;

    public PostNewRequest(String parentId, String title, String message, boolean isQAA, String price, ArrayList<Uri> images, Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.parentId = parentId;
        this.title = title;
        this.message = message;
        this.price = price;
        this.isQAA = isQAA;
        this.images = images;
    }

    private void buildMultipartEntity() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // RFC6532 mode lets part headers carry UTF-8 text, such as non-ASCII file names.
        builder.setMode(HttpMultipartMode.RFC6532);
        builder.addTextBody("mod", "post");
        builder.addTextBody("do", "newthread");

        // A reward question adds special=3 and rewardprice; price is sent exactly as given, with
        // no checks here.
        if (isQAA) {
            builder.addTextBody("special", "3"); // 悬赏贴id为3
            builder.addTextBody("rewardprice", price); // 悬赏金额
        }

        String token = AccountUtil.getToken();
        // The token and the board id are each sent only when non-empty, while subject and message
        // are always added.
        if (!StringUtil.isEmpty(token)) {
            builder.addTextBody("token", token);
        }
        if (!StringUtil.isEmpty(parentId)) {
            builder.addTextBody("fid", parentId);
        }
        // Subject and message go out as explicit UTF-8 text parts, so non-ASCII titles and bodies
        // keep their characters.
        ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);
        builder.addPart("subject", new StringBody(title, contentType));
        builder.addPart("message", new StringBody(message, contentType));
        if (images != null && !images.isEmpty()) {
            for (Uri uri : images) {
                // The part name comes from the URI's first index in the list: image0, image1 and
                // so on. A URI listed twice gets the same name both times.
                String tag = "image" + images.indexOf(uri);
                // 图片可能过大，需要压缩
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The file is decoded synchronously on the calling thread and re-encoded as JPEG
                // at quality 20 out of 100, which shrinks large photos before upload.
                ImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(uri.getPath())).compress(Bitmap.CompressFormat.JPEG, 20, baos);
                ContentBody imageBody = new ByteArrayBody(baos.toByteArray(), ContentType.create("image/jpeg"), tag + ".jpg");
                builder.addPart(tag, imageBody);
            }
        }

        entity = builder.build();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The entity is built only on the first call; later calls write the same entity again.
            if (entity == null) {
                buildMultipartEntity();
            }
            entity.writeTo(bos);
        } catch (IOException e) {
            // On IOException only a log line is written, and whatever bytes reached the stream so
            // far are returned.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        // Takes the multipart type, including its boundary, from the entity built in getBody; the
        // boundary must match the body bytes.
        return entity.getContentType().getValue();
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        // Only a successful base model reaches the listener, with null as the value; otherwise
        // nothing is called here.
        if (baseModel.isSuccess()) {
            listener.onResponse(null);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any other request, so no ordering is imposed.
        return 0;
    }
}
