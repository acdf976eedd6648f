package co.pridania.thebudapp;

import static co.pridania.thebudapp.AppTestBase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: what a user reads on the screens and how they tap them. */
final class Screens {
    private Screens() {
    }

    /** Taps a toolbar's menu item as a user would: a disabled item does nothing. */
    static void tapMenu(Activity activity, int itemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        waitUntil("the menu item", 5000, () -> menu.findItem(itemId) != null && menu.findItem(itemId).isEnabled());
        menu.performIdentifierAction(itemId, 0);
    }

    /** Hands the result that a finished screen set back to the screen that started it. */
    static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Waits for a shown dialog that says the given text, and closes it as the user would. */
    static void dismissDialogSaying(String text) {
        waitUntil("a dialog saying " + text, 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Taps the row or button that shows the given text. */
    static void tapText(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("nothing to tap shows " + text);
        }
        view.performClick();
    }

    /** Whether a shown view under root is a TextView whose text contains the given text. */
    static boolean showsText(View root, String text) {
        return findText(root, text) != null;
    }

    private static View findText(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
