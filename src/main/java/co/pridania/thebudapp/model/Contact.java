package co.pridania.thebudapp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the phone's address book: its name and phone numbers.
 */
public class Contact {
    private final String mName;
    private final List<String> mNumbers = new ArrayList<>();

    public Contact(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public List<String> getNumbers() {
        return mNumbers;
    }
}
