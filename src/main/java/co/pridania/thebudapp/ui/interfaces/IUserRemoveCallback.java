/*
 * Reports a yes-or-no removal outcome together with the row position it concerns.
 */
package co.pridania.thebudapp.ui.interfaces;

public interface IUserRemoveCallback {
    void onUserRemove(boolean isUserRemoved, int position);
}
