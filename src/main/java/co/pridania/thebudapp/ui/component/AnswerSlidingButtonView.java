/*
 * Draws a pill-shaped track with a centred hint text and a round call button that the user drags
 * sideways. init builds both children and starts the hint's alpha pulse, and onMeasure keeps the
 * button square to the track's height. onThumbTouch moves the button by the finger's travel,
 * clamped to the track. On release it either snaps the button to the end and calls accept or
 * animates it back to the start. mAccepted is never cleared, so after acceptance the button
 * ignores touches and the listener is told at most once per view.
 */
package co.pridania.thebudapp.ui.component;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;

/**
 * Slide to answer: a round call button on a track. Dragging the button to the track's right end
 * accepts the call; letting it go earlier brings it back. The hint text on the track shimmers
 * until stopShimmer().
 */
public class AnswerSlidingButtonView extends FrameLayout {

    public interface CallAcceptedListener {
        void callAccepted();
    }

    private static final int ANSWER_COLOR = Color.rgb(0x2E, 0x9E, 0x4F);
    private static final int TRACK_COLOR = Color.argb(0x55, 0xFF, 0xFF, 0xFF);

    private ImageView mThumb;
    private TextView mHint;
    private ObjectAnimator mShimmer;
    private CallAcceptedListener mListener;
    /**
     * Finger's screen X at ACTION_DOWN. Raw coordinates are used because the thumb moves under the
     * finger, which would shift any view-relative X.
     */
    private float mDownRawX;
    private float mThumbStartX;
    private boolean mAccepted;

    public AnswerSlidingButtonView(Context context) {
        super(context);
        init(context);
    }

    public AnswerSlidingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        GradientDrawable track = new GradientDrawable();
        track.setColor(TRACK_COLOR);
        // A radius far larger than the view rounds both ends fully, whatever height the track ends
        // up with.
        track.setCornerRadius(1000f);
        setBackground(track);

        mHint = new TextView(context);
        mHint.setText(R.string.slide_to_answer);
        mHint.setTextColor(Color.WHITE);
        mHint.setGravity(Gravity.CENTER);
        addView(mHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mThumb = new ImageView(context);
        GradientDrawable thumbShape = new GradientDrawable();
        thumbShape.setShape(GradientDrawable.OVAL);
        thumbShape.setColor(ANSWER_COLOR);
        mThumb.setBackground(thumbShape);
        mThumb.setImageResource(R.drawable.ic_call_white);
        mThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mThumb, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        mThumb.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onThumbTouch(event);
            }
        });

        mShimmer = ObjectAnimator.ofFloat(mHint, "alpha", 1f, 0.3f);
        mShimmer.setDuration(900);
        mShimmer.setRepeatMode(ValueAnimator.REVERSE);
        mShimmer.setRepeatCount(ValueAnimator.INFINITE);
        mShimmer.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The button is as wide as the track is high.
        int side = getMeasuredHeight();
        LayoutParams params = (LayoutParams) mThumb.getLayoutParams();
        // The thumb is remeasured only when its width actually changes, through a second
        // super.onMeasure pass that gives the children the new width. A zero height, as before a
        // real measure, leaves the width alone.
        if (side > 0 && params.width != side) {
            params.width = side;
            mThumb.setLayoutParams(params);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setOnCallAcceptedListener(CallAcceptedListener listener) {
        mListener = listener;
    }

    public void stopShimmer() {
        // cancel leaves the alpha wherever the pulse stopped, so it is set back to fully opaque.
        mShimmer.cancel();
        mHint.setAlpha(1f);
    }

    /**
     * How far right the thumb may go: track width minus thumb width, never below 0. A 600 px track
     * with a 100 px thumb gives 500.
     */
    private float maxThumbX() {
        return Math.max(0, getWidth() - mThumb.getWidth());
    }

    private boolean onThumbTouch(MotionEvent event) {
        if (mAccepted) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mThumbStartX = mThumb.getTranslationX();
                // Keeps a scrolling parent from taking over the gesture once the finger moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Example: starting at 0 with the finger down at raw 200 and moved to raw 750 on a
                // 500 px range gives 550, which is held at 500.
                float x = mThumbStartX + event.getRawX() - mDownRawX;
                mThumb.setTranslationX(Math.max(0, Math.min(maxThumbX(), x)));
                return true;
            }
            case MotionEvent.ACTION_UP:
                // A release at 90% of the range or more counts as accepted, so with a 500 px range
                // any release at 450 px or beyond snaps to 500. The maxThumbX() > 0 check stops a
                // track with no room, where 0 >= 0 holds, from accepting a plain tap.
                if (maxThumbX() > 0 && mThumb.getTranslationX() >= maxThumbX() * 0.9f) {
                    mThumb.setTranslationX(maxThumbX());
                    accept();
                } else {
                    mThumb.animate().translationX(0).setDuration(200).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mThumb.animate().translationX(0).setDuration(200).start();
                return true;
            default:
                return false;
        }
    }

    private void accept() {
        mAccepted = true;
        stopShimmer();
        if (mListener != null) {
            mListener.callAccepted();
        }
    }
}
