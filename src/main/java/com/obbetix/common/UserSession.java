/*
 * Keeps the current user's access token and profile in a process-wide object backed by the
 * MUZHI_JB_PREF preferences. On construction it restores the token and counts the user as logged
 * in only if isValid finds an unexpired exp claim. Only in that case are the profile fields read
 * back. saveLogin overwrites fields from a login result and persists them. logout clears fields
 * and keys, then calls notifyListeners.
 */
package com.obbetix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.obbetix.common.bean.MUser;
import com.obbetix.common.bean.MUserLogin;
import com.obbetix.common.util.Logger;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 和当前用户登录及Token相关的内容
 *
 */
public class UserSession {

    private static volatile UserSession instance;

    /**
     * Holds the application context, which lives as long as the process, so the singleton never
     * keeps an activity alive.
     */
    private Context context;
    private final SharedPreferences prefs;

    private List<Listener>  listeners;

    private String accessToken;

    /**
     * Set from token validity at construction, to true by saveLogin, and to false by logout. The
     * token's expiry is not checked again after construction.
     */
    private boolean loggedIn = false;

    private String userId;
    private String accountId;
    private String imId;

    private String userName;
    private String birthday;
    private String userGender;
    private String address;
    private String nickname;
    private String genderPref;
    private String avatar;
    private String cover;
    /**
     * Starts true, is restored from storage on login, and is reset to true by logout.
     */
    private boolean defaultPassword = true;

    /**
     * True when the login result listed at least one shop staff entry.
     */
    private boolean hasManagerShops;

    private String userType;
    private String imSig;

    private String role;
    private String ownerOrg;

