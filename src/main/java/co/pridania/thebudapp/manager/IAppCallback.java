package co.pridania.thebudapp.manager;

import android.view.View;
import android.view.Window;

import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;

/**
 * What the top-level navigation needs of the app: moving between the main screens, and the
 * screen now on top.
 */
public interface IAppCallback {
    void moveToIntroduction();

    void moveMainScreen();

    void forceMoveMainScreen();

    void moveForcedCreateGroup();

    View getCurrentTopMostRootView();

    IBaseMediatorSupport getCurrentBaseMediatorSupport();

    Window getWindow();
}
