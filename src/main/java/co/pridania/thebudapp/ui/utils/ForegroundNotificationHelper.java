/*
 * Shows SDK notifications as a Snackbar anchored on the given view, with a custom inflated layout
 * inserted into the Snackbar. Progress notifications stay until hideNotification dismisses them,
 * and others time out on their own. The last Snackbar created is kept in mSnackbar, so
 * hideNotification dismisses only the most recent one.
 */
package co.pridania.thebudapp.ui.utils;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.pridania.thebudapp.R;

import com.belravan.client.sdk.dataobjects.BudNotificationData;
import com.belravan.client.sdk.mediators.INotificationPresenter;
import com.belravan.client.sdk.util.Logger;

public class ForegroundNotificationHelper implements INotificationPresenter {

    private static final String TAG = ForegroundNotificationHelper.class.getSimpleName();

    private Logger mLogger = new Logger(TAG);

    private final View view;
    private final Context context;
    /**
     * Holds the Snackbar from the latest showNotification call; it stays null until a notification
     * is built.
     */
    private Snackbar mSnackbar;

    public ForegroundNotificationHelper(Context context, View view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void showNotification(BudNotificationData data) {
        // With a null anchor view nothing is shown and mSnackbar keeps its earlier value.
        if (view != null) {
            try {
                // The Snackbar's own text is left empty because the message is shown by the
                // inflated layout instead.
                mSnackbar = Snackbar.make(view, "", data.isProgress() ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);

                Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout)mSnackbar.getView();

                // The layout is inflated without a parent, which is why its layout params are set
                // by hand further down.
                LinearLayout notification = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.progress_bar_small, null);

                if (data.isProgress()) {
                    ProgressBar smallProgressBar = (ProgressBar)notification.findViewById(R.id.small_progress_bar);
                    if (smallProgressBar != null) {
                        smallProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                ((TextView)notification.findViewById(R.id.notification_tv)).setText(data.getText());

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                notification.setLayoutParams(lp);
                // Index 0 places the custom layout before the Snackbar's built-in children.
                snackbarLayout.addView(notification, 0);

                mSnackbar.show();
            }
            catch (Exception e) {
                // Any failure while building, such as a failed cast, is only logged, but mSnackbar
                // may already point to a Snackbar that was never shown.
                mLogger.e(e.getMessage());
            }
        }
    }

    @Override
    public void hideNotification() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }
}
