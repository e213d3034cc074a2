/*
 * A content provider that answers the app's queries of the phone book from two in-memory lists
 * that add fills. install registers it for the contacts authority, so it must run before a screen
 * reads the contacts. Ids follow the order of adding, starting at 1. query answers the
 * phone-number URI with the data1 numbers of one contact_id, and any other URI with every contact,
 * sorted by sort key when that order is asked for.
 */
package com.nordenia.nsuperseller.employe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts, as its contacts provider (authority com.android.contacts) holds them: the
 * host under Robolectric has none, so this one is registered for that authority. It answers the
 * queries of the contacts (_id, display_name, sort_key, in the order asked) and of a contact's phone
 * numbers (data1 by contact_id).
 */
public final class PhoneContacts extends ContentProvider {

	/**
	 * Each row is {id, display name, sort key}, in the order added.
	 */
	private final List<Object[]> contacts = new ArrayList<Object[]>();
	/**
	 * Each row is {contact id, number}; a contact may have none or several.
	 */
	private final List<Object[]> phones = new ArrayList<Object[]>();

	/** Registers the phone's contacts provider, empty. */
	static PhoneContacts install() {
		// Robolectric creates the provider and registers it under the contacts authority; the
		// returned instance is the one to fill.
		return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with its numbers, as the phone's contacts app does. */
	void add(String name, String sortKey, String... numbers) {
		// Ids run from 1 in the order of adding, so the third contact added gets 3.
		long id = contacts.size() + 1;
		contacts.add(new Object[] { id, name, sortKey });
		for (String number : numbers) {
			phones.add(new Object[] { id, number });
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "data1" });
			for (Object[] phone : phones) {
				// Only the selection "contact_id=?" matches; any other selection yields an empty
				// cursor. The id is compared as text, so a stored 2 matches the argument "2".
				if ("contact_id=?".equals(selection) && phone[0].toString().equals(selectionArgs[0])) {
					cursor.addRow(new Object[] { phone[1] });
				}
			}
			return cursor;
		}
		// A copy is sorted, so the stored order of adding stays as it was.
		List<Object[]> rows = new ArrayList<Object[]>(contacts);
		if ("sort_key".equals(sortOrder)) {
			// Sorts by the sort-key string: "qian wu" < "sun yi" < "zhao li".
			rows.sort(Comparator.comparing(row -> (String) row[2]));
		}
		// The three stored columns are always returned, whatever projection was asked for.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "sort_key" });
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
