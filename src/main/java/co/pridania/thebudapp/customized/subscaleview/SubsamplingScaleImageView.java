/*
 * Keeps a zoom state made of a scale and a picture-space centre, draws the bitmap through a matrix
 * built from them, and changes that state from pinch, drag and double-tap gestures. setImage
 * stores the bitmap and any wanted state as pending, and initialiseIfPossible turns them into the
 * live state only once the view has a non-zero size, setting mReady; the drag, pinch and
 * double-tap handlers do nothing until then. Each gesture step, animation frame and initialisation
 * ends in fitToBounds, which clamps the scale and keeps the centre inside the picture. A size
 * change saves the live state as pending and initialises again, so the zoom carries over into the
 * new size.
 */
package co.pridania.thebudapp.customized.subscaleview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Shows a picture that the user can zoom (pinch, double tap) and pan (drag). The state is a scale
 * and the picture point shown at the view's centre; the smallest scale fits the whole picture in
 * the view. A single tap performs the view's click.
 */
public class SubsamplingScaleImageView extends View {
    /**
     * Double tap zooms to the double-tap scale, centred on the tapped point.
     */
    public static final int ZOOM_FOCUS_FIXED = 1;
    /**
     * Double tap zooms to the double-tap scale and brings the tapped point to the centre.
     */
    public static final int ZOOM_FOCUS_CENTER = 2;
    /**
     * Double tap zooms to the double-tap scale with the tapped point brought to the centre,
     * applied at once with no animation; zooming out is also instant in this style.
     */
    public static final int ZOOM_FOCUS_CENTER_IMMEDIATE = 3;

    /**
     * Default length, in milliseconds, of a double-tap zoom and of an AnimationBuilder run.
     */
    private static final long ANIMATION_DURATION = 300;

