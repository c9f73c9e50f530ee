package com.google.android.tv.library.aspectratio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView {
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public AspectRatioVideoView(Context context) {
        this(context, null);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fits the video inside the size the parent offers while keeping its aspect ratio, by dividing
     * both sides by the larger ratio. For example, 1920x1080 in a 960x720 view gives ratios 2.0
     * and 1.5, so the result is 960x540. A non-positive video size falls back to VideoView.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            float heightRatio = (float) mVideoHeight / MeasureSpec.getSize(heightMeasureSpec);
            float widthRatio = (float) mVideoWidth / MeasureSpec.getSize(widthMeasureSpec);
            int scaledHeight, scaledWidth;
            if (heightRatio > widthRatio) {
                scaledHeight = (int) Math.ceil(mVideoHeight / heightRatio);
                scaledWidth = (int) Math.ceil(mVideoWidth / heightRatio);
            } else {
                scaledHeight = (int) Math.ceil(mVideoHeight / widthRatio);
                scaledWidth = (int) Math.ceil(mVideoWidth / widthRatio);
            }
            setMeasuredDimension(scaledWidth, scaledHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        // Sizes the surface buffer to the video. requestLayout then reruns onMeasure with the new
        // size.
        getHolder().setFixedSize(videoWidth, videoHeight);

        requestLayout();
        invalidate();
    }
}
