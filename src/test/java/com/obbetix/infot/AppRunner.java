/*
 * Runs the whole app inside Robolectric and plays the system's part that Robolectric leaves out.
 * run launches the app's launcher activity, then loops about every 20 ms. Each pass advances the
 * main looper by the real time elapsed, then starts requested services, mirrors activity starts
 * and finishes onto its own controller stack, answers permission prompts, presses scripted keys,
 * drives VideoViews, and prints toasts. Every SHOT_MS it also saves a screenshot and reads QR
 * codes. The stack, paused and requests fields together hold back-stack and lifecycle state, and
 * every helper updates them so that each activity is paused, stopped and destroyed exactly once.
 */
package com.obbetix.infot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: runs the app in its host, Robolectric, as a TV box would, for -Dseconds (default 60)
 * of real time. Not a test (surefire's default includes skip it):
 * mvn test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false -Dseconds=60
 * The app's log goes to stdout and the top activity's window to target/screen.png every 5 s.
 * The box's remote: key names appended to target/keys, one a line (MENU, DPAD_DOWN, DPAD_CENTER,
 * BACK, 0-9, ...), are pressed in order. -Dusb=<folder> plugs that folder in as a USB stick.
 */
@RunWith(AppRunner.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppRunner {
    /**
     * mediaInfo and playVideoViews use this for a file; a URL naming .flv or .m3u8 gets LIVE_MS, a
     * day, so it never ends within a run.
     */
    private static final long VIDEO_MS = 20000;      // length of a played file
    private static final long LIVE_MS = 86400000;    // a live stream runs on
    /**
     * Interval between screenshots and QR code scans.
     */
    private static final long SHOT_MS = 5000;

    /** The runner, set up before Robolectric reads its logging and the JVM its proxies. */
    public static class Host extends RobolectricTestRunner {
        static {
            System.setProperty("robolectric.logging", "stdout");
            // calls off this machine (crash reporting) fail at once; 127.0.0.1 stays direct
            if (System.getProperty("http.proxyHost") == null) {
                for (String p : new String[]{"http", "https"}) {
                    System.setProperty(p + ".proxyHost", "127.0.0.1");
                    System.setProperty(p + ".proxyPort", "9");
                }
            }
        }

        public Host(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    /**
     * Activity controllers in back-stack order, with the top last. Each one stays here until
     * launch or followActivities destroys it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The stored intent is handed back with the result when that activity finishes.
     */
    private final Map<Activity, Intent> requests = new HashMap<>(); // started for a result by the one below
    /**
     * Activities that another activity covered. Removing one from this set tells a caller whether
     * pause still has to be called before stop.
     */
    private final Set<Activity> paused = new HashSet<>();
    /**
     * The last permission request answered for each activity. It is compared by identity, so the
     * same request is never granted twice.
     */
    private final Map<Activity, Object> permissionAsked = new HashMap<>();
    /**
     * Entries are dropped when a view leaves the screen, stops, or completes.
     */
    private final Map<VideoView, Object[]> videos = new HashMap<>(); // uri, start time
    /**
     * Every player the app creates. screenshot checks which ones are started.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application app;
    private final Set<String> qrCodes = new HashSet<>();
    /**
     * How many toasts have already been printed, compared with ShadowToast's running count.
     */
    private int toastsShown;
    private final File keys = new File("target/keys");
    /**
     * Index into target/keys. The file is read again on every pass, and only lines past this index
     * are new.
     */
    private int keysPressed;

    @Test
    public void run() throws Exception {
        // a TV box has its storage mounted before the app starts (the device id is kept there)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stick is plugged in before the app starts, because the app looks for it at start.
        plugUsb(System.getProperty("usb"));
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV box has no touch screen
        keys.getParentFile().mkdirs();
        // Truncates the file.
        new FileOutputStream(keys).close(); // no key of an earlier run is pressed again
        app = RuntimeEnvironment.getApplication();
        // Both listeners are static, so they must be set before the app creates its first player.
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Finds the app's own launcher activity from its manifest. The flags match a start from
        // the home screen.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launch(launcher);

        // With -Dseconds=60, the run ends 60 000 ms from now.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        long last = System.currentTimeMillis();
        long lastShot = 0;
        // The loop also ends when the stack empties, which happens once the app has finished its
        // last activity.
        while (!stack.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            // Timers and posted work in the app fire at wall-clock speed. For example, 25 ms of
            // real time moves the looper 25 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Runs after the idle, so whatever the app requested during it is acted on in the same
            // pass.
            startServices();
            followActivities();
            grantPermissions();
            pressKey();
            playVideoViews(now);
            printToast();
            // The stack is checked again because followActivities may have emptied it during this
            // pass.
            if (now - lastShot >= SHOT_MS && !stack.isEmpty()) {
                screenshot();
                readQrCodes(top().getWindow().getDecorView());
                lastShot = now;
            }
        }
        // A final screenshot is saved unless the app has closed.
        if (!stack.isEmpty()) {
            screenshot();
        }
        System.out.println("AppRunner: done, top " + (stack.isEmpty() ? "none (app closed)" : top().getClass().getName()));
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Puts the intent's activity on the stack according to its launchMode. For any mode but
     * standard, a live instance of the same class is reused. For singleTop, it is reused only if
     * it is already on top. Everything above the reused instance is finished, paused if needed,
     * stopped and destroyed, and the instance receives onNewIntent. Otherwise the current top is
     * paused and a new controller is built with setup(), which runs through to resume.
     */
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        // For standard mode (LAUNCH_MULTIPLE) the search is skipped, so a new instance is always
        // started.
        for (int i = stack.size() - 1; i >= 0 && mode != ActivityInfo.LAUNCH_MULTIPLE; i--) {
            Activity existing = stack.get(i).get();
            if (existing.getClass() == cls && !existing.isFinishing()
                    && (mode != ActivityInfo.LAUNCH_SINGLE_TOP || i == stack.size() - 1)) {
                // singleTask / singleTop: the running instance comes to the front with the new intent
                while (stack.size() > i + 1) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    above.get().finish();
                    // remove returns true for an activity that is already paused, so pause is
                    // called only for one that is still resumed.
                    if (!paused.remove(above.get())) {
                        above.pause();
                    }
                    above.stop().destroy();
                }
                System.out.println("AppRunner: to front " + cls.getName());
                stack.get(i).newIntent(intent);
                // An instance that was already on top was never paused, so it needs no resume.
                if (paused.remove(existing)) {
                    stack.get(i).resume();
                }
                return;
            }
        }
        System.out.println("AppRunner: start " + cls.getName());
        // A finishing top is not paused here. followActivities pauses and destroys it in its own
        // pass.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause();
            paused.add(top());
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Follows the app's activity starts and finishes as the system would, results included. */
    private void followActivities() throws Exception {
        Intent intent;
        // Drains every start the app made since the last pass, in order.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // A start made for a result is also queued on the top activity's shadow. When that
            // queue's head matches this intent by filterEquals (action, data, type, component,
            // categories), it is consumed too, so the two queues stay in step.
            ShadowActivity.IntentForResult request = stack.isEmpty() ? null
                    : shadowOf(top()).peekNextStartedActivityForResult();
            boolean forResult = request != null && request.intent.filterEquals(intent);
            if (forResult) {
                shadowOf(top()).getNextStartedActivityForResult();
            }
            ComponentName target = intent.resolveActivity(app.getPackageManager());
            // Intents that resolve nowhere, or to another package, are logged and dropped.
            if (target == null || !target.getPackageName().equals(app.getPackageName())) {
                System.out.println("AppRunner: no activity here for " + intent);
                continue;
            }
            // The explicit component lets launch read the class and its launchMode.
            launch(new Intent(intent).setComponent(target));
            if (forResult) {
                requests.put(top(), intent);
            }
        }
        // Walks from the top down, so removing index i leaves the lower indices valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity activity = c.get();
            if (!activity.isFinishing()) {
                continue;
            }
            // Only the top's finish resumes the activity below it. A finishing activity lower in
            // the stack is simply destroyed.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (!paused.remove(activity)) {
                c.pause();
            }
            c.stop().destroy();
            System.out.println("AppRunner: finished " + activity.getClass().getName());
            Intent request = requests.remove(activity);
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (request != null) {
                    ShadowActivity shadow = shadowOf(activity);
                    // The result is delivered before the resume, as the system delivers
                    // onActivityResult before onResume.
                    shadowOf(below.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                }
                // Taken out of paused before resuming, so that a later finish pauses it again.
                paused.remove(below.get());
                below.resume();
            }
        }
    }

    /**
     * Only explicit service intents are handled. Each start builds a new service instance and runs
     * onCreate, then onStartCommand with flags 0 and startId 1.
     */
    private void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName target = intent.getComponent();
            if (target == null) {
                continue;
            }
            System.out.println("AppRunner: start service " + target.getClassName());
            Class<? extends Service> cls = Class.forName(target.getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /** Says yes at the permission prompt, as the person setting up the box would. */
    private void grantPermissions() {
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow keeps returning the same request object until the app asks again, so seeing
        // that object again means it has already been answered.
        if (request == null || permissionAsked.get(activity) == request) {
            return;
        }
        permissionAsked.put(activity, request);
        // Granted in the shadow application first, so permission checks made inside the callback
        // already see the grant.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("AppRunner: granted " + String.join(", ", request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The stick is the box's second storage volume besides its own (the app finds it at start
     * through getObbDirs). The app takes the first two segments of that volume's path as its root,
     * as in /storage/<id> on a box, so the folder is mounted there through a link in /tmp.
     */
    private static void plugUsb(String folder) throws Exception {
        if (folder == null) {
            return;
        }
        // The process id in the link name keeps concurrent runs apart.
        Path mount = Paths.get("/tmp", "usb-" + ProcessHandle.current().pid());
        // Removes a leftover link with the same name before creating a new one.
        Files.deleteIfExists(mount);
        Files.createSymbolicLink(mount, Paths.get(folder).toAbsolutePath());
        mount.toFile().deleteOnExit();
        // The box's own storage is added first, so the stick is the second volume.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        ShadowEnvironment.addExternalDir(mount.toString());
        System.out.println("AppRunner: USB stick " + folder + " mounted at " + mount);
    }

    /**
     * Presses the next key written to target/keys, down and up, through the window that has
     * focus (a showing dialog's, else the top activity's), so that the framework moves focus on
     * DPAD keys and DPAD_CENTER clicks the focused view, as on the box. The remote is a D-pad with
     * keys (a keyboard alone keeps DPAD keys inside a text field).
     */
    private void pressKey() throws Exception {
        // The file is read again on each pass, so keys appended while the app runs are picked up.
        List<String> names = keys.exists() ? Files.readAllLines(keys.toPath()) : Collections.<String>emptyList();
        if (keysPressed >= names.size() || stack.isEmpty()) {
            return;
        }
        // The index advances even for an unknown name, so a misspelt line is skipped rather than
        // retried on every pass.
        String name = names.get(keysPressed++).trim();
        int code;
        try {
            // For example, the line DPAD_DOWN is looked up as the field
            // KeyEvent.KEYCODE_DPAD_DOWN.
            code = KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        } catch (NoSuchFieldException e) {
            System.out.println("AppRunner: no such key " + name);
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, which is why isShowing is checked.
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : top().getWindow().getDecorView();
        ViewRootImpl root = window.getViewRootImpl();
        // The target window gets focus first, as the system gives focus to the window in front, so
        // the framework moves focus between views on DPAD keys.
        if (!window.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        }
        System.out.println("AppRunner: key " + name);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            root.dispatchInputEvent(new KeyEvent(time, time, action, code, 0, 0,
                    KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD));
            // Idling after each event lets the down be handled before the up arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How long a source plays, or null when a device could not open it (missing file, HTTP error). */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The URI string held by the DataSource, read by reflection.
        String uri = ReflectionHelpers.getField(source, "dataSource");
        if (!reachable(uri)) {
            System.out.println("AppRunner: media unreachable " + uri);
            // Returning null makes the shadow player fail to open the source.
            return null;
        }
        boolean live = uri.contains(".flv") || uri.contains(".m3u8");
        // For example, a URL containing .m3u8 lasts 86 400 000 ms, while a local file lasts 20 000
        // ms. Both are prepared after 300 ms.
        return new ShadowMediaPlayer.MediaInfo((int) (live ? LIVE_MS : VIDEO_MS), 300);
    }

    private static boolean reachable(String uri) {
        if (!uri.startsWith("http")) {
            return new File(uri.replaceFirst("^file://", "")).exists();
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            int code = c.getResponseCode();
            c.disconnect();
            // Codes below 400, such as 200 or 302, count as reachable. Codes like 404 and 500 do
            // not.
            return code < 400;
        } catch (Exception e) {
            // A refused connection or a 2 s timeout counts as unreachable.
            return false;
        }
    }

    /**
     * Robolectric's VideoView only records calls; a device plays the file: a started VideoView
     * completes after VIDEO_MS, or fails at once when its source can't be opened.
     */
    private void playVideoViews(long now) {
        if (stack.isEmpty()) {
            return;
        }
        List<VideoView> found = new ArrayList<>();
        // Views in the top activity and in a showing dialog are both driven.
        collect(top().getWindow().getDecorView(), VideoView.class, found);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), VideoView.class, found);
        }
        // Forgets views that are no longer shown.
        videos.keySet().retainAll(found);
        for (VideoView view : found) {
            ShadowVideoView shadow = Shadow.extract(view);
            String uri = shadow.getVideoURIString() != null ? shadow.getVideoURIString() : shadow.getVideoPath();
            Object[] seen = videos.get(view);
            // A stopped view, or one with no source, is dropped, so a later start counts as a new
            // play.
            if (!view.isPlaying() || uri == null) {
                videos.remove(view);
            } else if (seen == null || !uri.equals(seen[0])) {
                videos.put(view, new Object[]{uri, now});
                if (shadow.getOnPreparedListener() != null) {
                    shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
                }
                if (!reachable(uri)) {
                    System.out.println("AppRunner: video unreachable " + uri);
                    view.stopPlayback();
                    if (shadow.getOnErrorListener() != null) {
                        shadow.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            } else if (now - (Long) seen[1] >= VIDEO_MS) {
                videos.remove(view);
                view.stopPlayback();
                if (shadow.getOnCompletionListener() != null) {
                    shadow.getOnCompletionListener().onCompletion(new MediaPlayer());
                }
            }
        }
    }

    /** Prints what a QR code on screen says, as a phone scanning it would read it. */
    private void readQrCodes(View view) {
        // Only shown ImageViews holding a bitmap are decoded. Groups are searched recursively.
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                        Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
                // add returns false for text already seen, so each code is printed once per run.
                if (qrCodes.add(text)) {
                    System.out.println("AppRunner: QR code on screen: " + text);
                }
            } catch (ReaderException notQr) {
                // a picture, not a QR code
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                readQrCodes(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A matching view's own children are not searched. A hidden view is skipped along with its
        // subtree.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private void printToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || ShadowToast.shownToastCount() == toastsShown) {
            return; // counted, not compared: the app shows each message on one reused toast
        }
        toastsShown = ShadowToast.shownToastCount();
        // This is null for a toast with a custom view. In that case, every TextView in the view is
        // printed instead.
        String text = ShadowToast.getTextOfLatestToast();
        System.out.println("AppRunner: toast " + (text != null ? text : texts(toast.getView())));
    }

    /**
     * Joins the texts of all TextViews depth-first with spaces. For example, children showing A
     * and B give "A B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return all.toString().trim();
    }

    /** Draws the top activity's window, and a showing dialog centred over it, into target/screen.png. */
    private void screenshot() throws Exception {
        View decor = top().getWindow().getDecorView();
        // Returns without saving a file while the window has not yet been laid out.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Robolectric draws no video frames: a playing video shows as a labelled panel, drawn as
        // its view's foreground so that what lies over it (menu, list) stays on top. A started
        // MediaPlayer (the player SDK's) draws on the shown SurfaceView that is no VideoView.
        Map<SurfaceView, String> panels = new HashMap<>();
        for (Map.Entry<VideoView, Object[]> video : videos.entrySet()) {
            // Each playing VideoView is labelled with its URI.
            panels.put(video.getKey(), String.valueOf(video.getValue()[0]));
        }
        List<SurfaceView> surfaces = new ArrayList<>();
        collect(decor, SurfaceView.class, surfaces);
        for (ShadowMediaPlayer player : players) {
            for (SurfaceView surface : surfaces) {
                // Every non-VideoView surface shown is marked while any player is started. With
                // several started players, the last one in the list names the panel.
                if (player.getState() == ShadowMediaPlayer.State.STARTED && !(surface instanceof VideoView)) {
                    panels.put(surface, ReflectionHelpers.getField(player.getDataSource(), "dataSource"));
                }
            }
        }
        Paint paint = new Paint();
        paint.setTextSize(40);
        paint.setColor(Color.WHITE);
        for (Map.Entry<SurfaceView, String> panel : panels.entrySet()) {
            String name = panel.getValue();
            panel.getKey().setForeground(new ColorDrawable(0xff37474f) {
                @Override
                public void draw(Canvas c) {
                    super.draw(c);
                    c.drawText("\u25b6 " + name.substring(name.lastIndexOf('/') + 1),
                            getBounds().left + 40, getBounds().top + 80, paint);
                }
            });
        }
        decor.draw(canvas);
        for (SurfaceView view : panels.keySet()) {
            // The foreground is removed after drawing, so the app's views are left as they were.
            view.setForeground(null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            // Centres the dialog. For example, a 1920 px window and an 800 px dialog give an x
            // offset of 560.
            canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File out = new File("target/screen.png");
        // The image is written to a temporary file and then renamed, so anything reading
        // screen.png does not see a half-written image.
        File tmp = new File("target/screen.png.tmp");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        tmp.renameTo(out);
        // Frees the bitmap's pixels, since a new one is made for every shot.
        bitmap.recycle();
    }
}
