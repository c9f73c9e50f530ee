/*
 * Checks that AspectRatioVideoView measures to the largest size with the video's aspect ratio that
 * fits the space offered, both for a first landscape video and for a later portrait one.
 */
package net.ralrovex.musterweather;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.tv.library.aspectratio.video.AspectRatioVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioVideoViewTest {
    @Test
    public void fitsTheVideoInTheViewKeepingItsAspectRatio() {
        AspectRatioVideoView view = new AspectRatioVideoView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 960, 720);
        view.setVideoSize(1920, 1080);
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        // 1920x1080 into 960x720: the width limits, so the height is 960 * 1080 / 1920 = 540.
        assertEquals(960, view.getMeasuredWidth());
        assertEquals(540, view.getMeasuredHeight());

        // A portrait video later is fitted into the space offered, not into the landscape size.
        view.layout(0, 0, 960, 540);
        view.setVideoSize(720, 1080);
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        // 720x1080 into 960x720: the height limits, so the width is 720 * 720 / 1080 = 480.
        assertEquals(480, view.getMeasuredWidth());
        assertEquals(720, view.getMeasuredHeight());
    }
}
