/*
 * Text pushes run on their own: showText replaces the text and restarts its own timer, and
 * clearScreen does not touch them. Picture, video and canvas pushes share one full-screen slot.
 * Each of their show methods first clears the slot, and each push ends through finished or failed,
 * which clear the slot again and then tell the listener. A picture ends by a delayed handler
 * message, a video through PlayMP4Layout's completion callback, and a canvas through FabLayout's,
 * which is ignored while the canvas is hidden.
 */
package com.obbetix.infot.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obbetix.common.bean.FabObj;
import com.obbetix.common.bean.MAdMedia;
import com.obbetix.common.bean.MBanner;
import com.obbetix.common.util.DelayHandler;
import com.obbetix.infot.R;
import com.obbetix.infot.util.ImageLoader;
import com.obbetix.infot.view.fablayout.FabLayout;

import java.util.List;

/**
 * Pushed content over what plays. A text push scrolls along the bottom while the rest keeps
 * playing. A picture, a video or an ad canvas takes the whole screen until it ends (the picture
 * after its duration, the video on completion, the canvas when its FabLayout finishes), then the
 * PlayBannerListener is told.
 */
public class PlayBannerLayout extends FrameLayout {
    private static final int MSG_PICTURE_END = 1;
    private static final int MSG_TEXT_END = 2;
    /** Seconds a picture or text stays when the push gives no duration. */
    private static final int DEFAULT_DURATION = 30;

    private final ScrollingTextView textView;
    private final ImageView pictureView;
    private final PlayMP4Layout videoView;
    private final FabLayout fabLayout;
    private PlayBannerListener playListener;

    /**
     * clearScreen cancels only MSG_PICTURE_END, so a pending picture timer cannot end a video or
     * canvas that replaced it, while a scrolling text keeps its own timer.
     */
    private final DelayHandler handler = new DelayHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PICTURE_END:
                    finished();
                    break;
                case MSG_TEXT_END:
                    textView.setVisibility(GONE);
                    break;
            }
            return false;
        }
    });

    public PlayBannerLayout(Context context) {
        this(context, null);
    }

    public PlayBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_play_banner, this, true);
        textView = findViewById(R.id.tv_banner_text);
        pictureView = findViewById(R.id.img_banner_pic);
        videoView = findViewById(R.id.video_banner);
        fabLayout = findViewById(R.id.fab_banner);

        videoView.setPlayListener(new PlayMP4Layout.PlayListener() {
            @Override
            public void onPlayError(String msg) {
                failed(msg);
            }

            @Override
            public void onPlayCompleted() {
                finished();
            }
        });
        fabLayout.setListener(new FabLayout.Listener() {
            @Override
            public void onFinished() {
                // A canvas timer left from an earlier push must not end what shows now.
                if (fabLayout.getVisibility() == VISIBLE) finished();
            }

            @Override
            public void onError(String message) {
                if (fabLayout.getVisibility() == VISIBLE) failed(message);
            }
        });
    }

    public void showText(Activity activity, MBanner banner) {
        // Cancelling first gives the new text its full duration, instead of hiding it when the
        // previous text's timer fires.
        handler.cancel(MSG_TEXT_END);
        textView.setText(banner.getText());
        textView.setVisibility(VISIBLE);
        // A duration of 15 hides the text after 15000 ms; 0 or less falls back to
        // DEFAULT_DURATION, so 30000 ms.
        handler.sendDelayed(MSG_TEXT_END, seconds(banner.getDuration()) * 1000L);
    }

    public void showPicture(MBanner banner) {
        clearScreen();
        pictureView.setVisibility(VISIBLE);
        ImageLoader.load(banner.getUrl(), pictureView, false);
        // A picture ends only through this timer; when it fires, finished clears the screen and
        // tells the listener.
        handler.sendDelayed(MSG_PICTURE_END, seconds(banner.getDuration()) * 1000L);
    }

    public void showVideo(MBanner banner) {
        clearScreen();
        // Checked after clearScreen, so an empty URL leaves the screen clear and reports the error
        // at once.
        if (TextUtils.isEmpty(banner.getUrl())) {
            failed("视频地址为空");
            return;
        }
        videoView.setVisibility(VISIBLE);
        videoView.playFromCache(banner.getUrl());
    }

    public void showAdMedia(MAdMedia adMedia) {
        clearScreen();
        List<FabObj> objects = adMedia.getPlayerLayout();
        if (objects == null || objects.isEmpty()) {
            failed("广告内容为空");
            return;
        }
        fabLayout.setVisibility(VISIBLE);
        // The canvas is made visible before it gets its objects, so a callback FabLayout makes
        // during setFabObjects passes the visibility check.
        fabLayout.setFabObjects(objects);
    }

    /**
     * Treats zero and negative durations as missing; for example 0 becomes 30.
     */
    private static int seconds(int duration) {
        return duration > 0 ? duration : DEFAULT_DURATION;
    }

    private void clearScreen() {
        handler.cancel(MSG_PICTURE_END);
        pictureView.setVisibility(GONE);
        videoView.stopPlayback();
        videoView.setVisibility(GONE);
        // After clear and removeAllViews, hiding the canvas makes the listener above ignore any
        // late FabLayout callback from this push.
        fabLayout.clear();
        fabLayout.removeAllViews();
        fabLayout.setVisibility(GONE);
    }

    private void finished() {
        // The screen is cleared before the callback, so a push the listener starts from inside it
        // is not wiped right afterwards.
        clearScreen();
        if (playListener != null) playListener.onBannerFinished();
    }

    private void failed(String msg) {
        clearScreen();
        if (playListener != null) playListener.onBannerError(msg);
    }

    public void setPlayListener(PlayBannerListener listener) {
        this.playListener = listener;
    }

    public interface PlayBannerListener {
        void onBannerFinished();

        void onBannerError(String msg);
    }
}
