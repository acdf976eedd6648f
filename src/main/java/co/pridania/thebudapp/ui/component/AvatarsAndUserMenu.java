/*
 * A FrameLayout that shows a group's members as a horizontal row of avatars, with a CallState enum
 * describing per-user call icons. Each constructor runs init, which inflates the layout into this
 * view and attaches a TopGroupAvatarsAdapter to its RecyclerView, so the adapter exists before
 * setSdkGroup can be called. setSdkGroup copies the group, replaces the copy's user list with the
 * list Utils builds for the avatar container, and hands that copy to the adapter.
 */
package co.pridania.thebudapp.ui.component;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.adapter.TopGroupAvatarsAdapter;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

public class AvatarsAndUserMenu extends FrameLayout {

    /**
     * Holds the copy from the latest setSdkGroup call and stays null until the first call.
     */
    private SdkGroup mSdkGroupCopy;
    private RecyclerView mGroupAvatarsScroll;
    private TopGroupAvatarsAdapter mAvatarsAdapter;
    private LockableHorizontalScrollView mHeaderUserMenuAnimationScroll;

    /**
     * Every constructor calls init, so the list and adapter exist whichever constructor the layout
     * inflater or code uses.
     */
    public AvatarsAndUserMenu(Context context) {
        super(context);
        init();
    }

    public AvatarsAndUserMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarsAndUserMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setSdkGroup(SdkGroup sdkGroup) {
        mSdkGroupCopy = new SdkGroup(sdkGroup);
        // The argument to setUsers is computed from the copy before its user list is replaced.
        mSdkGroupCopy.getGroup().setUsers(Utils.getUserListForAvatarsContainer(mSdkGroupCopy));
        mAvatarsAdapter.onGroupUpdate(mSdkGroupCopy);
    }

    private void init() {
        // Passing this as the root attaches the inflated views under this FrameLayout, which is
        // why findViewById on this view finds the list.
        inflate(getContext(), R.layout.avatars_and_user_menu_v3, this);

        mGroupAvatarsScroll = (RecyclerView) findViewById(R.id.header_group_avatars_list_v3);
        mAvatarsAdapter = new TopGroupAvatarsAdapter();
        // Not reversed, so avatars run left to right in adapter order.
        mGroupAvatarsScroll.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mGroupAvatarsScroll.setAdapter(mAvatarsAdapter);
    }

    /**
     * CALLING, DECLINED and MUTED set darkOverlayNeeded; ONLINE and OFFLINE share the transparent
     * drawable and no darkening, so their icons look the same.
     */
    public enum CallState {
        ONLINE(R.drawable.transparent, false),
        OFFLINE(R.drawable.transparent, false),
        CALLING(R.drawable.ic_calling, true),
        MISSED(R.drawable.ic_call_missed, false),
        DECLINED(R.drawable.ic_declined, true),
        OTHER_CALL(R.drawable.ic_othercall, false),
        MUTED(R.drawable.ic_mic_off, true);

        public final int imageResId;
        public final boolean darkOverlayNeeded;

        private CallState(int imageResId, boolean darkOverlayNeeded) {
            this.imageResId = imageResId;
            this.darkOverlayNeeded = darkOverlayNeeded;
        }
    }
}