    /**
     * FILTER_BITMAP_FLAG makes the scaled bitmap drawn with filtering rather than nearest-pixel
     * sampling.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every draw and rebuilt from mScale and mCenter each time.
     */
    private final Matrix mMatrix = new Matrix();
    private Bitmap mBitmap;
    /**
     * A state to apply at the next initialisation; initialiseIfPossible consumes and clears it.
     */
    private ImageViewState mPendingState;
    /**
     * Screen pixels per picture pixel; only meaningful while mReady is true.
     */
    private float mScale;
    /**
     * Picture point, in picture pixels, shown at the view's centre.
     */
    private final PointF mCenter = new PointF();
    /**
     * Upper bound used by clampScale; if it is below the fit scale, the fit scale wins.
     */
    private float mMaxScale = 2f;
    private float mDoubleTapZoomScale = 1f;
    private int mDoubleTapZoomStyle = ZOOM_FOCUS_FIXED;
    private boolean mExternalCacheUsed;
    /**
     * True once a bitmap and a non-zero view size have produced a live state.
     */
    private boolean mReady;
    /**
     * The running zoom or pan animation, or null; a new gesture or animation cancels it so two
     * sources never change the state at once.
     */
    private ValueAnimator mAnimator;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes GestureDetector keep reporting the rest of the
                // gesture, so scrolls and taps arrive.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mReady) {
                    return false;
                }
                cancelAnimation();
                // distanceX and distanceY are the finger's movement since the last call, positive
                // when it moves left or up; dividing by the scale turns them into picture pixels,
                // and adding them moves the centre opposite to the finger so the picture follows
                // it. At scale 2, a 10-pixel drag to the left moves the centre 5 picture pixels to
                // the right.
                mCenter.offset(distanceX / mScale, distanceY / mScale);
                fitToBounds();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed waits until no second tap follows, so the first tap of a
                // double tap is not also reported as a click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mReady) {
                    return false;
                }
                onDoubleTapZoom(e.getX(), e.getY());
                return true;
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mReady) {
                    return false;
                }
                cancelAnimation();
                // The picture point under the fingers stays under them.
                PointF focus = viewToSourceCoord(detector.getFocusX(), detector.getFocusY());
                // The scale is clamped before the centre is solved, so the focus point stays fixed
                // even when the pinch reaches the min or max scale.
                float newScale = clampScale(mScale * detector.getScaleFactor());
                // Solves viewToSourceCoord's formula for the centre that maps focus back to the
                // same screen point at newScale. In a 1000-wide view, with the focus at x 700 over
                // picture x 400 and newScale 2, the centre becomes 400 - 200 / 2 = 300.
                mCenter.set(focus.x - (detector.getFocusX() - getWidth() / 2f) / newScale,
                        focus.y - (detector.getFocusY() - getHeight() / 2f) / newScale);
                mScale = newScale;
                // Near the picture's edges fitToBounds can move the solved centre, so there the
                // focus point may slide.
                fitToBounds();
                invalidate();
                return true;
            }
        });
    }

    public void setImage(ImageSource imageSource) {
        setImage(imageSource, null);
    }

    public void setImage(ImageSource imageSource, ImageViewState state) {
        cancelAnimation();
        // ImageSource.bitmap never hands out a null bitmap, but imageSource itself must not be
        // null.
        mBitmap = imageSource.getBitmap();
        mPendingState = state;
        // Resetting mReady replaces the old scale and centre: the given state, or the fit-to-view
        // default when it is null, is applied now if the view has a size, otherwise on the next
        // size change or draw.
        mReady = false;
        initialiseIfPossible();
        invalidate();
    }

    public boolean isReady() {
        return mReady;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    public void setDoubleTapZoomScale(float doubleTapZoomScale) {
        // Used only on double tap, where it is clamped to the current min and max scale.
        mDoubleTapZoomScale = doubleTapZoomScale;
    }

    public void setDoubleTapZoomStyle(int doubleTapZoomStyle) {
        mDoubleTapZoomStyle = doubleTapZoomStyle;
    }

    /**
     * Marks that the pictures shown come from a cache the caller owns, so the view leaves their
     * bitmaps alone when it lets them go.
     */
    public void setIsExternalCacheUsed(boolean externalCacheUsed) {
        mExternalCacheUsed = externalCacheUsed;
    }

    public boolean isExternalCacheUsed() {
        return mExternalCacheUsed;
    }

    public float getScale() {
        return mScale;
    }

    public PointF getCenter() {
        return new PointF(mCenter.x, mCenter.y);
    }

    public float getMinScale() {
        // Fit scale, the largest scale at which the whole picture is visible; it is 1 until there
        // is a bitmap and a size. A 2000x1000 picture in a 1000x1000 view gives min(0.5, 1) = 0.5.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) mBitmap.getWidth(), getHeight() / (float) mBitmap.getHeight());
    }

    public ImageViewState getState() {
        // Null before initialisation, so no state is saved that was never laid out; the
        // orientation is always 0 here.
        return mReady ? new ImageViewState(mScale, mCenter, 0) : null;
    }

    public AnimationBuilder animateScaleAndCenter(float scale, PointF center) {
        // Nothing moves until start() is called on the returned builder.
        return new AnimationBuilder(scale, center);
    }

    /**
     * A zoom and pan that runs when start() is called.
     */
    public final class AnimationBuilder {
        private final float mTargetScale;
        private final PointF mTargetCenter;
        /**
         * withDuration can change it; a duration of zero or less makes start() jump to the target
         * without animating.
         */
        private long mDuration = ANIMATION_DURATION;

        private AnimationBuilder(float scale, PointF center) {
            mTargetScale = scale;
            // The point is copied, so later changes to the caller's PointF do not alter the
            // target.
            mTargetCenter = new PointF(center.x, center.y);
        }

        public AnimationBuilder withDuration(long duration) {
            mDuration = duration;
            return this;
        }

        public void start() {
            if (!mReady) {
                // Applied once the picture is laid out.
                mPendingState = new ImageViewState(mTargetScale, mTargetCenter, 0);
                return;
            }
            // Only the scale is clamped here; fitToBounds brings the centre inside the picture on
            // each frame.
            animateTo(clampScale(mTargetScale), mTargetCenter, mDuration);
        }
    }

    private void onDoubleTapZoom(float x, float y) {
        float minScale = getMinScale();
        // Zooms in unless the scale is already at least 95% of the effective double-tap scale,
        // which is the lower of it and the max scale. With double-tap scale 1 and max 2, a scale
        // of 0.97 is not below 0.95, so the tap zooms out to fit.
        boolean zoomIn = mScale < Math.min(mDoubleTapZoomScale, mMaxScale) * 0.95f;
        float targetScale = zoomIn ? clampScale(mDoubleTapZoomScale) : minScale;
        PointF tapped = viewToSourceCoord(x, y);
        PointF targetCenter;
        if (!zoomIn) {
            // Zooming out returns to the fit scale centred on the picture.
            targetCenter = new PointF(mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
        } else if (mDoubleTapZoomStyle == ZOOM_FOCUS_FIXED) {
            // The tapped point stays where it is on screen.
            targetCenter = new PointF(tapped.x - (x - getWidth() / 2f) / targetScale,
                    tapped.y - (y - getHeight() / 2f) / targetScale);
        } else {
            // ZOOM_FOCUS_CENTER, ZOOM_FOCUS_CENTER_IMMEDIATE and any other style value move the
            // tapped point to the centre.
            targetCenter = tapped;
        }
        // Only ZOOM_FOCUS_CENTER_IMMEDIATE skips the animation, for zooming out as well as in.
        animateTo(targetScale, targetCenter, mDoubleTapZoomStyle == ZOOM_FOCUS_CENTER_IMMEDIATE ? 0 : ANIMATION_DURATION);
    }

    private void animateTo(final float targetScale, final PointF targetCenter, long duration) {
        // Cancelling first means the new animation starts from wherever the last one stopped.
        cancelAnimation();
        final float startScale = mScale;
        // Copied because mCenter itself changes on every frame.
        final PointF startCenter = new PointF(mCenter.x, mCenter.y);
        // A zero or negative duration applies the target in one step; fitToBounds may still move
        // it.
        if (duration <= 0) {
            mScale = targetScale;
            mCenter.set(targetCenter);
            fitToBounds();
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                // Scale and centre are interpolated linearly in t; the DecelerateInterpolator
                // shapes t, so the motion slows towards the end.
                mScale = startScale + (targetScale - startScale) * t;
                mCenter.set(startCenter.x + (targetCenter.x - startCenter.x) * t,
                        startCenter.y + (targetCenter.y - startCenter.y) * t);
                // Each frame is fitted again, so the visible path can bend away from a straight
                // line when the target lies outside the picture's bounds.
                fitToBounds();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private float clampScale(float scale) {
        float minScale = getMinScale();
        // Clamps into [min, max(min, mMaxScale)]. With a min of 0.5 and a max of 2, 3 gives 2 and
        // 0.2 gives 0.5; with a max of 0.3, below the min of 0.5, both bounds become 0.5.
        return Math.max(minScale, Math.min(Math.max(minScale, mMaxScale), scale));
    }

    /**
     * Keeps the picture covering the view where it can: a picture narrower than the view stays
     * centred, a wider one cannot be pulled past its edges.
     */
    private void fitToBounds() {
        if (mBitmap == null) {
            return;
        }
        // The scale is clamped first because the visible half-extents below depend on it.
        mScale = clampScale(mScale);
        // Half the view's width and height, in picture pixels.
        float halfVisibleWidth = getWidth() / 2f / mScale;
        float halfVisibleHeight = getHeight() / 2f / mScale;
        mCenter.x = fitAxis(mCenter.x, halfVisibleWidth, mBitmap.getWidth());
        mCenter.y = fitAxis(mCenter.y, halfVisibleHeight, mBitmap.getHeight());
    }

    private static float fitAxis(float center, float halfVisible, float size) {
        // A picture no wider than the visible area is centred. With size 1000 and halfVisible 200,
        // the centre is kept within [200, 800]; with halfVisible 600 it is fixed at 500.
        if (halfVisible * 2 >= size) {
            return size / 2f;
        }
        return Math.max(halfVisible, Math.min(size - halfVisible, center));
    }

    public PointF viewToSourceCoord(float viewX, float viewY) {
        // Inverse of the draw matrix: the offset from the view centre is divided by the scale and
        // added to the picture centre. At scale 2 with centre (500, 300) in an 800x600 view, view
        // point (700, 100) maps to (650, 200).
        return new PointF(mCenter.x + (viewX - getWidth() / 2f) / mScale,
                mCenter.y + (viewY - getHeight() / 2f) / mScale);
    }

    private void initialiseIfPossible() {
        // Both a bitmap and a laid-out size are needed, because the fit scale and the bounds
        // depend on the view size.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A pending state with a scale of zero or less is ignored in favour of the fit-to-view
        // default.
        if (mPendingState != null && mPendingState.getScale() > 0) {
            mScale = mPendingState.getScale();
            mCenter.set(mPendingState.getCenter());
        } else {
            mScale = getMinScale();
            mCenter.set(mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
        }
        // Cleared so a later initialisation does not apply this state again.
        mPendingState = null;
        // The pending state may come from another size or picture, so it is clamped and brought
        // inside the picture here.
        fitToBounds();
        mReady = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mReady) {
            // Saves the live state before the reset, so the zoom and centre carry over into the
            // new size, clamped to its fit scale.
            mPendingState = new ImageViewState(mScale, mCenter, 0);
        }
        mReady = false;
        initialiseIfPossible();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        if (!mReady) {
            // Initialisation is tried again on draw, so a state still pending while the view could
            // not initialise is applied before the first frame.
            initialiseIfPossible();
            if (!mReady) {
                return;
            }
        }
        mMatrix.reset();
        // Maps picture to screen: move mCenter to the origin, scale, then move the origin to the
        // view's centre, so mCenter lands in the middle.
        mMatrix.postTranslate(-mCenter.x, -mCenter.y);
        mMatrix.postScale(mScale, mScale);
        mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, the scale detector first; the event counts as handled if
        // either one used it.
        boolean handled = mScaleGestureDetector.onTouchEvent(event);
        handled = mGestureDetector.onTouchEvent(event) || handled;
        // While pinching, or while zoomed in more than 1% beyond the fit scale, the parent is told
        // not to intercept, so drags pan the picture instead of moving the parent.
        if (event.getPointerCount() > 1 || mScale > getMinScale() * 1.01f) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }
}
