/*
 * setMediaData marks the layout as playing and shows the media's FabObj list, or holds it in
 * pending until onSizeChanged reports a real size. An empty list is reported as an error one
 * second later through a posted Runnable. FabLayout's finish and error callbacks and the delayed
 * empty report all check the playing flag. Once stop() clears that flag, nothing more reaches the
 * listener until the next setMediaData.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obbetix.common.bean.FabObj;
import com.obbetix.common.bean.MAdMedia;
import com.obbetix.infot.view.fablayout.FabLayout;

import java.util.List;

/**
 * Shows one ad: the canvas of an MAdMedia in a FabLayout centred in this layout. The canvas's end
 * or error is reported to the AdMediaListener until stop().
 */
public class ADMediaLayout extends FrameLayout {
    private final FabLayout fabLayout;
    private AdMediaListener mediaListener;
    /** Set while the layout has no size yet; FabLayout scales the canvas to this layout's size. */
    private MAdMedia pending;
    private boolean playing;

    private final Runnable emptyCanvas = new Runnable() {
        @Override
        public void run() {
            if (playing && mediaListener != null) mediaListener.onMediaError("广告内容为空");
        }
    };

    private final Runnable showPending = new Runnable() {
        @Override
        public void run() {
            // Clearing pending before show means a second posted run, or one after stop() has
            // cleared pending, shows nothing.
            if (pending != null) {
                MAdMedia media = pending;
                pending = null;
                show(media);
            }
        }
    };

    public ADMediaLayout(Context context) {
        this(context, null);
    }

    public ADMediaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        fabLayout = new FabLayout(context);
        // WRAP_CONTENT with centre gravity keeps the canvas centred at whatever size FabLayout
        // gives itself.
        addView(fabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        fabLayout.setListener(new FabLayout.Listener() {
            @Override
            public void onFinished() {
                if (playing && mediaListener != null) mediaListener.onMediaFinished();
            }

            @Override
            public void onError(String message) {
                if (playing && mediaListener != null) mediaListener.onMediaError(message);
            }
        });
    }

    public void setMediaData(MAdMedia media) {
        playing = true;
        // Cancels an empty-canvas report still waiting from the previous media, so that report
        // cannot fire for this one.
        removeCallbacks(emptyCanvas);
        // While the layout is unmeasured, only the latest media is kept; a second call before
        // sizing replaces the first.
        if (getWidth() == 0 || getHeight() == 0) {
            pending = media;
        } else {
            show(media);
        }
    }

    private void show(MAdMedia media) {
        List<FabObj> objects = media.getPlayerLayout();
        if (objects == null || objects.isEmpty()) {
            // Reported a second later, so a playlist of empty canvases does not spin.
            postDelayed(emptyCanvas, 1000);
        } else {
            fabLayout.setFabObjects(objects);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pending != null && w > 0 && h > 0) {
            // Posted rather than run here, so show runs after the current layout pass instead of
            // inside it.
            post(showPending);
        }
    }

    /**
     * Stops the canvas's video, removes its parts and silences its timers.
     */
    public void stop() {
        playing = false;
        pending = null;
        removeCallbacks(emptyCanvas);
        fabLayout.clear();
        fabLayout.removeAllViews();
    }

    public void setMediaListener(AdMediaListener listener) {
        this.mediaListener = listener;
    }

    public interface AdMediaListener {
        void onMediaFinished();

        void onMediaError(String msg);
    }
}