    /**
     * Double-checked locking on the volatile field. Only the first caller's application context is
     * kept.
     */
    public static UserSession getInstance(Context context) {
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession(context);
                }
            }
        }

        return instance;
    }

    private UserSession(Context context) {
        this.context = context.getApplicationContext();

        prefs = this.context.getApplicationContext().getSharedPreferences("MUZHI_JB_PREF", Context.MODE_PRIVATE);

        // 从本地恢复当前登录的所有相关参数
        accessToken = prefs.getString("KEY_ACCESS_TOKEN", null);
        // A missing, expired or exp-less token leaves the user logged out and every profile field
        // null, apart from the defaults set in the field declarations.
        loggedIn = isValid(accessToken);

        if (loggedIn) {
            userId = prefs.getString("KEY_USER_ID", null);
            accountId = prefs.getString("KEY_USER_ACCOUNT_ID", null);
            imId = prefs.getString("KEY_USER_IM_ID", null);

            userName = prefs.getString("KEY_USER_NAME", null);
            birthday = prefs.getString("KEY_USER_BIRTHDAY", null);
            userGender = prefs.getString("KEY_USER_GENDER", null);
            address = prefs.getString("KEY_USER_ADDRESS", null);
            nickname = prefs.getString("KEY_USER_NICKNAME", null);
            // When the key is absent, the gender preference falls back to "female".
            genderPref = prefs.getString("KEY_GENDER", "female");
            avatar = prefs.getString("KEY_USER_AVATAR", null);
            cover = prefs.getString("KEY_USER_COVER", null);
            defaultPassword = prefs.getBoolean("KEY_DEFAULT_PASSWORD", true);
            hasManagerShops = prefs.getBoolean("KEY_HAS_MANGER_SHOPS", false);

            userType = prefs.getString("KEY_USER_TYPE", null);
            imSig = prefs.getString("KEY_USER_IM_SIG", null);
            role = prefs.getString("KEY_USER_ROLE", null);
            ownerOrg = prefs.getString("KEY_USER_OWNER_ORG", null);
        }
    }



    /**
     * The callback that notifyListeners invokes, once per registered listener.
     */
    public interface Listener {
        void onChanged();
    }

    /**
     * Decodes the middle dot-separated token segment as Base64 JSON, in the URL-safe alphabet
     * (- and _) as tokens carry it, or the standard one (+ and /). It compares exp, in seconds,
     * with the current time in seconds. Example: exp 100 at 99500 ms gives 99 < 100, so the token
     * is valid.
     */
    private boolean isValid(String token) {

        if (!TextUtils.isEmpty(token)) {
            int s1 = token.indexOf('.');
            int s2 = token.lastIndexOf('.');

            // The body is the text between the first and last dot. For example, hdr.payload.sig
            // gives payload.
            String body = token.substring(s1+1, s2);

            String decode = new String(Base64.decode(body.replace('-', '+').replace('_', '/'), Base64.DEFAULT));

            Logger.d("isValide# %s", decode);

            try {
                JSONObject object = new JSONObject(decode);
                int exp = (int) object.get("exp");
                Logger.d("exp %d, %d", new Date().getTime(), exp);

                return new Date().getTime() / 1000L < exp;
            } catch (JSONException ex) {
                // a payload without "exp" counts as invalid
            }
        }

        return false;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void saveLogin(MUserLogin userLogin) {

        // When the result carries no user, nothing changes, not even the access token.
        MUser user = userLogin.getUser();

        if(user != null) {
            loggedIn = true;
            userId = user.getId();
            accountId = user.getAccountid();
            userName = user.getName();
            nickname = user.getNickname();
            avatar = user.getAvatar();
            role = user.getRole();

            // The token is taken from the login wrapper, not from the user object.
            accessToken = userLogin.getAccessToken();

            // A null or empty staff list gives false; one entry or more gives true.
            hasManagerShops = !(user.getShopStaffs()==null || user.getShopStaffs().size() == 0);

            // The org is stored as a fastjson string under KEY_USER_OWNER_ORG.
            ownerOrg = JSON.toJSONString(user.getOrg());


            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_ACCESS_TOKEN", accessToken);
            editor.putString("KEY_USER_ID", userId);
            editor.putString("KEY_USER_ACCOUNT_ID", accountId);
            // imId, userType and imSig are not set by saveLogin, so whatever they currently hold
            // is written back.
            editor.putString("KEY_USER_IM_ID", imId);
            editor.putString("KEY_USER_NAME", userName);
            editor.putString("KEY_USER_NICKNAME", nickname);
            editor.putString("KEY_USER_AVATAR", avatar);
            editor.putString("KEY_USER_TYPE", userType);
            editor.putString("KEY_USER_IM_SIG", imSig);
            editor.putString("KEY_USER_ROLE", role);
            editor.putBoolean("KEY_HAS_MANGER_SHOPS", hasManagerShops);
            editor.putString("KEY_USER_OWNER_ORG", ownerOrg);
            // saveLogin does not call notifyListeners, so listeners hear only about logout.
            editor.apply();
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void logout() {
        loggedIn = false;
        accessToken = null;

        userId = null;
        userName = null;
        nickname = null;
        avatar = null;
        userType = null;
        imId = null;
        imSig = null;
        cover = null;
        defaultPassword = true;
        ownerOrg = null;

        SharedPreferences.Editor editor = prefs.edit();
        // On Android, putString with null removes the key. After a restart, getString therefore
        // returns null and the constructor sees no token.
        editor.putString("KEY_ACCESS_TOKEN", null);
        editor.putString("KEY_USER_TYPE", null);
        editor.putString("KEY_USER_IM_SIG", null);
        editor.putString("KEY_USER_ID", null);
        editor.putString("KEY_USER_ACCOUNT_ID", null);
        editor.putString("KEY_USER_IM_ID", null);
        editor.putString("KEY_USER_NAME", null);
        editor.putString("KEY_USER_AVATAR", null);
        editor.putString("KEY_USER_COVER", null);
        editor.putString("KEY_USER_TYPE", null);
        editor.putString("KEY_USER_ROLE", null);
        // Removing this boolean key makes a later getBoolean fall back to its default of false.
        editor.putString("KEY_HAS_MANGER_SHOPS", null);
        editor.putString("KEY_USER_OWNER_ORG", null);
        // apply updates memory at once and writes to disk in the background, so listeners run with
        // the cleared state already visible.
        editor.apply();

        // 通知
        notifyListeners();
    }

    private void notifyListeners() {
        // A null or empty listener list makes this a no-op.
        if (listeners != null && !listeners.isEmpty()) {
            for (Listener listener : listeners) {
                listener.onChanged();
            }
        }
    }
}
