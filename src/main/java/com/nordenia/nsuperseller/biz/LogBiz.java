/*
 * Turns follow-up log records into LogTO display objects, drawing them either from the local log
 * table behind NSuperSellerProvider.LOG_CONTENT_URI or from the remote Log endpoints. Reads query
 * the content provider filtered by company, employee or opportunity, newest first. Saves, deletes
 * and queries go out as POST requests through the BaseBiz helpers openPostConnection, transParams
 * and getResponse, and a result code of 1 marks success. Download methods queue provider
 * operations while they parse the JSON list, then apply them as one batch after the network work
 * ends. Every path turns the add time from seconds into a date, a time and a weekday string, and
 * splits the comma-joined photo list into full and thumbnail URL lists.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.LogTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.EmployeVO;
import com.nordenia.nsuperseller.vo.LogVO;
import com.nordenia.nsuperseller.vo.OpportunityVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; every instance method shares the static resolver set up when the single
 * instance is built, so no method may be used before getInstanceLogBiz or getInstance has run
 * once.
 */
public final class LogBiz extends BaseBiz {

	/**
	 * Static so all methods reach the provider through one resolver; it is assigned only in the
	 * constructor, which runs once because of the singleton check.
	 */
	private static ContentResolver resolver;
	/**
	 * The single instance, created lazily on the first call to getInstanceLogBiz and returned on
	 * every later call.
	 */
	private static LogBiz biz;
	
	/**
	 * Entry point typed as BaseBiz for callers that treat business objects generically; it hands
	 * off to the synchronized factory, so both routes yield the same object.
	 */
	public static BaseBiz getInstance(Context ctx) {
		return getInstanceLogBiz(ctx);
	}

	private LogBiz(Context ctx) {
		super(ctx);
		// The resolver comes from the Context passed to the first call only; a Context given to
		// any later call is ignored because the instance already exists.
		resolver = ctx.getContentResolver();
	}

	/**
	 * Synchronized so two threads racing on the first call cannot each build an instance and
	 * overwrite the shared resolver; after the first call the null check just returns the cached
	 * object.
	 */
	public static synchronized LogBiz getInstanceLogBiz(Context ctx) {
		if (biz == null) {
			biz = new LogBiz(ctx);
		}
		return biz;
	}

