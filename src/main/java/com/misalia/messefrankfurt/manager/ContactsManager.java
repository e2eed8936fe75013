package com.misalia.messefrankfurt.manager;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.TicketContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Saves scanned business cards (vCard, MeCard) and ticket holders in the address book. A contact
 * with the same name or e-mail address counts as existing; the listener then offers to merge the
 * new data into it or to add a new contact.
 */
public class ContactsManager {

    private static final String TAG = ContactsManager.class.getName();

    /**
     * A ticket code holds the ticket number alone: 8 digits or more.
     */
    private static final Pattern TICKET_NUMBER = Pattern.compile("^\\s*(\\d{8,})\\s*$");

    public interface ContactChangesListener {
        /**
         * The contact to save.
         */
        AddressBookParsedResult getAdressBookParsedResult();

        /**
         * True if the contact exists already and can be merged.
         */
        void showMergeOptions(Boolean merge);

        /**
         * The contact was saved, or saving failed.
         */
        void cancel();
    }

    private final Activity mActivity;
    private final ContactChangesListener mListener;
    /**
     * The raw contact found by getContactFromAdressbook, -1 for none.
     */
    private long mExistingContactId = -1;
    /**
     * The holder of the ticket loaded last, see getParsedAddress(TicketContact).
     */
    private AddressBookParsedResult mTicketAddress;

    public ContactsManager(Activity activity, ContactChangesListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * The contact of a scanned code: its vCard or MeCard, for a ticket its holder once loaded, or
     * null if the code holds no contact.
     */
    public AddressBookParsedResult getParsedAddress(ParsedResult result) {
        if (result instanceof AddressBookParsedResult) {
            return (AddressBookParsedResult) result;
        }
        return result != null && getParsedTicketNumber(result.toString()) != null ? mTicketAddress : null;
    }

    public AddressBookParsedResult getParsedAddress(TicketContact contact) {
        String name = join(" ", contact.getFirstName(), contact.getLastName());
        String city = join(" ", contact.getZip(), contact.getCity());
        String address = join("\n", contact.getStreet(), city, contact.getCountry());
        mTicketAddress = new AddressBookParsedResult(toArray(name), null, null, toArray(contact.getPhone()), null,
                toArray(contact.getEmail()), null, null, null, toArray(address), null,
                contact.getCompany(), null, contact.getPosition(), null, null);
        return mTicketAddress;
    }

    /**
     * The ticket number of a scanned text, or null if it is no ticket.
     */
    public String getParsedTicketNumber(String text) {
        Matcher matcher = TICKET_NUMBER.matcher(text != null ? text : "");
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * Looks for the contact in the address book and tells the listener whether it exists.
     */
    public void getContactFromAdressbook(AddressBookParsedResult result) {
        mExistingContactId = -1;
        String[] names = result.getNames();
        if (names != null && names.length > 0) {
            mExistingContactId = findRawContact(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, names[0]);
        }
        String[] emails = result.getEmails();
        if (emails != null) {
            for (int i = 0; i < emails.length && mExistingContactId < 0; i++) {
                mExistingContactId = findRawContact(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, emails[i]);
            }
        }
        mListener.showMergeOptions(mExistingContactId >= 0);
    }

    /**
     * Adds the listener's contact as a new contact, or with merge the data that the existing one
     * lacks.
     */
    public void newOrMergeContact(boolean merge) {
        AddressBookParsedResult result = mListener.getAdressBookParsedResult();
        if (result == null) {
            return;
        }
        long rawContactId = merge ? mExistingContactId : -1;
        Set<String> existing = rawContactId >= 0 ? getData(rawContactId) : new HashSet<String>();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        if (rawContactId < 0) {
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build());
            String[] names = result.getNames();
            if (names != null && names.length > 0) {
                addRow(ops, rawContactId, existing, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, names[0]);
            }
        }
        addRows(ops, rawContactId, existing, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE, Phone.TYPE_WORK, result.getPhoneNumbers());
        addRows(ops, rawContactId, existing, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE, Email.TYPE_WORK, result.getEmails());
        addRows(ops, rawContactId, existing, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.TYPE, StructuredPostal.TYPE_WORK, result.getAddresses());
        addRows(ops, rawContactId, existing, Website.CONTENT_ITEM_TYPE, Website.URL, Website.TYPE, Website.TYPE_WORK, result.getURLs());
        if (!TextUtils.isEmpty(result.getOrg()) || !TextUtils.isEmpty(result.getTitle())) {
            ContentValues values = new ContentValues();
            values.put(Organization.COMPANY, result.getOrg());
            values.put(Organization.TITLE, result.getTitle());
            values.put(Organization.TYPE, Organization.TYPE_WORK);
            addRow(ops, rawContactId, existing, Organization.CONTENT_ITEM_TYPE, values);
        }

        boolean saved = false;
        try {
            mActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            saved = true;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "newOrMergeContact failed", e);
        }
        Toast.makeText(mActivity, saved ? R.string.contact_saved : R.string.contact_not_saved, Toast.LENGTH_SHORT).show();
        mListener.cancel();
    }

    private long findRawContact(String mimeType, String column, String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try (Cursor cursor = mActivity.getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.RAW_CONTACT_ID},
                Data.MIMETYPE + "=? AND " + column + "=?",
                new String[]{mimeType, value}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return -1;
    }

    /**
     * The contact's data rows as "mime type|value" of their first data column.
     */
    private Set<String> getData(long rawContactId) {
        Set<String> data = new HashSet<>();
        ContentResolver resolver = mActivity.getContentResolver();
        try (Cursor cursor = resolver.query(Data.CONTENT_URI, new String[]{Data.MIMETYPE, Data.DATA1},
                Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawContactId)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                data.add(cursor.getString(0) + "|" + cursor.getString(1));
            }
        }
        return data;
    }

    private void addRows(ArrayList<ContentProviderOperation> ops, long rawContactId, Set<String> existing,
                         String mimeType, String column, String typeColumn, int type, String[] values) {
        if (values != null) {
            for (String value : values) {
                ContentValues row = new ContentValues();
                row.put(column, value);
                row.put(typeColumn, type);
                addRow(ops, rawContactId, existing, mimeType, row);
            }
        }
    }

    private void addRow(ArrayList<ContentProviderOperation> ops, long rawContactId, Set<String> existing,
                        String mimeType, String column, String value) {
        ContentValues row = new ContentValues();
        row.put(column, value);
        addRow(ops, rawContactId, existing, mimeType, row);
    }

    /**
     * Skips rows without a value in their first data column (but not an organisation, which may hold
     * a title alone) and rows the contact already has.
     */
    private void addRow(ArrayList<ContentProviderOperation> ops, long rawContactId, Set<String> existing,
                        String mimeType, ContentValues row) {
        String value = row.getAsString(Data.DATA1);
        if ((TextUtils.isEmpty(value) && !Organization.CONTENT_ITEM_TYPE.equals(mimeType)) || existing.contains(mimeType + "|" + value)) {
            return;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        if (rawContactId >= 0) {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        } else {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        }
        ops.add(builder.withValue(Data.MIMETYPE, mimeType).withValues(row).build());
    }

    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(part);
            }
        }
        return text.toString();
    }

    private static String[] toArray(String value) {
        return TextUtils.isEmpty(value) ? null : new String[]{value};
    }
}
