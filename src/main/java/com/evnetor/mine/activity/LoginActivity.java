/*
 * Checks that account and password are filled in, then sends one login request tagged with this
 * class behind a blocking dialog. On success it saves the current user to the shared preferences
 * and finishes with INTENT_RESULT_CODE_SUCCESS; on failure it stays open and shows the error
 * message.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.network.model.DUser;
import com.evnetor.network.request.LoginRequest;
import com.evnetor.utils.AccountUtil;

import qc.utillibrary.StringUtil;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.toString();
    /**
     * Request code for starting this screen for a result; the result is 1 only after a successful
     * login.
     */
    public static final int INTENT_REQUEST_CODE = 2;
    public static final int INTENT_RESULT_CODE_SUCCESS = 1;

    private EditText inputAccount, inputPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTopDefault(true);
        toolbarTitle.setText(R.string.mine_login);

        inputAccount = (EditText) findViewById(R.id.login_activity_input_account);
        inputPassword = (EditText) findViewById(R.id.login_activity_input_password);
        findViewById(R.id.login_activity_btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // The account is trimmed, while the password is taken exactly as typed.
        String account = inputAccount.getText().toString().trim();
        String password = inputPassword.getText().toString();
        // The account is checked first, so only one hint shows at a time and nothing is sent while
        // either field is empty.
        if (StringUtil.isEmpty(account)) {
            Toast.makeText(this, R.string.hint_account, Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtil.isEmpty(password)) {
            Toast.makeText(this, R.string.hint_password, Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog("正在登录...");
        // LoginRequest fills DUser.getCurrentUser() itself before calling back.
        LoginRequest request = new LoginRequest(account, password, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                hideLoadingDialog();
                AccountUtil.saveUserInfo(sp, DUser.getCurrentUser());
                // The result is set before finish so the opener receives it; backing out without
                // logging in leaves no success result.
                setResult(INTENT_RESULT_CODE_SUCCESS);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A login still pending when the screen stops is cancelled, so neither callback runs.
        engine.cancel(TAG);
    }
}
