package co.pridania.thebudapp.api.mediators.ui;

import co.pridania.thebudapp.api.interfaces.OnMicStateChangedListener;
import co.pridania.thebudapp.api.mediators.core.CoreMediaShareMediator;
import co.pridania.thebudapp.api.mediators.core.OnMediaShareStateChangedListener;
import co.pridania.thebudapp.ui.activity.SimpleActivity;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.belravan.client.sdk.dataobjects.group.SdkGroupUpdate;

import org.puremvc.java.multicore.interfaces.INotification;

import java.util.List;

/**
 * The viewer of what another member shares: realtime updates of the shown group go to
 * onSharedMediaUpdate after their sharing changes are told, a temporary disconnect of the call to
 * onTemporaryDisconnect, and mic changes to onMicStateChanged.
 */
public abstract class UiSharedMediaViewerMediator extends UiProgressMediator
        implements OnMediaShareStateChangedListener, OnMicStateChangedListener {

    public UiSharedMediaViewerMediator(String mediatorName, SimpleActivity simpleActivity) {
        super(mediatorName, simpleActivity);
    }

    public abstract void onSharedMediaUpdate(SdkGroup sdkGroup);

    public abstract void onTemporaryDisconnect();

    protected abstract SdkGroup getSdkGroup();

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "SdkGroupsRealTimeUpdated",
                "SdkGroupConnectionStateUpdated",
                "SdkMediaMicStateChanged"
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleNotification(final INotification notification) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (notification.getName()) {
                    case "SdkGroupsRealTimeUpdated":
                        onGroupsUpdated((List<SdkGroup>) notification.getBody());
                        break;
                    case "SdkGroupConnectionStateUpdated":
                        SdkGroupUpdate update = (SdkGroupUpdate) notification.getBody();
                        if (update.getConnectionState() == Group.ConnectionState.TEMPORARY_DISCONNECTED) {
                            onTemporaryDisconnect();
                        }
                        break;
                    case "SdkMediaMicStateChanged":
                        onMicStateChanged((Boolean) notification.getBody());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void onGroupsUpdated(List<SdkGroup> changedGroups) {
        SdkGroup shownGroup = getSdkGroup();
        if (changedGroups == null || shownGroup == null) {
            return;
        }
        for (SdkGroup changedGroup : changedGroups) {
            if (changedGroup.isEqualById(shownGroup)) {
                // The SDK's thread goes on changing its group meanwhile: the changes told and the
                // update are taken from one copy, so that a photo that arrives between them is not
                // missed.
                SdkGroup update = new SdkGroup(changedGroup);
                CoreMediaShareMediator.detectChangesAndNotifyListener(shownGroup, update, this);
                onSharedMediaUpdate(update);
                return;
            }
        }
    }
}
