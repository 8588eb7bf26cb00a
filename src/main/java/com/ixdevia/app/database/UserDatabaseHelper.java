/*
 * Persists one user's profile as a single row in a SQLite table, while the country is kept in
 * Prefs instead. It uses the same lifecycle as the other helpers: open() begins a transaction,
 * updateUser() and dropTable() mark it successful, and close() ends it, which commits. Writing
 * turns a UserModel into ContentValues and leaves out each field holding its unset marker: null
 * for text, 0 for birth and updated, and -1 for three settings. An update therefore overwrites
 * only the fields the model actually carries. Reading reverses the mapping, and the category list
 * travels as a JSON array string.
 */
package com.ixdevia.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.utils.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UserDatabaseHelper {

	public static final String LOCK = "UserDatabaseHelper";
	public static final String TAG = "UserDatabaseHelper";

	private static final String DB_TABLE = "user";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SERVER_ID = "id";
	public static final String COLUMN_AUTH = "auth";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_FIRST_NAME = "first_name";
	public static final String COLUMN_LAST_NAME = "last_name";
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_BIRTH = "birth";
	public static final String COLUMN_NICK = "nick";
	public static final String COLUMN_PHOTO = "photo";
	/**
	 * This column is not part of DB_CREATE; the country value is read from and written to Prefs.
	 */
	public static final String COLUMN_COUNTRY_ID = "country";
	public static final String COLUMN_SETTINGS_PUSH = "settings_push";
	public static final String COLUMN_SETTINGS_EMAIL = "settings_email";
	public static final String COLUMN_SETTINGS_CATEGORY = "settings_category";
	public static final String COLUMN_SETTINGS_LANGUAGE = "settings_language";
	public static final String COLUMN_SETTINGS_ADULT = "settings_adult";
	public static final String COLUMN_UPDATED = "updated";

	private static final String DB_CREATE =
		    "create table if not exists " + DB_TABLE + "("
		    + COLUMN_ID + " integer primary key autoincrement, "
		    + COLUMN_SERVER_ID + " TEXT, "
		    + COLUMN_AUTH + " TEXT, "
		    + COLUMN_EMAIL + " TEXT, "
		    + COLUMN_FIRST_NAME + " TEXT, "
		    + COLUMN_LAST_NAME + " TEXT, "
		    + COLUMN_PHONE + " TEXT, "
		    + COLUMN_BIRTH + " INTEGER, "
		    + COLUMN_NICK + " TEXT, "
		    + COLUMN_PHOTO + " TEXT, "
		    + COLUMN_UPDATED + " INTEGER, "
		    + COLUMN_SETTINGS_EMAIL + " INTEGER, "
		    + COLUMN_SETTINGS_ADULT + " INTEGER, "
		    + COLUMN_SETTINGS_PUSH + " INTEGER, "
		    + COLUMN_SETTINGS_LANGUAGE + " TEXT, "
		    + COLUMN_SETTINGS_CATEGORY + " TEXT "
		    + ");";

	private static final String DB_NAME = "userDB";
	/**
	 * onUpgrade does nothing, so when this number rises an existing table keeps whatever columns
	 * it already had.
	 */
	private static final int DB_VERSION = 4;

	private final Context context;
	private SQLiteDatabase sqLiteDatabase;

	/**
	 * Kept so close() can close the helper that opened sqLiteDatabase.
	 */
	private UserProfileDBHelper userProfileDbHelper;

	public UserDatabaseHelper(Context _context) {
		context = _context;
	}

	public void open() {
		synchronized(LOCK) {
			// A NullPointerException is only logged. sqLiteDatabase keeps its previous value,
			// normally null, so later calls do nothing or return null.
			try {
				userProfileDbHelper = new UserProfileDBHelper(context, DB_NAME, null, DB_VERSION);
				sqLiteDatabase = userProfileDbHelper.getWritableDatabase();
				sqLiteDatabase.beginTransaction();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Commits only if updateUser() or dropTable() marked the transaction since open(). Nulling the
	 * field makes later calls no-ops or return null.
	 */
	public void close() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.endTransaction();
			userProfileDbHelper.close();
			sqLiteDatabase = null;
		}
	}

	/**
	 * Inserts the row when the table is empty; otherwise only the columns present in cv are
	 * overwritten, and omitted fields keep their stored values. Building cv also writes the
	 * country to Prefs, even when nothing else changes.
	 */
	public void updateUser(UserModel userModel) {
		if (sqLiteDatabase != null) {
			Cursor c = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
			ContentValues cv = getUserContentValues(userModel);
			if (!c.moveToFirst()) {
				sqLiteDatabase.insert(DB_TABLE, null, cv);		
			} else {
				c.moveToFirst();
				updateUserData(cv);		
			}
			c.close();
			sqLiteDatabase.setTransactionSuccessful();
		}
	}

	/**
	 * SQLiteDatabase.update rejects empty values, so a model with every field unset returns here.
	 * The row updated is the first one the unordered query returns.
	 */
	private void updateUserData(ContentValues cv) {
		if (cv.size() <= 0) {
			return;
		}
		Cursor cursor = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			int idColIndex = cursor.getColumnIndex(COLUMN_ID);
			long id = cursor.getLong(idColIndex);
			sqLiteDatabase.update(DB_TABLE, cv, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
		}
		cursor.close();
	}

	/**
	 * Fields holding their unset marker are left out so they don't overwrite stored data. Note the
	 * three settings use -1 as the marker, so 0 is a real value that does get stored.
	 */
	private ContentValues getUserContentValues(UserModel userModel) {
		ContentValues cv = new ContentValues();
		if (userModel.getId() != null) {
			cv.put(COLUMN_SERVER_ID, userModel.getId());
		}
		if (userModel.getAuth() != null) {
			cv.put(COLUMN_AUTH, userModel.getAuth());
		}
		if (userModel.getEmail() != null) {
			cv.put(COLUMN_EMAIL, userModel.getEmail());
		}
		if (userModel.getFirstName() != null) {
			cv.put(COLUMN_FIRST_NAME, userModel.getFirstName());
		}
		if (userModel.getLastName() != null) {
			cv.put(COLUMN_LAST_NAME, userModel.getLastName());
		}
		if (userModel.getPhone() != null) {
			cv.put(COLUMN_PHONE, userModel.getPhone());
		}
		if (userModel.getBirth() != 0) {
			cv.put(COLUMN_BIRTH, userModel.getBirth());
		}
		if (userModel.getNick() != null) {
			cv.put(COLUMN_NICK, userModel.getNick());
		}
		if (userModel.getPhoto() != null) {
			cv.put(COLUMN_PHOTO, userModel.getPhoto());
		}
		if (userModel.getUpdated() != 0) {
			cv.put(COLUMN_UPDATED, userModel.getUpdated());
		}
		if (userModel.getSettingsEmail() != -1) {
			cv.put(COLUMN_SETTINGS_EMAIL, userModel.getSettingsEmail());
		}
		if (userModel.getSettingsAdult() != -1) {
			cv.put(COLUMN_SETTINGS_ADULT, userModel.getSettingsAdult());
		}
		if (userModel.getSettingsPush() != -1) {
			cv.put(COLUMN_SETTINGS_PUSH, userModel.getSettingsPush());
		}
		if (userModel.getSettingsLanguage() != null) {
			cv.put(COLUMN_SETTINGS_LANGUAGE, userModel.getSettingsLanguage());
		}
		if (userModel.getSettingsCategory() != null) {
			// e.g. categories [3, 7] are stored as the text "[3,7]".
			String jsonCategory = getJsonFromIntArray(userModel.getSettingsCategory());
			cv.put(COLUMN_SETTINGS_CATEGORY, jsonCategory);
		}
		Log.d(TAG, "user.getCountry(): " + userModel.getCountry() + " , Prefs.getCountry: " + Prefs.getCountry(context));
		// The country is kept in Prefs rather than in the table
		Prefs.setCountry(context, userModel.getCountry());
		return cv;
	}

	/**
	 * Creates the table if missing. With no row it returns a default UserModel whose country is
	 * not filled from Prefs, because that read happens only inside the row branch.
	 */
	public UserModel getUser() {
		if (sqLiteDatabase == null) {
			return null;
		}
		sqLiteDatabase.execSQL(DB_CREATE);
		UserModel userModel = new UserModel();
		Cursor c = sqLiteDatabase.query(DB_TABLE, null, null, null, null, null, null);
		if (c.moveToFirst()) {
			// idColIndex here points at the server id column, not _id.
			int idColIndex = c.getColumnIndex(COLUMN_SERVER_ID);
			int authColIndex = c.getColumnIndex(COLUMN_AUTH);
			int emailColIndex = c.getColumnIndex(COLUMN_EMAIL);
			int firstNameColIndex = c.getColumnIndex(COLUMN_FIRST_NAME);
			int lastNameColIndex = c.getColumnIndex(COLUMN_LAST_NAME);
			int phoneColIndex = c.getColumnIndex(COLUMN_PHONE);
			int birthColIndex = c.getColumnIndex(COLUMN_BIRTH);
			int nickColIndex = c.getColumnIndex(COLUMN_NICK);
			int photoColIndex = c.getColumnIndex(COLUMN_PHOTO);
			int updatedColIndex = c.getColumnIndex(COLUMN_UPDATED);
			int settingsEmailColIndex = c.getColumnIndex(COLUMN_SETTINGS_EMAIL);
			int settingsAdultColIndex = c.getColumnIndex(COLUMN_SETTINGS_ADULT);
			int settingsPushColIndex = c.getColumnIndex(COLUMN_SETTINGS_PUSH);
			int settingsLanguageColIndex = c.getColumnIndex(COLUMN_SETTINGS_LANGUAGE);
			int settingsCategoryColIndex = c.getColumnIndex(COLUMN_SETTINGS_CATEGORY);
			int countryColIndex = c.getColumnIndex(COLUMN_COUNTRY_ID);

			String id = c.getString(idColIndex);
			if (id != null) {
				userModel.setId(id);
			}

			String auth = c.getString(authColIndex);
			if (auth != null) {
				userModel.setAuth(auth);
			}

			String email = c.getString(emailColIndex);
			if (email != null) {
				userModel.setEmail(email);
			}

			String firstName = c.getString(firstNameColIndex);
			if (firstName != null) {
				userModel.setFirstName(firstName);
			}

			String lastName = c.getString(lastNameColIndex);
			if (lastName != null) {
				userModel.setLastName(lastName);
			}

			String phone = c.getString(phoneColIndex);
			if (phone != null) {
				userModel.setPhone(phone);
			}

			// Stored values equal to the unset markers (0 here, -1 for the settings below) are
			// skipped, so the model keeps its own defaults for them.
			long birth = c.getLong(birthColIndex);
			if (birth != 0) {
				userModel.setBirth(birth);
			}

			String nick = c.getString(nickColIndex);
			if (nick != null) {
				userModel.setNick(nick);
			}

			String photo = c.getString(photoColIndex);
			if (photo != null) {
				userModel.setPhoto(photo);
			}

			long updated = c.getLong(updatedColIndex);
			if (updated != 0) {
				userModel.setUpdated(updated);
			}

			int setting_email = c.getInt(settingsEmailColIndex);
			if (setting_email != -1) {
				userModel.setSettingsEmail(setting_email);
			}

			int setting_adult = c.getInt(settingsAdultColIndex);
			if (setting_adult != -1) {
				userModel.setSettingsAdult(setting_adult);
			}

			int setting_push = c.getInt(settingsPushColIndex);
			if (setting_push != -1) {
				userModel.setSettingsPush(setting_push);
			}

			String setting_language = c.getString(settingsLanguageColIndex);
			if (setting_language != null) {
				userModel.setSettingsLanguage(setting_language);
			}

			String setting_category = c.getString(settingsCategoryColIndex);
			if (setting_category != null) {
				// The JSON text is parsed back to a list. Unparsable text yields an empty or
				// partial list rather than an error.
				userModel.setSettingsCategory(getIntArrayFromJson(setting_category));
			}

			// The country comes from Prefs, where getUserContentValues put it, not from the table
			// row.
			userModel.setCountry(Prefs.getCountry(context));

		}
		c.close();
		return userModel;
	}

	/**
	 * Deletes every row but keeps the table. The deletion commits at close().
	 */
	public void dropTable() {
		if (sqLiteDatabase != null) {
			sqLiteDatabase.delete(DB_TABLE, null, null);
			sqLiteDatabase.setTransactionSuccessful();
		}
	}

	/**
	 * Returns a JSON array string, e.g. [3, 7] gives "[3,7]", or "" when the list is null or
	 * building the array fails.
	 */
	public String getJsonFromIntArray(ArrayList<Integer> settings_category) {
		if (settings_category != null) {
			int size = settings_category.size();
			try {
				JSONArray jCategories = new JSONArray();
				for (int i = 0; i < size; i++) {
					jCategories.put(settings_category.get(i));
				}
				return jCategories.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Parses each element's text as an int and returns the list. On bad JSON or a non-integer
	 * element it logs and returns what was parsed so far: "[1,2.5,3]" gives [1], and "" gives an
	 * empty list.
	 */
	public ArrayList<Integer> getIntArrayFromJson(String setting_category) {
		ArrayList<Integer> integers = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(setting_category);
			int size = array.length();
			for (int i = 0; i < size; i++) {
				int value = Integer.parseInt(array.get(i).toString());
				integers.add(value);
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
		return integers;
	}

	/**
	 * Creates the user table on first open. onUpgrade is empty, so a version change alters
	 * nothing.
	 */
	private class UserProfileDBHelper extends SQLiteOpenHelper {

		public UserProfileDBHelper(Context _context, String _name, SQLiteDatabase.CursorFactory _factory, int _version) {
			super(_context, _name, _factory, _version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
