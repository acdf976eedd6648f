// Stand-in for rey5137 material's Spinner: shows the selected adapter row, picks from a dialog list, reports changes at once.
package com.rey.material.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

/**
 * A FrameLayout that holds the adapter's view of the selected row. A tap opens the adapter's
 * drop-down rows in a dialog. The listener is told synchronously whenever the selection changes,
 * whether by the user or by setSelection.
 */
public class Spinner extends FrameLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(Spinner parent, View view, int position, long id);
    }

    private SpinnerAdapter mAdapter;
    private OnItemSelectedListener mOnItemSelectedListener;
    private int mSelectedPosition = -1;
    private View mSelectedView;

    public Spinner(Context context) {
        super(context);
        init();
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Spinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    public void setAdapter(SpinnerAdapter adapter) {
        mAdapter = adapter;
        mSelectedPosition = -1;
        // The first row is shown without telling the listener, as nothing was chosen yet.
        OnItemSelectedListener listener = mOnItemSelectedListener;
        mOnItemSelectedListener = null;
        setSelection(adapter != null && adapter.getCount() > 0 ? 0 : -1);
        mOnItemSelectedListener = listener;
    }

    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public void setSelection(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        if (position == mSelectedPosition) {
            return;
        }
        mSelectedPosition = position;
        removeAllViews();
        mSelectedView = mAdapter.getView(position, null, this);
        mSelectedView.setDuplicateParentStateEnabled(true);
        addView(mSelectedView);
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(this, mSelectedView, position, mAdapter.getItemId(position));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setClickable(enabled);
    }

    private void showDropDown() {
        if (mAdapter == null || !isEnabled()) {
            return;
        }
        // The rows open in an AlertDialog single-choice list, while the library's Spinner shows
        // them in a drop-down popup anchored to the view.
        new AlertDialog.Builder(getContext())
                .setSingleChoiceItems(new DropDownAdapter(mAdapter), mSelectedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setSelection(which);
                    }
                })
                .show();
    }

    /**
     * Lets a list show the adapter's drop-down rows.
     */
    private static class DropDownAdapter extends BaseAdapter {
        private final SpinnerAdapter mSpinnerAdapter;

        DropDownAdapter(SpinnerAdapter spinnerAdapter) {
            mSpinnerAdapter = spinnerAdapter;
        }

        @Override
        public int getCount() {
            return mSpinnerAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mSpinnerAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mSpinnerAdapter.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mSpinnerAdapter.getDropDownView(position, convertView, parent);
        }
    }
}