	// 根据客户ID，查询跟进的时候用
	public ArrayList<LogTO> getAllLogTOByCompany(long companyRemoteId) {
		// Builds the list for one company from the local table, newest entry first because of the
		// COL_ADD_TIME DESC sort; a query that finds no rows returns an empty list, never null.
		ArrayList<LogTO> arrayList = new ArrayList<LogTO>();
		Cursor c = resolver.query(
				NSuperSellerProvider.LOG_CONTENT_URI,
				null,
				"COL_COMPANY_REMOTE_ID=?", // 条件表达式
				new String[] { String.valueOf(companyRemoteId) }, // 各占位符的值
				"COL_ADD_TIME DESC" // 結果集遍历顺序
		);
		// A null cursor is skipped and the empty list is returned as is.
		if (c != null) {
			// The calendar and the three formatters are made once per call and reused for every
			// row, so they never leave this method or its thread.
			GregorianCalendar calendar = new GregorianCalendar();
			SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINESE);
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
					Locale.CHINESE);
			SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
					Locale.CHINESE);
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				LogTO to = new LogTO();

				long addTime = c.getLong(c
						.getColumnIndex("COL_ADD_TIME")); // 日志添加时间
				long employeRemoteId = c.getLong(c
						.getColumnIndex("COL_EMPLOYE_REMOTE_ID"));
				long opportunityRemoteId = c.getLong(c
						.getColumnIndex("COL_OPPORTUNITY_REMOTE_ID"));
				String photos = c.getString(c
						.getColumnIndex("COL_PHOTOS"));

				// The stored add time is in seconds while Calendar wants milliseconds; for example
				// 90 becomes 90000 ms, and the date, time and week strings below all come from
				// this one Date in the default time zone.
				calendar.setTimeInMillis(addTime * 1000);
				Date date = calendar.getTime();

				to.setAddTime(addTime);
				// The company id comes from the argument, not the row; the WHERE clause makes the
				// two equal.
				to.setCompanyRemoteId(companyRemoteId);
				to.setContent(c.getString(c
						.getColumnIndex("COL_CONTENT")));
				to.setCreateType(c.getInt(c
						.getColumnIndex("COL_CREATE_TYPE")));
				to.setDate(sdformatter.format(date));
				to.setEmployeRemoteId(employeRemoteId);

				to.setCompanyName(c.getString(c
						.getColumnIndex("COL_COMPANY_NAME")));
				to.setEmployeName(c.getString(c
						.getColumnIndex("COL_EMPLOYE_NAME")));
				to.setOpportunityName(c.getString(c
						.getColumnIndex("COL_OPPORTUNITY_NAME")));

				to.setLocation(c.getString(c
						.getColumnIndex("COL_LOCATION")));
				to.setOpportunityRemoteId(opportunityRemoteId);

				ArrayList<String> photosUrl = new ArrayList<String>();
				ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
				// Null or empty photo text leaves both URL lists empty; otherwise "a.jpg,b.jpg"
				// gives photosUrl [a.jpg, b.jpg]. String.split drops trailing empty parts, so
				// "a.jpg," gives just [a.jpg], while a leading comma yields an empty first entry.
				if (photos != null && photos.length() > 0) {
					String[] photoUrlArr = photos.split(",");

					for (String photoUrl : photoUrlArr) {
						photosUrl.add(photoUrl);
						// Each thumbnail URL is the full URL with "!h160" appended, so the two
						// lists always have the same length and order.
						thumbPhotosUrl.add(photoUrl + "!h160");
					}
				}
				to.setTime(timeFormatter.format(date));
				to.setTypeCode(c.getInt(c
						.getColumnIndex("COL_TYPE_CODE")));
				to.setUserRemoteId(c.getLong(c
						.getColumnIndex("COL_USER_REMOTE_ID")));
				to.setVoRemoteId(c.getLong(c
						.getColumnIndex("COL_REMOTE_ID")));
				// "EEE" under Locale.CHINESE gives the short Chinese weekday name; the date and
				// time patterns do not depend on the locale.
				to.setWeek(weekFormatter.format(date));
				to.setPhotosUrl(photosUrl);
				to.setThumbPhotosUrl(thumbPhotosUrl);

				arrayList.add(to);
			}
			// The cursor is closed only after every row has been copied into a LogTO, since the
			// TOs hold plain values and no cursor reference.
			c.close();
		}
		return arrayList;
	}

	// 根据员工ID，查询跟进的时候用
	public ArrayList<LogTO> getAllLogTOByEmploye(EmployeVO employe) {
		// Same mapping as the company read, but the filter needs both the employee's company id
		// and its remote id, so an employee row stored under another company id does not match.
		ArrayList<LogTO> arrayList = new ArrayList<LogTO>();
		Cursor c = resolver
				.query(NSuperSellerProvider.LOG_CONTENT_URI,
						null,
						"COL_COMPANY_REMOTE_ID=? and COL_EMPLOYE_REMOTE_ID=?", // 条件表达式
						new String[] { String.valueOf(employe.companyRemoteId),
								String.valueOf(employe.remoteId) }, // 各占位符的值
						"COL_ADD_TIME DESC" // 結果集遍历顺序
				);
		if (c != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINESE);
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
					Locale.CHINESE);
			SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
					Locale.CHINESE);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				LogTO to = new LogTO();

				long addTime = c.getLong(c
						.getColumnIndex("COL_ADD_TIME")); // 日志添加时间
				long companyRemoteId = c.getLong(c
						.getColumnIndex("COL_COMPANY_REMOTE_ID"));
				long opportunityRemoteId = c.getLong(c
						.getColumnIndex("COL_OPPORTUNITY_REMOTE_ID"));
				String photos = c.getString(c
						.getColumnIndex("COL_PHOTOS"));

				calendar.setTimeInMillis(addTime * 1000);
				Date date = calendar.getTime();

				to.setAddTime(addTime);
				to.setCompanyRemoteId(companyRemoteId);
				to.setContent(c.getString(c
						.getColumnIndex("COL_CONTENT")));
				to.setCreateType(c.getInt(c
						.getColumnIndex("COL_CREATE_TYPE")));
				to.setDate(sdformatter.format(date));
				// The employee id is taken from the argument, which the WHERE clause guarantees
				// matches the row.
				to.setEmployeRemoteId(employe.remoteId);

				to.setLocation(c.getString(c
						.getColumnIndex("COL_LOCATION")));
				to.setOpportunityRemoteId(opportunityRemoteId);

				to.setCompanyName(c.getString(c
						.getColumnIndex("COL_COMPANY_NAME")));
				to.setEmployeName(c.getString(c
						.getColumnIndex("COL_EMPLOYE_NAME")));
				to.setOpportunityName(c.getString(c
						.getColumnIndex("COL_OPPORTUNITY_NAME")));

				ArrayList<String> photosUrl = new ArrayList<String>();
				ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
				if (photos != null && photos.length() > 0) {
					String[] photoUrlArr = photos.split(",");

					for (String photoUrl : photoUrlArr) {
						photosUrl.add(photoUrl);
						thumbPhotosUrl.add(photoUrl + "!h160");
					}
				}
				to.setTime(timeFormatter.format(date));
				to.setTypeCode(c.getInt(c
						.getColumnIndex("COL_TYPE_CODE")));
				to.setUserRemoteId(c.getLong(c
						.getColumnIndex("COL_USER_REMOTE_ID")));
				to.setVoRemoteId(c.getLong(c
						.getColumnIndex("COL_REMOTE_ID")));
				to.setWeek(weekFormatter.format(date));
				to.setPhotosUrl(photosUrl);
				to.setThumbPhotosUrl(thumbPhotosUrl);

				arrayList.add(to);
			}
			c.close();
		}
		return arrayList;
	}

	// 根据商机ID，查询跟进的时候用
	public ArrayList<LogTO> getAllLogTOByOpportunity(OpportunityVO opportunity) {
		// Reads one opportunity's logs, filtered by its company id and its remote id together,
		// newest first.
		ArrayList<LogTO> arrayList = new ArrayList<LogTO>();
		Cursor c = resolver
				.query(NSuperSellerProvider.LOG_CONTENT_URI,
						null,
						"COL_COMPANY_REMOTE_ID=? and COL_OPPORTUNITY_REMOTE_ID=?", // 条件表达式
						new String[] {
								String.valueOf(opportunity.companyRemoteId),
								String.valueOf(opportunity.remoteId) }, // 各占位符的值
						"COL_ADD_TIME DESC" // 結果集遍历顺序
				);
		if (c != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINESE);
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
					Locale.CHINESE);
			SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
					Locale.CHINESE);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				LogTO to = new LogTO();

				long addTime = c.getLong(c
						.getColumnIndex("COL_ADD_TIME")); // 日志添加时间
				long companyRemoteId = c.getLong(c
						.getColumnIndex("COL_COMPANY_REMOTE_ID"));
				long employeRemoteId = c.getLong(c
						.getColumnIndex("COL_EMPLOYE_REMOTE_ID"));
				String photos = c.getString(c
						.getColumnIndex("COL_PHOTOS"));

				calendar.setTimeInMillis(addTime * 1000);
				Date date = calendar.getTime();

				to.setAddTime(addTime);
				to.setCompanyRemoteId(companyRemoteId);
				to.setCompanyName(c.getString(c
						.getColumnIndex("COL_COMPANY_NAME")));
				to.setEmployeName(c.getString(c
						.getColumnIndex("COL_EMPLOYE_NAME")));
				to.setOpportunityName(c.getString(c
						.getColumnIndex("COL_OPPORTUNITY_NAME")));
				to.setContent(c.getString(c
						.getColumnIndex("COL_CONTENT")));
				to.setCreateType(c.getInt(c
						.getColumnIndex("COL_CREATE_TYPE")));
				to.setDate(sdformatter.format(date));
				to.setEmployeRemoteId(employeRemoteId);

				to.setLocation(c.getString(c
						.getColumnIndex("COL_LOCATION")));
				// The opportunity id comes from the argument, which the selection already forces
				// to match the row.
				to.setOpportunityRemoteId(opportunity.remoteId);

				ArrayList<String> photosUrl = new ArrayList<String>();
				ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
				if (photos != null && photos.length() > 0) {
					String[] photoUrlArr = photos.split(",");

					for (String photoUrl : photoUrlArr) {
						photosUrl.add(photoUrl);
						thumbPhotosUrl.add(photoUrl + "!h160");
					}
				}
				to.setTime(timeFormatter.format(date));
				to.setTypeCode(c.getInt(c
						.getColumnIndex("COL_TYPE_CODE")));
				to.setUserRemoteId(c.getLong(c
						.getColumnIndex("COL_USER_REMOTE_ID")));
				to.setVoRemoteId(c.getLong(c
						.getColumnIndex("COL_REMOTE_ID")));
				to.setWeek(weekFormatter.format(date));
				to.setPhotosUrl(photosUrl);
				to.setThumbPhotosUrl(thumbPhotosUrl);

				arrayList.add(to);
			}
			c.close();
		}
		return arrayList;
	}

	/**
	 * Saves a log remotely and, when the server answers code 1, caches it locally; the returned
	 * LogTO is built from logVO and the three id-to-name maps rather than read back from the
	 * server. Only MalformedURLException is declared; any other failure surfaces through
	 * getResponse.
	 */
	public ResponseSingleResultTO<LogTO> submitLog(String token, LogVO logVO,
			HashMap<Long, String> companyTitleMap,
			HashMap<Long, String> employeTitleMap,
			HashMap<Long,String> opportunityTitleMap) throws MalformedURLException {
		ResponseSingleResultTO<LogTO> result = new ResponseSingleResultTO<LogTO>();
		URL url = new URL("http://api.example/Log/Save");
		HttpURLConnection conn = openPostConnection(url);
		// Ids go in as their numeric values, while the type code is sent as a String.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("li", logVO.remoteId);
		params.put("ci", logVO.companyRemoteId);
		params.put("ei", logVO.employeRemoteId);
		params.put("oi", logVO.opportunityRemoteId);
		params.put("tc", String.valueOf(logVO.typeCode));

		// Content, photos and location are sent only when StringUtils.isNotEmpty passes, so the
		// server receives no key at all for blank values.
		if (StringUtils.isNotEmpty(logVO.content)) {
			params.put("c", logVO.content);
		}

		if (StringUtils.isNotEmpty(logVO.photos)) {
			params.put("ps", logVO.photos);
		}

		if (StringUtils.isNotEmpty(logVO.location)) {
			params.put("l", logVO.location);
		}

		// transParams writes the form body; the response must be read only after this, because
		// getResponse consumes the same connection.
		transParams(conn, params);
		if (conn != null) {
			// A null JSON result leaves result with its default fields and a null object, which is
			// how callers see network or parse failure.
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				GregorianCalendar calendar = new GregorianCalendar();
				SimpleDateFormat sdformatter = new SimpleDateFormat(
						"yyyy-MM-dd", Locale.CHINESE);
				SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
						Locale.CHINESE);
				SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
						Locale.CHINESE);
				// Same seconds-to-milliseconds step as the local reads, applied to the client-side
				// add time in logVO.
				calendar.setTimeInMillis(logVO.addTime * 1000);
				Date date = calendar.getTime();

				LogTO to = new LogTO();
				to.setAddTime(logVO.addTime);
				// An id of 0 skips the name lookup, so the map is never touched for an unlinked
				// company, employee or opportunity; a nonzero id that is missing from the map
				// gives a null name.
				if (logVO.companyRemoteId != 0) {
					to.setCompanyName(companyTitleMap.get(logVO.companyRemoteId));
				}
				to.setContent(logVO.content);
				to.setCreateType(logVO.createType);
				to.setDate(sdformatter.format(date));
				to.setEmployeRemoteId(logVO.employeRemoteId);
				if (logVO.employeRemoteId != 0) {
					to.setEmployeName(employeTitleMap.get(logVO.employeRemoteId));
				}
				to.setLocation(logVO.location);
				to.setOpportunityRemoteId(logVO.opportunityRemoteId);
				if (logVO.opportunityRemoteId != 0) {
					to.setOpportunityName(opportunityTitleMap.get(logVO.opportunityRemoteId));
				}
				ArrayList<String> photosUrl = new ArrayList<String>();
				ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
				if (logVO.photos != null && logVO.photos.length() > 0) {					
					String[] photoUrlArr = logVO.photos.split(",");
					for (String photoUrl : photoUrlArr) {
						photosUrl.add(photoUrl);
						thumbPhotosUrl.add(photoUrl + "!h160");
					}
				}
				to.setPhotosUrl(photosUrl);
				to.setThumbPhotosUrl(thumbPhotosUrl);
				to.setTime(timeFormatter.format(date));
				to.setTypeCode(logVO.typeCode);
				to.setUserRemoteId(logVO.userRemoteId);
				// The remote id comes from the response key li, so the TO holds the server's id
				// rather than logVO.remoteId; optLong gives 0 if the key is absent.
				to.setVoRemoteId(json.optLong("li"));
				to.setWeek(weekFormatter.format(date));

				result.code = json.optInt("code");
				// The local row is inserted only on code 1, so a rejected save leaves the table
				// unchanged while the TO below is still returned.
				if (result.code == 1) {
					ContentValues values = new ContentValues();
					values.put("COL_ADD_TIME", logVO.addTime);
					values.put("COL_COMPANY_REMOTE_ID", logVO.companyRemoteId);
					values.put("COL_CONTENT", logVO.content);
					values.put("COL_CREATE_TYPE", logVO.createType);
					values.put("COL_EMPLOYE_REMOTE_ID", logVO.employeRemoteId);
					values.put("COL_LOCATION", logVO.location);
					values.put("COL_OPPORTUNITY_REMOTE_ID", logVO.opportunityRemoteId);
					values.put("COL_PHOTOS", logVO.photos);
					// The cached row's remote id is the server-returned li, the same value given
					// to the TO, so getLogByRemoteId can find the row by it later.
					values.put("COL_REMOTE_ID", json.optLong("li"));
					values.put("COL_TYPE_CODE", logVO.typeCode);
					values.put("COL_USER_REMOTE_ID",
							logVO.userRemoteId);
					resolver.insert(NSuperSellerProvider.LOG_CONTENT_URI,
							values);
				}

				// msg and object are set whatever the code, so callers must check result.code
				// before trusting the returned TO.
				result.msg = json.optString("msg");
				result.object = to;
			}
		}
		return result;
	}

	/**
	 * Sends the same form fields to the same save endpoint as the method above but builds no LogTO
	 * and writes nothing locally; only code and msg come back.
	 */
	public ResponseSimpleResultTO submitLog(String token, LogVO logVO) throws MalformedURLException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		URL url = new URL("http://api.example/Log/Save");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("li", logVO.remoteId);
		params.put("ci", logVO.companyRemoteId);
		params.put("ei", logVO.employeRemoteId);
		params.put("oi", logVO.opportunityRemoteId);
		params.put("tc", String.valueOf(logVO.typeCode));

		if (StringUtils.isNotEmpty(logVO.content)) {
			params.put("c", logVO.content);
		}

		if (StringUtils.isNotEmpty(logVO.photos)) {
			params.put("ps", logVO.photos);
		}

		if (StringUtils.isNotEmpty(logVO.location)) {
			params.put("l", logVO.location);
		}

		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {

				// A null response leaves code at its default value, so callers cannot tell a
				// network failure from a reply with no code key.
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
			}
		}
		return result;
	}

	/**
	 * Fetches a company's logs and rewrites the local log table in one provider batch: a delete
	 * first, then one insert per returned entry, with a matching LogTO list returned.
	 */
	public ResponseListResultTO<LogTO> downloadCompanyLogs(String token,
			Long companyRemoteId) throws RemoteException,
			OperationApplicationException, MalformedURLException, JSONException {
		ResponseListResultTO<LogTO> result = new ResponseListResultTO<LogTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ci", companyRemoteId);
		// Operations are only collected during parsing; nothing reaches the provider until
		// applyBatch at the end.
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// One calendar and one set of formatters serve every entry in the response.
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINESE);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
				Locale.CHINESE);
		SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
				Locale.CHINESE);
		URL url = new URL("http://api.example/Log/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				// code is recorded before the success check, so failed calls still report the
				// server's code with list left at its default.
				int code = json.optInt("code");
				result.code = code;
				if (code == 1) {// 请求成功
					// A missing list key yields null and skips both the delete and the inserts, so
					// the local cache stays as it was.
					JSONArray logJsonArr = json.optJSONArray("list");
					if (logJsonArr != null) {
						// The delete has no selection and sits first in the batch, so it runs
						// before any insert from this response.
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newDelete(NSuperSellerProvider.LOG_CONTENT_URI);
						// Yield points let the provider pause between operations of a long batch
						// so other work can reach the database.
						builder.withYieldAllowed(true);
						operationList.add(builder.build());
						int size = logJsonArr.length();
						ArrayList<LogTO> list = new ArrayList<LogTO>();
						for (int i = 0; i < size; i++) {
							JSONObject logJson = logJsonArr.getJSONObject(i);
							builder = ContentProviderOperation
									.newInsert(NSuperSellerProvider.LOG_CONTENT_URI);
							// Missing keys default quietly: optLong gives 0, optInt gives 0 and
							// optString gives an empty string, so an incomplete entry still yields
							// a row rather than an exception.
							long remoteId = logJson.optLong("li");
							String companyName = logJson.optString("cn");
							long employeRemoteId = logJson.optLong("ei");
							String employeName = logJson.optString("en");
							long opportunityRemoteId = logJson.optLong("oi");
							String opportunityName = logJson.optString("ot");
							long addTime = logJson.optLong("lt");
							int typeCode = logJson.optInt("tc");
							int createType = logJson.optInt("ct");
							String content = logJson.optString("c");
							String photos = logJson.optString("ps");
							String location = logJson.optString("l");
							long userRemoteId = logJson.optLong("ui");

							// "lt" is read as seconds; the product with 1000 gives the
							// milliseconds Calendar expects.
							calendar.setTimeInMillis(addTime * 1000);
							Date date = calendar.getTime();

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
							// optString never returns null, so in practice this test only screens
							// out the empty string.
							if (photos != null && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");

								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							// The stored company id is the method argument, not a value read from
							// the entry.
							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue(
									"COL_COMPANY_REMOTE_ID",
									companyRemoteId);
							builder.withValue("COL_COMPANY_NAME",
									companyName);
							builder.withValue("COL_EMPLOYE_NAME",
									employeName);
							builder.withValue("COL_OPPORTUNITY_NAME",
									opportunityName);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_CREATE_TYPE",
									createType);
							builder.withValue(
									"COL_EMPLOYE_REMOTE_ID",
									employeRemoteId);
							builder.withValue("COL_LOCATION", location);
							builder.withValue(
									"COL_OPPORTUNITY_REMOTE_ID",
									opportunityRemoteId);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID",
									remoteId);
							builder.withValue("COL_TYPE_CODE",
									typeCode);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							LogTO to = new LogTO();
							to.setAddTime(addTime);
							to.setCompanyName(companyName);
							to.setCompanyRemoteId(companyRemoteId);
							to.setContent(content);
							to.setCreateType(createType);
							to.setDate(sdformatter.format(date));
							to.setEmployeName(employeName);
							to.setEmployeRemoteId(employeRemoteId);
							to.setLocation(location);
							to.setOpportunityName(opportunityName);
							to.setOpportunityRemoteId(opportunityRemoteId);
							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setTime(timeFormatter.format(date));
							to.setTypeCode(typeCode);
							to.setUserRemoteId(userRemoteId);
							to.setVoRemoteId(remoteId);
							to.setWeek(weekFormatter.format(date));
							list.add(to);
						}
						// list is set only when the response carried an array; with an empty array
						// it becomes an empty list and the batch still holds the delete.
						result.list = list;
					}
				}
			}
		}
		// This runs on every path; when the request failed or had no list, operationList is empty
		// and the batch changes nothing. The authority string must match the one
		// NSuperSellerProvider is registered under.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return result;
	}
	
	/**
	 * Same fetch-and-rewrite flow as the company download, scoped by employee.
	 */
	public ResponseListResultTO<LogTO> downloadEmployeLogs(String token,
			Long companyRemoteId, Long employeRemoteId) throws RemoteException,
			OperationApplicationException, MalformedURLException, JSONException {
		ResponseListResultTO<LogTO> result = new ResponseListResultTO<LogTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// The request sends 0 under ci, while the stored rows and TOs still take the caller's
		// companyRemoteId argument.
		params.put("ci", 0);
		params.put("ei", employeRemoteId);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINESE);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
				Locale.CHINESE);
		SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
				Locale.CHINESE);
		URL url = new URL("http://api.example/Log/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				if (code == 1) {// 请求成功
					JSONArray logJsonArr = json.optJSONArray("list");
					if (logJsonArr != null) {
						// Queued first, as in the company download, so it comes before every
						// insert in the batch.
						ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(NSuperSellerProvider.LOG_CONTENT_URI);
						builder.withYieldAllowed(true);
						operationList.add(builder.build());
						int size = logJsonArr.length();
						ArrayList<LogTO> list = new ArrayList<LogTO>();
						for (int i = 0; i < size; i++) {
							JSONObject logJson = logJsonArr.getJSONObject(i);
							builder = ContentProviderOperation.newInsert(
									NSuperSellerProvider.LOG_CONTENT_URI);
							long remoteId = logJson.optLong("li");
							String companyName = logJson.optString("cn");
							String employeName = logJson.optString("en");
							// The entry's own employee key is not read here; each row and TO takes
							// the employeRemoteId argument instead.
							long opportunityRemoteId = logJson.optLong("oi");
							String opportunityName = logJson.optString("ot");
							long addTime = logJson.optLong("lt");
							int typeCode = logJson.optInt("tc");
							int createType = logJson.optInt("ct");
							String content = logJson.optString("c");
							String photos = logJson.optString("ps");
							String location = logJson.optString("l");
							long userRemoteId = logJson.optLong("ui");

							calendar.setTimeInMillis(addTime * 1000);
							Date date = calendar.getTime();

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
							if (photos != null && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");

								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue(
									"COL_COMPANY_REMOTE_ID",
									companyRemoteId);
							builder.withValue("COL_COMPANY_NAME",
									companyName);
							builder.withValue("COL_EMPLOYE_NAME",
									employeName);
							builder.withValue("COL_OPPORTUNITY_NAME",
									opportunityName);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_CREATE_TYPE",
									createType);
							// The employee id written to every row is the argument, so all
							// inserted rows share it.
							builder.withValue(
									"COL_EMPLOYE_REMOTE_ID",
									employeRemoteId);
							builder.withValue("COL_LOCATION", location);
							builder.withValue(
									"COL_OPPORTUNITY_REMOTE_ID",
									opportunityRemoteId);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_TYPE_CODE",
									typeCode);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							LogTO to = new LogTO();
							to.setAddTime(addTime);
							to.setCompanyName(companyName);
							to.setCompanyRemoteId(companyRemoteId);
							to.setContent(content);
							to.setCreateType(createType);
							to.setDate(sdformatter.format(date));
							to.setEmployeName(employeName);
							to.setEmployeRemoteId(employeRemoteId);
							to.setLocation(location);
							to.setOpportunityName(opportunityName);
							to.setOpportunityRemoteId(opportunityRemoteId);
							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setTime(timeFormatter.format(date));
							to.setTypeCode(typeCode);
							to.setUserRemoteId(userRemoteId);
							to.setVoRemoteId(remoteId);
							to.setWeek(weekFormatter.format(date));

							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		// With an empty operation list, which happens when the request fails or returns no list,
		// the batch does nothing.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return result;
	}
	
	/**
	 * Same fetch-and-rewrite flow, scoped by company and opportunity, sending both ids.
	 */
	public ResponseListResultTO<LogTO> downloadOpportunityLogs(String token,
			Long companyRemoteId, Long opportunityRemoteId) throws RemoteException,
			OperationApplicationException, MalformedURLException, JSONException {
		ResponseListResultTO<LogTO> result = new ResponseListResultTO<LogTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ci", companyRemoteId);
		params.put("oi", opportunityRemoteId);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINESE);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
				Locale.CHINESE);
		SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
				Locale.CHINESE);
		URL url = new URL("http://api.example/Log/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				if (code == 1) {// 请求成功
					JSONArray logJsonArr = json.optJSONArray("list");
					if (logJsonArr != null) {
						// Queued before any insert, so the batch clears first and then writes the
						// new entries.
						ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(NSuperSellerProvider.LOG_CONTENT_URI);
						builder.withYieldAllowed(true);
						operationList.add(builder.build());
						int size = logJsonArr.length();
						ArrayList<LogTO> list = new ArrayList<LogTO>();
						for (int i = 0; i < size; i++) {
							JSONObject logJson = logJsonArr.getJSONObject(i);
							builder = ContentProviderOperation.newInsert(
									NSuperSellerProvider.LOG_CONTENT_URI);
							long remoteId = logJson.optLong("li");
							String companyName = logJson.optString("cn");
							// The employee id is read per entry, while the opportunity and company
							// ids come from the arguments for every row.
							long employeRemoteId = logJson.optLong("ei");
							String employeName = logJson.optString("en");
							String opportunityName = logJson.optString("ot");
							long addTime = logJson.optLong("lt");
							int typeCode = logJson.optInt("tc");
							int createType = logJson.optInt("ct");
							String content = logJson.optString("c");
							String photos = logJson.optString("ps");
							String location = logJson.optString("l");
							long userRemoteId = logJson.optLong("ui");

							calendar.setTimeInMillis(addTime * 1000);
							Date date = calendar.getTime();

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
							if (photos != null && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");

								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue("COL_COMPANY_NAME",
									companyName);
							builder.withValue("COL_EMPLOYE_NAME",
									employeName);
							builder.withValue("COL_OPPORTUNITY_NAME",
									opportunityName);
							builder.withValue("COL_COMPANY_REMOTE_ID",
									companyRemoteId);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_CREATE_TYPE",
									createType);
							builder.withValue("COL_EMPLOYE_REMOTE_ID",
									employeRemoteId);
							builder.withValue("COL_LOCATION", location);
							// Every inserted row gets the requested opportunity id, not a value
							// from the entry.
							builder.withValue(
									"COL_OPPORTUNITY_REMOTE_ID",
									opportunityRemoteId);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_TYPE_CODE",
									typeCode);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							LogTO to = new LogTO();
							to.setAddTime(addTime);
							to.setCompanyName(companyName);
							to.setCompanyRemoteId(companyRemoteId);
							to.setContent(content);
							to.setCreateType(createType);
							to.setDate(sdformatter.format(date));
							to.setEmployeName(employeName);
							to.setEmployeRemoteId(employeRemoteId);
							to.setLocation(location);
							to.setOpportunityName(opportunityName);
							to.setOpportunityRemoteId(opportunityRemoteId);
							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setTime(timeFormatter.format(date));
							to.setTypeCode(typeCode);
							to.setUserRemoteId(userRemoteId);
							to.setVoRemoteId(remoteId);
							to.setWeek(weekFormatter.format(date));
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		// Applied after parsing whatever the outcome; a failed request leaves nothing in the list
		// to apply.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return result;
	}

	/**
	 * Fetches one page of a company's logs and appends it to the local table; unlike
	 * downloadCompanyLogs it queues no delete, so rows already cached stay.
	 */
	public ResponseListResultTO<LogTO> downloadMoreCompanyLogs(String token,
			Long companyRemoteId, Long page) throws RemoteException,
			OperationApplicationException, MalformedURLException, JSONException {
		ResponseListResultTO<LogTO> result = new ResponseListResultTO<LogTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ci", companyRemoteId);
		// pi carries the caller's page value and ps a fixed 16; here ps is a paging field,
		// unrelated to the photo key ps used in the save request.
		params.put("pi", page);
		params.put("ps", 16);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINESE);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
				Locale.CHINESE);
		SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
				Locale.CHINESE);
		URL url = new URL("http://api.example/Log/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				// totalCount is read before the code check, so it is filled even on failure, with
				// 0 when the key is absent.
				result.totalCount = json.optInt("count");
				if (code == 1) {// 请求成功
					JSONArray logJsonArr = json.optJSONArray("list");
					if (logJsonArr != null) {
						int size = logJsonArr.length();
						ArrayList<LogTO> list = new ArrayList<LogTO>();
						for (int i = 0; i < size; i++) {
							JSONObject logJson = logJsonArr.getJSONObject(i);
							// Each entry gets its own insert builder; there is no delete, so
							// running the same page twice adds its rows twice.
							ContentProviderOperation.Builder builder = ContentProviderOperation
									.newInsert(NSuperSellerProvider.LOG_CONTENT_URI);
							long remoteId = logJson.optLong("li");
							String companyName = logJson.optString("cn");
							long employeRemoteId = logJson.optLong("ei");
							String employeName = logJson.optString("en");
							long opportunityRemoteId = logJson.optLong("oi");
							String opportunityName = logJson.optString("ot");
							long addTime = logJson.optLong("lt");
							int typeCode = logJson.optInt("tc");
							int createType = logJson.optInt("ct");
							String content = logJson.optString("c");
							String photos = logJson.optString("ps");
							String location = logJson.optString("l");
							long userRemoteId = logJson.optLong("ui");

							calendar.setTimeInMillis(addTime * 1000);
							Date date = calendar.getTime();

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
							if (photos != null && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");

								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							// Like the full download, the stored company id is the argument and
							// not a value from the entry.
							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue(
									"COL_COMPANY_REMOTE_ID",
									companyRemoteId);
							builder.withValue("COL_COMPANY_NAME",
									companyName);
							builder.withValue("COL_EMPLOYE_NAME",
									employeName);
							builder.withValue("COL_OPPORTUNITY_NAME",
									opportunityName);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_CREATE_TYPE",
									createType);
							builder.withValue(
									"COL_EMPLOYE_REMOTE_ID",
									employeRemoteId);
							builder.withValue("COL_LOCATION", location);
							builder.withValue(
									"COL_OPPORTUNITY_REMOTE_ID",
									opportunityRemoteId);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID",
									remoteId);
							builder.withValue("COL_TYPE_CODE",
									typeCode);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							LogTO to = new LogTO();
							to.setAddTime(addTime);
							to.setCompanyName(companyName);
							to.setCompanyRemoteId(companyRemoteId);
							to.setContent(content);
							to.setCreateType(createType);
							to.setDate(sdformatter.format(date));
							to.setEmployeName(employeName);
							to.setEmployeRemoteId(employeRemoteId);
							to.setLocation(location);
							to.setOpportunityName(opportunityName);
							to.setOpportunityRemoteId(opportunityRemoteId);
							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setTime(timeFormatter.format(date));
							to.setTypeCode(typeCode);
							to.setUserRemoteId(userRemoteId);
							to.setVoRemoteId(remoteId);
							to.setWeek(weekFormatter.format(date));
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		// Holds only inserts, or nothing on failure, and is applied as one batch.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return result;
	}

	/**
	 * Loads one cached row by server id into a LogVO; it returns null when the cursor is null or
	 * has no rows, and reads only the first row if several share the id.
	 */
	public LogVO getLogByRemoteId(long logRemoteId) {
		LogVO vo = null;
		Cursor c = resolver.query(
				NSuperSellerProvider.LOG_CONTENT_URI,
				null,
				"COL_REMOTE_ID=?", // 条件表达式
				new String[] { String.valueOf(logRemoteId) }, // 各占位符的值
				null // 結果集遍历顺序
		);
		// getCount is checked first, so moveToFirst is never called on an empty result.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			vo = new LogVO();
			vo.addTime = c.getLong(c.getColumnIndex("COL_ADD_TIME"));
			vo.companyRemoteId = c
					.getLong(c.getColumnIndex("COL_COMPANY_REMOTE_ID"));
			vo.content = c.getString(c.getColumnIndex("COL_CONTENT"));
			vo.createType = c.getInt(c
					.getColumnIndex("COL_CREATE_TYPE"));
			vo.employeRemoteId = c.getLong(c
					.getColumnIndex("COL_EMPLOYE_REMOTE_ID"));
			vo.location = c
					.getString(c.getColumnIndex("COL_LOCATION"));
			// COL_LOG_ID is read here but never written by any insert in this class.
			vo.logId = c.getLong(c
					.getColumnIndex("COL_LOG_ID"));
			vo.opportunityRemoteId = c.getLong(c
					.getColumnIndex("COL_OPPORTUNITY_REMOTE_ID"));
			vo.photos = c.getString(c.getColumnIndex("COL_PHOTOS"));
			vo.remoteId = c.getLong(c
					.getColumnIndex("COL_REMOTE_ID"));
			vo.typeCode = c.getInt(c.getColumnIndex("COL_TYPE_CODE"));
			vo.userRemoteId = c.getLong(c
					.getColumnIndex("COL_USER_REMOTE_ID"));
			c.close();
		}
		return vo;
	}

	/**
	 * Asks the server to delete one log by its remote id; the local table is not touched, so
	 * callers must refresh or remove the cached row themselves.
	 */
	public ResponseSimpleResultTO delLog(String token, Long logRemoteId) throws MalformedURLException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		URL url = new URL("http://api.example/Log/Delete");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// The id goes under li, the same key the save requests use for a log's remote id.
		params.put("li", logRemoteId);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				// Only code and msg are copied; with a null response both keep their defaults.
				result.code = json.optInt("code");				
				result.msg = json.optString("msg");
			}
		}
		return result;
	}

	/**
	 * Page-wise employee fetch that appends rows without deleting, with page as a primitive long
	 * unlike the company variant.
	 */
	public ResponseListResultTO<LogTO> downloadMoreEmployeLogs(String token,
			Long companyRemoteId, Long employeRemoteId, long page)
			throws JSONException, MalformedURLException, RemoteException,
			OperationApplicationException {
		ResponseListResultTO<LogTO> result = new ResponseListResultTO<LogTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// As in downloadEmployeLogs, ci is sent as 0 while the caller's company id is what gets
		// stored.
		params.put("ci", 0);
		params.put("ei", employeRemoteId);
		params.put("pi", page);
		params.put("ps", 16);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINESE);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
				Locale.CHINESE);
		SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
				Locale.CHINESE);
		URL url = new URL("http://api.example/Log/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				// totalCount is never set in this method, unlike the company paging call, so it
				// keeps its default.
				int code = json.optInt("code");
				result.code = code;
				if (code == 1) {// 请求成功
					JSONArray logJsonArr = json.optJSONArray("list");
					if (logJsonArr != null) {
						int size = logJsonArr.length();
						ArrayList<LogTO> list = new ArrayList<LogTO>();
						for (int i = 0; i < size; i++) {
							JSONObject logJson = logJsonArr.getJSONObject(i);
							// A fresh insert builder per entry; no delete is queued, so pages
							// accumulate in the table.
							ContentProviderOperation.Builder builder = ContentProviderOperation
									.newInsert(NSuperSellerProvider.LOG_CONTENT_URI);
							long remoteId = logJson.optLong("li");
							String companyName = logJson.optString("cn");
							String employeName = logJson.optString("en");
							long opportunityRemoteId = logJson.optLong("oi");
							String opportunityName = logJson.optString("ot");
							long addTime = logJson.optLong("lt");
							int typeCode = logJson.optInt("tc");
							int createType = logJson.optInt("ct");
							String content = logJson.optString("c");
							String photos = logJson.optString("ps");
							String location = logJson.optString("l");
							long userRemoteId = logJson.optLong("ui");

							calendar.setTimeInMillis(addTime * 1000);
							Date date = calendar.getTime();

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
							if (photos != null && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");

								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue("COL_COMPANY_NAME",
									companyName);
							builder.withValue("COL_EMPLOYE_NAME",
									employeName);
							builder.withValue("COL_OPPORTUNITY_NAME",
									opportunityName);
							builder.withValue("COL_COMPANY_REMOTE_ID",
									companyRemoteId);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_CREATE_TYPE",
									createType);
							// Every row takes the employee id argument, not a value read from the
							// entry.
							builder.withValue("COL_EMPLOYE_REMOTE_ID",
									employeRemoteId);
							builder.withValue("COL_LOCATION", location);
							builder.withValue(
									"COL_OPPORTUNITY_REMOTE_ID",
									opportunityRemoteId);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID",
									remoteId);
							builder.withValue("COL_TYPE_CODE",
									typeCode);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							LogTO to = new LogTO();
							to.setAddTime(addTime);
							to.setCompanyName(companyName);
							to.setCompanyRemoteId(companyRemoteId);
							to.setContent(content);
							to.setCreateType(createType);
							to.setDate(sdformatter.format(date));
							to.setEmployeName(employeName);
							to.setEmployeRemoteId(employeRemoteId);
							to.setLocation(location);
							to.setOpportunityName(opportunityName);
							to.setOpportunityRemoteId(opportunityRemoteId);
							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setTime(timeFormatter.format(date));
							to.setTypeCode(typeCode);
							to.setUserRemoteId(userRemoteId);
							to.setVoRemoteId(remoteId);
							to.setWeek(weekFormatter.format(date));
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		// Applies the queued inserts; after a failure the list is empty and nothing changes.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return result;
	}

	/**
	 * Page-wise opportunity fetch that appends to the local table and sends both the company and
	 * opportunity ids.
	 */
	public ResponseListResultTO<LogTO> downloadMoreOpportunityLogs(String token,
			Long companyRemoteId, Long opportunityRemoteId, long page)
			throws JSONException, MalformedURLException, RemoteException,
			OperationApplicationException {
		ResponseListResultTO<LogTO> result = new ResponseListResultTO<LogTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ci", companyRemoteId);
		params.put("oi", opportunityRemoteId);
		params.put("pi", page);
		// The same fixed 16 is sent under ps with the page under pi, as in the other paged
		// queries.
		params.put("ps", 16);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat sdformatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINESE);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
				Locale.CHINESE);
		SimpleDateFormat weekFormatter = new SimpleDateFormat("EEE",
				Locale.CHINESE);
		URL url = new URL("http://api.example/Log/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				// totalCount is not read here either, so callers of this method cannot rely on it.
				if (code == 1) {// 请求成功
					JSONArray logJsonArr = json.optJSONArray("list");
					if (logJsonArr != null) {
						int size = logJsonArr.length();
						ArrayList<LogTO> list = new ArrayList<LogTO>();
						for (int i = 0; i < size; i++) {
							JSONObject logJson = logJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder = ContentProviderOperation
									.newInsert(NSuperSellerProvider.LOG_CONTENT_URI);
							long remoteId = logJson.optLong("li");
							String companyName = logJson.optString("cn");
							// The employee id comes from each entry, while company and opportunity
							// come from the arguments.
							long employeRemoteId = logJson.optLong("ei");
							String employeName = logJson.optString("en");
							String opportunityName = logJson.optString("ot");
							long addTime = logJson.optLong("lt");
							int typeCode = logJson.optInt("tc");
							int createType = logJson.optInt("ct");
							String content = logJson.optString("c");
							String photos = logJson.optString("ps");
							String location = logJson.optString("l");
							long userRemoteId = logJson.optLong("ui");

							calendar.setTimeInMillis(addTime * 1000);
							Date date = calendar.getTime();

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
							if (photos != null && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");

								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue("COL_COMPANY_NAME",
									companyName);
							builder.withValue("COL_EMPLOYE_NAME",
									employeName);
							builder.withValue("COL_OPPORTUNITY_NAME",
									opportunityName);
							builder.withValue("COL_COMPANY_REMOTE_ID",
									companyRemoteId);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_CREATE_TYPE",
									createType);
							builder.withValue("COL_EMPLOYE_REMOTE_ID",
									employeRemoteId);
							builder.withValue("COL_LOCATION", location);
							builder.withValue(
									"COL_OPPORTUNITY_REMOTE_ID",
									opportunityRemoteId);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID",
									remoteId);
							builder.withValue("COL_TYPE_CODE",
									typeCode);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							LogTO to = new LogTO();
							to.setAddTime(addTime);
							to.setCompanyName(companyName);
							to.setCompanyRemoteId(companyRemoteId);
							to.setContent(content);
							to.setCreateType(createType);
							to.setDate(sdformatter.format(date));
							to.setEmployeName(employeName);
							to.setEmployeRemoteId(employeRemoteId);
							to.setLocation(location);
							to.setOpportunityName(opportunityName);
							to.setOpportunityRemoteId(opportunityRemoteId);
							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setTime(timeFormatter.format(date));
							to.setTypeCode(typeCode);
							to.setUserRemoteId(userRemoteId);
							to.setVoRemoteId(remoteId);
							to.setWeek(weekFormatter.format(date));
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		// Inserts only, in one batch; an empty list leaves the table unchanged.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return result;
	}
	
	// 查询动态
	public ResponseListResultTO<LogTO> downloadTimeline(String token, int scope, long userRemoteId, long page) throws MalformedURLException, JSONException {
		// Fetches a page from the Dynamic endpoint and maps it straight to LogTOs without touching
		// the provider, so nothing here is cached and no provider exceptions are declared.
		ResponseListResultTO<LogTO> result = new ResponseListResultTO<LogTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ps", 16);
		params.put("pi", page);
		params.put("m", scope);
		// A scope of -1 leaves ui out of the request; any other scope sends the given userRemoteId
		// with it.
		if (scope != -1) {
			params.put("ui", userRemoteId);
		}
		URL url = new URL("http://api.example/Log/Dynamic");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				// Read before the success check, so the count is present even when code is not 1.
				result.totalCount = json.optInt("count");
				if (code == 1) {// 请求成功
					JSONArray logJsonArr = json.optJSONArray("list");
					if (logJsonArr != null) {
						int size = logJsonArr.length();
						ArrayList<LogTO> list = new ArrayList<LogTO>();
						for (int i = 0; i < size; i++) {
							JSONObject logJson = logJsonArr.getJSONObject(i);
							// The photo split follows the same rule as the other methods: an empty
							// string gives two empty lists.
							String photos = logJson.optString("ps");							

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
							if (photos != null && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");

								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							// Unlike the other mappings, every id, including the company id from
							// ci, comes from the entry itself. The date, time and week strings are
							// never set, so those fields keep the LogTO defaults.
							LogTO to = new LogTO();
							to.setAddTime(logJson.optLong("lt"));
							to.setCompanyName(logJson.optString("cn"));
							to.setCompanyRemoteId(logJson.optLong("ci"));
							to.setContent(logJson.optString("c"));
							to.setCreateType(logJson.optInt("ct"));
							to.setEmployeName(logJson.optString("en"));
							to.setEmployeRemoteId(logJson.optLong("ei"));
							to.setLocation(logJson.optString("l"));
							to.setOpportunityName(logJson.optString("ot"));
							to.setOpportunityRemoteId(logJson.optLong("oi"));
							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setTypeCode(logJson.optInt("tc"));
							to.setUserRemoteId(logJson.optLong("ui"));
							to.setVoRemoteId(logJson.optLong("li"));
							
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		// With a null connection, a null response or a failure code, the result returns with list
		// left at its default.
		return result;
	}
}
