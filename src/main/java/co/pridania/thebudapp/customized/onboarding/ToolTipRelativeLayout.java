package co.pridania.thebudapp.customized.onboarding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A transparent layer over a screen that shows hint bubbles next to the views they explain. A tap
 * on a bubble closes it. The layer lets every touch outside its bubbles through.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text in a bubble just below the anchor view (above it when there is no room
     * below), and returns the bubble.
     */
    public View showToolTip(CharSequence text, View anchor) {
        final TextView toolTip = new TextView(getContext());
        toolTip.setText(text);
        toolTip.setTextColor(Color.WHITE);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        toolTip.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xE6, 0x21, 0x21, 0x21));
        background.setCornerRadius(padding);
        toolTip.setBackground(background);
        toolTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(toolTip);
            }
        });

        Rect anchorRect = new Rect();
        anchor.getGlobalVisibleRect(anchorRect);
        Rect ownRect = new Rect();
        getGlobalVisibleRect(ownRect);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, anchorRect.left - ownRect.left);
        int below = anchorRect.bottom - ownRect.top;
        if (getHeight() == 0 || below + padding * 6 < getHeight()) {
            params.topMargin = Math.max(0, below);
        } else {
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.bottomMargin = Math.max(0, ownRect.bottom - anchorRect.top);
        }
        addView(toolTip, params);
        return toolTip;
    }

    public void removeAllToolTips() {
        removeAllViews();
    }

    public boolean hasToolTips() {
        return getChildCount() > 0;
    }
}
