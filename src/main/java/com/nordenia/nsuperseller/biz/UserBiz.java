/*
 * Singleton that gives the app its user data, both from the remote service and from the local
 * content provider. Login, push-alias registration, head upload and password change each follow
 * the same steps: build a parameter map, send it through the BaseBiz helpers openPostConnection,
 * transParams and getResponse, then read "code" and a few fields from the JSON reply. The query
 * methods read the user table through a static ContentResolver, which the constructor sets. That
 * resolver is null until the first getInstanceUserBiz or getInstance call, so one of those must
 * run before any query method.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.LoginResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.UserTeamRelativeVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Final class with a private constructor; instances come only from getInstanceUserBiz, which
 * creates one per process.
 */
public final class UserBiz extends BaseBiz {
	
	/**
	 * The lazily created sole instance; getInstanceUserBiz assigns it under a class-level lock.
	 */
	private static UserBiz biz;
	public static final String KEY_OF_GOAL = "goal";
	public static final String KEY_OF_PERFORMANCE = "performance";
	/**
	 * Static because query methods read it through the singleton; it is set once, from the Context
	 * passed on the first getInstanceUserBiz call.
	 */
	private static ContentResolver resolver;
	
	/**
	 * Returns the same singleton typed as BaseBiz, for callers that only need the base type.
	 */
	public static BaseBiz getInstance(Context ctx){
		return UserBiz.getInstanceUserBiz(ctx);
	}
	
	private UserBiz(Context ctx) {
		super(ctx);
		resolver = ctx.getContentResolver();
	}
	
