/*
 * Draws three dots whose radii pulse from one shared phase, which a ValueAnimator sweeps from 0 to
 * 1 every 900 ms and onDraw reads on each frame. The animator runs only while the view is visible
 * and attached to a window. Attaching and visibility changes go through updateAnimation, which
 * builds the animator once. Detaching or hiding cancels and drops it, so the next showing starts a
 * fresh one.
 */
package co.pridania.thebudapp.customized.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Three dots that grow and shrink one after another, while the view is shown.
 */
public class AVLoadingIndicatorView extends View {
    private static final int DOTS = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mPhase;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
    }

    public void setIndicatorColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 8 dp in pixels; at density 2 this is 16 px, so the view asks for 96 x 16 px (six dot
        // widths by one), which resolveSize may shrink to fit the parent's specs.
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * DOTS * 2, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each dot gets a third of the width, and its radius is half of the smaller of slot and
        // height, so a full dot fits both ways.
        float slot = getWidth() / (float) DOTS;
        float maxRadius = Math.min(slot, getHeight()) / 2f;
        for (int i = 0; i < DOTS; i++) {
            // Each dot is a third of a cycle behind the one before it.
            float phase = (mPhase + 1f - i / (float) DOTS) % 1f;
            // Scale runs from 0.4 to 1.0: phase 0 gives sin 0 and 0.4, phase 0.5 gives sin 1 and
            // full radius. The added 1f keeps the value positive before the modulo, because Java's
            // % keeps the dividend's sign; with mPhase 0.2 the dots get phases 0.2, 0.867 and
            // 0.533.
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * phase));
            canvas.drawCircle(slot * i + slot / 2f, getHeight() / 2f, maxRadius * scale, mPaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator is cancelled before the view leaves the window, so no update calls
        // invalidate on a detached view.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        if (getVisibility() == VISIBLE && isAttachedToWindow()) {
            // The null check keeps a running animator from being restarted or doubled when attach
            // and visibility callbacks both arrive.
            if (mAnimator == null) {
                mAnimator = ValueAnimator.ofFloat(0f, 1f);
                mAnimator.setDuration(900);
                mAnimator.setRepeatCount(ValueAnimator.INFINITE);
                mAnimator.setInterpolator(new LinearInterpolator());
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mPhase = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                mAnimator.start();
            }
        } else {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            // Dropping the reference lets updateAnimation build a new animator the next time the
            // view is shown.
            mAnimator = null;
        }
    }
}
