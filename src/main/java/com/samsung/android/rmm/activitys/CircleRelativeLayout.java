/*
 * Makes a RelativeLayout act as one keypad key. It takes every touch from its children and shows a
 * translucent circle on press. When the finger lifts inside its bounds, it gives a short vibration
 * and calls the OnTriggerListener. The inner Handle owns a centered FrameLayout holding a
 * TargetCircle, animating it in on STATE_ACTIVE and out on the return to STATE_NORMAL.
 * Construction runs init, which builds the Handle and then calls reInit to attach its circle.
 */
package com.samsung.android.rmm.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class CircleRelativeLayout extends RelativeLayout {

    /**
     * Vibration length in milliseconds given on each trigger.
     */
    private static final long VIBRATE_SHORT = 2;

    /**
     * Set by a down event and cleared by up or cancel; onTouchEvent handles a gesture only while
     * it is true.
     */
    private boolean mIsTracking;
    private Vibrator mVibrator;
    private OnTriggerListener mOnTriggerListener;
    private Context mContext;
    private Handle mLeftHandle;
    private DisplayMetrics mDisplayMetrics;

    public CircleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CircleRelativeLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void init() {
        mDisplayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);

        // The handle must exist before reInit, which delegates to it to attach the circle.
        mLeftHandle = new Handle(mContext, this, OnTriggerListener.NO_HANDLE);

        reInit();
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mOnTriggerListener = listener;
    }

    /**
     * Vibrates before calling the listener; with no listener set, only the vibration happens. The
     * layout itself is passed as v, so the listener can tell keys apart by id.
     */
    private void dispatchTriggerEvent(int whichHandle) {
        vibrate(VIBRATE_SHORT);
        if (mOnTriggerListener != null) {
            mOnTriggerListener.onTrigger(this, whichHandle);
        }
    }

    /**
     * Returns true for every event, so child views never receive touches and the whole gesture
     * goes to onTouchEvent; ACTION_DOWN also starts tracking and shows the circle.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            mIsTracking = true;

            mLeftHandle.setState(Handle.STATE_ACTIVE);

            break;
        }
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int touchX;
        int touchY;

        // Coordinates are relative to this view, which is why the bounds check below compares
        // against 0 and the view's own size.
        touchX = (int) event.getX();
        touchY = (int) event.getY();

        if (mIsTracking) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP:
                // Lifting ends the press. It fires only if the finger is inside the view, edges
                // included, so sliding off before lifting cancels the key.
                case MotionEvent.ACTION_UP: {
                    mIsTracking = false;

                    mLeftHandle.setState(Handle.STATE_NORMAL);

                    if ((touchX >= 0) && (touchX <= getWidth())
                            && (touchY >= 0) && (touchY <= getHeight())) {
                        dispatchTriggerEvent(OnTriggerListener.NO_HANDLE);
                    }

                    break;
                }

                // A cancelled gesture ends tracking and the press without firing.
                case MotionEvent.ACTION_CANCEL:
                    mIsTracking = false;
                    mLeftHandle.setState(Handle.STATE_NORMAL);
                    break;
            }
            return true;
        }

        // Reached only when no gesture is tracked, leaving the event to the default RelativeLayout
        // handling.
        if (!mIsTracking) {
            return super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Fetches the Vibrator once and reuses it. The pattern {0, duration} starts at once and runs
     * for duration ms, and -1 plays it a single time.
     */
    private synchronized void vibrate(long duration) {
        if (mVibrator == null) {
            mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        long[] pattern = new long[]{0, duration};
        mVibrator.vibrate(pattern, -1, null);
    }

    /**
     * Rebuilds the circle container. Handle.reInit removes the old one first, so repeated calls
     * keep a single circle.
     */
    public void reInit() {
        mLeftHandle.reInit();
    }

    public void inactiveHandle() {
        mLeftHandle.setState(Handle.STATE_INACTIVE);
    }

    public void activeHandle() {
        mLeftHandle.setState(Handle.STATE_NORMAL);
    }

    @SuppressLint("HandlerLeak")
    private class Handle {
        public static final int STATE_NORMAL = 0;
        public static final int STATE_ACTIVE = 1;
        public static final int STATE_INACTIVE = 2;
        Context mContext;
        ViewGroup mParent;
        /**
         * setState compares the new state against this one to choose the animation.
         */
        private int mCurrentState;
        private int mCircleColor;
        private TargetCircle mTargetCircle;
        private FrameLayout mContainer;
        private static final int MAKE_TARGET_DURATION = 400;
        private static final int RESET_DURATION = 200;

        public Handle(Context context, ViewGroup parent, int whichHandle) {
            mContext = context;
            mParent = parent;
            mCircleColor = 0x55AAAAAA;

            mCurrentState = STATE_NORMAL;
        }

        private void reInit() {
            if (mContainer != null) {
                mParent.removeView(mContainer);
            }
            mContainer = null;
            mContainer = new FrameLayout(mContext);

            // Both arguments are 58 dp, so the circle is a 58 dp square; at density 3.0 that is
            // 174 px, with a radius of 87 px.
            int circleSize = Math.min(getPxFromDp(58), getPxFromDp(58));

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            RelativeLayout.LayoutParams rellp = new RelativeLayout.LayoutParams(
                    circleSize, circleSize);
            rellp.addRule(RelativeLayout.CENTER_IN_PARENT);
            rellp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mTargetCircle = new TargetCircle(mContext, circleSize / 2f);
            // Hidden until the first press calls showTarget.
            mTargetCircle.setVisibility(View.INVISIBLE);
            mContainer.addView(mTargetCircle, frameParams);

            mContainer.setLayoutParams(rellp);

            mParent.addView(mContainer);
        }

        public int getPxFromDp(float dp) {
            float scale = getResources().getDisplayMetrics().density;
            int pixel = (int) (dp * scale);

            return pixel;
        }

        /**
         * Acts on the transition. Entering ACTIVE grows the circle in, and NORMAL after ACTIVE
         * shrinks it out; setting NORMAL again while already NORMAL does nothing.
         */
        public void setState(int state) {
            int oldState = mCurrentState;

            mCurrentState = state;

            switch (mCurrentState) {
            case STATE_NORMAL:
                if (oldState == STATE_ACTIVE) {
                    reset();
                } else if (oldState == STATE_INACTIVE) {
                    setEnable();
                }
                break;
            case STATE_ACTIVE:
                showTarget();
                break;
            case STATE_INACTIVE:
                setDisable();
                break;
            }
        }

        /**
         * Scales from half to full size about the circle's center while fading in over 400 ms;
         * fill-after keeps the final frame on screen.
         */
        private void showTarget() {

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                    (float) mTargetCircle.getWidth() / 2f,
                    (float) mTargetCircle.getWidth() / 2f));
            animationSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
            animationSet.setDuration(MAKE_TARGET_DURATION);
            animationSet.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                    android.R.anim.decelerate_interpolator));
            animationSet.setFillAfter(true);
            mTargetCircle.startAnimation(animationSet);
            // This overload sets the paint's alpha to 0x61 of 0xFF, not the view's alpha, so the
            // filled circle draws translucent.
            mTargetCircle.setAlpha(0x61);

            mTargetCircle.setVisibility(View.VISIBLE);
        }

        /**
         * clearAnimation drops the frame held by showTarget's fill-after before the shrink and
         * fade start; the radius is then restored through TargetCircle.reset.
         */
        private void reset() {

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
                    (float) mTargetCircle.getWidth() / 2f,
                    (float) mTargetCircle.getWidth() / 2f));
            animationSet.addAnimation(new AlphaAnimation(1.0f, 0.0f));
            animationSet.setDuration(MAKE_TARGET_DURATION);
            animationSet.setInterpolator(AnimationUtils.loadInterpolator(mContext,
                    android.R.anim.accelerate_interpolator));
            mTargetCircle.clearAnimation();
            mTargetCircle.startAnimation(animationSet);

            mTargetCircle.setVisibility(View.INVISIBLE);
            mTargetCircle.reset();
        }

        private void setDisable() {
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.35f);
            alpha.setDuration(RESET_DURATION);
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
        }

        private void setEnable() {
            AlphaAnimation alpha = new AlphaAnimation(0.35f, 1.0f);
            alpha.setDuration(RESET_DURATION);
            alpha.setFillAfter(true); // Tell it to persist after the animation ends
        }

        /**
         * A filled circle centered in its own bounds, drawn with the handle's color.
         */
        public class TargetCircle extends View {

            private Paint mLinePaint;
            private float mRadius;
            private float mInitRadius;

            public TargetCircle(Context context, float radius) {
                super(context);
                init(radius);
            }

            private void init(float radius) {
                mLinePaint = new Paint();
                mLinePaint.setAntiAlias(true);
                mLinePaint.setColor(mCircleColor);
                mLinePaint.setStyle(Paint.Style.FILL);
                // A new Paint has a stroke width of 0, so the radius stays at half the circle
                // size.
                mRadius = radius - 4 * mLinePaint.getStrokeWidth();
                mInitRadius = mRadius;
            }

            /**
             * Restores the radius computed at construction.
             */
            public void reset() {
                mRadius = mInitRadius;
            }

            public void setAlpha(int alpha) {
                if (mLinePaint != null) {
                    mLinePaint.setAlpha(alpha);
                }
            }

            @Override
            public void onDraw(Canvas canvas) {
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mRadius, mLinePaint);
            }
        }
    }

    /**
     * BlinkActivity supplies one; dispatchTriggerEvent is only ever called with NO_HANDLE, so
     * whichHandle is always 0 here.
     */
    public interface OnTriggerListener {
        int NO_HANDLE = 0;
        void onTrigger(View v, int whichHandle);
    }
}
