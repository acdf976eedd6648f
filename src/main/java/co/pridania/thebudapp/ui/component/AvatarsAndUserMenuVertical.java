/*
 * A FrameLayout that lists a group's members as a vertical column of avatars, with a CallState
 * enum pairing each call state with an icon and a darkening flag. Each constructor runs init,
 * which inflates the layout into this view and attaches a TopGroupAvatarsAdapter_v3 to its
 * RecyclerView. setSdkGroup must come after construction: it builds a copy of the group, gives it
 * the user list from Utils, and passes it to the adapter.
 */
package co.pridania.thebudapp.ui.component;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.ui.adapter.TopGroupAvatarsAdapter_v3;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

public class AvatarsAndUserMenuVertical extends FrameLayout {

    private SdkGroup mSdkGroupCopy;
    private RecyclerView mGroupAvatarsScroll;
    private TopGroupAvatarsAdapter_v3 mAvatarsAdapter;

    public AvatarsAndUserMenuVertical(Context context) {
        super(context);
        init();
    }

    /**
     * All three constructors call init, so inflation from XML and creation in code both end with a
     * ready adapter.
     */
    public AvatarsAndUserMenuVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarsAndUserMenuVertical(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The reordered user list is set on a copy, so the argument's own group keeps its users.
     */
    public void setSdkGroup(SdkGroup sdkGroup) {
        // The parameter is reassigned to the copy, so the copy lives only as this local and in the
        // adapter.
        sdkGroup = new SdkGroup(sdkGroup);
        // The new list is computed from the copy before setUsers replaces that copy's users.
        sdkGroup.getGroup().setUsers(Utils.getUserListForAvatarsContainer(sdkGroup));
        mAvatarsAdapter.onGroupUpdate(sdkGroup);
    }

    private void init() {
        // Inflating with this as root puts the layout's views inside this FrameLayout, so the
        // findViewById call below resolves the list.
        inflate(getContext(), R.layout.avatars_and_user_menu_v3, this);

        mGroupAvatarsScroll = (RecyclerView) findViewById(R.id.header_group_avatars_list_v3);
        mAvatarsAdapter = new TopGroupAvatarsAdapter_v3();
        // Not reversed, so adapter position 0 sits at the top and later users follow downward.
        mGroupAvatarsScroll.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mGroupAvatarsScroll.setAdapter(mAvatarsAdapter);
    }

    /**
     * Only CALLING, DECLINED and MUTED set darkOverlayNeeded to true; ONLINE and OFFLINE both use
     * the transparent drawable.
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
