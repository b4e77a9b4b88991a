package com.obbetix.infot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.obbetix.common.DeviceId;
import com.obbetix.common.bean.MNotify;
import com.obbetix.common.UserSession;
import com.obbetix.common.util.ApiClient;
import com.obbetix.common.util.StoragePathHelper;
import com.obbetix.infot.AppFlow;
import com.obbetix.infot.R;
import com.obbetix.infot.mqtt.MqttManager;
import com.obbetix.infot.view.MyMenuLayout;
import com.obbetix.infot.view.dialog.GenericDialog;
import com.obbetix.infot.view.fablayout.FabVideoView;
import com.obbetix.infot.view.fablayout.FabWebView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class PlayerActivityTest extends AppFlow {
    private PlayerActivity player;
    private MyMenuLayout menu;

    /** A logged-in owner on a device bound to the shop; shop 1 plays ads, shop 2's room is live. */
    private void start(String shop) throws Exception {
        // Storage, session and shop binding must all be in place before the activity is built,
        // because setup() runs its creation right away.
        grantStorage();
        login();
        bindShop(shop);
        player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        menu = player.findViewById(R.id.ll_menu);
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    /** Opens the menu with the remote's MENU key and clicks an entry. */
    private void choose(int index) {
        // The MENU key is sent only when the menu is hidden, so consecutive choose() calls never
        // press it on an open menu.
        if (menu.getVisibility() != View.VISIBLE) key(KeyEvent.KEYCODE_MENU);
        ((ViewGroup) menu.getChildAt(index)).getChildAt(0).performClick();
    }

    private void key(int code) {
        // onKeyDown is called directly rather than dispatched, so only the activity's own key
        // handling runs.
        player.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Collects views depth-first, each parent before its children, with root itself first in the
     * list.
     */
    private static List<View> all(View root, List<View> out) {
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    private static boolean shows(View root, String text) {
        for (View v : all(root, new ArrayList<>())) {
            // isShown() needs the view and every ancestor to be visible, so text inside a GONE
            // layout does not count.
            if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
        }
        return false;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        // Returns null when no view matches. The callers dereference the result, so a missing view
        // ends the test with an exception.
        for (View v : all(root, new ArrayList<>())) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    /** The playlist starts at its second canvas: adIndex advances before each ad is read. */
    private void awaitFirstAd() throws Exception {
        await(() -> shows(view(R.id.ad_media_layout), "新品上市 限时体验"));
    }

    @Test
    public void adPlaylistShowsEachCanvasInTurn() throws Exception {
        start("1");
        awaitFirstAd();
        assertEquals(R.string.menu_ad, menu.getCurrentId());
        VideoView video = first(view(R.id.ad_media_layout), FabVideoView.class);
        // Firing the completion listener by hand ends the video canvas at once, and the playlist
        // moves on to a web canvas.
        shadowOf(video).getOnCompletionListener().onCompletion(null); // this canvas ends with its video
        await(() -> first(view(R.id.ad_media_layout), FabWebView.class) != null);
        idle(10000); // the web canvas's image duration
        await(() -> shows(view(R.id.ad_media_layout), "欢迎光临 示例门店一店"));
    }

    @Test
    public void liveRoomPlaysFlvWithCaption() throws Exception {
        start("2");
        await(() -> lastPlayed("http://127.0.0.1/media/live2.flv"));
        assertEquals(View.VISIBLE, view(R.id.play_live_layout_view).getVisibility());
        assertTrue(shows(view(R.id.play_live_layout_view), "直播中"));
        assertEquals(R.string.menu_live, menu.getCurrentId());
    }

    /** While live lines are loaded, ads, playbacks and local videos cannot be entered. */
    @Test
    public void menuSnapsBackWhileLive() throws Exception {
        start("2");
        await(() -> lastPlayed("http://127.0.0.1/media/live2.flv"));
        // Each of these entries is tried in turn. After every choice the selection must be back on
        // entry 1 and that entry must be marked selected.
        for (int entry : new int[]{2, 3, 4}) {
            choose(entry);
            assertEquals(1, menu.getCurrentKeyIndex());
            assertTrue(menu.getChildAt(1).isSelected());
        }
        // The live stream must still be the last thing played, which shows the refused choices
        // never reached the player.
        assertTrue(lastPlayed("http://127.0.0.1/media/live2.flv"));
    }

    @Test
    public void playbacksPlayInTurnFromTheMenu() throws Exception {
        start("1");
        awaitFirstAd();
        choose(2);
        MNotify left = new MNotify();
        left.setType("left");
        // a push while the list is still being fetched
        ((MqttManager.MessageListener) ReflectionHelpers.getField(MqttManager.getInstance(), "messageListener")).onMessage(left);
        await(() -> lastPlayed("http://127.0.0.1/media/playback1.mp4"));
        assertEquals(View.GONE, view(R.id.ad_media_layout).getVisibility());
        player.onBackPressed(); // closes the menu
        idle(1000);
        key(KeyEvent.KEYCODE_DPAD_LEFT); // back 10 s from 1 s: the start
        // The label reads position/length as hh:mm:ss. Seeking back from 1 s stops at zero, which
        // gives 00:00:00 against the 20 s length.
        assertEquals("00:00:00/00:00:20", ((TextView) view(R.id.tv_video_time)).getText().toString());
        // DOWN shows the content list, which holds the two playbacks the server returns.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        RecyclerView list = (RecyclerView) view(R.id.rv_content);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        idle(21000); // the first playback completes, 20 s from where it went back to
        assertTrue(lastPlayed("http://127.0.0.1/media/playback2.mp4"));
    }

    @Test
    public void localVideosLoopTheirFolder() throws Exception {
        start("1");
        awaitFirstAd();
        // The folder is made under the mount path that StoragePathHelper reports, so the file
        // browser lists it. The .txt file checks that only video files appear.
        File folder = new File(StoragePathHelper.getInstance(app()).getMountPath(), "videos");
        folder.mkdirs();
        File a = new File(folder, "a.mp4"), b = new File(folder, "b.mp4");
        a.createNewFile();
        b.createNewFile();
        new File(folder, "notes.txt").createNewFile();

        // The ad's VideoView is kept so its completion can be fired while the file browser is
        // open.
        VideoView ad = first(view(R.id.ad_media_layout), FabVideoView.class);
        choose(4);
        shadowOf(ad).getOnCompletionListener().onCompletion(null); // the ad ends while the files are browsed
        // Robolectric only records started activities, so the browser is built separately from the
        // recorded intent, and its result is delivered back by hand.
        ShadowActivity.IntentForResult request = shadowOf(player).getNextStartedActivityForResult();
        SDCardFileListActivity files = Robolectric.buildActivity(SDCardFileListActivity.class, request.intent).setup().get();
        View tree = files.findViewById(R.id.rv_sdcard_file);
        await(() -> shows(tree, "videos"));
        clickRow(tree, "videos");
        await(() -> shows(tree, "a.mp4"));
        assertFalse(shows(tree, "notes.txt"));
        clickRow(tree, "a.mp4");
        // Clicking a file must finish the browser, and the chosen file is carried back in its
        // result intent.
        assertTrue(files.isFinishing());

        Intent result = shadowOf(files).getResultIntent();
        // The same result intent is delivered again later in the test to replay the choice after
        // the files have changed.
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, result);
        VideoView video = (VideoView) view(R.id.play_storage_video);
        assertEquals(a.getPath(), shadowOf(video).getVideoURIString());
        // Completions go a, b, then a again: the folder's videos play in order and wrap around
        // after the last one.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(b.getPath(), shadowOf(video).getVideoURIString());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(a.getPath(), shadowOf(video).getVideoURIString());

        // the stick changed after the files were listed: the chosen video is gone, then the folder
        a.delete();
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, result);
        // With a.mp4 gone, the same result moves on to b.mp4.
        assertEquals(b.getPath(), shadowOf(video).getVideoURIString());
        b.delete();
        new File(folder, "notes.txt").delete();
        folder.delete();
        shadowOf(player).receiveResult(request.intent, Activity.RESULT_OK, result);
        // With the whole folder gone, the result must leave the player running rather than finish
        // it.
        assertFalse(player.isFinishing());
    }

    /**
     * Clicks the parent of the first TextView whose text matches exactly, since that parent is the
     * row holding the click handler. Nothing happens when no such text exists.
     */
    private static void clickRow(View tree, String name) {
        for (View v : all(tree, new ArrayList<>())) {
            if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
                ((View) v.getParent()).performClick();
                return;
            }
        }
    }

    @Test
    public void menuVersionLogoutAndBackTwice() throws Exception {
        start("1");
        choose(6);
        GenericDialog dialog = (GenericDialog) ShadowDialog.getLatestDialog();
        // The device number shown is the last dash-separated part of the UUID; for example, an id
        // ending in -abcd shows abcd.
        String[] parts = uuid().split("-");
        assertTrue(shows(dialog.getWindow().getDecorView(), "版本号：1.0.0\n设备号：" + parts[parts.length - 1]
                + "\n分辨率：" + com.obbetix.common.util.DisplayUtil.getScreenSize(player)));
        dialog.dismiss();

        player.onBackPressed(); // closes the menu
        // Waiting 2.1 s after the menu closes keeps that press from counting toward exit. The next
        // press must only show the warning toast and leave the activity running.
        idle(2100);
        player.onBackPressed();
        assertEquals("再按一次，程序退出", toast());
        assertFalse(player.isFinishing());

        choose(5);
        GenericDialog confirm = (GenericDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm.getWindow().getDecorView(), "你真的确定退出应用吗？"));
        // The left button confirms the exit: the session ends, Login is started and the player
        // finishes.
        confirm.findViewById(R.id.dialog_generic_btn_left).performClick();
        assertFalse(UserSession.getInstance(app()).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void pushedTextScrollsAndPictureTakesTheScreen() throws Exception {
        start("1");
        awaitFirstAd();
        await(() -> MqttManager.getInstance().isConnected());
        Thread.sleep(500); // its subscription follows the connection
        // A separate Paho client plays the phone. nanoTime gives it a unique client id, and
        // in-memory persistence means nothing is written to disk.
        MqttClient phone = new MqttClient("tcp://127.0.0.1:1883", "test-" + System.nanoTime(), new MemoryPersistence());
        phone.connect();
        // The topic includes the device UUID, so the test addresses this device's player.
        String topic = "infot/p2p/GID_infot@@@" + uuid() + "/";
        try {
            // data that does not parse leaves what plays as it is
            phone.publish(topic, "{\"type\":\"PIC\",\"data\":\"oops\"}".getBytes("UTF-8"), 1, false);
            phone.publish(topic, "{\"type\":\"text\",\"data\":\"{\\\"text\\\":\\\"会员日全场八折\\\"}\"}".getBytes("UTF-8"), 1, false);
            await(() -> shows(view(R.id.layout_banner), "会员日全场八折"));
            // The ad text is still shown, so neither the unparsable PIC nor the text push
            // interrupted the canvas.
            assertTrue(shows(view(R.id.ad_media_layout), "新品上市 限时体验"));

            // The data field is itself a JSON string, hence the double escaping. Its duration of 5
            // matches the idle(5000) below.
            phone.publish(topic, ("{\"type\":\"PIC\",\"data\":\"{\\\"url\\\":\\\"http://127.0.0.1/media/ad_sale.png\\\","
                    + "\\\"duration\\\":5}\"}").getBytes("UTF-8"), 1, false);
            View picture = view(R.id.img_banner_pic);
            await(() -> picture.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, view(R.id.ad_media_layout).getVisibility());
            idle(5000);
            assertEquals(View.GONE, picture.getVisibility());
            assertNotNull(first(view(R.id.ad_media_layout), FabWebView.class)); // the next canvas
            assertEquals(View.VISIBLE, view(R.id.ad_media_layout).getVisibility());
        } finally {
            phone.disconnect();
            phone.close();
        }
    }

    /** The device's info field in the stand-in's answer to a deviceInfo or changeDevice request. */
    private String info(String field, String args) throws Exception {
        // Posts a GraphQL mutation to the server's graphiql endpoint. The quotes inside the query
        // are escaped twice: once for the Java literal and once for the JSON body.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1/api/graphiql").openConnection();
        post.setDoOutput(true);
        String query = "mutation{" + field + "(guid:\\\"" + uuid() + "\\\"" + args + "){info}}";
        post.getOutputStream().write(("{\"query\":\"" + query + "\"}").getBytes("UTF-8"));
        // The \A delimiter makes Scanner return the whole response body as one token.
        String answer = new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Reads data, then the field's object, then its info string.
        return JSON.parseObject(answer).getJSONObject("data").getJSONObject(field).getString("info");
    }

    /** The device-info JSON reaches the stand-in at start and again 30 min later. */
    @Test
    public void deviceReportAtStartAndEvery30Minutes() throws Exception {
        // clear sets info to an empty string, and report is the JSON fragment the device's info
        // must contain.
        String clear = ",info:\\\"\\\"", report = "\"deviceUUID\":\"" + uuid() + "\"";
        // Clearing before start means any later match must come from this run's report.
        info("changeDevice", clear);
        start("1");
        await(() -> info("deviceInfo", "").contains(report));
        // Clearing again after the first report, then moving 30 minutes on, proves the second
        // match is a new report.
        info("changeDevice", clear);
        idle(30 * 60 * 1000);
        await(() -> info("deviceInfo", "").contains(report));
    }

    /** 60013 (the server refuses the session's token) logs out and opens Login. */
    @Test
    public void refusedTokenLogsOutToLogin() throws Exception {
        start("1");
        // Setting a token the server rejects, right after setup, makes the next request fail with
        // the refused-token code.
        ApiClient.getInstance().setAuthToken("expired"); // before the ad playlist is asked for
        await(() -> player.isFinishing());
        assertEquals("登录已过期，请重新登录", toast());
        assertFalse(UserSession.getInstance(app()).isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    /** 60014 (the device is not active) sends the player back to Splash. */
    @Test
    public void inactiveDeviceGoesBackToSplash() throws Exception {
        String kept = uuid();
        // A random UUID is not one the server has activated. The finally block restores the old id
        // so later tests keep their device.
        DeviceId.getInstance(app()).setUuid(UUID.randomUUID().toString());
        try {
            grantStorage();
            // Unlike start(), no shop is bound here.
            login();
            player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
            await(() -> player.isFinishing());
            assertEquals(SplashActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        } finally {
            DeviceId.getInstance(app()).setUuid(kept);
        }
    }
}
