/*
 * Marks one post as the best answer of a reward-question thread. It sends mod=thread and
 * do=bestanswer, with the thread id as tid and positionId as pid. The base model is handed to the
 * listener whatever its success state, leaving the caller to read the outcome.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

/**
 * 选择最佳答案
 */
// 用于设置悬赏问答贴的最佳答案
public class QaaBestAnswerRequest extends DBaseRequest {

    private static final String TAG = QaaBestAnswerRequest.class.toString();

    private String parentId;//帖子id
    private String positionId; //楼层id

    public QaaBestAnswerRequest(String parentId, String positionId, Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.parentId = parentId;
        this.positionId = positionId;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        this.params.put("mod", "thread");
        this.params.put("do", "bestanswer");
        this.params.put("tid", parentId);
        this.params.put("pid", positionId);

        // Base parameters are added after these keys, and the value super.getParams() returns is
        // not used.
        super.getParams();

        return this.params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any other request, so no ordering is imposed.
        return 0;
    }
}
