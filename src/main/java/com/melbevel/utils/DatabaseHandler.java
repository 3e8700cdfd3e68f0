/*
 * Keeps the app's local SQLite store: one login row per central, found by its IP, a message log
 * capped at five rows, a list of unread notification texts, and NFC cards with the scenario
 * strings bound to each card. Methods open the database through the helper, run one insert,
 * update, query or delete, and close it before returning, so no connection is held between calls.
 * The per-central setters update the login row whose centralip matches, so addUser must have
 * inserted that row first or the update changes nothing. Readers return plain maps or lists of
 * strings rather than cursors.
 */
package com.melbevel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the schema from the constants below. Because DATABASE_VERSION is passed to the helper,
 * raising it makes Android call onUpgrade on existing installs, and onUpgrade wipes every table.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables

	private static final int DATABASE_VERSION = 19;

	// Database Name

	private static final String DATABASE_NAME = "melbevel_app";

	// Login table name

	private static final String TABLE_LOGIN = "login";

	// Login Table Columns names
	public static final String KEY_ID = "id";
	/**
	 * These login column names are also the keys of the map getUserDetails returns. The order in
	 * which onCreate lists the columns, not the order here, fixes the cursor positions that method
	 * reads.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_UID = "uid";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASS = "pass";
	public static final String KEY_CREATED_AT = "created_at";
	public static final String KEY_SOCK_PORT = "socket_port";
	public static final String KEY_WEB_PORT = "web_port";
	public static final String KEY_CLOUD_DISABLED = "cloud_disabled";
	public static final String KEY_MAC = "mac";
	public static final String KEY_VERSION = "version";
	public static final String ACCESS_USERS = "access_users";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_CENTRALNOME = "central_nome";
	public static final String KEY_CENTRALIP = "centralip";
	public static final String KEY_LASTREQUEST = "last_request";
	public static final String KEY_OBJECT_ID = "object_id";
	public static final String KEY_SCHEDULE_ID = "schedule_id";
	public static final String KEY_CHANNEL_ID = "channel_id";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_EXTERNAL_IP = "external_ip";

	//Table to hold notifications unread
	public static final String TABLE_UNREAD_NOTIFICATION = "unread_notification";

	public static final String NOTIFICATION_ID = "id";
	public static final String NOTIFICATION_MESSAGE = "message";

	// Table to hold messages
	public static final String TABLE_MSG = "message";

	/**
	 * getMessages returns the complete_Json column under the key "complete", not under
	 * MSG_COMPLETE_JSON.
	 */
	public static final String MSG_ID = "id";
	public static final String MSG_TITLE = "title";
	public static final String MSG_ICON = "icon";
	public static final String MSG_DATE = "date";
	public static final String MSG_MSG = "message";
	public static final String MSG_COMPLETE_JSON = "complete_Json";
	public static final String MSG_SOURCE_IP = "Source_Ip";

	//Table to hold NFC card
	public static final String TABLE_NFC = "nfc";

	/**
	 * The card id is a TEXT primary key, so the nfc table can hold at most one row per card.
	 */
	public static final String NFC_ID = "id";
	public static final String NFC_USER_ID = "user_id";
	public static final String NFC_NOME = "nome";

	//Table to hold NFC Scenarios
	public static final String TABLE_NFC_CENARIOS = "nfc_cenarios";

	/**
	 * nfc_id links a scenario row to its card, and one card can have several scenario rows, one
	 * per addNfc call.
	 */
	public static final String NFCCEN_ID = "id";
	public static final String NFCCEN_IP = "ip";
	public static final String NFCCEN_CENARIOS = "cenarios";
	public static final String NFCCEN_NFC_ID = "nfc_id";



	/**
	 * The helper opens nothing here; the file is created or upgraded on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Android runs onCreate only when the database file does not exist yet; onUpgrade also
		// calls it after dropping the tables.
		Log.d("DEBUG", "Updating Tables");
		// getUserDetails reads by position, so this order is a contract: id 0, name 1, email 2,
		// uid 3, username 4, pass 5, created_at 6, centralip 7, last_request 8, through to
		// access_users at 21. Inserting a column in the middle shifts every later index.
		String CREATE_LOGIN_TABLE = "CREATE TABLE " + TABLE_LOGIN + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
				+ KEY_EMAIL + " TEXT," + KEY_UID + " TEXT,"
				+ KEY_USERNAME + " TEXT," + KEY_PASS + " TEXT,"
				+ KEY_CREATED_AT + " TEXT," + KEY_CENTRALIP + " TEXT,"
				+ KEY_LASTREQUEST + " DATE,"+ KEY_OBJECT_ID +" TEXT,"+ KEY_SCHEDULE_ID +" TEXT,"+ KEY_CHANNEL_ID +" TEXT,"
				+ KEY_CENTRALNOME +" TEXT,"+ KEY_VERSION +" TEXT,"+ KEY_LOCATION +" TEXT,"+ KEY_TOKEN + " TEXT,"
				+ KEY_EXTERNAL_IP + " TEXT,"+ KEY_MAC+" TEXT,"+ KEY_SOCK_PORT+" INTEGER,"+KEY_WEB_PORT+" INTEGER,"
				+ KEY_CLOUD_DISABLED + " INTEGER," + ACCESS_USERS + " TEXT)";

		// With id as INTEGER PRIMARY KEY and no value given on insert, SQLite normally assigns one
		// above the largest id present. Ordering by id therefore follows insertion order, and
		// addMessage's trimming relies on that.
		String CREATE_MESSAGE_TABLE = "CREATE TABLE "+ TABLE_MSG + "(" + MSG_ID + " INTEGER PRIMARY KEY," + MSG_TITLE + " TEXT," + MSG_ICON + " INTEGER(3)," +
				MSG_DATE + " DATE," + MSG_MSG + " TEXT," + MSG_COMPLETE_JSON + " TEXT, "+ MSG_SOURCE_IP + " TEXT)";

		String CREATE_UNREAD_NOTIFICATION_TABLE = "CREATE TABLE "+ TABLE_UNREAD_NOTIFICATION + "(" +
				NOTIFICATION_ID + " INTEGER PRIMARY KEY," + NOTIFICATION_MESSAGE + " TEXT"+")";

		String CREATE_NFC_TABLE = "CREATE TABLE " +
				TABLE_NFC + "(" + NFC_ID + " TEXT PRIMARY KEY," +
				NFC_USER_ID + " INTEGER," + NFC_NOME + " TEXT)";

		// SQLite checks this foreign key only when foreign key enforcement is switched on, which
		// this class does not do, so delNfcTag deletes the scenario rows itself.
		String CREATE_NFC_CENARIOS_TABLE = "CREATE TABLE " +
				TABLE_NFC_CENARIOS + "(" + NFCCEN_ID + " INTEGER PRIMARY KEY," +
				NFCCEN_IP + " TEXT," + NFCCEN_CENARIOS + " TEXT," + NFCCEN_NFC_ID + " INTEGER," +
				"FOREIGN KEY("+NFCCEN_NFC_ID+") REFERENCES "+TABLE_NFC+"("+NFC_ID+")" + ")";

		db.execSQL(CREATE_LOGIN_TABLE);
		db.execSQL(CREATE_MESSAGE_TABLE);
		db.execSQL(CREATE_UNREAD_NOTIFICATION_TABLE);
		db.execSQL(CREATE_NFC_TABLE);
		db.execSQL(CREATE_NFC_CENARIOS_TABLE);
	}



	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
		// Together with the drop above, all five tables are dropped whatever oldVersion and
		// newVersion are, then rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_UNREAD_NOTIFICATION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NFC);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NFC_CENARIOS);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Storing user notification unread
	 */
	public void addUnreadNotification(String msg) {
		// SQLite assigns the id, so the same text can be stored more than once; the rows stay
		// until deleteNotifications clears the table.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(NOTIFICATION_MESSAGE, msg);

		// Inserting Row
		db.insert(TABLE_UNREAD_NOTIFICATION, null, values);
		db.close(); // Closing database connection

	}

	/**
	 * Package-private setter that updates every login row whose centralip equals the argument; if
	 * there is no such row nothing changes. A null String argument becomes the text "null" through
	 * String.valueOf. The setters below follow the same pattern.
	 */
	void setVersion(String version, String centralIp) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET version = ? WHERE centralip = ?", new Object[]{String.valueOf(version), String.valueOf(centralIp)});
		db.close();
	}

	void setCentralName(String nome, String centralIp) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET central_nome = ? WHERE centralip = ?", new Object[]{String.valueOf(nome), String.valueOf(centralIp)});
		db.close();
	}
    void setCentralToken(String token, String centralIp) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE "+TABLE_LOGIN+" SET token = ? WHERE centralip = ?", new Object[]{String.valueOf(token), String.valueOf(centralIp)});
        db.close();
    }
	void setCentralAccessUsers(String accessUsers, String centralIp) {
		SQLiteDatabase db = this.getWritableDatabase();
		String q = "UPDATE "+TABLE_LOGIN+" SET "+ACCESS_USERS+" = ? WHERE centralip = ?";
		// Only the statement with its ? placeholders is logged, not the bound values.
		Log.d("DEBUG", q);
		db.execSQL(q, new Object[]{String.valueOf(accessUsers), String.valueOf(centralIp)});
		db.close();
	}

	void setCentralMac(String mac, String centralIp){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET mac = ? WHERE centralip = ?", new Object[]{String.valueOf(mac), String.valueOf(centralIp)});
		db.close();
	}

	void setCentralRemotePort(int port, String centralIp){
		SQLiteDatabase db = this.getWritableDatabase();
		// The port is bound as an Integer into an INTEGER column; getUserDetails later reads it
		// back as a string such as "8080".
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET socket_port = ? WHERE centralip = ?", new Object[]{port, String.valueOf(centralIp)});
		db.close();
	}
	void setCentralRemoteWeb(int port, String centralIp){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET web_port = ? WHERE centralip = ?", new Object[]{port, String.valueOf(centralIp)});
		db.close();
	}
	void setCentralCloudDisabled(int status, String centralIp){
		SQLiteDatabase db = this.getWritableDatabase();
		// The status goes into an INTEGER column and is read back as text, for example "1".
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET cloud_disabled = ? WHERE centralip = ?", new Object[]{status, String.valueOf(centralIp)});
		db.close();
	}

	void setCentralExternalIp(String external_ip, String centralIp){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET external_ip = ? WHERE centralip = ?", new Object[]{String.valueOf(external_ip), String.valueOf(centralIp)});
		db.close();
	}

	public void setCentralLocation(String location, String centralIp) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET location = ? WHERE centralip = ?", new Object[]{String.valueOf(location), String.valueOf(centralIp)});
		db.close();
	}

	/**
	 * Storing NFC cards && scenarios
	 */
	public void addNfc(String nfc, String ip, String cenarios, String user, String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		//Vars for TABLE_NFC
		ContentValues values = new ContentValues();
		// If a row with this card id already exists, SQLiteDatabase.insert returns -1 instead of
		// throwing. The scenario row below is still added, so a second call with the same card
		// attaches another ip and scenario pair to it.
		values.put(NFC_ID, nfc);
		values.put(NFC_USER_ID, user);
		values.put(NFC_NOME, name);

		// Inserting Row
		db.insert(TABLE_NFC, null, values);

		//Vars for TABLE_NFC_CENARIOS
		ContentValues cenarios_values = new ContentValues();
		cenarios_values.put(NFCCEN_IP, ip);
		cenarios_values.put(NFCCEN_CENARIOS, cenarios);
		cenarios_values.put(NFCCEN_NFC_ID, nfc);
		// Inserting Row
		db.insert(TABLE_NFC_CENARIOS, null, cenarios_values);
		db.close(); // Closing database connection

	}

	/**
	 * Storing user details in database
	 * */
	public void addUser(String nome, String email, String username, String uid, String created_at, String pass, String ip, String centralNome) {
		// Each call adds a new login row and does not look for an existing row with the same
		// centralip. If such a row exists, the setters then update both rows.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, nome); // Name
		values.put(KEY_EMAIL, email); // Email
		values.put(KEY_UID, uid);
		values.put(KEY_CREATED_AT, created_at); // Created At
		values.put(KEY_USERNAME, username); // Username
		values.put(KEY_PASS, pass); // pass
		values.put(KEY_CENTRALIP, ip);
		values.put(KEY_CENTRALNOME, centralNome);
		// last_request starts as SQL NULL until updateLastRequest fills it.
		values.put(KEY_LASTREQUEST, (String) null);

		// Inserting Row
		db.insert(TABLE_LOGIN, null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Storing objectID from server
	 */
	public void addObjectId(String objectID, String centralIp) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Same update-by-centralip pattern as the setters above; addScheduleId and addPushChannel
		// below fill schedule_id and channel_id the same way, and scheduleIsNull and channelIsNull
		// check those two columns.
		db.execSQL("UPDATE "+TABLE_LOGIN+" SET object_id = ? WHERE centralip = ?", new Object[]{String.valueOf(objectID), String.valueOf(centralIp)});
		db.close(); // Closing database connection

	}

	/**
	 * Storing scheduleID from server
	 */
	public void addScheduleId(String scheduleID, String centralIp) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("UPDATE "+TABLE_LOGIN+" SET schedule_id = ? WHERE centralip = ?", new Object[]{String.valueOf(scheduleID), String.valueOf(centralIp)});
		db.close(); // Closing database connection

	}

	public void addPushChannel(String channelID, String centralIp) {
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL("UPDATE "+TABLE_LOGIN+" SET channel_id = ? WHERE centralip = ?", new Object[]{String.valueOf(channelID), String.valueOf(centralIp)});
		db.close(); // Closing database connection

	}

	/**
	 * Storing messages in DB
	 */
	public void addMessage(String title, int icon, String date, String message, String complete, String sourceIp){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(MSG_TITLE, title);
		values.put(MSG_ICON, icon);
		values.put(MSG_DATE, date);
		values.put(MSG_MSG, message);
		values.put(MSG_COMPLETE_JSON, complete);
		values.put(MSG_SOURCE_IP, sourceIp);

		// Inserting Row
		db.insert(TABLE_MSG, null, values);
		db.close(); // Closing database connection

		//check if messages are full
		if(getMessagesCount() > 5){
			int n = getMessagesCount();
			for (int i = 5; i< n; i++){
				// getMessages(1) returns the row with the lowest id, and its id text is parsed
				// back to an int for the delete.
				deleteMessage(Integer.parseInt(getMessages(1).get("id")));
				Log.d("DEBUG", "deletando");
			}
		}
	}

	public void delNfcTag(String id_card) {
		SQLiteDatabase db = this.getWritableDatabase();

		// delete row
		db.delete(TABLE_NFC_CENARIOS, NFCCEN_NFC_ID+"=?", new String[]{String.valueOf(id_card)});
		db.delete(TABLE_NFC, NFC_ID+"=?", new String[]{String.valueOf(id_card)});
		db.close(); // Closing database connection
	}

	/**
	 * Updating last request timestamp
	 * */

	public void updateLastRequest(){
		SQLiteDatabase db = this.getReadableDatabase();

		ContentValues values = new ContentValues();

		// Formats the current local time as year-month-day hours:minutes:seconds on a 24-hour
		// clock, the same text getLastRequest later returns.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Time now = new Time();
		now.setToNow();
		Date data = new Date();
		String date = dateFormat.format(data);

		values.put(KEY_LASTREQUEST, date);

		// A null where clause stamps every login row, not just one central.
		db.update(TABLE_LOGIN, values, null, null);
		db.close();
	}

	public HashMap<String, String> getLastRequest() {
		HashMap<String, String> request = new HashMap<String, String>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT "+KEY_LASTREQUEST+" FROM " + TABLE_LOGIN;
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Move to first row
		cursor.moveToFirst();
		// Only the first login row is read. With no rows the map is empty; if the row was never
		// stamped, the value is null.
		if(cursor.getCount() > 0){
			request.put("last_request", cursor.getString(0));
		}
		cursor.close();
		db.close();

		return request;
	}

	public List<String> getUnreadMessages() {
		List<String> messages = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT "+NOTIFICATION_MESSAGE+" FROM " + TABLE_UNREAD_NOTIFICATION;
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Move to first row
		cursor.moveToFirst();
		// Walks the rows in the order the query returns them; with no rows the loop does not run
		// and the list is empty.
		for(int i = 0; i < cursor.getCount(); i++){
			messages.add(cursor.getString(0));
			cursor.moveToNext();
		}
		db.close();

		return messages;
	}

	public String getIpFromMac(String macAdd){
		List<String> messages = new ArrayList<>();

		String selectQuery = "SELECT "+KEY_CENTRALIP+" FROM " + TABLE_LOGIN+" where "+KEY_MAC+"=?;";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(macAdd)});

		// Returns null when no central has this MAC; otherwise returns the IP of the first
		// matching row.
		if(cursor.getCount() == 0)
			return null;
		cursor.moveToFirst();
		String str = cursor.getString(0);
		db.close();
		return str;
	}

	/**
	 * Getting nfc data from database
	 * */
	public HashMap<String, String> getNfcTags() {
		// Each map value has the form name&scenarios, keyed by card id.
		HashMap<String, String> nfcTags = new HashMap<String, String>();
		String selectQuery = "SELECT "+ NFC_ID +","+ NFC_NOME +" FROM " + TABLE_NFC;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		while (cursor.moveToNext()) {
			// LIMIT 1 takes only the first scenario row of the card, even when addNfc has attached
			// several.
			Cursor tmp = db.rawQuery("SELECT "+ NFCCEN_CENARIOS +" FROM "+ TABLE_NFC_CENARIOS +" WHERE " +
					NFCCEN_NFC_ID +"=?" + " LIMIT 1", new String[]{String.valueOf(cursor.getString(0))});
			// Cards that have no scenario row are left out of the map.
			if(tmp.moveToFirst())
				nfcTags.put(cursor.getString(0), cursor.getString(1) + "&" + tmp.getString(0));
			tmp.close();
		}

		cursor.close();
		db.close();

		return nfcTags;
	}

	/**
	 * Getting user data from database
	 * */
	public HashMap<String, String> getUserDetails(int centralNum) {
		HashMap<String, String> user = new HashMap<String, String>();
		String selectQuery = "SELECT * FROM " + TABLE_LOGIN;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// Move to the requested row
		if(cursor.getCount() > 0 && cursor.getCount() > centralNum){
			cursor.moveToPosition(centralNum);
			// Indices follow the column order in onCreate; last_request at 8 is not copied.
			user.put(KEY_NAME, cursor.getString(1));
			user.put(KEY_EMAIL, cursor.getString(2));
			user.put(KEY_UID, cursor.getString(3));
			user.put(KEY_CREATED_AT, cursor.getString(6));
			user.put(KEY_USERNAME, cursor.getString(4));
			user.put(KEY_PASS, cursor.getString(5));
			user.put(KEY_CENTRALIP, cursor.getString(7));
			user.put(KEY_OBJECT_ID, cursor.getString(9));
			user.put(KEY_SCHEDULE_ID, cursor.getString(10));
			user.put(KEY_CHANNEL_ID, cursor.getString(11));
			user.put(KEY_CENTRALNOME, cursor.getString(12));
			user.put(KEY_VERSION, cursor.getString(13));
			user.put(KEY_LOCATION, cursor.getString(14));
			user.put(KEY_TOKEN, cursor.getString(15));
			user.put(ACCESS_USERS, cursor.getString(21));
			user.put(KEY_EXTERNAL_IP, cursor.getString(16));
			user.put(KEY_MAC, cursor.getString(17));
			// Ports and the cloud flag come back as text, and as null when no setter has filled
			// them.
			user.put(KEY_SOCK_PORT, cursor.getString(18));
			user.put(KEY_WEB_PORT, cursor.getString(19));
			user.put(KEY_CLOUD_DISABLED, cursor.getString(20));
		}
		cursor.close();
		db.close();

		// return user
		return user;
	}

	public boolean scheduleIsNull(String centralIp){
		String selectQuery = "SELECT "+ KEY_SCHEDULE_ID +" FROM "+TABLE_LOGIN+ " where "+KEY_CENTRALIP+"=?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(centralIp)});

		// Move to first row
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			String id = cursor.getString(0);
			if (id != null) {
				db.close();
				return false;
			}
		}

		db.close();
		return true;
	}

	public boolean channelIsNull(String centralIp){
		String selectQuery = "SELECT "+ KEY_CHANNEL_ID +" FROM "+TABLE_LOGIN+ " where "+KEY_CENTRALIP+"=?";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(centralIp)});

		// Move to first row
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			String id = cursor.getString(0);
			if (id != null) {
				db.close();
				return false;
			}
		}

		db.close();
		return true;
	}

	/**
	 * Getting message data from database
	 */
	public HashMap<String, String> getMessages(int row){
		HashMap<String, String> message = new HashMap<String, String>();
		String selectQuery = "SELECT * FROM " + TABLE_MSG + " ORDER BY "+MSG_ID;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// The cursor starts before the first row, so move(row) makes row a 1-based position in id
		// order: 1 gives the lowest id. A row of 0 or a row past the end leaves the map empty.
		if (cursor.move(row)){
			message.put(MSG_ID, cursor.getString(0));
			message.put(MSG_TITLE, cursor.getString(1));
			message.put(MSG_ICON, cursor.getString(2));
			message.put(MSG_DATE, cursor.getString(3));
			message.put(MSG_MSG, cursor.getString(4));
			message.put("complete", cursor.getString(5));
			message.put(MSG_SOURCE_IP, cursor.getString(6));
		}

		cursor.close();
		db.close();

		//return "message"
		return message;
	}

	/**
	 * Getting number of rows in login table
	 * */
	public int getRowCount() {
		// The count equals the number of stored centrals, which getUserDetails uses as its range
		// of valid positions.
		String countQuery = "SELECT  * FROM " + TABLE_LOGIN;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int rowCount = cursor.getCount();
		db.close();
		cursor.close();

		// return row count
		return rowCount;
	}

	public void deleteNotifications(){
		SQLiteDatabase db = this.getReadableDatabase();
		// Clears every unread notification at once.
		db.delete(TABLE_UNREAD_NOTIFICATION, null, null);
		db.close();
	}

	/**
	 * Getting number of rows in message table
	 * */
	public int getMessagesCount(){
		String countQuery = "SELECT  * FROM " + TABLE_MSG;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int rowCount = cursor.getCount();
		db.close();
		cursor.close();

		return rowCount;
	}

	/**
	 * Delete messages by title and date
	 */
	public void deleteMessage(String title, String date){
		SQLiteDatabase db = this.getReadableDatabase();

		// Every row whose date and title both match exactly is deleted.
		db.delete(TABLE_MSG, MSG_DATE+"=?" + " and "+ MSG_TITLE+"=?", new String[]{String.valueOf(date), String.valueOf(title)});
		db.close();
	}

	public void deleteMessage(int id){
		SQLiteDatabase db = this.getReadableDatabase();

		// The int id is joined straight into the where clause; being numeric, it needs no quoting
		// or bound argument.
		db.delete(TABLE_MSG, MSG_ID+"="+id, null);
		db.close();
	}

	/**
	 * Delete all rows from all tables
	 * */
	public void resetTables(){
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete All Rows
		db.delete(TABLE_LOGIN, null, null);
		db.delete(TABLE_MSG, null, null);
		db.delete(TABLE_UNREAD_NOTIFICATION, null, null);
		db.delete(TABLE_NFC, null, null);
		db.delete(TABLE_NFC_CENARIOS, null, null);
		db.close();
	}

	public HashMap<String, String> getNfcCenarios(String id_card){
		// DISTINCT drops repeated ip and scenario pairs that repeated addNfc calls may have stored
		// for a card.
		String selectQuery = "SELECT DISTINCT "+ NFCCEN_IP +","+ NFCCEN_CENARIOS +" FROM "+ TABLE_NFC_CENARIOS + " WHERE "+
				NFCCEN_NFC_ID +" = ?";
		Log.d("NFC", "getNfcCenarios => query: "+selectQuery);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id_card)});
		int rowCount = cursor.getCount();
		HashMap<String,String> cenariosIps = new HashMap<>();
		Log.d("NFC", "getNfcCenarios => rowCount:"+rowCount);
		if(rowCount > 0) {
			while (cursor.moveToNext()) {
				Log.d("NFC", "getNfcCenarios => cursor:"+cursor.getString(0)+" "+cursor.getString(1));
				// Keyed by ip, so when one card has two different scenario strings for the same
				// ip, the row read later replaces the earlier one.
				cenariosIps.put(cursor.getString(0), cursor.getString(1));
			}
		}
		db.close();
		cursor.close();

		// No scenario rows gives null rather than an empty map, so callers must check for null.
		if(rowCount == 0)
			return null;
		else
			return cenariosIps;
	}

}
