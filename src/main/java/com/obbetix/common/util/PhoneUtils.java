/*
 * Decides whether a string is an acceptable mobile number: null or empty is rejected first, then
 * the whole string must match the pattern.
 */
package com.obbetix.common.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Phone number rules for the login form.
 */
public class PhoneUtils {
    // Mainland China mobile numbers: 11 digits, 1 then 3-9 then nine digits.
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && MOBILE.matcher(phone).matches();
    }
}
