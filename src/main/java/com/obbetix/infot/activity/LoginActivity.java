/*
 * Login screen that offers two routes into the app: phone number with password, or scanning a QR
 * code. On create, an existing session skips straight to PlayerActivity. Otherwise a DelayHandler
 * message loop first fetches a scan token and shows it as a QR image, then polls the scan result
 * until an access token arrives or the poll budget runs out. Both the password path and the QR
 * path end in onLoginSuccess, which stores the session, sets the API token and moves on to
 * SplashActivity. onDestroy cancels both message types.
 */
package com.obbetix.infot.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbetix.common.MzApi;
import com.obbetix.common.UserSession;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.MScanInfoResult;
import com.obbetix.common.bean.MUserLogin;
import com.obbetix.common.util.ApiClient;
import com.obbetix.common.util.ClickUtils;
import com.obbetix.common.util.DelayHandler;
import com.obbetix.common.util.Logger;
import com.obbetix.common.util.NetworkUtils;
import com.obbetix.common.util.PhoneUtils;
import com.obbetix.common.util.QrCodeUtil;
import com.obbetix.infot.R;
import com.obbetix.infot.common.BaseActivity;

/**
 * describe: 登录页
 *
 */
public class LoginActivity extends BaseActivity implements TextWatcher,
        View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Kept so the click handler can pass this Activity to ClickUtils.showInputPad.
     */
    private Activity activity;

    private AppCompatEditText phoneInput;//手机号
    private AppCompatEditText passwordInput;//使用密码登录

    private AppCompatTextView loginButton;

    private ImageView qrImageView;
    private TextView qrDescView;

    public Bitmap qrBitmap;

    private String qrToken;
    /**
     * Message codes for the two polling phases. MSG_QR_POLL repeats until a scan token is
     * obtained, and MSG_LOGIN_POLL then repeats until login or until the budget runs out.
     */
    private final int MSG_QR_POLL = 1000;
    private final int MSG_LOGIN_POLL = 1001;
    /**
     * Base delay between polls in milliseconds. A failed QR request reschedules at 3000 * 100 =
     * 300000 ms.
     */
    private long pollIntervalMs = 3000;
    /**
     * Login-poll budget. It is reset in onCreate and drops by one for each MSG_LOGIN_POLL handled,
     * so at the 3 s interval the scan must be confirmed within about 80 * 3 = 240 s.
     */
    private int remainingPolls = 80;

    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        activity = this;
        // Reset in onCreate, so a recreated Activity gets a full budget again.
        remainingPolls = 80;
        if (UserSession.getInstance(getContext()).isLoggedIn()) {
            PlayerActivity.start(getContext());
            finish();
        } else {
            bindViews();
            bindListeners();

            // Starts the message loop with a QR-token request. Nothing is sent when the session
            // already exists.
            handler.send(MSG_QR_POLL);
        }
    }

    private void bindViews() {
        phoneInput = findViewById(R.id.edt_user_phone_no);
        passwordInput = findViewById(R.id.edt_user_password);

        loginButton = findViewById(R.id.tv_login);

        qrImageView = findViewById(R.id.img_qr_code);
        qrDescView = findViewById(R.id.tv_qr_code_desc);

        // With TYPE_NULL the system soft keyboard does not open on focus. Text entry goes through
        // the input pad shown in onClick.
        phoneInput.setInputType(InputType.TYPE_NULL);
        passwordInput.setInputType(InputType.TYPE_NULL);
    }

    private void bindListeners() {
        phoneInput.setOnClickListener(this);
        passwordInput.setOnClickListener(this);

        loginButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);

        phoneInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View view) {
        // Rapid taps are dropped before the switch, so a double tap on the login button does not
        // send two login requests.
        if (ClickUtils.isFastClick()) {//防止重复快速点击
            return;
        }

        switch (view.getId()) {
            case R.id.edt_user_phone_no:
                ClickUtils.showInputPad(activity, phoneInput);
                break;
            case R.id.edt_user_password:
                ClickUtils.showInputPad(activity, passwordInput);
                break;
            case R.id.tv_login:
                doLogin();
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Re-applies TYPE_NULL on every focus gain and moves the cursor to the end of the existing
        // text.
        if (hasFocus) {
            switch (view.getId()) {
                case R.id.edt_user_phone_no:
                    phoneInput.setInputType(InputType.TYPE_NULL);
                    phoneInput.setSelection(phoneInput.length());
                    break;
                case R.id.edt_user_password:
                    passwordInput.setInputType(InputType.TYPE_NULL);
                    passwordInput.setSelection(passwordInput.length());
                    break;
            }
        }
    }

    private final Handler.Callback handlerCb = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // An answer that arrives after onDestroy queues no further poll.
            if (isDestroyed()) return false;
            // MSG_QR_POLL asks for a token and queues the next attempt 3000 ms later. The success
            // callback cancels that attempt and switches to login polling.
            switch (msg.what) {
                case MSG_QR_POLL:
                    requestQrCode();

                    handler.sendDelayed(MSG_QR_POLL, pollIntervalMs);
                    break;
                case MSG_LOGIN_POLL:
                    // When the budget reaches 0, pollLoginStatus is not called, so no follow-up
                    // message is queued and polling stops. The decrement below still runs, so the
                    // counter goes negative.
                    if (remainingPolls > 0) {
                        pollLoginStatus();
                    } else {
                        // 超过轮询次数后停止轮询请求
                        handler.cancel(MSG_LOGIN_POLL);
                    }
                    remainingPolls--;
                    break;
            }
            return false;
        }
    };

    /**
     * Built from the callback above, so every send, sendDelayed and cancel in this class ends up
     * in handlerCb.
     */
    private DelayHandler handler = new DelayHandler(handlerCb);

    private void requestQrCode() {
        String qrDesc;
        String noNetwork = getString(R.string.no_network);
        // The hint shows the no-network text when the device is offline, but the scan-info request
        // is still sent.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            qrDesc = getString(R.string.qr_code_desc);
        } else {
            qrDesc = noNetwork;
        }
        qrDescView.setText(qrDesc);

        MzApi.getScanInfo(new MyCallback<MScanInfoResult>() {
            @Override
            public void onSuccess(MScanInfoResult data) {
                // The returned result is the token that both the QR image and the getScanResult
                // polls use.
                qrToken = data.getResult();
                showQrCode();
                // 停止重试，开始登录请求
                handler.cancel(MSG_QR_POLL);
                handler.send(MSG_LOGIN_POLL);
            }

            @Override
            public void onFailure(int code, String message) {
                Logger.w(message);
                // A failure queues another QR request after 300000 ms, on top of the 3000 ms retry
                // already queued by the message handler.
                handler.sendDelayed(MSG_QR_POLL, pollIntervalMs * 100);
            }
        });
    }

    private void showQrCode() {
        // The QR content is a fixed URL prefix followed by qrToken.
        String qrData = "https://qr.example/qrlogin_auth/" + qrToken;

        int qrCodeWidthPx = 400;
        int qrCodeHeightPx = 400;
        // Height and width are passed in that order. Both are 400, so the image is square either
        // way.
        qrBitmap = QrCodeUtil.createQrCode(qrData, qrCodeHeightPx, qrCodeWidthPx);
        qrImageView.setImageBitmap(qrBitmap);
    }

    private void doLogin() {
        // Both fields are trimmed before validation. A password of "  12345 " becomes "12345",
        // which is 5 characters and is rejected by the length check.
        final String phoneNo = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        if (!PhoneUtils.isValidPhone(phoneNo)) {
            showMessage("请正确输入手机号");
        } else if (password.length() < 6) {
            showMessage(getString(R.string.please_input_password));
        } else {
            // A server failure only shows the returned message. The fields keep their text so the
            // user can retry.
            MzApi.login(phoneNo, password, new MyCallback<MUserLogin>() {
                @Override
                public void onSuccess(MUserLogin data) {
                    onLoginSuccess(data);
                }

                @Override
                public void onFailure(int code, String message) {
                    showMessage(message);
                }
            });
        }
    }

    /**
     * Each poll sends the current qrToken. The response either queues the next MSG_LOGIN_POLL or
     * completes the login.
     */
    private void pollLoginStatus() {
        MzApi.getScanResult(qrToken, new MyCallback<MUserLogin>() {
            @Override
            public void onSuccess(MUserLogin data) {
                // An empty access token means the scan is not yet confirmed, so the next poll is
                // queued. Failures are retried on the same interval. A screen already gone logs
                // nothing in.
                if (isDestroyed()) return;
                if (TextUtils.isEmpty(data.getAccessToken())) {
                    handler.sendDelayed(MSG_LOGIN_POLL, pollIntervalMs);
                } else {
                    onLoginSuccess(data);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // Network or server errors do not consume any extra budget; the retry goes through
                // the same counted MSG_LOGIN_POLL path.
                handler.sendDelayed(MSG_LOGIN_POLL, pollIntervalMs);
            }
        });
    }

    /**
     * Shared end of both login paths.
     */
    private void onLoginSuccess(MUserLogin data) {
        showMessage("登录已成功！");
        /*
         * 保存用户Session
         */
        UserSession.getInstance(getContext()).saveLogin(data);
        String authToken = data.getAccessToken();
        // Setting the token on the shared ApiClient makes every later request carry it, which
        // matches what MyApp restores at startup.
        ApiClient.getInstance().setAuthToken(authToken);
        startActivity(new Intent(getContext(), SplashActivity.class));
        // finish removes the login screen, so Back from SplashActivity does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 销毁发送消息
        handler.cancel(MSG_QR_POLL);
        // Both codes are cancelled so that no queued poll reaches a destroyed Activity. Responses
        // already in flight are filtered by the isDestroyed checks.
        handler.cancel(MSG_LOGIN_POLL);
    }
}
