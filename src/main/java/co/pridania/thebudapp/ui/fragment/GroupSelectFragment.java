/*
 * Fills the select list with the user's groups from the preference manager. The connected group
 * comes first unless it is the silence group, and the rest follow in the stored order with repeats
 * skipped. Rows show the group name and picture, and a group's key is its id, or its name when it
 * has no id.
 */
package co.pridania.thebudapp.ui.fragment;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.manager.App;

import com.belravan.client.sdk.dataobjects.group.Group;
import com.belravan.client.sdk.dataobjects.group.SdkGroup;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The "groups" tab of a choice of people: the user's groups (the connected one first), any
 * number of which can be ticked; their members are the people chosen.
 */
public class GroupSelectFragment extends BaseSelectFragment<Group> {

    public interface OnGroupSelectListener {
        void selectFinish();
    }

    /**
     * The ticked groups.
     */
    public List<Group> getSelectedGroupIds() {
        // Returns the Group objects themselves, not ids, in the order they were ticked.
        return getSelectedItems();
    }

    @Override
    protected List<Group> loadItems() {
        List<Group> groups = new ArrayList<>();
        SdkGroup topGroup = App.preferenceManager.getTopGroup();
        // The silence group is left out here. If it is also in the groups list, the loop below
        // still adds it.
        if (topGroup != null && !topGroup.isSilenceGroup()) {
            groups.add(topGroup.getGroup());
        }
        for (SdkGroup sdkGroup : App.preferenceManager.getGroupsList()) {
            // The repeat check uses Group.equals, not keyOf, so it only removes groups that equals
            // treats as the same.
            if (!groups.contains(sdkGroup.getGroup())) {
                groups.add(sdkGroup.getGroup());
            }
        }
        return groups;
    }

    @Override
    protected String keyOf(Group group) {
        // Groups without an id are keyed by name, so two such groups with the same name share one
        // tick.
        return group.getGroupId() == null ? group.getName() : group.getGroupId().getIdentifier();
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.no_groups_yet;
    }

    @Override
    protected void bindRow(Group group, TextView title, ImageView image) {
        title.setText(group.getName());
        if (group.getPicture() != null && !TextUtils.isEmpty(group.getPicture().getUrlString())) {
            Picasso.with(getActivity()).load(group.getPicture().getUrlString())
                    .placeholder(R.drawable.ic_group_placeholder).into(image);
        } else {
            image.setImageResource(R.drawable.ic_group_placeholder);
        }
    }
}
