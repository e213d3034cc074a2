/*
 * Moves company records between a remote HTTP service and the local content provider. Each network
 * method opens a POST connection through the base class, sends a parameter map with transParams,
 * then reads the JSON reply with getResponse and copies its fields into a result object. The
 * download methods also write the returned companies into COMPANY_CONTENT_URI. The local methods
 * query that same URI and turn cursor rows into TitleTO lists, a CompanyVO or a map. One shared
 * instance serves all callers, and a location that is unknown on either side is stored as
 * Integer.MAX_VALUE.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.CompanyVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 厂商
 */
public final class CompanyBiz extends BaseBiz {
	/**
	 * Lazily created singleton; getInstance creates it and then always returns the same object.
	 */
	private static CompanyBiz biz;

	/**
	 * Static resolver used by every local query; it is set once, from the context of the first
	 * getInstance call.
	 */
	private static ContentResolver resolver;

	private CompanyBiz(Context context) {
		super(context);
		resolver = context.getContentResolver();
	}

	/**
	 * Synchronized so that two threads making the first call cannot build two instances; a context
	 * passed on any later call is ignored.
	 */
	public synchronized static CompanyBiz getInstance(Context context) {
		if (biz == null)
			biz = new CompanyBiz(context);
		return biz;
	}

	/**
	 * Posts the company remote id together with the eids string exactly as the caller gives it. If
	 * the connection is null or no JSON comes back, the returned object keeps its default code and
	 * msg.
	 */
	public ResponseSimpleResultTO relativeEmploye(String token,
			long companyRemoteId, String eids) throws MalformedURLException {
		ResponseSimpleResultTO to = new ResponseSimpleResultTO();
		URL url = new URL("http://api.vendor.example/Customer/AddEmployee");
		HttpURLConnection connection = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ci", companyRemoteId);
		params.put("ei", eids);
		transParams(connection, params);
		if (connection != null) {
			JSONObject jo = getResponse(connection, true);
			if (jo != null) {
				to.code = jo.optInt("code");
				to.msg = jo.optString("msg");
			}
		}
		return to;
	}

	/**
	 * Lists the companies created by one user, newest remote id first, each with the creator's
	 * nickname as its sub name.
	 */
	public ArrayList<TitleTO> getCompanyNameFromLocalByCreatorId(
			long creatorRemoteId) {
		ArrayList<TitleTO> titles = new ArrayList<TitleTO>();
		// The third column is a correlated subquery that looks up the creator's nickname in
		// TAB_USER; it gives NULL when no user row matches, so the sub name may be null.
		Cursor cursor = resolver.query(NSuperSellerProvider.COMPANY_CONTENT_URI, 
				new String[] {"COL_NAME", 
				"COL_REMOTE_ID", "(select user.COL_NICKNAME" 
				+ " from TAB_USER user where user.COL_REMOTE_ID" 
				+ " = company.COL_CREATOR_REMOTE_ID) user_name",
				"COL_NAME_PY"},
				"COL_CREATOR_REMOTE_ID=?",
				new String[] {String.valueOf(creatorRemoteId)},
				"COL_REMOTE_ID DESC");
		if (cursor != null) {
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TitleTO to = new TitleTO();
				to.setTitleName(cursor.getString(0));
				to.setVoRemoteId(cursor.getLong(1));
				to.setSubName(cursor.getString(2));
				to.setPY(cursor.getString(3));
				titles.add(to);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return titles;
	}

	/**
	 * Returns null when no row has this remote id; if several rows match, only the first is read.
	 */
	public CompanyVO getCompanyByRemoteId(long companyRemoteId) {
		CompanyVO to = null;
		Cursor cursor = resolver.query(
				NSuperSellerProvider.COMPANY_CONTENT_URI, null,
				"COL_REMOTE_ID=?",
				new String[] { String.valueOf(companyRemoteId) }, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				to = new CompanyVO();
				to.address = cursor.getString(cursor
						.getColumnIndex("COL_ADDRESS"));
				to.companyId = cursor.getLong(cursor
						.getColumnIndex("COL_COMPANY_ID"));
				to.creatorRemoteId = cursor.getLong(cursor
						.getColumnIndex("COL_CREATOR_REMOTE_ID"));
				to.lastCheckCallTime = cursor.getLong(cursor
						.getColumnIndex("COL_LAST_CHECK_CALL_TIME"));
				to.lastCheckSmsTime = cursor.getLong(cursor
						.getColumnIndex("COL_LAST_CHECK_SMS_TIME"));
				to.latitude = cursor.getDouble(cursor
						.getColumnIndex("COL_LATITUDE"));
				to.longitude = cursor.getDouble(cursor
						.getColumnIndex("COL_LONGITUDE"));
				to.name = cursor.getString(cursor
						.getColumnIndex("COL_NAME"));
				to.namePY = cursor.getString(cursor
						.getColumnIndex("COL_NAME_PY"));
				to.num = cursor.getString(cursor
						.getColumnIndex("COL_NUM"));
				to.remark = cursor.getString(cursor
						.getColumnIndex("COL_REMARK"));
				to.remoteId = cursor.getLong(cursor
						.getColumnIndex("COL_REMOTE_ID"));
				to.website = cursor.getString(cursor
						.getColumnIndex("COL_WEBSITE"));
			}
			cursor.close();
		}
		return to;
	}

