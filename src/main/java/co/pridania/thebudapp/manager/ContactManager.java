/*
 * initManager starts one worker thread that runs load, which walks the phone-number rows of the
 * address book, groups them into contacts and a normalized number-to-name map, and assigns both
 * fields after the loop. Progress and completion go through a main-looper handler, so the listener
 * runs on the main thread in the order posted. finish interrupts the worker, which stops before
 * its next row. Until a load completes, readers see the initial empty collections.
 */
package co.pridania.thebudapp.manager;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Pair;
import android.widget.TextView;

import co.pridania.thebudapp.model.Contact;

import com.belravan.client.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts: read from the address book in the background, with the progress and the
 * end of the load reported on the main thread.
 */
public class ContactManager {

    /**
     * The pair is (rows read, total rows); each row is one phone number, so a contact with two
     * numbers advances it twice.
     */
    public interface OnContactsLoadProgressListener {
        void onProgressChanged(Pair<Integer, Integer> currentProgress);

        void onLoadFinished();
    }

    private final Logger mLogger = new Logger(this);
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private volatile List<Contact> mContacts = Collections.emptyList();
    private volatile Map<String, String> mNamesByNumber = Collections.emptyMap();
    /**
     * Read only inside runnables run on the main thread, so it can be set or cleared there at any
     * time; a null listener drops the reports.
     */
    private OnContactsLoadProgressListener mLoadProgressListener;
    private Thread mLoadThread;

    public void setLoadProgressListener(OnContactsLoadProgressListener loadProgressListener) {
        mLoadProgressListener = loadProgressListener;
    }

    public List<Contact> getContactsList() {
        return mContacts;
    }

    /**
     * Starts reading the address book, unless a read is under way.
     */
    public synchronized void initManager(Activity activity) {
        // Synchronized with finish; a call while the worker is alive returns without starting
        // another.
        if (mLoadThread != null && mLoadThread.isAlive()) {
            return;
        }
        // The worker captures only the content resolver, not the activity.
        final ContentResolver contentResolver = activity.getContentResolver();
        mLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                load(contentResolver);
            }
        }, "ContactManager");
        mLoadThread.start();
    }

    public synchronized void finish() {
        if (mLoadThread != null) {
            // The read loop checks this flag before each row.
            mLoadThread.interrupt();
            mLoadThread = null;
        }
    }

    /**
     * Shows the contact's name for a phone number; the view is left as it is when the number is
     * not in the address book.
     */
    public void setContactNameByNumber(TextView textView, String number) {
        // Both sides are normalized, so "+1 (555) 010-2000" and "+15550102000" find the same
        // entry.
        String name = mNamesByNumber.get(normalize(number));
        if (name != null) {
            textView.setText(name);
        }
    }

    private void load(ContentResolver contentResolver) {
        // The phone data table has one row per number, so rows are grouped by contact id;
        // LinkedHashMap keeps the order in which each contact first appears.
        Map<String, Contact> contactsById = new LinkedHashMap<>();
        Map<String, String> namesByNumber = new HashMap<>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            if (cursor != null) {
                int total = cursor.getCount();
                int position = 0;
                while (cursor.moveToNext() && !Thread.currentThread().isInterrupted()) {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    Contact contact = contactsById.get(id);
                    if (contact == null) {
                        contact = new Contact(name);
                        contactsById.put(id, contact);
                    }
                    // A row without a number still creates the contact, which then keeps an empty
                    // number list.
                    if (number != null) {
                        contact.getNumbers().add(number);
                        // When two contacts share a normalized number, the later row's name wins.
                        namesByNumber.put(normalize(number), name);
                    }
                    reportProgress(++position, total);
                }
            }
        } catch (SecurityException e) {
            mLogger.e("No permission to read the contacts", e);
        }
        // Fresh collections are published only now, so readers never see a half-filled list.
        mContacts = new ArrayList<>(contactsById.values());
        mNamesByNumber = namesByNumber;
        // Posted after every progress post on the same handler, so the listener gets
        // onLoadFinished last.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadProgressListener != null) {
                    mLoadProgressListener.onLoadFinished();
                }
            }
        });
    }

    private void reportProgress(final int loaded, final int total) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadProgressListener != null) {
                    mLoadProgressListener.onProgressChanged(new Pair<>(loaded, total));
                }
            }
        });
    }

    /**
     * Keeps only digits and plus signs, e.g. "00 44-20" becomes "004420".
     */
    private static String normalize(String number) {
        return number == null ? "" : number.replaceAll("[^0-9+]", "");
    }
}
