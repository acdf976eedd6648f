/*
 * Lists group members in swipeable rows, each with a name, a role label and a circular avatar.
 * Swipe edges are set per row on every bind. Only when the current user owns the group can other
 * members' rows be swiped. The left edge opens only for pending members, and the right edge can
 * also be switched off for the whole adapter. Delete and invite taps are passed to an
 * OnItemActionListener with the row position, and swipe movement hides the keyboard through an
 * optional keyboard manager. While setForceReinvites is on, bound pending rows slide open by
 * themselves after half a second, and the first opening turns the flag off.
 */
package co.pridania.thebudapp.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.customized.swipe.SwipeLayout;
import co.pridania.thebudapp.customized.swipe.adapters.ArraySwipeAdapter;
import co.pridania.thebudapp.customized.swipe.util.Attributes;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.interfaces.IKeyboardManagerExtended;
import co.pridania.thebudapp.ui.utils.CircleTransform;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.user.User;
import com.belravan.client.sdk.dataobjects.user.UserId;
import com.belravan.client.sdk.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class UsersAdapter extends ArraySwipeAdapter<User> {

    private LayoutInflater mLayoutInflater;
    /**
     * Group owner; rows whose user id equals it belong to the owner and never allow swiping.
     */
    private UserId mCreatorId;
    private boolean mEnableRightSwipe = true;
    /**
     * Fixed at construction from the current user stored in preferences.
     */
    private final boolean mIsCurrentUserOwner;
    private OnItemActionListener mItemActionListener;
    private final Logger mLogger = new Logger(this);
    private IKeyboardManagerExtended mKeyboardManager;
    /**
     * When true, binding a row whose left swipe is enabled schedules that row to open on its left
     * edge.
     */
    private boolean mForceReinvites = false;

    public interface OnItemActionListener {
        public void onItemDeleteClick(View v, int position);
        public void onItemInviteClick(View v, int position);
    }

    public UsersAdapter(Context context, UserId creatorId, List<User> objects) {
        // A null list is replaced with an empty LinkedList, so the base adapter always holds a
        // list.
        super(context, R.layout.user_list_item, (objects == null) ? new LinkedList<User>() : objects);
        setMode(Attributes.Mode.Multiple);
        mLayoutInflater = LayoutInflater.from(context);
        mCreatorId = creatorId;
        mIsCurrentUserOwner = isUserOwner(App.preferenceManager.getCurrentUser());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserViewHolder holder;

        // The swipe listener is attached only when a row view is first inflated, so each view
        // carries exactly one listener however often it is reused.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.user_list_item, null);
            holder = new UserViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.userRole = (TextView) convertView.findViewById(R.id.user_role);
            holder.userAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
            holder.deleteButton = convertView.findViewById(R.id.delete_user_button);
            holder.inviteButton = convertView.findViewById(R.id.invite_user_button);

            ((SwipeLayout)convertView).addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Each swipe phase hides the keyboard and clears focus, so the keyboard does
                    // not stay over the list while a row slides.
                    hideKeyboardClearFocus();
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    hideKeyboardClearFocus();
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    hideKeyboardClearFocus();
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    hideKeyboardClearFocus();
                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    hideKeyboardClearFocus();
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });

            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder)convertView.getTag();
        }

        mItemManger.bind(convertView, position);

        final SwipeLayout swipeLayout = (SwipeLayout)convertView;
        swipeLayout.setClickToClose(true);
        final User user = getItem(position);

        // Example: when the current user owns the group, a pending member's row allows left swipe,
        // an active member's row allows only right swipe (if enabled adapter-wide), and the
        // owner's own row allows neither.
        boolean anySwipeAvailable = mIsCurrentUserOwner && !isUserOwner(user);
        boolean leftSwipeEnabled = anySwipeAvailable && isUserPending(user);
        swipeLayout.setLeftSwipeEnabled(leftSwipeEnabled);

        // cancel an auto-open still pending from a previous bind of this row
        if (holder.openRunnable != null) {
            swipeLayout.removeCallbacks(holder.openRunnable);
        }

        Runnable openRunnable = new Runnable() {
            @Override
            public void run() {
                swipeLayout.open(true, SwipeLayout.DragEdge.Left);
                // Clearing the flag here means the first auto-open that fires ends the forced
                // mode, and rows bound afterwards stay closed.
                mForceReinvites = false;
            }
        };

        // The runnable is stored in the holder only when posted, so the next bind of this view can
        // remove it before it fires.
        if (leftSwipeEnabled && mForceReinvites) {
            holder.openRunnable = openRunnable;
            swipeLayout.postDelayed(openRunnable, 500);
        }

        swipeLayout.setRightSwipeEnabled(mEnableRightSwipe && anySwipeAvailable);

        if (user != null) {
            final TextView userName = holder.userName;
            // The name view's tag may hold an AsyncTask; cancelling it on reuse stops work begun
            // for an earlier user of this view.
            AsyncTask asyncTask = (AsyncTask)userName.getTag();
            if(asyncTask != null) {
                asyncTask.cancel(true);
            }
            if(TextUtils.isEmpty(user.getDisplayName())) {
                // Without a display name the phone number is shown at once, and the contact
                // manager is given the same view and number to look up a contact name.
                userName.setText(user.getPhoneNumber().getNumber());
                App.contactManager.setContactNameByNumber(userName, user.getPhoneNumber().getNumber());
            } else {
                userName.setText(user.getDisplayName());
            }

            holder.userRole.setText(getUserRole(user));
            // Avatars are cropped to a circle; without a picture any pending load is cancelled so
            // the default image stays.
            if(user.getPicture() != null) {
                Picasso.with(getContext()).load(user.getPicture().getUrlString()).placeholder(R.drawable.default_user_avatar).transform(new CircleTransform()).into(holder.userAvatar);
            } else {
                Picasso.with(getContext()).cancelRequest(holder.userAvatar);
                holder.userAvatar.setImageResource(R.drawable.default_user_avatar);
            }
        }

        // Listeners are replaced on every bind, so taps report the position this view now shows
        // rather than an earlier one.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItemActionListener != null) {
                    mItemActionListener.onItemDeleteClick(v, position);
                }
                // A delete tap also ends forced reinvite mode.
                mForceReinvites = false;
            }
        });

        holder.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItemActionListener != null) {
                    mItemActionListener.onItemInviteClick(v, position);
                }
                // The row is closed after an invite tap, whether or not a listener is set.
                swipeLayout.close(true);
            }
        });
        return convertView;
    }

    private void hideKeyboardClearFocus() {
        if (mKeyboardManager != null) {
            mKeyboardManager.hideKeyboard();
            mKeyboardManager.clearFocus();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? -1 : super.getItemViewType(position);
    }

    public void setItemActionListener(OnItemActionListener itemActionListener) {
        mItemActionListener = itemActionListener;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    public void setEnableRightSwipe(boolean enableRightSwipe) {
        this.mEnableRightSwipe = enableRightSwipe;
    }

    public void setForceReinvites(boolean forceReinvites) {
        mForceReinvites = forceReinvites;
    }

    public void setKeyboardManager(IKeyboardManagerExtended keyboardManager) {
        mKeyboardManager = keyboardManager;
    }

    /**
     * Pending is checked before owner, so a pending user gets the pending label even if their id
     * matches the creator. Active non-owners get an empty label, and a user who is none of these
     * also gets an empty label but is logged at wtf level.
     */
    private String getUserRole(User u) {
        String result = "";
        if(isUserPending(u)) {
            result = getContext().getResources().getString(R.string.group_role_pending);
        } else if(isUserOwner(u)) {
            result = getContext().getResources().getString(R.string.group_role_owner);
        } else if(u.getActive()) {
            result = "";
        } else {
            // alien user
            final String format = "alien user detected - not pending, not owner, not active";
            mLogger.wtf(format+"-"+u);
        }
        return result;
    }

    private boolean isUserOwner(User u) {
        // The constructor calls this for the current user, so the creator id given to the
        // constructor has to be non-null.
        return mCreatorId.equals(u.getUserId());
    }

    private boolean isUserPending(User u) {
        return Utils.isUserPending(u);
    }

    /**
     * Caches a row's child views in the row's tag; openRunnable keeps the last posted auto-open so
     * a later bind can cancel it.
     */
    class UserViewHolder {
        TextView userName;
        TextView userRole;
        ImageView userAvatar;
        View deleteButton;
        View inviteButton;
        Runnable openRunnable;
    }
}