	/**
	 * 登陆方法
	 */
	public LoginResultTO login(String username, String psw, String code) {
		// Always returned, even on failure: code stays at its default unless the server answers
		// code 1 and also sends a "data" object.
		LoginResultTO result = new LoginResultTO();
		
		try {
			URL url = new URL("http://crm.example/API/Login");
			HttpURLConnection conn = openPostConnection(url);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("username", username);
			params.put("psw", psw);
			params.put("code", code);
			params.put("client", "1");
			transParams(conn, params);
			if(conn != null){
				JSONObject json = getResponse(conn, true);
				if(json != null){
					int c_ode = json.optInt("code");
					// A reply code of 1 means success; any other value, including 0 when "code" is
					// absent, goes to the error branch.
					if(c_ode == 1){
						JSONObject data = json.optJSONObject("data");
						// With code 1 but no "data", the token is still stored while result.code
						// and result.user stay unset, so callers checking result.code treat that
						// case as failure.
						if(data != null){
							UserVO vo = new UserVO();
							vo.remoteId = data.optLong("ui");
							vo.companyRemoteId = data.optLong("coi");
							vo.headName = data.optString("p");
							vo.nickname = data.optString("nn");
							result.user = vo;
							result.teamRemoteId = data.optLong("di");
							result.userCount = data.optInt("uc");
							result.companyName = data.optString("com");
							result.code = c_ode;
						}
						result.token = json.optString("token");
					}else{
						result.errorMsg = json.optString("msg");
					}
				}
			}
		} catch (Exception e) {
			// Network or JSON exceptions are logged and reported, then a partly filled or empty
			// result is returned instead of being thrown.
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
		return result;
	}
	
	/**
	 * 注册离线推送回调API
	 * @param token
	 * @param code
	 * @return
	 */
	public ResponseSimpleResultTO registerAliasCallback(String token, String code) {
		// Stays null if an exception occurs or conn is null; once conn exists, a result object is
		// returned even if the reply cannot be parsed, with code left at its default.
		ResponseSimpleResultTO result = null;
		try {
			URL url = new URL("http://crm.example/Message/Register");
			HttpURLConnection conn = openPostConnection(url);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("alias", code);
			params.put("token", token);
			params.put("key", 1);
			transParams(conn, params);
			if(conn != null){
				result = new ResponseSimpleResultTO();
				JSONObject json = getResponse(conn, true);
				if(json != null){
					int c_ode = json.optInt("code");
					result.code = c_ode;
					
				}
			}
		} catch (Exception e) {
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
			
		return result;
	}
	
	/**
	 * 上传头像
	 * @param token
	 * @param head
	 * @return
	 */
	public ResponseSimpleResultTO uploadHead(String token, String head){
		ResponseSimpleResultTO result = null;
		try {
			URL url = new URL("http://crm.example/User/ModifyInfo");
			HttpURLConnection conn = openPostConnection(url);
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The same endpoint as changePass; the parameter names sent ("p" here, "op"/"np"
			// there) decide which change is made.
			params.put("p", head);
			params.put("token", token);
			transParams(conn, params);
			if(conn != null){
				JSONObject json = getResponse(conn, true);
				if(json != null){
					result = new ResponseSimpleResultTO();
					int c_ode = json.optInt("code");
					result.code = c_ode;
				}
			}
		} catch (Exception e) {
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
		return result;
	}
	
	/**
	 * 根据userRemoteId得到user
	 * @param userRemoteId
	 * @return
	 */
	public UserVO getUserByUserRemoteId(long userRemoteId){
		UserVO vo = null;
		// Excludes rows flagged with COL_IS_DEL = 1 and maps only the first row found; null is
		// returned when no row matches or the cursor is null.
		Cursor c = resolver.query(NSuperSellerProvider.USER_CONTENT_URI, null, "COL_REMOTE_ID=? and COL_IS_DEL<>?", 
				new String[]{String.valueOf(userRemoteId), String.valueOf(1)}, null);
		if(c != null){
			if(c.getCount() > 0){
				c.moveToFirst();
				vo = new UserVO();
				vo.companyName = c.getString(c.getColumnIndex("COL_COMPANY_NAME"));
				vo.companyRemoteId = c.getLong(c.getColumnIndex("COL_COMPANY_REMOTE_ID"));
				vo.group = c.getInt(c.getColumnIndex("COL_GROUP"));
				vo.headName = c.getString(c.getColumnIndex("COL_HEAD_NAME"));
				vo.monthGoal = c.getDouble(c.getColumnIndex("COL_MONTH_GOAL"));
				vo.monthPerformance = c.getDouble(c.getColumnIndex("COL_MONTH_PERFORMANCE"));
				vo.namePY = c.getString(c.getColumnIndex("COL_NAME_PY"));
				vo.nickname = c.getString(c.getColumnIndex("COL_NICKNAME"));
				vo.phoneNum = c.getString(c.getColumnIndex("COL_PHONE_NUM"));
				vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
				// The thumbnail name is the head name with "!80" appended, e.g. "a1.jpg" becomes
				// "a1.jpg!80"; the same rule is used in every UserVO mapping below.
				vo.thumbHeadName = vo.headName + "!80";
				vo.userId = c.getLong(c.getColumnIndex("COL_USER_ID"));
				vo.username = c.getString(c.getColumnIndex("COL_USERNAME"));
				vo.yearGoal = c.getDouble(c.getColumnIndex("COL_YEAR_GOAL"));
				vo.yearPerformance = c.getDouble(c.getColumnIndex("COL_YEAR_PERFORMANCE"));
			}
			c.close();
		}
		return vo;
	}
	
	/**
	 * 获得名字列表
	 * @return
	 */
	public ArrayList<UserTO> getAllUserTO(){
		ArrayList<UserTO> result = new ArrayList<UserTO>();
		// The projection order must match the fixed indexes 0 to 4 read below; reordering these
		// names would swap fields silently.
		Cursor c = resolver.query(NSuperSellerProvider.USER_CONTENT_URI, new String[]{"COL_HEAD_NAME",
				"COL_NICKNAME","COL_NAME_PY",
				"COL_REMOTE_ID","COL_PHONE_NUM"}, 
				"COL_IS_DEL<>?", new String[]{String.valueOf(1)}, "COL_NAME_PY");
		if(c != null){
			// On an empty cursor, isAfterLast is already true, so the loop is skipped and an empty
			// list is returned.
			c.moveToFirst();
			while(!c.isAfterLast()){
				UserTO vo = new UserTO();
				vo.setHeadName(c.getString(0));
				vo.setName(c.getString(1));
				vo.setNamePY(c.getString(2));
				vo.setVoRemoteId(c.getLong(3));
				vo.setPhoneNum(c.getString(4));
				
				// The first character of the pinyin name serves as the index letter, e.g.
				// "zhangsan" gives "z"; a null or empty pinyin gives "".
				if(StringUtils.isNotEmpty(vo.getNamePY())){
					vo.setFirstChar(vo.getNamePY().substring(0, 1));
				}else{
					vo.setFirstChar("");
				}
				result.add(vo);
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 得到除去自己的所有人
	 * @param userRemoteId
	 * @return
	 */
	public ArrayList<UserTO> getAllUserTOWithOut(long userRemoteId){
		ArrayList<UserTO> result = new ArrayList<UserTO>();
		// Same query and mapping as getAllUserTO, with an extra condition that drops the row whose
		// remote id equals userRemoteId.
		Cursor c = resolver.query(NSuperSellerProvider.USER_CONTENT_URI, new String[]{"COL_HEAD_NAME",
				"COL_NICKNAME","COL_NAME_PY",
				"COL_REMOTE_ID","COL_PHONE_NUM"}, 
				"COL_IS_DEL<>? and COL_REMOTE_ID<>?", new String[]{String.valueOf(1), String.valueOf(userRemoteId)}, "COL_NAME_PY");
		if(c != null){
			c.moveToFirst();
			while(!c.isAfterLast()){
				UserTO vo = new UserTO();
				vo.setHeadName(c.getString(0));
				vo.setName(c.getString(1));
				vo.setNamePY(c.getString(2));
				vo.setVoRemoteId(c.getLong(3));
				vo.setPhoneNum(c.getString(4));
				
				if(StringUtils.isNotEmpty(vo.getNamePY())){
					vo.setFirstChar(vo.getNamePY().substring(0, 1));
				}else{
					vo.setFirstChar("");
				}
				result.add(vo);
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 获得所有名字
	 * @return
	 */
	public ArrayList<UserVO> getAllUserVO(){
		ArrayList<UserVO> result = new ArrayList<UserVO>();
		Cursor c = resolver.query(NSuperSellerProvider.USER_CONTENT_URI, null, 
				"COL_IS_DEL<>?", new String[]{String.valueOf(1)}, "COL_NAME_PY");
		if(c != null){
			c.moveToFirst();
			while(!c.isAfterLast()){
				UserVO vo = new UserVO();
				vo.companyName = c.getString(c.getColumnIndex("COL_COMPANY_NAME"));
				vo.companyRemoteId = c.getLong(c.getColumnIndex("COL_COMPANY_REMOTE_ID"));
				vo.group = c.getInt(c.getColumnIndex("COL_GROUP"));
				vo.headName = c.getString(c.getColumnIndex("COL_HEAD_NAME"));
				vo.monthGoal = c.getDouble(c.getColumnIndex("COL_MONTH_GOAL"));
				vo.monthPerformance = c.getDouble(c.getColumnIndex("COL_MONTH_PERFORMANCE"));
				vo.namePY = c.getString(c.getColumnIndex("COL_NAME_PY"));
				vo.nickname = c.getString(c.getColumnIndex("COL_NICKNAME"));
				vo.phoneNum = c.getString(c.getColumnIndex("COL_PHONE_NUM"));
				vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
				vo.thumbHeadName = vo.headName + "!80";
				vo.userId = c.getLong(c.getColumnIndex("COL_USER_ID"));
				vo.username = c.getString(c.getColumnIndex("COL_USERNAME"));
				vo.yearGoal = c.getDouble(c.getColumnIndex("COL_YEAR_GOAL"));
				vo.yearPerformance = c.getDouble(c.getColumnIndex("COL_YEAR_PERFORMANCE"));
				// The current user's row is moved to index 0 while the rest keep COL_NAME_PY
				// order, e.g. rows A, Me, C become Me, A, C. Global.getMine() is called once per
				// row here.
				if(vo.remoteId == Global.getMine().remoteId){
					result.add(0, vo);
				}else{
					result.add(vo);
				}
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}
	
	
	/**
	 * 获得所有用户（含已删除），以remoteId为键
	 * @return
	 */
	public HashMap<Long, UserVO> getAllUsersMap(){
		// Deleted users are included, and this is the only mapping that fills isDel. If two rows
		// share a remote id, the later row replaces the earlier one in the map.
		HashMap<Long, UserVO> result = new HashMap<Long, UserVO>();
		Cursor c = resolver.query(NSuperSellerProvider.USER_CONTENT_URI, null, 
				null, null, null);
		if(c != null){
			c.moveToFirst();
			while(!c.isAfterLast()){
				UserVO vo = new UserVO();
				vo.companyName = c.getString(c.getColumnIndex("COL_COMPANY_NAME"));
				vo.companyRemoteId = c.getLong(c.getColumnIndex("COL_COMPANY_REMOTE_ID"));
				vo.group = c.getInt(c.getColumnIndex("COL_GROUP"));
				vo.headName = c.getString(c.getColumnIndex("COL_HEAD_NAME"));
				vo.monthGoal = c.getDouble(c.getColumnIndex("COL_MONTH_GOAL"));
				vo.monthPerformance = c.getDouble(c.getColumnIndex("COL_MONTH_PERFORMANCE"));
				vo.namePY = c.getString(c.getColumnIndex("COL_NAME_PY"));
				vo.nickname = c.getString(c.getColumnIndex("COL_NICKNAME"));
				vo.phoneNum = c.getString(c.getColumnIndex("COL_PHONE_NUM"));
				vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
				vo.thumbHeadName = vo.headName + "!80";
				vo.userId = c.getLong(c.getColumnIndex("COL_USER_ID"));
				vo.username = c.getString(c.getColumnIndex("COL_USERNAME"));
				vo.yearGoal = c.getDouble(c.getColumnIndex("COL_YEAR_GOAL"));
				vo.yearPerformance = c.getDouble(c.getColumnIndex("COL_YEAR_PERFORMANCE"));
				vo.isDel = c.getInt(c.getColumnIndex("COL_IS_DEL"));
				
				result.put(vo.remoteId, vo);
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 得到自己以及下级管理人员
	 * @param userRemoteId
	 * @return
	 */
	public ArrayList<UserVO> getUnderlineAndMine(long userRemoteId){
		ArrayList<UserVO> result = new ArrayList<UserVO>();
		// The inner subquery finds the teams where userRemoteId has a manager row. The outer IN
		// then takes every user in those teams, skipping deleted users. Because the manager's own
		// relation row lies in those teams, the manager is included, and DISTINCT keeps a user in
		// several teams to a single row.
		Cursor c = resolver.query(NSuperSellerProvider.USER_CONTENT_URI, null, 
				"COL_IS_DEL<>? AND COL_REMOTE_ID IN (SELECT distinct COL_USER_REMOTE_ID  " +
						"FROM TAB_USER_TEAM_RELATIVE WHERE COL_TEAM_REMOTE_ID IN  (SELECT distinct COL_TEAM_REMOTE_ID " +
						"FROM TAB_USER_TEAM_RELATIVE WHERE COL_USER_REMOTE_ID=? AND COL_IS_MANAGER=?))", 
						new String[]{String.valueOf(1), 
				String.valueOf(userRemoteId),String.valueOf(UserTeamRelativeVO.MANAGER)}, "COL_NAME_PY");
		if(c != null){
			c.moveToFirst();
			// Read once before the loop. The row moved to the front is the logged-in user's, not
			// necessarily the userRemoteId passed in.
			long myRemoteId = Global.getMine().remoteId;
			while(!c.isAfterLast()){
				UserVO vo = new UserVO();
				vo.companyName = c.getString(c.getColumnIndex("COL_COMPANY_NAME"));
				vo.companyRemoteId = c.getLong(c.getColumnIndex("COL_COMPANY_REMOTE_ID"));
				vo.group = c.getInt(c.getColumnIndex("COL_GROUP"));
				vo.headName = c.getString(c.getColumnIndex("COL_HEAD_NAME"));
				vo.monthGoal = c.getDouble(c.getColumnIndex("COL_MONTH_GOAL"));
				vo.monthPerformance = c.getDouble(c.getColumnIndex("COL_MONTH_PERFORMANCE"));
				vo.namePY = c.getString(c.getColumnIndex("COL_NAME_PY"));
				vo.nickname = c.getString(c.getColumnIndex("COL_NICKNAME"));
				vo.phoneNum = c.getString(c.getColumnIndex("COL_PHONE_NUM"));
				vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
				vo.thumbHeadName = vo.headName + "!80";
				vo.userId = c.getLong(c.getColumnIndex("COL_USER_ID"));
				vo.username = c.getString(c.getColumnIndex("COL_USERNAME"));
				vo.yearGoal = c.getDouble(c.getColumnIndex("COL_YEAR_GOAL"));
				vo.yearPerformance = c.getDouble(c.getColumnIndex("COL_YEAR_PERFORMANCE"));
				if(vo.remoteId == myRemoteId){
					result.add(0, vo);
				}else{
					result.add(vo);
				}
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}
	
	/**
	 * 判断userRemoteId是否是管理员
	 * @param userRemoteId
	 * @return
	 */
	public boolean isManager(long userRemoteId){
		boolean result = false;
		
		// Only existence matters: a manager row in any team makes the result true, so the single
		// projected column is never read.
		Cursor c = resolver.query(NSuperSellerProvider.USER_TEAM_RELATIVE_CONTENT_URI, 
				new String[]{"COL_RELATIVE_ID"}, 
				"COL_IS_MANAGER=? AND COL_USER_REMOTE_ID=?", new String[]{String.valueOf(UserTeamRelativeVO.MANAGER), String.valueOf(userRemoteId)}, null);
		if(c != null){
			if(c.getCount() > 0){
				result = true;
			}
			c.close();
		}
		
		
		return result;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; the Context passed on
	 * later calls is ignored.
	 */
	public static synchronized UserBiz getInstanceUserBiz(Context ctx) {
		if (biz == null) {
			biz = new UserBiz(ctx);
		}
		return biz;
	}
	
	/**
	 * Unlike the other remote calls there is no try/catch, so a MalformedURLException, or anything
	 * the helpers throw, reaches the caller. The result is null when there is no connection or no
	 * JSON reply.
	 */
	public ResponseSimpleResultTO changePass(String token,String oldPass,String newPass) throws MalformedURLException{
		ResponseSimpleResultTO result = null;
		URL url = new URL("http://crm.example/User/ModifyInfo");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("op", oldPass);
		params.put("np", newPass);
		transParams(conn,params);
		if(conn != null){
			JSONObject json = getResponse(conn, true);
			if(json != null){
				result = new ResponseSimpleResultTO();
				result.code = json.optInt("code");
				// The message is copied whatever the code, so callers can show the server's text
				// for both success and failure.
				result.msg = json.optString("msg");
			}
		}
		return result;
	}
	
	
}
