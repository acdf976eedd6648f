/*
 * Provides a base fragment that writes a trace line at most lifecycle steps, shows and hides
 * foreground notifications through a lazily built helper, and gives subclasses the PureMVC facade
 * and its configurations proxy. The notification helper is created on the first show or hide call
 * and dropped in onDestroyView, so it does not outlive the view it was built with. The
 * mediator-facing close and showDialog do nothing at this level.
 */
package co.pridania.thebudapp.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.pridania.thebudapp.ui.utils.ForegroundNotificationHelper;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.IConfigurationsProxy;
import com.belravan.client.sdk.dataobjects.BudNotificationData;
import com.belravan.client.sdk.util.Logger;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class BaseFragment extends Fragment implements IBaseMediatorSupport {

    protected final Logger mLogger = new Logger(this);

    protected View mainContainer;
    /**
     * Null until the first notification call, and null again after onDestroyView.
     */
    protected ForegroundNotificationHelper mNotificationHelper;

    @Override
    public void onStart() {
        super.onStart();
        Utils.UI_TRACE_LOGGER.d(getClass().getSimpleName() + " onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.UI_TRACE_LOGGER.d(getClass().getSimpleName() + " onStop");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.UI_TRACE_LOGGER.d(getActivity().getPackageName() + " onViewCreated");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Utils.UI_TRACE_LOGGER.d(activity.getPackageName() + " onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.TRACE_LOGGER.d(getClass().getSimpleName() + " onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the helper here keeps it from holding the destroyed view; the next show or hide
        // call builds a new one against the current view.
        mNotificationHelper = null;
    }

    /**
     * Left empty, so a mediator calling close on a fragment that does not override it gets no
     * effect.
     */
    @Override
    public void close() {
    }

    /**
     * Ignores the dialog; a subclass has to override this for anything to be shown.
     */
    @Override
    public void showDialog(DialogFragment dialogFragment, String dialogTag) {
    }

    @Override
    public void showNotification(BudNotificationData data) {
        instantiateNotificationHelperIfNeeded();
        mNotificationHelper.showNotification(data);
    }

    @Override
    public void hideNotification() {
        instantiateNotificationHelperIfNeeded();
        mNotificationHelper.hideNotification();
    }

    /**
     * The helper is built on the first show or hide call, not before. It keeps the activity and
     * view from that first call and is reset when the view is destroyed, so later calls reuse it
     * only while that view lives.
     */
    private void instantiateNotificationHelperIfNeeded() {
        if (mNotificationHelper == null) {
            mNotificationHelper = new ForegroundNotificationHelper(getActivity(), getView());
        }
    }

    protected Facade getFacade() {
        // Delegates to Utils so every fragment reaches the facade through the same call.
        return Utils.getFacade();
    }

    protected IConfigurationsProxy getConfigurationsProxy() {
        // Looks the proxy up by its registered name; the cast throws ClassCastException if some
        // other type is registered under it, and PureMVC returns null when nothing is.
        return (IConfigurationsProxy) getFacade().retrieveProxy("ConfigurationsProxy");
    }

}
