/*
 * Lays out one screen of mixed elements from a list of FabObj. setFabObjects takes the first entry
 * as the design work area and fits it into the parent with its aspect ratio kept. It then builds
 * one child view per web, video, text or image entry, and all of them share that scale. onLayout
 * places each child at its own scaled box, which requires every child to implement FabView. A list
 * with no video gets a delayed onFinished; otherwise the video's completion or error reports to
 * the listener.
 */
package com.obbetix.infot.view.fablayout;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.transition.Fade;
import android.support.transition.Transition;
import android.support.transition.TransitionInflater;
import android.support.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obbetix.common.bean.FabObj;
import com.obbetix.common.util.DelayHandler;

import java.util.List;

public class FabLayout extends FrameLayout {
    /**
     * Fitted size of the work area in pixels. It stays zero until setFabObjects runs, and
     * onMeasure forces exactly this size.
     */
    private float width, height;
    private FabVideoView videoView;
    private Listener listener;

    /**
     * Message 111 reports the end of a timed screen and 112 reports an error. Both are cancelled
     * when a new list is shown or clear is called.
     */
    private DelayHandler handler = new DelayHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 111:
                    if (null != listener) {
                        listener.onFinished();
                    }
                    break;
                case 112:
                    if (null != listener) {
                        listener.onError("");
                    }
                    break;
            }
            return false;
        }
    });

    public interface Listener {
        void onFinished();

        void onError(String message);
    }

    private final Fade fadeIn, fadeOut;
    private final Transition transitions[];
    private int tranIndex = 0;

    public FabLayout(Context context) {
        this(context, null);
    }

    public FabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        fadeIn = new Fade(Fade.IN);
        fadeIn.setDuration(2000);
        fadeOut = new Fade(Fade.OUT);
        fadeOut.setDuration(2000);
        TransitionInflater.from(context);
        transitions = new Transition[]{fadeOut};
    }

    private void init() {

    }


    /**
     * Cycles through transitions by index; with the single entry built in the constructor, it
     * always returns fadeOut.
     */
    private Transition nextTransition() {
        tranIndex = (tranIndex + 1) % transitions.length;
        return transitions[tranIndex];
    }

    public void setFabObjects(List<FabObj> list) {
        // An empty list leaves the current children and any pending timer untouched.
        if (list.size() == 0) {
            return;
        }
        // The transition begins before removeAllViews, so the removal and the newly added children
        // are animated together.
        TransitionManager.beginDelayedTransition(this, nextTransition());
        removeAllViews();
        // Drops a timer left over from the previous list so it cannot end this screen early.
        handler.cancel(111);
        handler.cancel(112);
        // The first entry defines the design canvas, but the loop skips entries by the id workArea
        // rather than by position.
        FabObj workArea = list.get(0);
        width = workArea.getWidth() * workArea.getScaleX();
        height = workArea.getHeight() * workArea.getScaleY();
        // The parent must be a ViewGroup that has already been laid out; a zero parent size gives
        // a zero scale.
        float actualWidth = ((ViewGroup) getParent()).getWidth();
        float actualHeight = ((ViewGroup) getParent()).getHeight();
        float widthScale = actualWidth / width;
        float heightScale = actualHeight / height;

        // The smaller ratio wins so the whole area fits. For example, a 1920x1080 parent and a
        // 1000x1000 work area give min(1.92, 1.08) = 1.08, for 1080x1080.
        final float scale = widthScale > heightScale ? heightScale : widthScale;
        width *= scale;
        height *= scale;
        boolean hasVideo = false;
        int maxDuration = 0;
        for (FabObj raw : list) {
            if ("workArea".equals(raw.getId())) {
                continue;
            }
            switch (raw.getType()) {
                case "web":
                    FabWebView webView = new FabWebView(getContext());
                    webView.setFabObject(raw, scale);
                    addView(webView);
                    break;
                case "video":
                    // One video view is reused across calls; a second video in the same list gets
                    // a view of its own. Its listeners are replaced each time, and the video's
                    // completion or error drives the listener instead of a timer.
                    if(videoView == null || videoView.getParent() != null) {
                        videoView = new FabVideoView(getContext());
                    }
                    videoView.setFabObject(raw, scale);
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (null != listener) {
                                listener.onFinished();
                            }
                        }
                    });
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            if (null != listener) {
                                listener.onError("");
                            }
                            return false;
                        }
                    });
                    hasVideo = true;
                    addView(videoView);
                    break;
                case "text":
                    FabTextView textView = new FabTextView(getContext());
                    textView.setFabObject(raw, scale);
                    addView(textView);
                    break;
                case "image":
                    FabImageView imageView = new FabImageView(getContext());
                    imageView.setFabObject(raw, scale);
                    addView(imageView);
                    // Only image entries add to the timed length; the largest duration is kept and
                    // later multiplied by 1000 for the delay.
                    int duration = raw.getDuration();
                    if (duration > maxDuration) {
                        maxDuration = duration;
                    }

                    break;
            }
        }
        if (!hasVideo) {
            // With no positive image duration, the value falls back to 30, which gives a delay of
            // 30000.
            if (maxDuration <= 0) {
                maxDuration = 30;
            }
            handler.sendDelayed(111, maxDuration * 1000);
        }

    }

    /**
     * Stops playback and the finish timer. Children are removed only if a video view has been
     * created at some point.
     */
    public void clear() {
        handler.cancel(111);
        handler.cancel(112);
        if (videoView != null) {
            videoView.stopPlayback();
            removeAllViews();
        }

    }

    /**
     * The listener is read only when a timer fires or the video ends, so it may be set before or
     * after setFabObjects.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the specs offered by the parent and takes exactly the fitted work-area size.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Replaces FrameLayout's own placement: each child goes at its scaled left and top, with
        // its scaled width and height, relative to this layout.
        int n = getChildCount();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            FabView view = (FabView) child;
            int top = view.getFabObject().getTopPx();
            int left = view.getFabObject().getLeftPx();
            child.layout(left, top, left + view.getFabObject().getWidthPx(), top + view.getFabObject().getHeightPx());

        }
    }
}
