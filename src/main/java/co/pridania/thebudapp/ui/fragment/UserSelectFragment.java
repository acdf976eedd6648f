/*
 * Fills the select list with the address book, one row per distinct phone number, each as a User
 * with the contact's name and that number. The contact manager loads contacts in the background,
 * so onStart first shows whatever is loaded and then reloads the list when loading finishes. The
 * listener is attached only between onStart and onStop.
 */
package co.pridania.thebudapp.ui.fragment;

import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;

import co.pridania.thebudapp.R;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.manager.ContactManager;
import co.pridania.thebudapp.model.Contact;

import com.belravan.client.sdk.dataobjects.user.PhoneNo;
import com.belravan.client.sdk.dataobjects.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "contacts" tab of a choice of people: one row per phone number of the address book; the
 * ticked rows become users with that name and number.
 */
public class UserSelectFragment extends BaseSelectFragment<User> {

    @Override
    public void onStart() {
        // The base onStart already shows the contacts loaded so far, which may be none on the
        // first start.
        super.onStart();
        App.contactManager.setLoadProgressListener(new ContactManager.OnContactsLoadProgressListener() {
            @Override
            public void onProgressChanged(Pair<Integer, Integer> currentProgress) {
            }

            @Override
            public void onLoadFinished() {
                // The load can finish after the fragment has left its activity. Then there are no
                // views to update.
                if (isAdded()) {
                    setItems(loadItems());
                }
            }
        });
        // Loading starts after the listener is set, so a finish that comes straight away still
        // reaches it.
        App.contactManager.initManager(getActivity());
    }

    @Override
    public void onStop() {
        // Cleared so the manager no longer calls back into a stopped fragment.
        App.contactManager.setLoadProgressListener(null);
        super.onStop();
    }

    /**
     * The ticked contacts, as users.
     */
    public List<User> getSelectedPhoneNumbers() {
        return getSelectedItems();
    }

    @Override
    protected List<User> loadItems() {
        // Keyed by the cleaned number and kept in address book order. If two contacts share a
        // number, the first one's name is kept.
        Map<String, User> users = new LinkedHashMap<>();
        for (Contact contact : App.contactManager.getContactsList()) {
            for (String number : contact.getNumbers()) {
                User user = new User();
                user.setDisplayName(contact.getName());
                user.setPhoneNumber(new PhoneNo(number));
                String key = keyOf(user);
                if (!users.containsKey(key)) {
                    users.put(key, user);
                }
            }
        }
        return new ArrayList<>(users.values());
    }

    /**
     * The number without spaces, dashes or brackets.
     */
    @Override
    protected String keyOf(User user) {
        // Keeps only digits and plus signs, so "+49 (30) 123-45" and "+4930 12345" both become
        // +493012345 and count as one number. A number with no digits or plus gives an empty key,
        // which is shared by every such number.
        return user.getPhoneNumber().getNumber().replaceAll("[^0-9+]", "");
    }

    @Override
    protected int getEmptyTextResId() {
        return R.string.no_results;
    }

    @Override
    protected void bindRow(User user, TextView title, ImageView image) {
        // Name and raw number on two lines, which needs the single-line limit lifted.
        title.setText(user.getDisplayName() + "\n" + user.getPhoneNumber().getNumber());
        title.setSingleLine(false);
        image.setImageResource(R.drawable.ic_default_user_avatar);
    }
}
