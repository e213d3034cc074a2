/*
 * Exposes one SQLite database to other app components as an Android ContentProvider, mapping
 * content URIs under a single authority to tables. A static UriMatcher turns each incoming URI
 * into an integer code. The query, getType, insert, delete and update methods each switch on that
 * code to pick a table and, for paths ending in a number, a filter on that table's id column.
 * onCreate has to run first, because it opens the writable handle held in db, which every data
 * method uses directly. Collection URIs pass the caller's selection straight through, while id
 * URIs replace it with the parsed id. The all_data URI is acted on only by getType and by delete,
 * which empties every table the other methods reach.
 */
package com.nordenia.nsuperseller.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * 数据库封装成一个内容提供者
 */
public final class NSuperSellerProvider extends ContentProvider {

    /**
     * Writable database handle, opened once in onCreate and shared by every query, insert, delete
     * and update call. It stays null until onCreate has run.
     */
    private SQLiteDatabase db;

    /**
     * Authority part of every content URI below and of every pattern registered with the matcher.
     * A URI with any other authority matches nothing and takes each method's no-match path.
     */
    public static final String AUTHORITY="com.nordenia.nsuperseller.provider";

    /**
     * Each table gets a path string, an integer match code and a prebuilt collection URI. Codes
     * are grouped by hundreds, N01 for the whole table and N02 for one row: company is 301 and
     * company/7 is 302. The status and goal tables have only a collection code.
     */
    public static final String OPPORTUNITY_STATUS_PATH="chance_status";
	public static final int OPPORTUNITY_STATUS = 101;
	/**
	 * Collection URIs are built from the same strings given to the matcher, so this constant
	 * always resolves to the collection code. Appending an id with ContentUris reaches the by-id
	 * code where one exists.
	 */
	public static final Uri OPPORTUNITY_STATUS_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+OPPORTUNITY_STATUS_PATH);
	
	public static final String GOAL_PATH="goal";
	public static final int GOAL = 201;
	public static final Uri GOAL_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+GOAL_PATH);
	
	public static final String COMPANY_PATH="company";
	/**
	 * The # wildcard matches only a path segment made of digits. So company/7 maps to
	 * COMPANY_BY_ID, while company/abc matches nothing.
	 */
	public static final String COMPANY_BY_ID_PATH="company/#";
	public static final int COMPANY = 301;
	public static final int COMPANY_BY_ID = 302;
	public static final Uri COMPANY_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+COMPANY_PATH);
	
	public static final String EMPLOYE_PATH="employ";
	public static final String EMPLOYE_BY_ID_PATH="employ/#";
	public static final int EMPLOYE = 401;
	public static final int EMPLOYE_BY_ID = 402;
	public static final Uri EMPLOYE_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+EMPLOYE_PATH);
	
	public static final String OPPORTUNITY_PATH="opportunity";
	public static final String OPPORTUNITY_BY_ID_PATH="opportunity/#";
	public static final int OPPORTUNITY = 501;
	public static final int OPPORTUNITY_BY_ID = 502;
	public static final Uri OPPORTUNITY_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+OPPORTUNITY_PATH);
	
	/**
	 * Rows of this relation table, like the other two relation tables, are addressed in the by-id
	 * branches through COL_RELATIVE_ID, not through a column named after the table.
	 */
	public static final String OPPORTUNITY_EMPLOYE_RELATIVE_PATH="opportunity_employe_relative";
	public static final String OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID_PATH="opportunity_employe_relative/#";
    public static final int OPPORTUNITY_EMPLOYE_RELATIVE = 601;
    public static final int OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID = 602;
	public static final Uri OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+OPPORTUNITY_EMPLOYE_RELATIVE_PATH);
	
	public static final String APPROVE_PATH="approve";
	public static final String APPROVE_BY_ID_PATH="approve/#";
	public static final int APPROVE = 701;
	public static final int APPROVE_BY_ID = 702;
	public static final Uri APPROVE_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+APPROVE_PATH);
	
	public static final String MESSAGE_PATH="message";
	public static final String MESSAGE_BY_ID_PATH="message/#";
	public static final int MESSAGE = 801;
	public static final int MESSAGE_BY_ID = 802;
	public static final Uri MESSAGE_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+MESSAGE_PATH);
		
	public static final String WEIXIN_GROUP_PATH="weixin_group";
	public static final String WEIXIN_GROUP_BY_ID_PATH="weixin_group/#";
	public static final int WEIXIN_GROUP = 901;
	public static final int WEIXIN_GROUP_BY_ID = 902;
	public static final Uri WEIXIN_GROUP_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+WEIXIN_GROUP_PATH);
	
	public static final String WEIXIN_GROUP_USER_RELATIVE_PATH="weixin_group_user_relative";
	public static final String WEIXIN_GROUP_USER_RELATIVE_BY_ID_PATH="weixin_group_user_relative/#";
    public static final int WEIXIN_GROUP_USER_RELATIVE = 1001;
    public static final int WEIXIN_GROUP_USER_RELATIVE_BY_ID = 1002;
	public static final Uri WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+WEIXIN_GROUP_USER_RELATIVE_PATH);
	
	public static final String APPROVE_RESULT_PATH="approve_result";
	public static final String APPROVE_RESULT_BY_ID_PATH="approve_result/#";
	public static final int APPROVE_RESULT = 1101;
	public static final int APPROVE_RESULT_BY_ID = 1102;
	public static final Uri APPROVE_RESULT_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+APPROVE_RESULT_PATH);
	
	public static final String MICBLOG_PATH="micblog";
	public static final String MICBLOG_BY_ID_PATH="micblog/#";
	public static final int MICBLOG = 1201;
	public static final int MICBLOG_BY_ID = 1202;
	public static final Uri MICBLOG_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+MICBLOG_PATH);
	
	public static final String MICBLOG_REPLY_PATH="micblog_reply";
	public static final String MICBLOG_REPLY_BY_ID_PATH="micblog_reply/#";
	/**
	 * Codes only need to be distinct, not ordered. The 2001 and 2002 pair sits between 1201 and
	 * 1301 here, and the switches match by value, so this is harmless.
	 */
	public static final int MICBLOG_REPLY = 2001;
	public static final int MICBLOG_REPLY_BY_ID = 2002;
	public static final Uri MICBLOG_REPLY_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+MICBLOG_REPLY_PATH);
	
	public static final String DAILY_PATH="daily";
	public static final String DAILY_BY_ID_PATH="daily/#";
	public static final int DAILY = 1301;
	public static final int DAILY_BY_ID = 1302;
	public static final Uri DAILY_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+DAILY_PATH);
	
	public static final String DAILY_REPLY_PATH="daily_reply";
	public static final String DAILY_REPLY_BY_ID_PATH="daily_reply/#";
	public static final int DAILY_REPLY = 1401;
	public static final int DAILY_REPLY_BY_ID = 1402;
	public static final Uri DAILY_REPLY_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+DAILY_REPLY_PATH);
	
	public static final String USER_PATH="user";
	public static final String USER_BY_ID_PATH="user/#";
	public static final int USER = 1501;
	public static final int USER_BY_ID = 1502;
	public static final Uri USER_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+USER_PATH);
	
	public static final String TEAM_PATH="team";
	public static final String TEAM_BY_ID_PATH="team/#";
	public static final int TEAM = 1601;
	public static final int TEAM_BY_ID = 1602;
	public static final Uri TEAM_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+TEAM_PATH);
	
	public static final String USER_TEAM_RELATIVE_PATH="user_team_relative";
	public static final String USER_TEAM_RELATIVE_BY_ID_PATH="user_team_relative/#";
    public static final int USER_TEAM_RELATIVE = 1701;
    public static final int USER_TEAM_RELATIVE_BY_ID = 1702;
	public static final Uri USER_TEAM_RELATIVE_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+USER_TEAM_RELATIVE_PATH);
	
	public static final String LOG_PATH="log";
	public static final String LOG_BY_ID_PATH="log/#";
	public static final int LOG = 1801;
	public static final int LOG_BY_ID = 1802;
	public static final Uri LOG_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+LOG_PATH);
	
	public static final String DATA_PATH="data";
	public static final String DATA_BY_ID_PATH="data/#";
	public static final int DATA = 1901;
	public static final int DATA_BY_ID = 1902;
	public static final Uri DATA_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+DATA_PATH);
	
	public static final String TRAVEL_PATH="travel";
	public static final String TRAVEL_BY_ID_PATH="travel/#";
	public static final int TRAVEL = 2101;
	public static final int TRAVEL_BY_ID = 2102;
	public static final Uri TRAVEL_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+TRAVEL_PATH);
	
	public static final String CHECK_IN_LOG_PATH="check_in_log";
	public static final String CHECK_IN_LOG_BY_ID_PATH="check_in_log/#";
	public static final int CHECK_IN_LOG = 2201;
	public static final int CHECK_IN_LOG_BY_ID = 2202;
	public static final Uri CHECK_IN_LOG_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+CHECK_IN_LOG_PATH);
	
	/**
	 * A pseudo-path with no table of its own and no by-id form. query, insert and update have no
	 * case for it; getType reports a directory type, and delete uses it to empty all tables in one
	 * call.
	 */
	public static final String ALL_DATA_PATH="all_data";
	public static final int ALL_DATA = 10001;
	public static final Uri ALL_DATA_CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/"+ALL_DATA_PATH);
	
    /**
     * 匹配URI，#匹配数字结尾的路径（单条记录）
     */
    private static final UriMatcher uriMatcher=
    		new UriMatcher(UriMatcher.NO_MATCH);
    
	/**
	 * dir表示目录，item表示单条记录
	 */
	public static final String MIME_ALL="vnd.android.cursor.dir/com.nordenia.nsuperseller.provider.all";
	/**
	 * Every by-id URI reports this single-row type and every collection URI reports the dir type
	 * above. Both share one subtype for all tables, so the type tells how many rows are addressed,
	 * not which table.
	 */
	public static final String MIME_ITEM="vnd.android.cursor.item/com.nordenia.nsuperseller.provider.item";
	
    static{
    	// Registers each pattern once at class load. UriMatcher.match returns the code given here
    	// or NO_MATCH (-1), and no switch below has a case for -1. Unknown URIs therefore give
    	// null from query, getType and insert, 0 from delete and -1 from update.
    	uriMatcher.addURI(AUTHORITY, OPPORTUNITY_STATUS_PATH, OPPORTUNITY_STATUS);	
    	uriMatcher.addURI(AUTHORITY, GOAL_PATH, GOAL);	
    	uriMatcher.addURI(AUTHORITY, ALL_DATA_PATH, ALL_DATA);
    	uriMatcher.addURI(AUTHORITY, APPROVE_PATH, APPROVE);
    	uriMatcher.addURI(AUTHORITY, APPROVE_BY_ID_PATH, APPROVE_BY_ID);
    	uriMatcher.addURI(AUTHORITY, APPROVE_RESULT_PATH, APPROVE_RESULT);
    	uriMatcher.addURI(AUTHORITY, APPROVE_RESULT_BY_ID_PATH, APPROVE_RESULT_BY_ID);
    	uriMatcher.addURI(AUTHORITY, MICBLOG_PATH, MICBLOG);
    	uriMatcher.addURI(AUTHORITY, MICBLOG_BY_ID_PATH, MICBLOG_BY_ID);
    	uriMatcher.addURI(AUTHORITY, MICBLOG_REPLY_PATH, MICBLOG_REPLY);
    	uriMatcher.addURI(AUTHORITY, MICBLOG_REPLY_BY_ID_PATH, MICBLOG_REPLY_BY_ID);
    	uriMatcher.addURI(AUTHORITY, DAILY_PATH, DAILY);
    	uriMatcher.addURI(AUTHORITY, DAILY_BY_ID_PATH, DAILY_BY_ID);
    	uriMatcher.addURI(AUTHORITY, DAILY_REPLY_PATH, DAILY_REPLY);
    	uriMatcher.addURI(AUTHORITY, DAILY_REPLY_BY_ID_PATH, DAILY_REPLY_BY_ID);
    	uriMatcher.addURI(AUTHORITY, USER_PATH, USER);
    	uriMatcher.addURI(AUTHORITY, USER_BY_ID_PATH, USER_BY_ID);
    	uriMatcher.addURI(AUTHORITY, MESSAGE_PATH, MESSAGE);
    	uriMatcher.addURI(AUTHORITY, MESSAGE_BY_ID_PATH, MESSAGE_BY_ID);
    	uriMatcher.addURI(AUTHORITY, WEIXIN_GROUP_PATH, WEIXIN_GROUP);
    	uriMatcher.addURI(AUTHORITY, WEIXIN_GROUP_BY_ID_PATH, WEIXIN_GROUP_BY_ID);   
    	uriMatcher.addURI(AUTHORITY, WEIXIN_GROUP_USER_RELATIVE_PATH, WEIXIN_GROUP_USER_RELATIVE);
    	uriMatcher.addURI(AUTHORITY, WEIXIN_GROUP_USER_RELATIVE_BY_ID_PATH, WEIXIN_GROUP_USER_RELATIVE_BY_ID);
    	uriMatcher.addURI(AUTHORITY, COMPANY_PATH, COMPANY);
    	uriMatcher.addURI(AUTHORITY, COMPANY_BY_ID_PATH, COMPANY_BY_ID);
    	uriMatcher.addURI(AUTHORITY, EMPLOYE_PATH, EMPLOYE);
    	uriMatcher.addURI(AUTHORITY, EMPLOYE_BY_ID_PATH, EMPLOYE_BY_ID);
    	uriMatcher.addURI(AUTHORITY, OPPORTUNITY_PATH, OPPORTUNITY);
    	uriMatcher.addURI(AUTHORITY, OPPORTUNITY_BY_ID_PATH, OPPORTUNITY_BY_ID);
    	uriMatcher.addURI(AUTHORITY, OPPORTUNITY_EMPLOYE_RELATIVE_PATH, OPPORTUNITY_EMPLOYE_RELATIVE);
    	uriMatcher.addURI(AUTHORITY, OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID_PATH, OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID);
    	uriMatcher.addURI(AUTHORITY, TEAM_PATH, TEAM);
    	uriMatcher.addURI(AUTHORITY, TEAM_BY_ID_PATH, TEAM_BY_ID);
    	uriMatcher.addURI(AUTHORITY, USER_TEAM_RELATIVE_PATH, USER_TEAM_RELATIVE);
    	uriMatcher.addURI(AUTHORITY, USER_TEAM_RELATIVE_BY_ID_PATH, USER_TEAM_RELATIVE_BY_ID);
    	uriMatcher.addURI(AUTHORITY, LOG_PATH, LOG);
    	uriMatcher.addURI(AUTHORITY, LOG_BY_ID_PATH, LOG_BY_ID);
    	uriMatcher.addURI(AUTHORITY, DATA_PATH, DATA);
    	uriMatcher.addURI(AUTHORITY, DATA_BY_ID_PATH, DATA_BY_ID);
    	uriMatcher.addURI(AUTHORITY, TRAVEL_PATH, TRAVEL);
    	uriMatcher.addURI(AUTHORITY, TRAVEL_BY_ID_PATH, TRAVEL_BY_ID);
    	uriMatcher.addURI(AUTHORITY, CHECK_IN_LOG_PATH, CHECK_IN_LOG);
    	uriMatcher.addURI(AUTHORITY, CHECK_IN_LOG_BY_ID_PATH, CHECK_IN_LOG_BY_ID);
    }
    
	/**
	 * The framework calls this when the provider is first loaded, before it routes any query or
	 * write to it.
	 */
	@Override
	public boolean onCreate() {
		// The helper is built with the context from getContext(). Only the database it opens is
		// kept; the helper object itself is dropped when this method returns.
		DBHelper helper=new DBHelper(getContext(),
				"DB_N_SUPEER_SELLER.DB3", null,210);
		// Opens the handle kept for the provider's whole lifetime. No method in this class closes
		// it.
		db=helper.getWritableDatabase();
		// Returns true only when a handle was obtained. False tells the framework that the
		// provider failed to start.
		boolean result=(db!=null);
		return result;
	}

	/**
	 * Resolves the URI code to a table and runs SQLiteDatabase.query with no GROUP BY or HAVING,
	 * passing projection and sortOrder through unchanged. The cursor goes straight back to the
	 * caller, who owns it and must close it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Stays null for all_data and for unmatched URIs, since no case assigns it for those
		// codes.
		Cursor c=null;
    	// The URI is matched once per call, and exactly one case runs or none does.
    	switch(uriMatcher.match(uri)){
    	// Status and goal have only collection branches, so a caller filtering them by id must
    	// write that condition into its own selection.
    	case OPPORTUNITY_STATUS:    		
    		// The table string is placed after FROM as written. The word after the table name
    		// therefore acts as an alias, and caller projections, selections and sort orders may
    		// use alias-qualified column names.
    		c=db.query("TAB_OPPORTUNITY_STATUS opportunityStatus",
    					projection, selection, selectionArgs,
    					null, null, sortOrder);	
    		break;
    	case  GOAL:
    		c=db.query("TAB_GOAL goal",
					projection, selection, selectionArgs,
					null, null, sortOrder);
	    	break;
    	case COMPANY:
    		c=db.query("TAB_COMPANY company",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case COMPANY_BY_ID:
    		// The matcher guarantees digits here, so parsing succeeds unless the number exceeds
    		// the long range, which throws NumberFormatException. For example, company/42 yields
    		// 42.
    		long companyId=Long.parseLong(uri.getLastPathSegment());
    		// By-id branches drop the caller's selection and selectionArgs and bind the id as the
    		// only argument. So company/42 runs WHERE COL_COMPANY_ID=? with the argument "42";
    		// projection and sortOrder still apply.
    		c=db.query("TAB_COMPANY company",
					projection, "COL_COMPANY_ID=?",
					new String[]{ String.valueOf(companyId) },
					null, null, sortOrder);
    		break;
    	case EMPLOYE:
    		c=db.query("TAB_EMPLOYE employe",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case EMPLOYE_BY_ID:
    		long contactId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_EMPLOYE employe",
					projection, "COL_EMPLOYE_ID=?",
					new String[]{ String.valueOf(contactId) },
					null, null, sortOrder);
    		break;
    	case OPPORTUNITY:
    		c=db.query("TAB_OPPORTUNITY opportunity",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case OPPORTUNITY_BY_ID:
    		long opportunityId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_OPPORTUNITY opportunity",
					projection, "COL_OPPORTUNITY_ID=?",
					new String[]{ String.valueOf(opportunityId) },
					null, null, sortOrder);
    		break;
    	case APPROVE:
    		c=db.query("TAB_APPROVE aprove",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case APPROVE_BY_ID:
    		long approveId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_APPROVE aprove",
					projection, "COL_APPROVE_ID=?",
					new String[]{ String.valueOf(approveId) },
					null, null, sortOrder);
    		break;
    	case MESSAGE:
    		c=db.query("TAB_MESSAGE message",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case MESSAGE_BY_ID:
    		long messageId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_MESSAGE message",
					projection, "COL_MESSAGE_ID=?",
					new String[]{ String.valueOf(messageId) },
					null, null, sortOrder);
    		break;
    	case MICBLOG:
    		c=db.query("TAB_MICBLOG micblog",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case MICBLOG_BY_ID:
    		long micblogId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_MICBLOG micblog",
					projection, "COL_MICBLOG_ID=?",
					new String[]{ String.valueOf(micblogId) },
					null, null, sortOrder);
    		break;
    	case MICBLOG_REPLY:
    		c=db.query("TAB_MICBLOG_REPLY micblog_reply",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case MICBLOG_REPLY_BY_ID:
    		long micblogReplyId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_MICBLOG_REPLY micblog_reply",
					projection, "COL_MICBLOG_REPLY_ID=?",
					new String[]{ String.valueOf(micblogReplyId) },
					null, null, sortOrder);
    		break;
    	case DAILY:
    		c=db.query("TAB_DAILY daily",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case DAILY_BY_ID:
    		long dailyId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_DAILY daily",
					projection, "COL_DAILY_ID=?",
					new String[]{ String.valueOf(dailyId) },
					null, null, sortOrder);
    		break;
    	case DAILY_REPLY:
    		c=db.query("TAB_DAILY_REPLY dailyReply",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case DAILY_REPLY_BY_ID:
    		long dailyReplyId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_DAILY_REPLY dailyReply",
					projection, "COL_DAILY_REPLY_ID=?",
					new String[]{ String.valueOf(dailyReplyId) },
					null, null, sortOrder);
    		break;
    	case USER:
    		c=db.query("TAB_USER user",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case USER_BY_ID:
    		long userId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_USER user",
					projection, "COL_USER_ID=?",
					new String[]{ String.valueOf(userId) },
					null, null, sortOrder);
    		break;
    	case WEIXIN_GROUP:
    		c=db.query("TAB_WEIXIN_GROUP weixin_group",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case WEIXIN_GROUP_BY_ID:
    		long weixinGroupId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_WEIXIN_GROUP weixin_group",
					projection, "COL_WEIXIN_GROUP_ID=?",
					new String[]{ String.valueOf(weixinGroupId) },
					null, null, sortOrder);
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE:
    		c=db.query("TAB_WEIXIN_GROUP_USER_RELATIVE weixin_group_relative",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE_BY_ID:
    		long weixinGroupUserRelativeId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_WEIXIN_GROUP_USER_RELATIVE weixin_group_relative",
					projection, "COL_RELATIVE_ID=?",
					new String[]{ String.valueOf(weixinGroupUserRelativeId) },
					null, null, sortOrder);
    		break;
    	case APPROVE_RESULT:
    		c=db.query("TAB_APPROVE_RESULT aproveResult",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case APPROVE_RESULT_BY_ID:
    		long approveResultId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_APPROVE_RESULT aproveResult",
					projection, "COL_APPROVE_RESULT_ID=?",
					new String[]{ String.valueOf(approveResultId) },
					null, null, sortOrder);
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE:
    		// Table name and alias are split across two literals. The leading space in the second
    		// literal is what keeps the alias apart from the table name.
    		c=db.query("TAB_OPPORTUNITY_EMPLOYE_RELATIVE"
    				+" opportunity_employe_relative",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID:
    		long opportunityContactRelativeId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_OPPORTUNITY_EMPLOYE_RELATIVE"
    				+" opportunity_employe_relative",
					projection, "COL_RELATIVE_ID=?",
					new String[]{ String.valueOf(opportunityContactRelativeId) },
					null, null, sortOrder);
    		break;
    	case TEAM:
    		c=db.query("TAB_TEAM team",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case TEAM_BY_ID:
    		long teamId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_TEAM team",
					projection, "COL_TEAM_ID=?",
					new String[]{ String.valueOf(teamId) },
					null, null, sortOrder);
    		break;
    	case USER_TEAM_RELATIVE:
    		c=db.query("TAB_USER_TEAM_RELATIVE user_team_relative",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case USER_TEAM_RELATIVE_BY_ID:
    		long userTeamRelativeId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_USER_TEAM_RELATIVE user_team_relative",
					projection, "COL_RELATIVE_ID=?",
					new String[]{ String.valueOf(userTeamRelativeId) },
					null, null, sortOrder);
    		break;
    	case LOG:
    		c=db.query("TAB_LOG log",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case LOG_BY_ID:
    		long logId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_LOG log",
					projection, "COL_LOG_ID=?",
					new String[]{ String.valueOf(logId) },
					null, null, sortOrder);
    		break;	
    	case DATA:
    		c=db.query("TAB_DTA data",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case DATA_BY_ID:
    		long dataId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_DTA data",
					projection, "COL_DATA_ID=?",
					new String[]{ String.valueOf(dataId) },
					null, null, sortOrder);
    		break;	
    	case TRAVEL:
    		c=db.query("TAB_TRAVEL travel",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case TRAVEL_BY_ID:
    		long travelId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_TRAVEL travel",
					projection, "COL_TRAVEL_ID=?",
					new String[]{ String.valueOf(travelId) },
					null, null, sortOrder);
    		break;	
    	case CHECK_IN_LOG:
    		c=db.query("TAB_CHECK_IN_LOG data",
					projection, selection, selectionArgs,
					null, null, sortOrder);
    		break;
    	case CHECK_IN_LOG_BY_ID:
    		long checkInLogId=Long.parseLong(uri.getLastPathSegment());
    		c=db.query("TAB_CHECK_IN_LOG checkInLog",
					projection, "COL_CHECK_IN_LOG_ID=?",
					new String[]{ String.valueOf(checkInLogId) },
					null, null, sortOrder);
    		break;	
    	}
		// Returns the cursor without calling setNotificationUri on it, so the cursor is not re-run
		// when a notifyChange is sent.
		return c;
	}

	/**
	 * Maps each matched code to one of the two MIME strings: collection paths and all_data get
	 * MIME_ALL, numeric-id paths get MIME_ITEM, and anything else gets null. It reads only the
	 * URI, never the database, so it answers even if db was never opened.
	 */
	@Override
	public String getType(Uri uri) {
		String type=null;
    	switch(uriMatcher.match(uri)){
    	case OPPORTUNITY_STATUS:    		
    		type=MIME_ALL;
    		break;
    	case  GOAL:
    		type=MIME_ALL;
	    	break;
    	case COMPANY:
    		type=MIME_ALL;
    		break;
    	case COMPANY_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case EMPLOYE:
    		type=MIME_ALL;
    		break;
    	case EMPLOYE_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case OPPORTUNITY:
    		type=MIME_ALL;
    		break;
    	case OPPORTUNITY_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case APPROVE:
    		type=MIME_ALL;
    		break;
    	case APPROVE_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case MESSAGE:
    		type=MIME_ALL;
    		break;
    	case MESSAGE_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case MICBLOG:
    		type=MIME_ALL;
    		break;
    	case MICBLOG_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case MICBLOG_REPLY:
    		type=MIME_ALL;
    		break;
    	case MICBLOG_REPLY_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case DAILY:
    		type=MIME_ALL;
    		break;
    	case DAILY_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case DAILY_REPLY:
    		type=MIME_ALL;
    		break;
    	case DAILY_REPLY_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case USER:
    		type=MIME_ALL;
    		break;
    	case USER_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case WEIXIN_GROUP:
    		type=MIME_ALL;
    		break;
    	case WEIXIN_GROUP_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE:
    		type=MIME_ALL;
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case APPROVE_RESULT:
    		type=MIME_ALL;
    		break;
    	case APPROVE_RESULT_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE:
    		type=MIME_ALL;
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case TEAM:
    		type=MIME_ALL;
    		break;
    	case TEAM_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case USER_TEAM_RELATIVE:
    		type=MIME_ALL;
    		break;
    	case USER_TEAM_RELATIVE_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case LOG:
    		type=MIME_ALL;
    		break;
    	case LOG_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case DATA:
    		type=MIME_ALL;
    		break;
    	case DATA_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case TRAVEL:
    		type=MIME_ALL;
    		break;
    	case TRAVEL_BY_ID:
    		type=MIME_ITEM;
    		break;
    	case CHECK_IN_LOG:
    		type=MIME_ALL;
    		break;
    	case CHECK_IN_LOG_BY_ID:
    		type=MIME_ITEM;
    		break;
    	// all_data is typed as a directory, even though only delete acts on it.
    	case ALL_DATA:
    		type=MIME_ALL;
    		break;
    	// Unmatched URIs return null, which callers of ContentResolver.getType receive as no known
    	// type.
    	default:
    		type=null;      
    	}
		return type;
	}
	
	
	/**
	 * Accepts only collection URIs; by-id and all_data URIs skip every case and leave rid at -1.
	 * Each branch uses SQLiteDatabase.replace, that is INSERT OR REPLACE. A row that collides with
	 * an existing one on a primary or unique key therefore replaces it instead of failing.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// -1 means nothing was written. SQLiteDatabase.replace also returns -1 when the statement
		// fails, because it catches the SQL error instead of throwing it.
		long rid=-1;
    	switch(uriMatcher.match(uri)){
    	case OPPORTUNITY_STATUS:    		
    		// With a null nullColumnHack, an empty ContentValues makes the statement fail rather
    		// than insert an all-null row, so rid stays -1.
    		rid=db.replace("TAB_OPPORTUNITY_STATUS",
    					null, values);
    		break;
    	case  GOAL:
    		rid=db.replace("TAB_GOAL",
    				null, values);
	    	break;
    	case COMPANY:
    		rid=db.replace("TAB_COMPANY",
    				null, values);
    		break;
    	case EMPLOYE:
    		rid=db.replace("TAB_EMPLOYE",
    				null, values);
    		break;
    	case OPPORTUNITY:
    		rid=db.replace("TAB_OPPORTUNITY",
    				null, values);
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE:
    		rid=db.replace("TAB_OPPORTUNITY_EMPLOYE_RELATIVE",
    				null, values);
    		break;
    	case APPROVE:
    		rid=db.replace("TAB_APPROVE",
    				null, values);
    		break;
    	case MESSAGE:
    		rid=db.replace("TAB_MESSAGE",
    				null, values);
    		// Only the message branch calls notifyChange, and it does so on the fixed message
    		// collection URI rather than the new row's URI. Writes to other tables, and updates or
    		// deletes of messages, are not announced here. The null observer argument means no
    		// registered observer is skipped.
    		getContext().getContentResolver().notifyChange(MESSAGE_CONTENT_URI,null);
    		break;
    	case WEIXIN_GROUP:
    		rid=db.replace("TAB_WEIXIN_GROUP",
    				null, values);
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE:
    		rid=db.replace("TAB_WEIXIN_GROUP_USER_RELATIVE",
    				null, values);
    		break;
    	case APPROVE_RESULT:
    		rid=db.replace("TAB_APPROVE_RESULT",
    				null, values);
    		break;
    	case MICBLOG:
    		rid=db.replace("TAB_MICBLOG",
    				null, values);
    		break;
    	case DAILY:
    		rid=db.replace("TAB_DAILY",
    				null, values);
    		break;
    	case DAILY_REPLY:
    		rid=db.replace("TAB_DAILY_REPLY",
    				null, values);
    		break;
    	case USER:
    		rid=db.replace("TAB_USER",
    				null, values);
    		break;
    	case TEAM:
    		rid=db.replace("TAB_TEAM",
    				null, values);
    		break;
    	case USER_TEAM_RELATIVE:
    		rid=db.replace("TAB_USER_TEAM_RELATIVE",
    				null, values);
    		break;
    	case LOG:
    		rid=db.replace("TAB_LOG",
    				null, values);
    		break;
    	case DATA:
    		rid=db.replace("TAB_DTA",
    				null, values);
    		break;
    	case MICBLOG_REPLY:
    		rid=db.replace("TAB_MICBLOG_REPLY",
    				null, values);
    		break;
    	case TRAVEL:
    		rid=db.replace("TAB_TRAVEL",
    				null, values);
    		break;
    	case CHECK_IN_LOG:
    		rid=db.replace("TAB_CHECK_IN_LOG",
    				null, values);
    		break;
    	}
    	// A result URI is built only for a positive row id, so both 0 and -1 return null to the
    	// caller.
    	Uri resultUri=null;
    	if(rid>0){
    		// Appends the id to the URI as the caller passed it, so company with rid 5 becomes
    		// company/5. That URI matches COMPANY_BY_ID for a later query, update or delete.
    		resultUri=ContentUris.withAppendedId(uri, rid);
    	}
		return resultUri;
	}

	/**
	 * Collection URIs delete with the caller's where clause. A null selection removes every row of
	 * that table, and SQLiteDatabase.delete still returns the number removed. By-id URIs ignore
	 * the caller's selection entirely.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Starts at 0, which serves both as the result for unmatched URIs and as the base of the
		// all_data sum.
		int rowNum=0;
    	switch(uriMatcher.match(uri)){
    	case OPPORTUNITY_STATUS:    		
    		rowNum=db.delete("TAB_OPPORTUNITY_STATUS",
    					selection, selectionArgs);	
    		break;
    	case  GOAL:
    		rowNum=db.delete("TAB_GOAL",
					selection, selectionArgs);
	    	break;
    	case COMPANY:
    		rowNum=db.delete("TAB_COMPANY",
					selection, selectionArgs);
    		break;
    	case COMPANY_BY_ID:
    		// Unlike in query and update, the id is concatenated into the WHERE text here. It
    		// comes from Long.parseLong, so the text is always a plain integer, for example
    		// COL_COMPANY_ID=42.
    		long companyId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_COMPANY",
    				"COL_COMPANY_ID="+companyId, null);
    		break;
    	case EMPLOYE:
    		rowNum=db.delete("TAB_EMPLOYE",
					selection, selectionArgs);
    		break;
    	case EMPLOYE_BY_ID:
    		long contactId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_EMPLOYE",
    				"COL_EMPLOYE_ID="+contactId, null);
    		break;
    	case OPPORTUNITY:
    		rowNum=db.delete("TAB_OPPORTUNITY",
					selection, selectionArgs);
    		break;
    	case OPPORTUNITY_BY_ID:
    		long opportunityId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_OPPORTUNITY",
    				"COL_OPPORTUNITY_ID="+opportunityId, null);
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE:
    		rowNum=db.delete("TAB_OPPORTUNITY_EMPLOYE_RELATIVE",
    				selection, selectionArgs);
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID:
    		long opportunityContactRelativeId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_OPPORTUNITY_EMPLOYE_RELATIVE",
    				"COL_RELATIVE_ID="+opportunityContactRelativeId, null);
    		break;
    	case APPROVE:
    		rowNum=db.delete("TAB_APPROVE",
					selection, selectionArgs);
    		break;
    	case APPROVE_BY_ID:
    		long approveId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_APPROVE",
    				"COL_APPROVE_ID="+approveId, null);
    		break;
    	case MESSAGE:
    		rowNum=db.delete("TAB_MESSAGE",
					selection, selectionArgs);
    		break;
    	case MESSAGE_BY_ID:
    		long messageId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_MESSAGE",
    				"COL_MESSAGE_ID="+messageId, null);
    		break;
    	case WEIXIN_GROUP:
    		rowNum=db.delete("TAB_WEIXIN_GROUP",
					selection, selectionArgs);
    		break;
    	case WEIXIN_GROUP_BY_ID:
    		long weixinGroupId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_WEIXIN_GROUP",
    				"COL_WEIXIN_GROUP_ID="+weixinGroupId, null);
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE:
    		rowNum=db.delete("TAB_WEIXIN_GROUP_USER_RELATIVE",
					selection, selectionArgs);
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE_BY_ID:
    		long weixinGroupUserRelativeId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_WEIXIN_GROUP_USER_RELATIVE",
    				"COL_RELATIVE_ID="+weixinGroupUserRelativeId, null);
    		break;
    	case APPROVE_RESULT:
    		rowNum=db.delete("TAB_APPROVE_RESULT",
					selection, selectionArgs);
    		break;
    	case APPROVE_RESULT_BY_ID:
    		long approveResultId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_APPROVE_RESULT",
    				"COL_APPROVE_RESULT_ID="+approveResultId, null);
    		break;
    	case MICBLOG:
    		rowNum=db.delete("TAB_MICBLOG",
					selection, selectionArgs);
    		break;
    	case MICBLOG_BY_ID:
    		long micblogId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_MICBLOG",
    				"COL_MICBLOG_ID="+micblogId, null);
    		break;
    	case DAILY:
    		rowNum=db.delete("TAB_DAILY",
					selection, selectionArgs);
    		break;
    	case DAILY_BY_ID:
    		long dailyId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_DAILY",
    				"COL_DAILY_ID="+dailyId, null);
    		break;
    	case DAILY_REPLY:
    		rowNum=db.delete("TAB_DAILY_REPLY",
					selection, selectionArgs);
    		break;
    	case DAILY_REPLY_BY_ID:
    		long dailyReplyId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_DAILY_REPLY",
    				"COL_DAILY_REPLY_ID="+dailyReplyId, null);
    		break;
    	case USER:
    		rowNum=db.delete("TAB_USER",
					selection, selectionArgs);
    		break;
    	case USER_BY_ID:
    		long userId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_USER",
    				"COL_USER_ID="+userId, null);
    		break;
    	case TEAM:
    		rowNum=db.delete("TAB_TEAM",
					selection, selectionArgs);
    		break;
    	case TEAM_BY_ID:
    		long teamId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_TEAM",
    				"COL_TEAM_ID="+teamId, null);
    		break;
    	case USER_TEAM_RELATIVE:
    		rowNum=db.delete("TAB_USER_TEAM_RELATIVE",
					selection, selectionArgs);
    		break;
    	case USER_TEAM_RELATIVE_BY_ID:
    		long userTeamRelativeId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_USER_TEAM_RELATIVE",
    				"COL_RELATIVE_ID="+userTeamRelativeId, null);
    		break;
    	case LOG:
    		rowNum=db.delete("TAB_LOG",
					selection, selectionArgs);
    		break;
    	case LOG_BY_ID:
    		long logId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_LOG",
    				"COL_LOG_ID="+logId, null);
    		break;
    	case DATA:
    		rowNum=db.delete("TAB_DTA",
					selection, selectionArgs);
    		break;
    	case DATA_BY_ID:
    		long dataId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_DTA",
    				"COL_DATA_ID="+dataId, null);
    		break;
    	case MICBLOG_REPLY:
    		rowNum=db.delete("TAB_MICBLOG_REPLY",
					selection, selectionArgs);
    		break;
    	case MICBLOG_REPLY_BY_ID:
    		long micblogReplyId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_MICBLOG_REPLY",
    				"COL_MICBLOG_REPLY_ID="+micblogReplyId, null);
    		break;
    	case TRAVEL:
    		rowNum=db.delete("TAB_TRAVEL",
					selection, selectionArgs);
    		break;
    	case TRAVEL_BY_ID:
    		long travelId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_TRAVEL",
    				"COL_TRAVEL_ID="+travelId, null);
    		break;
    	case CHECK_IN_LOG:
    		rowNum=db.delete("TAB_CHECK_IN_LOG",
					selection, selectionArgs);
    		break;
    	case CHECK_IN_LOG_BY_ID:
    		long checkInLogId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.delete("TAB_CHECK_IN_LOG",
    				"COL_CHECK_IN_LOG_ID="+checkInLogId, null);
    		break;
    	// Empties each of the 22 tables with a null where clause, ignoring the caller's selection
    	// and selectionArgs. Each delete runs and commits on its own, one after another. If a
    	// later table throws, the tables already emptied stay empty.
    	case ALL_DATA:
	    	// Each call's count is added to rowNum, so the result is the total across tables. For
	    	// example, 3 log rows plus 2 user rows and nothing elsewhere gives 5.
	    	rowNum+=db.delete("TAB_APPROVE", null, null);
	    	rowNum+=db.delete("TAB_APPROVE_RESULT", null, null);
	    	rowNum+=db.delete("TAB_COMPANY", null, null);
	    	rowNum+=db.delete("TAB_DAILY", null, null);
	    	rowNum+=db.delete("TAB_DAILY_REPLY", null, null);
	    	rowNum+=db.delete("TAB_EMPLOYE", null, null);
	    	rowNum+=db.delete("TAB_GOAL", null, null);
	    	rowNum+=db.delete("TAB_LOG", null, null);
	    	rowNum+=db.delete("TAB_MESSAGE", null, null);
	    	rowNum+=db.delete("TAB_MICBLOG_REPLY", null, null);
	    	rowNum+=db.delete("TAB_MICBLOG", null, null);
	    	rowNum+=db.delete("TAB_OPPORTUNITY_EMPLOYE_RELATIVE", null, null);
	    	rowNum+=db.delete("TAB_OPPORTUNITY_STATUS", null, null);
	    	rowNum+=db.delete("TAB_OPPORTUNITY", null, null);
	    	rowNum+=db.delete("TAB_TEAM", null, null);
	    	rowNum+=db.delete("TAB_USER_TEAM_RELATIVE", null, null);
	    	rowNum+=db.delete("TAB_USER", null, null);
	    	rowNum+=db.delete("TAB_WEIXIN_GROUP_USER_RELATIVE", null, null);
	    	rowNum+=db.delete("TAB_WEIXIN_GROUP", null, null);
	    	rowNum+=db.delete("TAB_DTA", null, null);
	    	rowNum+=db.delete("TAB_TRAVEL", null, null);
	    	rowNum+=db.delete("TAB_CHECK_IN_LOG", null, null);
    	}
		// Returns the number of deleted rows. Nothing in this method calls notifyChange, so open
		// cursors are not told about deletes.
		return rowNum;
	}

	/**
	 * Writes values into rows of the table picked by the URI code, returning the affected row
	 * count from SQLiteDatabase.update. Collection URIs use the caller's selection; id URIs bind
	 * the parsed id instead.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// -1 is returned for any URI without a case. That covers unmatched URIs, status, travel,
		// check-in log and all_data, plus the by-id forms of approve, approve result, micblog,
		// micblog reply, travel and check-in log. Callers can tell this apart from 0, which means
		// the table matched but no row met the filter.
		int rowNum=-1;
    	switch(uriMatcher.match(uri)){ 
    	// A null selection on a collection URI updates every row in that table.
    	case GOAL:
    		rowNum=db.update("TAB_GOAL",
    				 values, selection, selectionArgs);
    		break;
    	case COMPANY:
    		rowNum=db.update("TAB_COMPANY",
   				 values, selection, selectionArgs);
    		break;
    	case COMPANY_BY_ID:
    		long companyId=Long.parseLong(uri.getLastPathSegment());
    		// Binds the parsed id as the only argument and ignores the caller's selection. For
    		// example, company/42 updates only rows whose COL_COMPANY_ID is 42.
    		rowNum=db.update("TAB_COMPANY",
    				values, "COL_COMPANY_ID=?",
    				new String[]{String.valueOf(companyId)});
    		break;  
    	case EMPLOYE:
    		rowNum=db.update("TAB_EMPLOYE",
   				 values, selection, selectionArgs);
    		break;
    	case EMPLOYE_BY_ID:
    		long contactId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_EMPLOYE",
    				values, "COL_EMPLOYE_ID=?",
    				new String[]{String.valueOf(contactId)});
    		break; 
    	case OPPORTUNITY:
    		rowNum=db.update("TAB_OPPORTUNITY",
   				 values, selection, selectionArgs);
    		break;
    	case OPPORTUNITY_BY_ID:
    		long opportunityId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_OPPORTUNITY",
    				values, "COL_OPPORTUNITY_ID=?",
    				new String[]{String.valueOf(opportunityId)});
    		break;  
    	case OPPORTUNITY_EMPLOYE_RELATIVE:
    		rowNum=db.update("TAB_OPPORTUNITY_EMPLOYE_RELATIVE",
   				 values, selection, selectionArgs);
    		break;
    	case OPPORTUNITY_EMPLOYE_RELATIVE_BY_ID:
    		long opportunityRelativeId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_OPPORTUNITY_EMPLOYE_RELATIVE",
    				values, "COL_RELATIVE_ID=?",
    				new String[]{String.valueOf(opportunityRelativeId)});
    		break; 
    	case APPROVE:
    		rowNum=db.update("TAB_APPROVE",
   				 values, selection, selectionArgs);
    		break;
    	case MESSAGE:
    		rowNum=db.update("TAB_MESSAGE",
   				 values, selection, selectionArgs);
    		break;
    	case MESSAGE_BY_ID:
    		long messageId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_MESSAGE",
    				values, "COL_MESSAGE_ID=?",
    				new String[]{String.valueOf(messageId)});
    		break; 
    	case WEIXIN_GROUP:
    		rowNum=db.update("TAB_WEIXIN_GROUP",
   				 values, selection, selectionArgs);
    		break;
    	case WEIXIN_GROUP_BY_ID:
    		long weixinGroupId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_WEIXIN_GROUP",
    				values, "COL_WEIXIN_GROUP_ID=?",
    				new String[]{String.valueOf(weixinGroupId)});
    		break; 
    	case WEIXIN_GROUP_USER_RELATIVE:
    		rowNum=db.update("TAB_WEIXIN_GROUP_USER_RELATIVE",
   				 values, selection, selectionArgs);
    		break;
    	case WEIXIN_GROUP_USER_RELATIVE_BY_ID:
    		long weixinGroupRelativeId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_WEIXIN_GROUP_USER_RELATIVE",
    				values, "COL_RELATIVE_ID=?",
    				new String[]{String.valueOf(weixinGroupRelativeId)});
    		break; 
    	case APPROVE_RESULT:
    		rowNum=db.update("TAB_APPROVE_RESULT",
   				 values, selection, selectionArgs);
    		break;
    	case MICBLOG:
    		rowNum=db.update("TAB_MICBLOG",
   				 values, selection, selectionArgs);
    		break;
    	case DAILY:
    		rowNum=db.update("TAB_DAILY",
   				 values, selection, selectionArgs);
    		break;
    	case DAILY_BY_ID:
    		long dailyId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_DAILY",
    				values, "COL_DAILY_ID=?",
    				new String[]{String.valueOf(dailyId)});
    		break; 
    	case DAILY_REPLY:
    		rowNum=db.update("TAB_DAILY_REPLY",
   				 values, selection, selectionArgs);
    		break;
    	case DAILY_REPLY_BY_ID:
    		long dailyReplyId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_DAILY_REPLY",
    				values, "COL_DAILY_REPLY_ID=?",
    				new String[]{String.valueOf(dailyReplyId)});
    		break; 
    	case USER:
    		rowNum=db.update("TAB_USER",
   				 values, selection, selectionArgs);
    		break;
    	case USER_BY_ID:
    		long userId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_USER",
    				values, "COL_USER_ID=?",
    				new String[]{String.valueOf(userId)});
    		break; 
    	case TEAM:
    		rowNum=db.update("TAB_TEAM",
   				 values, selection, selectionArgs);
    		break;
    	case TEAM_BY_ID:
    		long teamId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_TEAM",
    				values, "COL_TEAM_ID=?",
    				new String[]{String.valueOf(teamId)});
    		break; 
    	case USER_TEAM_RELATIVE:
    		rowNum=db.update("TAB_USER_TEAM_RELATIVE",
   				 values, selection, selectionArgs);
    		break;
    	case USER_TEAM_RELATIVE_BY_ID:
    		long userTeamRelativeId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_USER_TEAM_RELATIVE",
    				values, "COL_RELATIVE_ID=?",
    				new String[]{String.valueOf(userTeamRelativeId)});
    		break; 
    	case LOG:
    		rowNum=db.update("TAB_LOG",
   				 values, selection, selectionArgs);
    		break;
    	case LOG_BY_ID:
    		long logId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_LOG",
    				values, "COL_LOG_ID=?",
    				new String[]{String.valueOf(logId)});
    		break; 
    	case DATA:
    		rowNum=db.update("TAB_DTA",
   				 values, selection, selectionArgs);
    		break;
    	case DATA_BY_ID:
    		long dataId=Long.parseLong(uri.getLastPathSegment());
    		rowNum=db.update("TAB_DTA",
    				values, "COL_DATA_ID=?",
    				new String[]{String.valueOf(dataId)});
    		break; 
    	// Micblog replies have only this collection form for updates, so updating a single reply
    	// needs the caller's own selection, for example on COL_MICBLOG_REPLY_ID.
    	case MICBLOG_REPLY:
    		rowNum=db.update("TAB_MICBLOG_REPLY",
   				 values, selection, selectionArgs);
    		break;
    	}
		// No notifyChange is sent for updates either, so observers and cursors from query are not
		// told that rows changed.
		return rowNum;
	}

}
