/*
 * Uploads a user's photo as a multipart body to the URL_UC_SERVER endpoint and passes the decoded
 * base model straight to the listener. getBody builds the multipart entity on first use and writes
 * it out. getBodyContentType reads the content type from that same entity, so getBody must have
 * run first. The photo is read from its file path, re-encoded as JPEG and sent with the uid field.
 */
package com.evnetor.network.request;

import com.evnetor.network.ServerUrlList;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class PhotoUpdateRequest extends DBaseRequest {
    private static final String TAG = PhotoUpdateRequest.class.toString();

    private Uri photo;
    private String userId;

    private HttpEntity entity;

    public PhotoUpdateRequest(String userId, Uri photo, Response.Listener listener, Response.ErrorListener errorListener) {
        super(ServerUrlList.URL_UC_SERVER, "", listener, errorListener);
        this.userId = userId;
        this.photo = photo;
    }

    private void buildMultipartEntity() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // RFC6532 mode allows UTF-8 in part headers.
        builder.setMode(HttpMultipartMode.RFC6532);

        builder.addTextBody("uid", userId);

        // With a null photo, only the uid field is sent.
        if(photo != null) {
            String tag = "uploadedfile";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(photo.getPath())).compress(Bitmap.CompressFormat.JPEG, 20, baos);
            ContentBody imageBody = new ByteArrayBody(baos.toByteArray(), ContentType.create("image/jpeg"), tag + ".jpg");
            builder.addPart(tag, imageBody);
        }
        entity = builder.build();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Built once and kept, so repeated getBody calls reuse the entity and skip redoing the
            // image work.
            if (entity==null) {
                buildMultipartEntity();
            }
            entity.writeTo(bos);
        } catch (IOException e) {
            // On IOException only a log line is written, and whatever bytes were already written
            // are returned.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for every argument, so no ordering is defined.
        return 0;
    }
}
