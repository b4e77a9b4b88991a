/*
 * Supplies one process-wide device identifier, created on first use. The constructor reads the
 * stored preference value and falls back to the value DeviceUtils loads. Only when both are empty
 * does it save a random UUID through DeviceUtils, reload it, and persist it with setUuid.
 */
package com.obbetix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obbetix.common.util.DeviceUtils;

import java.util.UUID;

public class DeviceId {

    private static volatile DeviceId instance;
    private final SharedPreferences prefs;

    private String uuid;

    private DeviceId(Context context) {

        prefs = context.getApplicationContext().getSharedPreferences("MUZHI_JB_DEV_PREF", Context.MODE_PRIVATE);
        uuid = prefs.getString("KEY_DEV_UUID", null);

        if(TextUtils.isEmpty(uuid)) {
            // A value found only through DeviceUtils is kept in memory and is not copied into the
            // preferences.
            uuid = DeviceUtils.loadDeviceId();
        }

        if(TextUtils.isEmpty(uuid)) {
            DeviceUtils.saveDeviceId(UUID.randomUUID().toString());
            uuid = DeviceUtils.loadDeviceId();

            setUuid(uuid);
        }
    }

    /**
     * Uses double-checked locking on the volatile field, so only the first caller's context is
     * ever used.
     */
    public static DeviceId getInstance(Context context) {

        if(instance == null) {
            synchronized (DeviceId.class) {
                if(instance == null) {
                    instance = new DeviceId(context);
                }
            }
        }

        return instance;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_DEV_UUID", uuid);
        editor.apply();
    }
}
