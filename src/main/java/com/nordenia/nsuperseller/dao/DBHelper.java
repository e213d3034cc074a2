/*
 * Builds and migrates the app's local SQLite schema through the SQLiteOpenHelper callbacks.
 * onCreate runs twenty-two create-table statements inside one transaction when the database file
 * is first made. onUpgrade runs when the stored version is below the one passed to the
 * constructor: if the old version is under 210 it first drops a fixed set of tables, then it
 * replays the same create statements. Every statement uses "if not exists", so only missing tables
 * are built and tables that already exist keep their current columns. Any SQLException is logged
 * and reported through the Context kept at construction, and the transaction is ended without
 * being marked successful.
 */
package com.nordenia.nsuperseller.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;

/**
 * Final subclass of SQLiteOpenHelper. Callers pass the database name and version. The helper
 * decides whether onCreate or onUpgrade runs, the first time a database is opened through it.
 */
public final class DBHelper extends SQLiteOpenHelper {
    /**
     * Held only so the two callbacks can pass it to ExceptionUtils.reportError when a statement
     * fails. It is set once in the constructor and never changed.
     */
    private Context ctx;

    /**
     * The version given here is the schema version SQLiteOpenHelper compares against the one
     * stored in the file. Raising it past the stored value is what makes onUpgrade run on existing
     * installs. If it is 210 or more and the stored value is under 210, the drop block in
     * onUpgrade runs too.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        ctx = context;

    }


    /**
     * Creates every local table for a brand-new database. The statements run one after another in
     * a single transaction, so they take effect together only if every one succeeds. The list must
     * be kept in step with the create block in onUpgrade; otherwise fresh installs and upgraded
     * installs end up with different schemas.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = new String();
        try {
            // Opened inside the try so the finally block below always closes it. Any SQLException
            // thrown by a later execSQL skips setTransactionSuccessful, and endTransaction then
            // rolls back every table created so far in this call.
            db.beginTransaction();
            // COL_REMOTE_ID carries UNIQUE ON CONFLICT REPLACE, as in most tables below. A plain
            // insert whose remote id already exists deletes the old row and inserts the new one,
            // unless the statement names its own conflict clause. Because the primary key is
            // AUTOINCREMENT, the new row gets a fresh local id. For example, if local row 5 holds
            // remote id 42, inserting remote id 42 again removes row 5 and adds a row with the
            // next id, say 9. Rows inserted without a remote id all default to 0, so they also
            // replace one another.
            sql = "create table if not exists TAB_OPPORTUNITY_STATUS "
                    + "(COL_OPPORTUNITY_STATUS_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "
                    + "COL_REMARK TEXT DEFAULT '', "
                    + "COL_SORT_ORDER INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE, "
                    + "COL_CODE INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);

            // User rows mix profile text with four REAL goal and performance totals, each
            // defaulting to 0. COL_IS_DEL and COL_GROUP are plain integers with a default of 0.
            // COL_REMOTE_ID gives the same replace-on-duplicate rule as the status table.
            sql = "create table if not exists TAB_USER "
                    + "(COL_USER_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_COMPANY_REMOTE_ID TEXT DEFAULT '', "
                    + "COL_COMPANY_NAME TEXT DEFAULT '', "
                    + "COL_HEAD_NAME TEXT DEFAULT '', "
                    + "COL_MONTH_GOAL REAL DEFAULT 0, "
                    + "COL_MONTH_PERFORMANCE REAL DEFAULT 0, "
                    + "COL_YEAR_GOAL REAL DEFAULT 0, "
                    + "COL_YEAR_PERFORMANCE REAL DEFAULT 0, "
                    + "COL_NAME_PY TEXT DEFAULT '', "
                    + "COL_NICKNAME TEXT DEFAULT '', "
                    + "COL_PHONE_NUM TEXT DEFAULT '', "
                    + "COL_USERNAME TEXT DEFAULT '', "
                    + "COL_GROUP INTEGER DEFAULT 0, "
                    + "COL_IS_DEL INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);


            // No COL_REMOTE_ID here, so duplicate year and month rows can coexist. COL_MONEY has
            // no DEFAULT, so it is NULL when an insert omits it, unlike the other REAL columns in
            // this schema, which default to 0.
            sql = "create table if not exists TAB_GOAL "
                    + "(COL_GOAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_MONEY REAL, "
                    + "COL_REMARK TEXT DEFAULT '', "
                    + "COL_YEAR INTEGER DEFAULT 0, "
                    + "COL_MONTH INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            // Approve results have no unique column apart from the local key. Re-inserting the
            // same result adds another row instead of replacing one. Rows link to users and
            // approvals through the remote ids stored in COL_USER_REMOTE_ID and
            // COL_APPROVE_REMOTE_ID.
            sql = "create table if not exists TAB_APPROVE_RESULT "
                    + "(COL_APPROVE_RESULT_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_APPROVE_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_COMMENT TEXT DEFAULT '', "
                    + "COL_RESULT INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            // COL_PHOTOS, COL_ATTACH_URL and COL_ATTACH_NAME are plain TEXT columns defaulting to
            // empty strings. Whatever list format callers store in them is not enforced by the
            // schema.
            sql = "create table if not exists TAB_APPROVE "
                    + "(COL_APPROVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_TITLE TEXT DEFAULT '', "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_APPROVE_STATUS INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_PHOTOS TEXT DEFAULT '', "
                    + "COL_ATTACH_URL TEXT DEFAULT '', "
                    + "COL_ATTACH_NAME TEXT DEFAULT '', "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            // Replies point to their parent through COL_PARENT_REMOTE_ID, which holds the parent's
            // remote id rather than a local row id. No foreign key is declared, so a reply can
            // outlive or precede its parent row.
            sql = "create table if not exists TAB_MICBLOG_REPLY "
                    + "(COL_MICBLOG_REPLY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_PARENT_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REPLY_COUNT INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            // COL_REPLY_COUNT is a stored number that nothing in this schema keeps in step with
            // the reply table. Whoever writes replies must update it themselves.
            sql = "create table if not exists TAB_MICBLOG "
                    + "(COL_MICBLOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_PHOTOS TEXT DEFAULT '', "
                    + "COL_REPLY_COUNT INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            // Same parent-by-remote-id layout as the micblog reply table, but without a reply
            // count column.
            sql = "create table if not exists TAB_DAILY_REPLY "
                    + "(COL_DAILY_REPLY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_PARENT_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            // Carries both COL_ADD_TIME and COL_DAILY_TIME as separate integers, each defaulting
            // to 0. It also stores a stored COL_REPLY_COUNT that, as with micblog, is not derived
            // from the reply table.
            sql = "create table if not exists TAB_DAILY "
                    + "(COL_DAILY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_LOCATION TEXT DEFAULT '', "
                    + "COL_PHOTOS TEXT DEFAULT '', "
                    + "COL_DAILY_TIME INTEGER DEFAULT 0, "
                    + "COL_REPLY_COUNT INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);

            // Each message records both a submitter and a receiver remote id, plus an integer
            // COL_TYPE. A repeated remote id replaces the earlier message row.
            sql = "create table if not exists TAB_MESSAGE "
                    + "(COL_MESSAGE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_SUBMITTER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_RECEIVER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_TYPE INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);

            // Latitude and longitude default to 0 rather than NULL, so a company with no saved
            // position reads as 0,0. The two last-check time columns start at 0 for every new row.
            sql = "create table if not exists TAB_COMPANY "
                    + "(COL_COMPANY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "
                    + "COL_NAME_PY TEXT DEFAULT '', "
                    + "COL_REMARK TEXT DEFAULT '', "
                    + "COL_WEBSITE TEXT DEFAULT '', "
                    + "COL_ADDRESS TEXT DEFAULT '', "
                    + "COL_LATITUDE REAL DEFAULT 0, "
                    + "COL_LONGITUDE REAL DEFAULT 0, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_NUM TEXT DEFAULT '', "
                    + "COL_LAST_CHECK_SMS_TIME INTEGER DEFAULT 0, "
                    + "COL_LAST_CHECK_CALL_TIME INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);

            // COL_BIRTHDAY is stored as TEXT, not as an integer time like the other date columns
            // in this schema. The company link is the company's remote id.
            sql = "create table if not exists TAB_EMPLOYE "
                    + "(COL_EMPLOYE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "
                    + "COL_NAME_PY TEXT DEFAULT '', "
                    + "COL_REMARK TEXT DEFAULT '', "
                    + "COL_BIRTHDAY TEXT DEFAULT '', "
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_MOBILE_ONE TEXT DEFAULT '', "
                    + "COL_MOBILE_TWO TEXT DEFAULT '', "
                    + "COL_NUM TEXT DEFAULT '', "
                    + "COL_LAST_CHECK_SMS_TIME INTEGER DEFAULT 0, "
                    + "COL_LAST_CHECK_CALL_TIME INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);

            // COL_BALANCE_DATE is an INTEGER, and COL_STATUS_REMOTE_ID refers to COL_REMOTE_ID
            // values in TAB_OPPORTUNITY_STATUS, not to that table's local key.
            sql = "create table if not exists TAB_OPPORTUNITY "
                    + "(COL_OPPORTUNITY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "
                    + "COL_REMARK TEXT DEFAULT '', "
                    + "COL_BALANCE_DATE INTEGER DEFAULT 0, "
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_MONEY REAL DEFAULT 0, "
                    + "COL_STATUS_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);

            // Many-to-many link between opportunities and employees, stored as pairs of remote
            // ids. There is no unique constraint on the pair, so inserting the same link twice
            // stores two rows.
            sql = "create table if not exists TAB_OPPORTUNITY_EMPLOYE_RELATIVE "
                    + "(COL_RELATIVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_OPPORTUNITY_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_EMPLOYE_REMOTE_ID INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);

            // Holds only a team name and its remote id. Membership lives in the user-team link
            // table that follows.
            sql = "create table if not exists TAB_TEAM "
                    + "(COL_TEAM_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_TEAM_NAME TEXT DEFAULT '', "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);

            // Links users to teams by remote id. COL_IS_MANAGER is an integer flag defaulting to
            // 0, and duplicate pairs are not prevented.
            sql = "create table if not exists TAB_USER_TEAM_RELATIVE "
                    + "(COL_RELATIVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_IS_MANAGER INTEGER DEFAULT 0, "
                    + "COL_TEAM_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);

            // Groups keep a creator remote id and a title. A repeated remote id replaces the
            // earlier group row.
            sql = "create table if not exists TAB_WEIXIN_GROUP "
                    + "(COL_WEIXIN_GROUP_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_TITLE TEXT DEFAULT '', "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);

            // Group membership by remote id with no uniqueness on the pair, so callers must avoid
            // inserting the same user into the same group twice.
            sql = "create table if not exists TAB_WEIXIN_GROUP_USER_RELATIVE "
                    + "(COL_RELATIVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_WEIXIN_GROUP_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);

            // Log rows store copies of company, employee and opportunity names next to their
            // remote ids. Renaming one of those records elsewhere does not change names already
            // saved here.
            sql = "create table if not exists TAB_LOG " 
                    + "(COL_LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, " 
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_CONTENT TEXT DEFAULT '', " 
                    + "COL_CREATE_TYPE INTEGER DEFAULT 0, "
                    + "COL_EMPLOYE_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_LOCATION TEXT DEFAULT '', "
                    + "COL_OPPORTUNITY_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_PHOTOS TEXT DEFAULT '', "
                    + "COL_COMPANY_NAME TEXT DEFAULT '', " 
                    + "COL_EMPLOYE_NAME TEXT DEFAULT '', "
                    + "COL_OPPORTUNITY_NAME TEXT DEFAULT '', " 
                    + "COL_TYPE_CODE INTEGER DEFAULT 0, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE" 
                    + ");";
            db.execSQL(sql);
            
            //Data(文档)
            sql = "create table if not exists TAB_DTA "
                    + "(COL_DATA_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_NAME TEXT DEFAULT '', " 
                    + "COL_SIZE INTEGER DEFAULT 0, " 
                    + "COL_PARENT_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_TYPE INTEGER DEFAULT 0, " 
                    + "COL_SUFFIX TEXT DEFAULT '', " 
                    + "COL_URLS TEXT DEFAULT '', " 
                    + "COL_ADD_TIME INTEGER DEFAULT 0, " 
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE" 
                    + ");";
            // The table is named TAB_DTA while its key column is COL_DATA_ID. Any query must use
            // these exact spellings. COL_PARENT_REMOTE_ID points at another row's remote id.
            db.execSQL(sql);
            
            //出差报告
            sql = "create table if not exists TAB_TRAVEL "
                    + "(COL_TRAVEL_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_COMPANY_NAME TEXT DEFAULT '', " 
                    + "COL_DESTINATION TEXT DEFAULT '', " 
                    + "COL_END_TIME INTEGER DEFAULT 0, " 
                    + "COL_FEE REAL DEFAULT 0, " 
                    + "COL_REMARK TEXT DEFAULT '', " 
                    + "COL_START_TIME INTEGER DEFAULT 0, " 
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE" 
                    + ");";
            // Travel rows hold start and end times as integers and COL_FEE as a REAL defaulting to
            // 0. They also keep a copied company name next to the company remote id.
            db.execSQL(sql);
            
            //签到日志
            sql = "create table if not exists TAB_CHECK_IN_LOG "
                    + "(COL_CHECK_IN_LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_ADDRESS TEXT DEFAULT '', "
                    + "COL_CHECK_TIME INTEGER DEFAULT 0, "
                    + "COL_LAT REAL DEFAULT 0, "
                    + "COL_LNG REAL DEFAULT 0, "
                    + "COL_RELATION_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_RELATION_TYPE INTEGER DEFAULT 0"
                    + ");";
            // Check-in rows have no COL_REMOTE_ID. The record they belong to is named by the pair
            // COL_RELATION_TYPE and COL_RELATION_REMOTE_ID, whose meaning the schema does not fix.
            db.execSQL(sql);
            
            // Reached only if all twenty-two statements ran without throwing. Without this call,
            // endTransaction discards every table made above.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // Errors are caught here, so onCreate returns normally even though, in that case, the
            // transaction is rolled back and no tables from this call remain.
            NLog.e(e);
            ExceptionUtils.reportError(ctx, e);
        } finally {
            // Always ends the transaction opened above, committing if it was marked successful and
            // rolling back otherwise.
            db.endTransaction();
        }
    }

    /**
     * Runs when the database's stored version is lower than the constructor's version. It first
     * clears old tables for very old databases, then re-runs the full create list so any table
     * missing at the current version is added. Existing tables are never altered: a column added
     * to one of these statements reaches a database only if its table is dropped first or did not
     * exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = new String();
        try {
            db.beginTransaction();
            // For example, with oldVersion 205 the eighteen drops below run, and the create block
            // then rebuilds the ones that are still part of the schema, empty. With oldVersion 210
            // or above nothing is dropped, and only tables that do not yet exist are created.
            if (oldVersion < 210) {// 版本小于210的需要删除表，其他版本做增量升级

                // Several names dropped here, such as TAB_CUSTOMER, TAB_STATUS, TAB_CONTACT,
                // TAB_DEPARTMENT, TAB_AREA and the TAB_NOTICATION tables, are not created again
                // below, so they are gone after an upgrade from below 210. "if exists" lets each
                // drop succeed even when that table was never made.
                sql = "drop table if exists TAB_CUSTOMER ";
                db.execSQL(sql);
                // TAB_COMPANY is dropped and rebuilt empty, while TAB_EMPLOYE, TAB_OPPORTUNITY,
                // TAB_MICBLOG and the link tables are not in this drop list. Those keep their
                // existing rows and columns through the upgrade.
                sql = "drop table if exists TAB_COMPANY ";
                db.execSQL(sql);
                sql = "drop table if exists TAB_STATUS";
                db.execSQL(sql);
                sql = "drop table if exists TAB_CONTACT";
                db.execSQL(sql);
                sql = "drop table if exists TAB_LOG";
                db.execSQL(sql);
                sql = "drop table if exists TAB_GOAL";
                db.execSQL(sql);
                sql = "drop table if exists TAB_NOTICATION";
                db.execSQL(sql);
                sql = "drop table if exists TAB_APPROVE_RESULT";
                db.execSQL(sql);
                sql = "drop table if exists TAB_APPROVE";
                db.execSQL(sql);
                sql = "drop table if exists TAB_MESSAGE";
                db.execSQL(sql);
                sql = "drop table if exists TAB_TRAVEL";
                db.execSQL(sql);
                sql = "drop table if exists TAB_DEPARTMENT";
                db.execSQL(sql);
                // Dropping TAB_USER here means the create step below rebuilds it with the current
                // column list, which it would not do for a table left in place.
                sql = "drop table if exists TAB_USER";
                db.execSQL(sql);
                sql = "drop table if exists TAB_AREA";
                db.execSQL(sql);
                sql = "drop table if exists TAB_NOTICATION_GROUP";
                db.execSQL(sql);
                sql = "drop table if exists TAB_NOTICATION_GROUP_USER_RELATIVE";
                db.execSQL(sql);
                sql = "drop table if exists TAB_DAILY";
                db.execSQL(sql);
                sql = "drop table if exists TAB_DAILY_REPLY";
                db.execSQL(sql);
            }
            
            
            // From here on the statements match onCreate's, so a table dropped above, or never
            // present, comes back with the same columns a fresh install gets. Both lists must be
            // edited together.
            sql = "create table if not exists TAB_OPPORTUNITY_STATUS "
                    + "(COL_OPPORTUNITY_STATUS_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "
                    + "COL_REMARK TEXT DEFAULT '', "
                    + "COL_SORT_ORDER INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE, "
                    + "COL_CODE INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);

            // Only rebuilt with the current columns when it was dropped above, meaning oldVersion
            // is under 210. For newer databases this statement does nothing if the table exists.
            sql = "create table if not exists TAB_USER "
                    + "(COL_USER_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_COMPANY_REMOTE_ID TEXT DEFAULT '', "
                    + "COL_COMPANY_NAME TEXT DEFAULT '', "
                    + "COL_HEAD_NAME TEXT DEFAULT '', "
                    + "COL_MONTH_GOAL REAL DEFAULT 0, "
                    + "COL_MONTH_PERFORMANCE REAL DEFAULT 0, "
                    + "COL_YEAR_GOAL REAL DEFAULT 0, "
                    + "COL_YEAR_PERFORMANCE REAL DEFAULT 0, "
                    + "COL_NAME_PY TEXT DEFAULT '', "
                    + "COL_NICKNAME TEXT DEFAULT '', "
                    + "COL_PHONE_NUM TEXT DEFAULT '', "                   
                    + "COL_USERNAME TEXT DEFAULT '', "
                    + "COL_GROUP INTEGER DEFAULT 0, "
                    + "COL_IS_DEL INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            
            // TAB_GOAL was in the drop list, so for databases below 210 it returns empty. Its
            // COL_MONEY is again the only REAL column without a default.
            sql = "create table if not exists TAB_GOAL "
                  + "(COL_GOAL_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_MONEY REAL, "
                    + "COL_REMARK TEXT DEFAULT '', "
                    + "COL_YEAR INTEGER DEFAULT 0, "
                    + "COL_MONTH INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            sql = "create table if not exists TAB_APPROVE_RESULT "
                    + "(COL_APPROVE_RESULT_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_APPROVE_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_COMMENT TEXT DEFAULT '', "
                    + "COL_RESULT INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            sql = "create table if not exists TAB_APPROVE "
                    + "(COL_APPROVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_TITLE TEXT DEFAULT '', "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_APPROVE_STATUS INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "                    
                    + "COL_PHOTOS TEXT DEFAULT '', "
                    + "COL_ATTACH_URL TEXT DEFAULT '', "
                    + "COL_ATTACH_NAME TEXT DEFAULT '', "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            sql = "create table if not exists TAB_MICBLOG_REPLY "
                    + "(COL_MICBLOG_REPLY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_PARENT_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REPLY_COUNT INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            sql = "create table if not exists TAB_MICBLOG "
                    + "(COL_MICBLOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, " 
                    + "COL_PHOTOS TEXT DEFAULT '', "         
                    + "COL_REPLY_COUNT INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            sql = "create table if not exists TAB_DAILY_REPLY "
                    + "(COL_DAILY_REPLY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "                    
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "
                    + "COL_PARENT_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            sql = "create table if not exists TAB_DAILY "
                    + "(COL_DAILY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "                    
                    + "COL_CONTENT TEXT DEFAULT '', "                
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "     
                    + "COL_LOCATION TEXT DEFAULT '', "   
                    + "COL_PHOTOS TEXT DEFAULT '', "  
                    + "COL_DAILY_TIME INTEGER DEFAULT 0, "
                    + "COL_REPLY_COUNT INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            
            sql = "create table if not exists TAB_MESSAGE "
                    + "(COL_MESSAGE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CONTENT TEXT DEFAULT '', "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, "    
                    + "COL_SUBMITTER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_RECEIVER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_TYPE INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            
            // Recreated with the two last-check time columns only where the table was dropped or
            // absent. A TAB_COMPANY kept from version 210 or later stays exactly as it was.
            sql = "create table if not exists TAB_COMPANY "
                    + "(COL_COMPANY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "   
                    + "COL_NAME_PY TEXT DEFAULT '', "          
                    + "COL_REMARK TEXT DEFAULT '', "    
                    + "COL_WEBSITE TEXT DEFAULT '', "   
                    + "COL_ADDRESS TEXT DEFAULT '', "   
                    + "COL_LATITUDE REAL DEFAULT 0, "   
                    + "COL_LONGITUDE REAL DEFAULT 0, "   
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, "    
                    + "COL_NUM TEXT DEFAULT '', "
                    + "COL_LAST_CHECK_SMS_TIME INTEGER DEFAULT 0, "
                    + "COL_LAST_CHECK_CALL_TIME INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            
            sql = "create table if not exists TAB_EMPLOYE "
                    + "(COL_EMPLOYE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "       
                    + "COL_NAME_PY TEXT DEFAULT '', "    
                    + "COL_REMARK TEXT DEFAULT '', "   
                    + "COL_BIRTHDAY TEXT DEFAULT '', "  
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, "  
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, "  
                    + "COL_MOBILE_ONE TEXT DEFAULT '', "   
                    + "COL_MOBILE_TWO TEXT DEFAULT '', "    
                    + "COL_NUM TEXT DEFAULT '', "
                    + "COL_LAST_CHECK_SMS_TIME INTEGER DEFAULT 0, "
                    + "COL_LAST_CHECK_CALL_TIME INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            
            // TAB_OPPORTUNITY is never dropped in this method, so on any upgrade an existing table
            // keeps its old column set, and this statement creates it only when it is missing.
            sql = "create table if not exists TAB_OPPORTUNITY "
                    + "(COL_OPPORTUNITY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_NAME TEXT DEFAULT '', "  
                    + "COL_REMARK TEXT DEFAULT '', "  
                    + "COL_BALANCE_DATE INTEGER DEFAULT 0, " 
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_MONEY REAL DEFAULT 0, "
                    + "COL_STATUS_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            
            sql = "create table if not exists TAB_OPPORTUNITY_EMPLOYE_RELATIVE "
                    + "(COL_RELATIVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_OPPORTUNITY_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_EMPLOYE_REMOTE_ID INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            
            sql = "create table if not exists TAB_TEAM "
                   + "(COL_TEAM_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                   + "COL_TEAM_NAME TEXT DEFAULT '', "
                   + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                   + ");";
           // Same as onCreate. Teams are not in the drop list, so existing team rows survive every
           // upgrade path.
           db.execSQL(sql);
            
            sql = "create table if not exists TAB_USER_TEAM_RELATIVE "
                    + "(COL_RELATIVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_IS_MANAGER INTEGER DEFAULT 0, "
                    + "COL_TEAM_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            
            sql = "create table if not exists TAB_WEIXIN_GROUP "
                    + "(COL_WEIXIN_GROUP_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, "    
                    + "COL_TITLE TEXT DEFAULT '', "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE"
                    + ");";
            db.execSQL(sql);
            
            sql = "create table if not exists TAB_WEIXIN_GROUP_USER_RELATIVE "
                    + "(COL_RELATIVE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_WEIXIN_GROUP_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            
            // TAB_LOG was dropped for databases under 210 and is rebuilt here with the copied name
            // columns and COL_TYPE_CODE. On later versions an existing TAB_LOG is left untouched.
            sql = "create table if not exists TAB_LOG " 
                    + "(COL_LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_ADD_TIME INTEGER DEFAULT 0, " 
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_CONTENT TEXT DEFAULT '', " 
                    + "COL_CREATE_TYPE INTEGER DEFAULT 0, "
                    + "COL_EMPLOYE_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_LOCATION TEXT DEFAULT '', "
                    + "COL_OPPORTUNITY_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_PHOTOS TEXT DEFAULT '', "
                    + "COL_COMPANY_NAME TEXT DEFAULT '', " 
                    + "COL_EMPLOYE_NAME TEXT DEFAULT '', "
                    + "COL_OPPORTUNITY_NAME TEXT DEFAULT '', " 
                    + "COL_TYPE_CODE INTEGER DEFAULT 0, "
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE" 
                    + ");";
            db.execSQL(sql);
            
            //Data（文档）
            sql = "create table if not exists TAB_DTA "
                    + "(COL_DATA_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_CREATOR_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_NAME TEXT DEFAULT '', " 
                    + "COL_SIZE INTEGER DEFAULT 0, " 
                    + "COL_PARENT_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_TYPE INTEGER DEFAULT 0, " 
                    + "COL_SUFFIX TEXT DEFAULT '', " 
                    + "COL_URLS TEXT DEFAULT '', " 
                    + "COL_ADD_TIME INTEGER DEFAULT 0, " 
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE" 
                    + ");";
            db.execSQL(sql);
            
            //出差报告
            sql = "create table if not exists TAB_TRAVEL "
                    + "(COL_TRAVEL_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_COMPANY_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_COMPANY_NAME TEXT DEFAULT '', " 
                    + "COL_DESTINATION TEXT DEFAULT '', " 
                    + "COL_END_TIME INTEGER DEFAULT 0, " 
                    + "COL_FEE REAL DEFAULT 0, " 
                    + "COL_REMARK TEXT DEFAULT '', " 
                    + "COL_START_TIME INTEGER DEFAULT 0, " 
                    + "COL_USER_REMOTE_ID INTEGER DEFAULT 0, " 
                    + "COL_REMOTE_ID INTEGER DEFAULT 0 UNIQUE ON CONFLICT REPLACE" 
                    + ");";
            db.execSQL(sql);
            
            //签到
            sql = "create table if not exists TAB_CHECK_IN_LOG "
                    + "(COL_CHECK_IN_LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "COL_ADDRESS TEXT DEFAULT '', "
                    + "COL_CHECK_TIME INTEGER DEFAULT 0, "
                    + "COL_LAT REAL DEFAULT 0, "
                    + "COL_LNG REAL DEFAULT 0, "
                    + "COL_RELATION_REMOTE_ID INTEGER DEFAULT 0, "
                    + "COL_RELATION_TYPE INTEGER DEFAULT 0"
                    + ");";
            db.execSQL(sql);

            // Commits the drops and creates together, so a failure midway leaves the database as
            // it was before onUpgrade started.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // As in onCreate, the error is logged and reported and onUpgrade returns normally. The
            // rolled-back drops and creates are not retried here.
            NLog.e(e);
            ExceptionUtils.reportError(ctx, e);
        } finally {
            // Always closes the transaction, rolling back whenever the success mark above was
            // skipped.
            db.endTransaction();
        }
    }
}
