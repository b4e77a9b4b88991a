/*
 * Builds GraphQL query and mutation text with String.format and posts it as the single "query"
 * parameter to baseUrl through the ApiClient singleton. Results arrive through a MyCallback typed
 * to the expected bean. getRoomVideos is the exception: it sends a GET with plain parameters to a
 * REST-style path. Only changeDevice, login and getScanResult pass their arguments through escape;
 * the other methods insert values as given. In every post call, the first argument equals the
 * GraphQL field being requested.
 */
package com.obbetix.common;

import android.text.TextUtils;

import com.obbetix.common.util.ApiClient;
import com.obbetix.common.util.ApiConfig;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.MDevVersion;
import com.obbetix.common.bean.MDevice;
import com.obbetix.common.bean.MDeviceActive;
import com.obbetix.common.bean.MPlayList;
import com.obbetix.common.bean.MRoomInfo;
import com.obbetix.common.bean.MScanInfoResult;
import com.obbetix.common.bean.MUserLogin;
import com.obbetix.common.bean.MZDataWrapper;
import com.obbetix.common.bean.MZPlayBack;

import java.util.HashMap;
import java.util.Map;

public class MzApi {

    /**
     * This is public and mutable, and each method reads it at call time, so reassigning it
     * redirects every later post.
     */
    public static String baseUrl = ApiConfig.graphqlUrl;

    // Escapes a value so it can be placed inside a quoted GraphQL string.
    private static String escape(String value) {
        // A null result still reaches String.format, which renders a null %s argument as the text
        // null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void getScanInfo(MyCallback<MScanInfoResult> callback) {


        String graphql = "query{\n" +
                "  scanInfo {\n" +
                "    result\n" +
                "  }\n" +
                "}";
        Map<String, String> params = new HashMap<>();
        params.put("query", graphql);
        ApiClient.getInstance().post("scanInfo", baseUrl, params, callback);
    }

    /**
     * An empty or null roomId returns at once, and the callback is never invoked.
     */
    public static void getRoomVideos(Object tag, String roomId, String type, MyCallback<MZDataWrapper<MZPlayBack>> callback) {

        if(TextUtils.isEmpty(roomId)) {
            return;
        }

        // roomId is concatenated into the path as given. For example, roomId 7 gives
        // /rooms/7/videos2.
        String path = "/rooms/" + roomId + "/videos2";

        Map<String, String> params = new HashMap<>();
        // "limit" is always 100.
        params.put("type", type);
        // type is stored even when null, because HashMap accepts null values.
        params.put("limit", "100");

        ApiClient.getInstance().get(tag, path, params, callback);
    }

    public static void getDeviceInfo(String guid, MyCallback<MDevice> callback) {

        // getDeviceInfo, isDeviceActive and getDevVersion all place guid between quotes through %s
        // without escaping it.
        String graphql = "query{\n" +
                "  deviceInfo(guid: \"%s\") {\n" +
                "    id\n" +
                "    orgId\n" +
                "    bannerId\n" +
                "    bannerType\n" +
                "    bannerText\n" +
                "    bannerTextExpiredAt\n" +
                "    shop {\n" +
                "      room\n" +
                "      id\n" +
                "      curAdPlaylist\n" +
                "    }\n" +
                "  }\n" +
                "}";

        // With guid abc, the first line of the query becomes deviceInfo(guid: "abc") {.
        String graphqlFormat = String.format(graphql, guid);

        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("deviceInfo",
                baseUrl,
                params,
                callback);
    }

    public static void isDeviceActive(String guid, MyCallback<MDeviceActive> callback) {

        String graphql = "query {\n" +
                "  isDeviceActive(guid: \"%s\"){\n" +
                "    status\n" +
                "  }\n" +
                "}";

        String graphqlFormat = String.format(graphql, guid);

        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("isDeviceActive",
                baseUrl,
                params, callback);
    }


    /**
     * This queries the same deviceInfo field as getDeviceInfo, but selects only devVersion and
     * maps the reply to MDevVersion.
     */
    public static void getDevVersion(String guid, MyCallback<MDevVersion> callback) {

        String graphql = "query{\n" +
                "  deviceInfo(guid: \"%s\"){\n" +
                "      devVersion\n" +
                "  }\n" +
                "}";

        String graphqlFormat = String.format(graphql, guid);

        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("deviceInfo",
                baseUrl,
                params, callback);

    }

