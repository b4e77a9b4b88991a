/*
 * Gates app start on storage permission and device activation. Each resume checks write-storage
 * permission and, once it is granted, shows a QR code holding the device's id and starts asking
 * the server whether the device is active. On Android 6.0 and later permission comes from the
 * system prompt; on older versions a settings dialog is offered, and denial shows a message and
 * closes the screen. The shared DelayHandler carries two messages: 1 runs an activation check, and
 * 2 routes to the player screen if a user session is logged in, else to login, then finishes this
 * activity. An active device, or no network at all, leads to message 2 after 300 ms.
 */
package com.obbetix.infot.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbetix.common.DeviceId;
import com.obbetix.common.MzApi;
import com.obbetix.common.UserSession;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.MDeviceActive;
import com.obbetix.common.util.DelayHandler;
import com.obbetix.common.util.Logger;
import com.obbetix.common.util.NetworkUtils;
import com.obbetix.common.util.QrCodeUtil;
import com.obbetix.infot.R;
import com.obbetix.infot.common.BaseActivity;
import com.obbetix.infot.view.dialog.GenericDialog;

public class SplashActivity extends BaseActivity {

    private LinearLayout activeLayout;
    private ImageView qrImage;

    private final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private GenericDialog permissionDialog = null;
    /**
     * Message 1 is sent by showQrCode and re-armed by each check as a 5 s retry. Message 2 is sent
     * only from checkDeviceActive, so routing always passes through an activation check or a
     * missing network.
     */
    private DelayHandler handler = new DelayHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    checkDeviceActive();
                    break;
                case 2:
                    // An answer that arrives after routing (one check from before a resume, one
                    // after) would open the next screen again.
                    if (isFinishing()) break;
                    if (UserSession.getInstance(getContext()).isLoggedIn()) {
                        PlayerActivity.start(getContext());
                        finish();
                    } else {
                        LoginActivity.start(getContext());
                        finish();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spalsh);
        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the system settings page, so a permission
        // granted there is picked up and the QR code and activation check start again.
        checkPermission();
    }

    /**
     * Without a network the check is skipped and the user is routed after 300 ms. Otherwise the
     * request goes out and message 1 is armed as a 5 s retry. If the answer says inactive, the
     * activation layout with the QR code is shown and the retry keeps asking every 5 s until the
     * device is reported active. A failure shows the error text and also leaves the retry to try
     * again.
     */
    private void checkDeviceActive() {
        if (!NetworkUtils.isNetworkConnected(getContext())) {
            handler.sendDelayed(2, 300);
        } else {
            String deviceId = DeviceId.getInstance(this).getUuid();
            MzApi.isDeviceActive(deviceId, new MyCallback<MDeviceActive>() {
                @Override
                public void onSuccess(MDeviceActive o) {
                    handleActive(o);
                }

                public void handleActive(MDeviceActive m) {
                    if (!m.isActive()) {
                        activeLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Drops the pending retry so no further check runs once routing is
                        // scheduled.
                        handler.cancel(1);
                        handler.sendDelayed(2, 300);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Logger.d("errorCode " + errorCode + " errorMessage " + errorMessage);
                    showMessage(errorMessage);
                }
            });
            // retry the activation check if no answer arrives in time
            handler.sendDelayed(1, 5000);
        }
    }

    private void bindViews() {
        activeLayout = findViewById(R.id.ll_active);
        qrImage = findViewById(R.id.iv_QR);
    }


    private void checkPermission() {
        // Runtime permissions exist from API 23 (M). Below that the grant is only checked and, if
        // it is missing, the settings dialog is offered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission();
        } else {
            checkStoragePermissionLegacy();
        }
    }

    /**
     * Matched in onRequestPermissionsResult; results for any other code are ignored there.
     */
    private static final int REQUEST_CODE = 1001;

    private void requestStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When a prompt is shown, its answer arrives later in onRequestPermissionsResult, so
        // showQrCode runs from there and not here.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        } else {
            // Permission has already been granted
            showQrCode();
        }
    }

    private void checkStoragePermissionLegacy() {
        if (checkPermissions(this, storagePermission)) {
            showQrCode();
        } else {
            showPermissionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    showQrCode();
                } else {
                    // permission denied
                    showPermissionDeniedAndExit();
                }
                return;
            }
        }
    }

    private void showQrCode() {
        // The QR payload is a fixed activation address ending in this device's id, so scanning it
        // identifies the device. The code is rendered at 300 by 300 pixels.
        String url = "https://shop.vendor.example/active/" + DeviceId.getInstance(this).getUuid();
        Bitmap bitmap = QrCodeUtil.createQrCode(url, 300, 300);
        qrImage.setImageBitmap(bitmap);

        // Starts the first activation check at once rather than after the 5 s retry delay.
        handler.send(1);
    }

    /**
     * Successive calls toggle the one cached dialog. The first call creates and shows it. A later
     * call closes it if it is showing and reopens it otherwise. Confirming opens this app's system
     * settings page, and cancelling closes this screen.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = showDialog("文件读写权限申请",
                    getString(R.string.no_sd_card_permission),
                    "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings(getContext());
                            dialog.dismiss();
                        }
                    },
                    "取消",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            showPermissionDeniedAndExit();
                        }
                    });
        } else if (permissionDialog.isShowing()) {
            permissionDialog.cancel();
        } else {
            permissionDialog.show();
        }
    }

    private void showPermissionDeniedAndExit() {
        showMessage("无读写权限，不能正常工作，请重启app！");
        // Finishing here ends the flow; no activation check or routing follows.
        finish();
    }

    /**
     * 应用设置信息的入口
     *
     */
    public static void openAppSettings(Context mContext) {
        Intent intent = new Intent();
        // Needed because the given context may not be an Activity, and starting an activity from
        // such a context without NEW_TASK fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package:<name> URI selects this app's details page in system settings.
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        mContext.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Removes pending messages so no check or routing fires after the activity is gone.
        handler.cancel(1);
        handler.cancel(2);
        super.onDestroy();
    }
}
