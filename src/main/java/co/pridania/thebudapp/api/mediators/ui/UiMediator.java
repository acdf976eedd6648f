package co.pridania.thebudapp.api.mediators.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.pridania.thebudapp.api.mediators.NotifyingMediator;

import com.belravan.client.sdk.util.Logger;

/**
 * Base of the screens' mediators: a logger, a handler on the main thread, and the hooks a core
 * mediator calls when the screen subscribes to it.
 */
public class UiMediator extends NotifyingMediator<Object> {
    protected final Logger mLogger = new Logger(this);
    protected final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public UiMediator(String mediatorName, Context context) {
        super(mediatorName, context);
    }

    @Override
    public void onRegister() {
        super.onRegister();
        mLogger.d("onRegister " + getMediatorName());
    }

    @Override
    public void onRemove() {
        super.onRemove();
        mLogger.d("onRemove " + getMediatorName());
    }
}
