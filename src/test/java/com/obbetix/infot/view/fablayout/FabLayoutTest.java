/*
 * Tests FabLayout's placement and timing on its own inside a FrameLayout. The part with id
 * workArea sets the design size, which is scaled to fit the parent, and every other part is placed
 * and sized by the same factor. part() builds parts with unit scale. show() attaches the layout,
 * installs a listener that counts onFinished calls, and lays out the parent around setFabObjects.
 * The main looper is advanced by hand to check when a canvas ends.
 */
package com.obbetix.infot.view.fablayout;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.obbetix.common.bean.FabObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FabLayoutTest {
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    private final FabLayout fab = new FabLayout(RuntimeEnvironment.getApplication());
    /**
     * Counts the canvas ends reported through onFinished.
     */
    private int finished;

    private static FabObj part(String id, String type, float left, float top, float width, float height, int duration) {
        FabObj o = new FabObj();
        o.setId(id);
        o.setType(type);
        o.setLeft(left);
        o.setTop(top);
        o.setWidth(width);
        o.setHeight(height);
        o.setScaleX(1);
        o.setScaleY(1);
        o.setDuration(duration);
        return o;
    }

    private void layout(int width, int height) {
        parent.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, width, height);
    }

    private void show(FabObj... parts) {
        parent.addView(fab);
        fab.setListener(new FabLayout.Listener() {
            @Override
            public void onFinished() {
                finished++;
            }

            @Override
            public void onError(String message) {
            }
        });
        // The parent is laid out before the parts are set, so a size is known when they are added,
        // and again afterwards so the added children get their positions.
        layout(960, 1000);
        fab.setFabObjects(Arrays.asList(parts));
        layout(960, 1000);
    }

    /** The work area fits the parent by the smaller ratio; each part is placed and sized in scale. */
    @Test
    public void scalesTheWorkAreaToFitItsParent() {
        show(part("workArea", "rect", 0, 0, 1920, 1080, 0), part("t", "text", 960, 540, 960, 540, 0));
        assertEquals(960, fab.getMeasuredWidth()); // min(960 / 1920, 1000 / 1080) = 0.5
        assertEquals(540, fab.getMeasuredHeight());
        View text = fab.getChildAt(0);
        // The text part's origin at 960, 540 scaled by 0.5 gives 480 and 270.
        assertEquals(480, text.getLeft());
        assertEquals(270, text.getTop());
        assertEquals(481, text.getWidth()); // one pixel more, so neighbours leave no gap
    }

    /** A canvas with two videos shows both. */
    @Test
    public void showsEachVideoOfACanvas() {
        // Two video parts sit side by side, and b's left edge of 960 at scale 0.5 lands at 480.
        show(part("workArea", "rect", 0, 0, 1920, 1080, 0), part("a", "video", 0, 0, 960, 540, 0),
                part("b", "video", 960, 0, 960, 540, 0));
        assertEquals(2, fab.getChildCount());
        assertEquals(480, fab.getChildAt(1).getLeft());
    }

    /** Without a video, the canvas ends after its longest image duration, or 30 s when none is given. */
    @Test
    public void endsAfterTheLongestImageOrThirtySeconds() {
        show(part("workArea", "rect", 0, 0, 1920, 1080, 0), part("a", "image", 0, 0, 100, 100, 5),
                part("b", "image", 100, 0, 100, 100, 15));
        // At 14.9 s the 5 s image has run out but the 15 s one has not, so the longest duration
        // decides.
        ShadowLooper.idleMainLooper(14900, TimeUnit.MILLISECONDS);
        assertEquals(0, finished);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(1, finished);

        // A text-only canvas gives no duration, so the 30 s default applies, counted from this
        // call.
        fab.setFabObjects(Arrays.asList(part("workArea", "rect", 0, 0, 1920, 1080, 0),
                part("t", "text", 0, 0, 100, 100, 0)));
        // 29.9 s later nothing new has ended, and 0.2 s more goes past 30 s.
        ShadowLooper.idleMainLooper(29900, TimeUnit.MILLISECONDS);
        assertEquals(1, finished);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(2, finished);
    }
}