	/**
	 * Fetches one company and inserts it into the local store only when the reply code is 1 and a
	 * data object is present. The result carries only the code, not msg.
	 */
	public ResponseSimpleResultTO downloadCompanyByRemoteId(
			long companyRemoteId) throws MalformedURLException {
		ResponseSimpleResultTO to = new ResponseSimpleResultTO();
		URL url = new URL("http://api.vendor.example/Customer/GetByID");
		HttpURLConnection connection = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Global.getToken());
		params.put("ci", companyRemoteId);
		transParams(connection, params);
		if (connection != null) {
			JSONObject jo = getResponse(connection, true);
			if (jo != null) {
				to.code = jo.optInt("code");
				if (to.code == 1) {
					JSONObject companyJson = jo.optJSONObject("data");
					if (companyJson != null) {
						// The location string is expected as "longitude,latitude": for example
						// "116.4,39.9" gives longitude 116.4 and latitude 39.9.
						String location = companyJson.optString("l");
						// Integer.MAX_VALUE marks an unknown location
						double longitude = Integer.MAX_VALUE;
						double latitude = Integer.MAX_VALUE;
						// Without a comma, both coordinates keep the unknown marker, so that
						// getCompanyByRemoteId later reads back Integer.MAX_VALUE.
						if (StringUtils.isNotEmpty(location)
								&& location.contains(",")) {
							String[] locations = location.split(",");
							longitude = Double.parseDouble(locations[0]);
							latitude = Double.parseDouble(locations[1]);
						}
						ContentValues values = new ContentValues();
						values.put("COL_NAME",
								companyJson.optString("n"));
						values.put("COL_NAME_PY",
								companyJson.optString("py"));
						values.put("COL_ADDRESS",
								companyJson.optString("a"));
						values.put("COL_WEBSITE",
								companyJson.optString("w"));
						values.put("COL_NUM",
								companyJson.optString("t"));
						values.put("COL_REMARK",
								companyJson.optString("r"));
						values.put("COL_LONGITUDE", longitude);
						values.put("COL_LATITUDE", latitude);
						values.put("COL_REMOTE_ID",
								companyRemoteId);
						values.put("COL_CREATOR_REMOTE_ID",
								companyJson.optLong("ui"));
						// Always a plain insert; this method never updates an existing row with
						// the same remote id.
						resolver.insert(NSuperSellerProvider.COMPANY_CONTENT_URI, values);
					}
				}
			}
		}
		return to;
	}

	/**
	 * Empty text fields are left out of the request instead of being sent as blanks.
	 */
	public ResponseSimpleResultTO submitCompany(String token,
			CompanyVO companyVO) throws MalformedURLException {
		ResponseSimpleResultTO to = new ResponseSimpleResultTO();
		URL url = new URL("http://api.vendor.example/Customer/Save");
		HttpURLConnection connection = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		if (StringUtils.isNotEmpty(companyVO.address))
			params.put("a", companyVO.address);
		if (StringUtils.isNotEmpty(companyVO.name))
			params.put("n", companyVO.name);
		if (StringUtils.isNotEmpty(companyVO.num))
			params.put("t", companyVO.num);
		if (StringUtils.isNotEmpty(companyVO.remark))
			params.put("r", companyVO.remark);
		// The remote id is always sent, whatever its value.
		params.put("ci", companyVO.remoteId);
		if (StringUtils.isNotEmpty(companyVO.website))
			params.put("w", companyVO.website);
		// Only latitude is tested for the unknown marker. Longitude is written first, so longitude
		// 116.4 and latitude 39.9 are sent as "116.4,39.9", the same order the download methods
		// parse.
		if (companyVO.latitude != Integer.MAX_VALUE)
			params.put("l", new StringBuilder().append(companyVO.longitude)
					.append(",").append(companyVO.latitude).toString());
		transParams(connection, params);
		if (connection != null) {
			JSONObject jo = getResponse(connection, true);
			if (jo != null) {
				to.code = jo.optInt("code");
				to.msg = jo.optString("msg");
				// Reads the company id that the service returns under "ci" into objectId.
				to.objectId = jo.optLong("ci");
			}
		}
		return to;
	}

	/**
	 * Removes the company only on the server; no local row is touched here.
	 */
	public ResponseSimpleResultTO delCompany(String token, Long companyRemoteId)
			throws MalformedURLException {
		ResponseSimpleResultTO to = new ResponseSimpleResultTO();
		URL url = new URL("http://api.vendor.example/Customer/Delete");
		HttpURLConnection connection = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ci", companyRemoteId);
		transParams(connection, params);
		if (connection != null) {
			JSONObject jo = getResponse(connection, true);
			if (jo != null) {
				to.code = jo.optInt("code");
				to.msg = jo.optString("msg");
			}
		}
		return to;
	}

	/**
	 * 
	 * @return key:remoteId value:companyName
	 */
	public HashMap<Long, String> getCompanyTitleMapFromLocal() {
		// With no sort order, if two rows share a remote id, whichever row the cursor returns last
		// wins in the map.
		HashMap<Long, String> map = new HashMap<Long, String>();
		Cursor cursor = resolver.query(NSuperSellerProvider.COMPANY_CONTENT_URI,
				new String[] { "COL_NAME",
						"COL_REMOTE_ID" }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				map.put(cursor.getLong(1), cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return map;
	}

	/**
	 * Fetches one page of companies, queues an insert for each one, and returns their titles along
	 * with the total count from the reply. Only the page value comes from the caller; the other
	 * parameters are fixed.
	 */
	public ResponseListResultTO<TitleTO> downloadUnderlineCompanys(String token,
			long page) throws RemoteException, OperationApplicationException,
			MalformedURLException, JSONException {
		ResponseListResultTO<TitleTO> to = new ResponseListResultTO<TitleTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("m", 0);
		params.put("ps", 16);
		params.put("pi", page);
		params.put("ui", 0);
		params.put("ob", "add_time");
		params.put("oa", 0);
		// 操作厂商的集合
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = null;
		URL url = new URL("http://api.vendor.example/Customer/Query");
		HttpURLConnection connection = openPostConnection(url);
		transParams(connection, params);
		if (connection != null) {
			JSONObject jo = getResponse(connection, true);
			if (jo != null) {
				int code = jo.optInt("code");
				to.code = code;
				to.totalCount = jo.optInt("count");
				if (code == 1) {
					JSONArray ja = jo.optJSONArray("list");
					if (ja != null) {
						int size = ja.length();
						// 厂商名称列表
						ArrayList<TitleTO> titles = new ArrayList<TitleTO>();
						for (int i = 0; i < size; i++) {
							JSONObject item = ja.getJSONObject(i);
							// 添加操作对象
							builder = ContentProviderOperation.newInsert(NSuperSellerProvider.COMPANY_CONTENT_URI);
							// 获取记录远程id
							long remoteId = item.optLong("ci");
							// 获取名称
							String name = item.optString("n");
							// 获取地址
							String address = item.optString("a");
							// 获取网址
							String website = item.optString("w");
							// 获取备注
							String remark = item.optString("r");
							// 获取厂商号码
							String num = item.optString("t");
							// 获取经纬度
							String location = item.optString("l");
							// 经纬度
							double latitude = Integer.MAX_VALUE;
							double logitude = Integer.MAX_VALUE;
							// If the longitude part fails to parse, both coordinates stay at the
							// marker: "abc,39.9" keeps both at Integer.MAX_VALUE. If only the
							// latitude part fails, longitude keeps its parsed value: "116.4,x"
							// gives longitude 116.4 and latitude Integer.MAX_VALUE.
							if (StringUtils.isNotEmpty(location)) {
								String[] locationArr = location.split(",");
								try {
									logitude = Double.parseDouble(locationArr[0].trim());
									latitude = Double.parseDouble(locationArr[1].trim());
								} catch (NumberFormatException e) {
									NLog.e(e);
									ExceptionUtils.reportError(ctx, e);
								}
							}
							// 获取厂商名称拼音
							String namePY = item.optString("py");
							// 获取创建者的id
							long creatorRemoteId = item.optLong("ui");
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_NAME", name);
							builder.withValue("COL_ADDRESS", address);
							builder.withValue("COL_WEBSITE", website);
							builder.withValue("COL_REMARK", remark);
							builder.withValue("COL_NUM", num);
							builder.withValue("COL_LATITUDE", latitude);
							builder.withValue("COL_LONGITUDE", logitude);
							builder.withValue("COL_NAME_PY", namePY);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);
							// Lets the provider yield between operations, so a long batch does not
							// hold the database for its whole run.
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							// The creator's nickname comes from the in-memory user map in Global.
							// If that lookup throws, the company still gets its insert but is left
							// out of the returned list.
							try {
								TitleTO titleTO = new TitleTO();
								titleTO.setTitleName(name);
								titleTO.setSubName(Global.getUsers().get(creatorRemoteId).nickname);
								titleTO.setVoRemoteId(remoteId);
								titleTO.setPY(namePY);
								titles.add(titleTO);
							} catch (Exception ex) {
								
							}
						}
						// to.list stays unset when the code is not 1 or the reply has no list.
						to.list = titles;
					}
				}
			}
		}
		// 开始执行数据库操作
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return to;
	}

	/**
	 * Lists companies created by anyone other than the given user, sorted by name pinyin, with the
	 * same columns and sub name lookup as getCompanyNameFromLocalByCreatorId.
	 */
	public ArrayList<TitleTO> getUnderlineCompanyNameFromLocalByCreatorId(
			long creatorRemoteId) {
		ArrayList<TitleTO> titles = new ArrayList<TitleTO>();
		Cursor cursor = resolver.query(NSuperSellerProvider.COMPANY_CONTENT_URI, new String[] {
				"COL_NAME",
				"COL_REMOTE_ID","(select user.COL_NICKNAME" 
				 + " from TAB_USER user where user.COL_REMOTE_ID" 
				 + " = company.COL_CREATOR_REMOTE_ID) user_name",
				"COL_NAME_PY"},
				"COL_CREATOR_REMOTE_ID<>?",
				new String[] { String.valueOf(creatorRemoteId) },
				"COL_NAME_PY");
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				TitleTO titleTO = new TitleTO();
				titleTO.setTitleName(cursor.getString(0));
				titleTO.setVoRemoteId(cursor.getLong(1));
				titleTO.setSubName(cursor.getString(2));
				titleTO.setPY(cursor.getString(3));
				titles.add(titleTO);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return titles;
	}

}
