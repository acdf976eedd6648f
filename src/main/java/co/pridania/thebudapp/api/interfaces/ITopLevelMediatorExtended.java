package co.pridania.thebudapp.api.interfaces;

import com.belravan.client.sdk.dataobjects.MandatoryUpdateData;
import com.belravan.client.sdk.mediators.ITopLevelNavigateMediator;

/**
 * Top-level navigation: activation and groups list, plus the forced screens.
 */
public interface ITopLevelMediatorExtended extends ITopLevelNavigateMediator {
    void showMandatoryUpdate(MandatoryUpdateData updateData);

    void forceShowGroupsList();

    void showForcedCreateGroup();
}
