/*
 * Reports with one flag whether removing or leaving a group was confirmed.
 */
package co.pridania.thebudapp.ui.interfaces;

public interface IGroupRemoveLeaveCallback {
    void onGroupRemoveLeave(boolean isRemoveLeaveConfirmed);
}
