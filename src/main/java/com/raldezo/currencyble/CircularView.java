package com.raldezo.currencyble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ripple: once started, a new ring every speed ms grows from the initial radius to the largest
 * over the duration, fading as it grows.
 */
public class CircularView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mDuration = 2000;
    private long mSpeed = 500;
    private float mInitialRadius;
    private float mMaxRadius;
    private int mColor = Color.BLUE;
    // when start() was called, -1 before
    private long mStart = -1;

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setSpeed(long speed) {
        mSpeed = speed;
    }

    public void setInitialRadius(float radius) {
        mInitialRadius = radius;
    }

    public void setMaxRadius(float radius) {
        mMaxRadius = radius;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void start() {
        mStart = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStart < 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - mStart;
        // one ring for each start, every mSpeed ms, that is younger than the duration; newest first
        for (long age = elapsed % mSpeed; age <= elapsed && age < mDuration; age += mSpeed) {
            float grown = age / (float) mDuration;
            mPaint.setColor(mColor);
            mPaint.setAlpha((int) (Color.alpha(mColor) * (1 - grown)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    mInitialRadius + (mMaxRadius - mInitialRadius) * grown, mPaint);
        }
        postInvalidateOnAnimation();
    }
}