    public static void getRoomInfo(int roomId, MyCallback<MRoomInfo> callback) {

        // Zero or negative ids return silently, so the callback is not called.
        if(roomId<=0) {
            return;
        }

        String graphql = "query{\n" +
                "  getRoominfo(roomId: %d){\n" +
                "    linesInfo\n" +
                "  }\n" +
                "}";

        // %d prints the int without quotes. For example, 42 gives getRoominfo(roomId: 42).
        String graphqlFormat = String.format(graphql, roomId);

        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("getRoominfo", baseUrl, params, callback);
    }


    public static void changeDevice(String guid, String info, MyCallback<MDevice> callback) {

        String graphql = "mutation{\n" +
                "  changeDevice(guid:\"%s\", info:\"%s\") {\n" +
                "    id\n" +
                "    guid\n" +
                "    name\n" +
                "    desc\n" +
                "    org{\n" +
                "      id\n" +
                "      name\n" +
                "    }\n" +
                "    user{\n" +
                "      id\n" +
                "      nickname\n" +
                "      avatar\n" +
                "      phone\n" +
                "    }\n" +
                "    info\n" +
                "  }\n" +
                "}";

        // Both values are escaped, so info containing say "hi" stays inside its quoted argument as
        // say \"hi\".
        String graphqlFormat = String.format(graphql, escape(guid), escape(info));


        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("changeDevice", baseUrl, params, callback);
    }


    public static void login(String phone, String password, MyCallback<MUserLogin> callback) {

        // The org block's closing brace is followed by spaces rather than a newline; GraphQL
        // treats that whitespace as a separator before nickname.
        String graphql = "mutation{\n" +
                "  login(phone:\"%s\", password:\"%s\") {\n" +
                "    accessToken\n" +
                "    user{\n" +
                "      id\n" +
                "      org{\n" +
                "       desc\n" +
                "       id\n" +
                "       name\n" +
                "       userId\n" +
                "       }" +
                "      nickname\n" +
                "      avatar\n" +
                "      accountid\n" +
                "      miniOpenId\n" +
                "      mzAccountid\n" +
                "      unionId\n" +
                "      phone\n" +
                "      role\n" +
                "      shopStaffs{id}\n" +
                "    }\n" +
                "  }\n" +
                "}";

        // Quotes or backslashes in the phone number or password are escaped, so they cannot end
        // the quoted argument early.
        String graphqlFormat = String.format(graphql, escape(phone), escape(password));

        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("login", baseUrl, params, callback);
    }

    public static void getScanResult(String qrcode, MyCallback<MUserLogin> callback) {

        // This selects the same fields as login and yields an MUserLogin, so its result has the
        // shape UserSession.saveLogin reads.
        String graphql = "query{\n" +
                "  scanResult(str:\"%s\") {\n" +
                "    accessToken\n" +
                "    user{\n" +
                "      id\n" +
                "      org{\n" +
                "       desc\n" +
                "       id\n" +
                "       name\n" +
                "       userId\n" +
                "       }" +
                "      nickname\n" +
                "      avatar\n" +
                "      accountid\n" +
                "      miniOpenId\n" +
                "      mzAccountid\n" +
                "      unionId\n" +
                "      phone\n" +
                "      role\n" +
                "      shopStaffs{id}\n" +
                "    }\n" +
                "  }\n" +
                "}";

        String graphqlFormat = String.format(graphql, escape(qrcode));

        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("scanResult", baseUrl, params, callback);
    }

    public static void getAdPlaylist(String shopId, String playlistId, MyCallback<MPlayList> callback) {

        // shopId and id are placed without quotes, so the strings must be literal forms GraphQL
        // accepts, such as numbers.
        String graphql = "query{\n" +
                "  adPlaylist(shopId: %s, id: %s) {\n" +
                "    adMedias {\n" +
                "      detail\n" +
                "      duration\n" +
                "      media {\n" +
                "        id\n" +
                "        type\n" +
                "        url\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";

        // With shopId "12" and playlistId "7", the text reads adPlaylist(shopId: 12, id: 7).
        String graphqlFormat = String.format(graphql, shopId, playlistId);

        Map<String, String> params = new HashMap<>();
        params.put("query", graphqlFormat);

        ApiClient.getInstance().post("adPlaylist", baseUrl, params, callback);
    }
}
