/*
 * Moves employee records between a remote service and a local content provider, and also reads the
 * device's own contacts. Download methods post form parameters through openPostConnection and
 * transParams and parse the JSON reply from getResponse. They then queue one provider insert per
 * returned record, apply all of them in one batch, and build display rows for the caller. Local
 * read methods query the provider and map each cursor row into TitleTO, CallableTitleTO or
 * EmployeVO objects. Every instance method uses the static resolver that the private constructor
 * sets, so getInstanceEmployeBiz must have run before any of them.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.CallableTitleTO;
import com.nordenia.nsuperseller.to.OpportunityTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.CompanyVO;
import com.nordenia.nsuperseller.vo.EmployeVO;
import com.nordenia.nsuperseller.vo.OpportunityVO;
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
 * Only one instance is ever built; the constructor is private and both getInstance methods return
 * the same object.
 */
public final class EmployeBiz extends BaseBiz {

	/**
	 * The shared instance, created on the first call to getInstanceEmployeBiz and kept for the
	 * life of the process.
	 */
	private static EmployeBiz biz;
	/**
	 * Static, but assigned in the constructor, which runs only once, so it always holds the
	 * resolver of the context passed on the very first call. Every query, insert and delete in
	 * this class except the batches goes through it.
	 */
	private static ContentResolver resolver;

	/**
	 * Returns the same object as getInstanceEmployeBiz, typed as BaseBiz for callers that only
	 * need the base type.
	 */
	public static BaseBiz getInstance(Context context) {
		return getInstanceEmployeBiz(context);
	}

	private EmployeBiz(Context ctx) {
		super(ctx);
		resolver = ctx.getContentResolver();
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot build two instances. Later
	 * calls ignore their context argument and return the first instance.
	 */
	public static synchronized EmployeBiz getInstanceEmployeBiz(Context ctx) {
		if (biz == null)
			biz = new EmployeBiz(ctx);
		return biz;
	}

	/**
	 * Lists the employees created by the given user, ordered by COL_NAME_PY. The projection adds
	 * two correlated subqueries: one resolves the creator's nickname from TAB_USER and the other
	 * the company name from TAB_COMPANY. Both refer to the alias employe, so they only work if the
	 * provider queries the employee table under that alias. The getters below read by position, so
	 * columns 0 to 4 must stay in this order.
	 */
	public ArrayList<TitleTO> getEmployeNameFromLocalByCreatorId(long creatorRemoteId) {
		ArrayList<TitleTO> result = new ArrayList<TitleTO>();
		Cursor c = resolver.query(NSuperSellerProvider.EMPLOYE_CONTENT_URI, new String[] { "COL_NAME",
				"COL_REMOTE_ID",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = employe.COL_CREATOR_REMOTE_ID) user_name",
				"COL_NAME_PY",
				"(select company.COL_NAME from TAB_COMPANY company where employe.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name" },
				"COL_CREATOR_REMOTE_ID=?",
				new String[] { String.valueOf(creatorRemoteId) }, "COL_NAME_PY");
		// A null cursor yields an empty list rather than an exception.
		if (c != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TitleTO to = new TitleTO();
				to.setTitleName(c.getString(0));
				to.setVoRemoteId(c.getLong(1));
				// The creator's nickname becomes the subtitle, and the company name is carried in
				// OtherDataOne.
				to.setSubName(c.getString(2));
				to.setPY(c.getString(3));
				to.setOtherDataOne(c.getString(4));
				result.add(to);
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	/**
	 * Same pattern as the creator query, but filtered by company and with the two mobile numbers
	 * and COL_NUM added so that the rows can be called. By position, 3 and 4 are the mobiles, 5 is
	 * COL_NUM, 6 is the COL_NAME_PY value and 7 is the company name.
	 */
	public ArrayList<CallableTitleTO> getCompanyExistEmployeNameFromLocal(long companyRemoteId) {
		ArrayList<CallableTitleTO> result = new ArrayList<CallableTitleTO>();
		Cursor c = resolver.query(NSuperSellerProvider.EMPLOYE_CONTENT_URI, new String[] { "COL_NAME",
				"COL_REMOTE_ID",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = employe.COL_CREATOR_REMOTE_ID) user_name",
				"COL_MOBILE_ONE", "COL_MOBILE_TWO",
				"COL_NUM", "COL_NAME_PY",
				"(select company.COL_NAME from TAB_COMPANY company where employe.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name" },
				"COL_COMPANY_REMOTE_ID=?",
				new String[] { String.valueOf(companyRemoteId) }, "COL_NAME_PY");
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				CallableTitleTO to = new CallableTitleTO();
				to.setTitleName(c.getString(0));
				to.setVoRemoteId(c.getLong(1));
				to.setSubName(c.getString(2));
				to.setMobileOne(c.getString(3));
				to.setMobileTwo(c.getString(4));
				to.setNum(c.getString(5));
				to.setPY(c.getString(6));
				to.setOtherDataOne(c.getString(7));
				result.add(to);
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	/**
	 * Loads every column of the row with this remote id and reads each column by name, so column
	 * order does not matter here. Returns null when no row matches. If several rows share the id,
	 * only the first one is used.
	 */
	public EmployeVO getEmployeByRemoteId(long employeRemoteId) {
		EmployeVO vo = null;
		Cursor c = resolver.query(NSuperSellerProvider.EMPLOYE_CONTENT_URI, null, "COL_REMOTE_ID=?",
				new String[] { String.valueOf(employeRemoteId) }, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			vo = new EmployeVO();
			vo.lastCheckCallTime = c.getLong(c.getColumnIndex("COL_LAST_CHECK_CALL_TIME"));
			vo.lastCheckSmsTime = c.getLong(c.getColumnIndex("COL_LAST_CHECK_SMS_TIME"));
			vo.name = c.getString(c.getColumnIndex("COL_NAME"));
			vo.namePY = c.getString(c.getColumnIndex("COL_NAME_PY"));
			vo.num = c.getString(c.getColumnIndex("COL_NUM"));
			vo.birthday = c.getString(c.getColumnIndex("COL_BIRTHDAY"));
			vo.companyRemoteId = c.getLong(c.getColumnIndex("COL_COMPANY_REMOTE_ID"));
			vo.creatorRemoteId = c.getLong(c.getColumnIndex("COL_CREATOR_REMOTE_ID"));
			vo.employeId = c.getLong(c.getColumnIndex("COL_EMPLOYE_ID"));
			vo.mobileOne = c.getString(c.getColumnIndex("COL_MOBILE_ONE"));
			vo.mobileTwo = c.getString(c.getColumnIndex("COL_MOBILE_TWO"));
			vo.remark = c.getString(c.getColumnIndex("COL_REMARK"));
			vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
			c.close();
		}
		return vo;
	}

	/**
	 * Maps COL_REMOTE_ID to COL_NAME over every local employee. If a remote id appears twice, put
	 * overwrites, so the name from the later row wins.
	 */
	public HashMap<Long, String> getEmployeTitleMapFromLocal() {
		HashMap<Long, String> result = new HashMap<Long, String>();
		Cursor c = resolver.query(NSuperSellerProvider.EMPLOYE_CONTENT_URI, new String[] { "COL_NAME",
				"COL_REMOTE_ID" }, null, null, null);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.put(c.getLong(1), c.getString(0));
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	/**
	 * Fetches one page of 16 employees from the Query endpoint with m and ui both sent as 0,
	 * stores each record locally and returns rows for display. result.code and totalCount are
	 * copied from any parsed reply before the code is checked, so a caller sees the server's code
	 * even when no rows were built. result.list is assigned only when the code is 1 and a list
	 * array is present.
	 */
	public ResponseListResultTO<TitleTO> downloadUnderlineEmployes(String token, long page) throws MalformedURLException, JSONException,
			RemoteException, OperationApplicationException {
		ResponseListResultTO<TitleTO> result = new ResponseListResultTO<TitleTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("m", 0);
		params.put("ps", 16);
		params.put("pi", page);
		params.put("ui", 0);
		// Inserts are collected here and applied together after parsing, so the provider receives
		// one batch per downloaded page.
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		URL url = new URL("http://home.crm.example/Employee/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				// optInt returns 0 for a missing key, so a reply without a code is handled like
				// any code other than 1: nothing is stored and no list is built.
				int code = json.optInt("code");
				result.code = code;
				result.totalCount = json.optInt("count");
				if (code == 1) {
					JSONArray employeJsonArr = json.optJSONArray("list");
					if (employeJsonArr != null) {
						int size = employeJsonArr.length();
						ArrayList<TitleTO> list = new ArrayList<TitleTO>();
						for (int i = 0; i < size; i++) {
							JSONObject employeJson = employeJsonArr.getJSONObject(i);
							// Each record becomes a plain insert; this method does no lookup or
							// delete first, so what happens to an existing row with the same
							// COL_REMOTE_ID is decided by NSuperSellerProvider.
							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(NSuperSellerProvider.EMPLOYE_CONTENT_URI);
							// optLong and optString fall back to 0 and empty text for absent keys,
							// so a missing field is stored as that default rather than raising
							// JSONException.
							long remoteId = employeJson.optLong("ei");
							String name = employeJson.optString("n");
							long companyRemoteId = employeJson.optLong("ci");
							String companyName = employeJson.optString("cn");
							String mobileOne = employeJson.optString("m1");
							String mobileTwo = employeJson.optString("m2");
							String num = employeJson.optString("t");
							String remark = employeJson.optString("r");
							String namePY = employeJson.optString("py");
							long creatorRemoteId = employeJson.optLong("ui");
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_NAME", name);
							builder.withValue("COL_COMPANY_REMOTE_ID", companyRemoteId);
							builder.withValue("COL_MOBILE_ONE", mobileOne);
							builder.withValue("COL_MOBILE_TWO", mobileTwo);
							builder.withValue("COL_NUM", num);
							builder.withValue("COL_REMARK", remark);
							builder.withValue("COL_NAME_PY", namePY);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);
							// Lets the provider yield its transaction between these inserts while
							// a long batch is applied.
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							TitleTO to = new TitleTO();
							to.setTitleName(name);
							// The subtitle comes from the nickname in Global.getUsers() for this
							// creator, or stays empty when the creator is not found there. The
							// local queries instead read the nickname from TAB_USER, so the two
							// sources can differ.
							if (Global.getUsers().get(creatorRemoteId) != null) {
								to.setSubName(Global.getUsers().get(creatorRemoteId).nickname);
							} else {
								to.setSubName("");
							}
							to.setVoRemoteId(remoteId);
							to.setPY(namePY);
							to.setOtherDataOne(companyName);
							list.add(to);
						}
						// Row order follows the reply's list order; no sorting by COL_NAME_PY
						// happens on this path.
						result.list = list;
					}
				}
			}
		}
		// The batch runs even when the request failed or returned no list, and in that case
		// operationList is empty. RemoteException and OperationApplicationException from the
		// provider reach the caller only after the network exchange has finished.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		return result;
	}

	/**
	 * Pages through the employees of one company, sending m as -1 and company.remoteId as ci.
	 * Unlike downloadUnderlineEmployes, each stored COL_COMPANY_REMOTE_ID comes from the company
	 * argument and not from the record's ci. The returned rows also carry both mobile numbers and
	 * the COL_NUM value.
	 */
	public ResponseListResultTO<CallableTitleTO> downloadCompanyExistEmployes(String token, CompanyVO company, long page)
			throws MalformedURLException, JSONException, RemoteException, OperationApplicationException {
		ResponseListResultTO<CallableTitleTO> result = new ResponseListResultTO<CallableTitleTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("m", -1);
		params.put("ps", 16);
		params.put("pi", page);
		params.put("ui", 0);
		params.put("ci", company.remoteId);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		URL url = new URL("http://home.crm.example/Employee/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				result.totalCount = json.optInt("count");
				if (code == 1) {
					JSONArray employeJsonArr = json.optJSONArray("list");
					if (employeJsonArr != null) {
						int size = employeJsonArr.length();
						ArrayList<CallableTitleTO> list = new ArrayList<CallableTitleTO>();
						for (int i = 0; i < size; i++) {
							JSONObject employeJson = employeJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(NSuperSellerProvider.EMPLOYE_CONTENT_URI);
							long remoteId = employeJson.optLong("ei");
							String name = employeJson.optString("n");
							String mobileOne = employeJson.optString("m1");
							String mobileTwo = employeJson.optString("m2");
							String num = employeJson.optString("t");
							String remark = employeJson.optString("r");
							String namePY = employeJson.optString("py");
							long creatorRemoteId = employeJson.optLong("ui");
							String companyName = employeJson.optString("cn");
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_NAME", name);
							// The passed company's id is stored here, so every row from this page
							// files under that company locally.
							builder.withValue("COL_COMPANY_REMOTE_ID", company.remoteId);
							builder.withValue("COL_MOBILE_ONE", mobileOne);
							builder.withValue("COL_MOBILE_TWO", mobileTwo);
							builder.withValue("COL_NUM", num);
							builder.withValue("COL_REMARK", remark);
							builder.withValue("COL_NAME_PY", namePY);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							CallableTitleTO to = new CallableTitleTO();
							to.setTitleName(name);
							if (Global.getUsers().get(creatorRemoteId) != null) {
								to.setSubName(Global.getUsers().get(creatorRemoteId).nickname);
							} else {
								to.setSubName("");
							}
							to.setVoRemoteId(remoteId);
							to.setMobileOne(mobileOne);
							to.setMobileTwo(mobileTwo);
							to.setNum(num);
							to.setPY(namePY);
							to.setOtherDataOne(companyName);
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		return result;
	}

	/**
	 * Posts one employee to the Save endpoint. Text fields are sent only when
	 * StringUtils.isNotEmpty accepts them, while ei, ci and oi are always sent, so an unset
	 * remoteId of 0 goes out as ei 0. The reply's code, msg and ei are copied into the result, and
	 * nothing is written to the local provider here.
	 */
	public ResponseSimpleResultTO submitEmploye(String token, EmployeVO employeVO, long opportunityRemoteId) throws MalformedURLException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		URL url = new URL("http://home.crm.example/Employee/Save");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		if (StringUtils.isNotEmpty(employeVO.name)) {
			params.put("n", employeVO.name);
		}
		if (StringUtils.isNotEmpty(employeVO.mobileOne)) {
			params.put("m1", employeVO.mobileOne);
		}
		if (StringUtils.isNotEmpty(employeVO.mobileTwo)) {
			params.put("m2", employeVO.mobileTwo);
		}
		if (StringUtils.isNotEmpty(employeVO.num)) {
			params.put("t", employeVO.num);
		}
		if (StringUtils.isNotEmpty(employeVO.birthday)) {
			params.put("b", employeVO.birthday);
		}
		params.put("ei", employeVO.remoteId);
		if (StringUtils.isNotEmpty(employeVO.remark)) {
			params.put("r", employeVO.remark);
		}
		params.put("ci", employeVO.companyRemoteId);
		params.put("oi", opportunityRemoteId);
		transParams(conn, params);
		// The reply is read only when a connection was opened; otherwise the result keeps whatever
		// ResponseSimpleResultTO starts with.
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
				// objectId takes the ei value returned by the server, or 0 if the reply has no ei.
				result.objectId = json.optLong("ei");
			}
		}
		return result;
	}

	/**
	 * Asks the server to delete one employee and returns its code and msg; the local employee row
	 * is not touched.
	 */
	public ResponseSimpleResultTO delEmploye(String token, Long employeRemoteId) throws MalformedURLException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		URL url = new URL("http://home.crm.example/Employee/Delete");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ei", employeRemoteId);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
			}
		}
		return result;
	}

	/**
	 * Removes an opportunity link on the server. Only when the reply code is 1 does it also delete
	 * the matching row from the opportunity–employee relation table, keeping the local links in
	 * line with the server. The passed OpportunityTO is returned as result.object whenever a reply
	 * was parsed, whatever the code.
	 */
	public ResponseSingleResultTO<OpportunityTO> removeOpportunityFromEmploye(String token, long employeRemoteId, OpportunityTO opportunityTO,
			long currentPage) throws MalformedURLException {
		ResponseSingleResultTO<OpportunityTO> result = new ResponseSingleResultTO<OpportunityTO>();
		URL url = new URL("http://home.crm.example/Employee/RemoveOpportunity");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ei", employeRemoteId);
		params.put("oi", opportunityTO.getVoRemoteId());
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");
				if (result.code == 1) {
					// The delete matches on both ids, so other links of the same employee or the
					// same opportunity are left in place.
					resolver.delete(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI, "COL_EMPLOYE_REMOTE_ID=? and COL_OPPORTUNITY_REMOTE_ID=?", new String[] { String.valueOf(employeRemoteId), String.valueOf(opportunityTO.getVoRemoteId()) });
				}
				result.msg = json.optString("msg");
				result.object = opportunityTO;
			}
		}
		return result;
	}

	/**
	 * Links opportunities to an employee on the server. oids is sent unchanged as oi, so its
	 * format is whatever the caller builds, and no local relation rows are added here.
	 */
	public ResponseSimpleResultTO addOpportunityFromEmploye(String token, long employeRemoteId, String oids) throws MalformedURLException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		URL url = new URL("http://home.crm.example/Employee/AddOpportunity");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ei", employeRemoteId);
		params.put("oi", oids);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
			}
		}
		return result;
	}

	/**
	 * Overload of removeOpportunityFromEmploye that takes a bare opportunity id. It only calls the
	 * server and leaves the local relation table untouched, unlike the OpportunityTO variant.
	 */
	public ResponseSimpleResultTO removeOpportunityFromEmploye(String token, long employeRemoteId, long oid) throws MalformedURLException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		URL url = new URL("http://home.crm.example/Employee/RemoveOpportunity");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("ei", employeRemoteId);
		params.put("oi", oid);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
			}
		}
		return result;
	}

	/**
	 * Resolves the employees linked to an opportunity in two steps: it reads the employee ids from
	 * the relation table, then runs one employee query per id with the same nickname and company
	 * subqueries. The result follows the order of the relation rows, not COL_NAME_PY across the
	 * whole list. An id with no local employee row adds nothing, so the list can be shorter than
	 * the number of links.
	 */
	public ArrayList<TitleTO> getOpportunityRelativeEmployeNameFromLocal(long opportunityRemoteId) {
		ArrayList<TitleTO> result = new ArrayList<TitleTO>();
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI, new String[] {
				"COL_EMPLOYE_REMOTE_ID" }, "COL_OPPORTUNITY_REMOTE_ID=?",
				new String[] { String.valueOf(opportunityRemoteId) }, null);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long employeRemoteId = c.getLong(0);
				// Runs once per linked id, so the cost grows with the number of links; the inner
				// cursor is closed before the outer one moves on.
				Cursor innerC = resolver.query(NSuperSellerProvider.EMPLOYE_CONTENT_URI, new String[] { "COL_NAME",
						"COL_REMOTE_ID",
						"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = employe.COL_CREATOR_REMOTE_ID) user_name",
						"COL_NAME_PY",
						"(select company.COL_NAME from TAB_COMPANY company where employe.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name" },
						"COL_REMOTE_ID=?",
						new String[] { String.valueOf(employeRemoteId) }, "COL_NAME_PY");
				if (innerC != null) {
					innerC.moveToFirst();
					while (!innerC.isAfterLast()) {
						TitleTO to = new TitleTO();
						to.setTitleName(innerC.getString(0));
						to.setVoRemoteId(innerC.getLong(1));
						to.setSubName(innerC.getString(2));
						to.setPY(innerC.getString(3));
						to.setOtherDataOne(innerC.getString(4));
						result.add(to);
						innerC.moveToNext();
					}
					innerC.close();
				}
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	/**
	 * Downloads a page of employees linked to an opportunity, sending the opportunity's creator as
	 * ui and its remote id as oi. Each record queues two inserts. The first is the employee row,
	 * with COL_COMPANY_REMOTE_ID taken from the opportunity rather than the reply. The second is a
	 * relation row tying the employee to the opportunity, which
	 * getOpportunityRelativeEmployeNameFromLocal and getEmployeFromLocalWithoutRelatived later
	 * read.
	 */
	public ResponseListResultTO<TitleTO> downloadOpportunitysExistEmploye(String token, OpportunityVO opportunityVO, long page)
			throws RemoteException, OperationApplicationException, MalformedURLException, JSONException {
		ResponseListResultTO<TitleTO> result = new ResponseListResultTO<TitleTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("m", -1);
		params.put("ps", 16);
		params.put("pi", page);
		params.put("ui", opportunityVO.creatorRemoteId);
		params.put("oi", opportunityVO.remoteId);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		URL url = new URL("http://home.crm.example/Employee/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				result.totalCount = json.optInt("count");
				if (code == 1) {
					JSONArray employeJsonArr = json.optJSONArray("list");
					if (employeJsonArr != null) {
						int size = employeJsonArr.length();
						ArrayList<TitleTO> list = new ArrayList<TitleTO>();
						for (int i = 0; i < size; i++) {
							JSONObject employeJson = employeJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(NSuperSellerProvider.EMPLOYE_CONTENT_URI);

							long remoteId = employeJson.optLong("ei");
							String companyName = employeJson.optString("cn");
							String name = employeJson.optString("n");
							String mobileOne = employeJson.optString("m1");
							String mobileTwo = employeJson.optString("m2");
							String num = employeJson.optString("t");
							String remark = employeJson.optString("r");
							String namePY = employeJson.optString("py");
							long creatorRemoteId = employeJson.optLong("ui");
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_COMPANY_REMOTE_ID", opportunityVO.companyRemoteId);
							builder.withValue("COL_NAME", name);
							builder.withValue("COL_MOBILE_ONE", mobileOne);
							builder.withValue("COL_MOBILE_TWO", mobileTwo);
							builder.withValue("COL_NUM", num);
							builder.withValue("COL_REMARK", remark);
							builder.withValue("COL_NAME_PY", namePY);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							// A new builder is made instead of reusing the previous one, so the
							// relation insert carries only its own two columns.
							builder = ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI);
							builder.withValue("COL_EMPLOYE_REMOTE_ID", remoteId);
							builder.withValue("COL_OPPORTUNITY_REMOTE_ID", opportunityVO.remoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							TitleTO to = new TitleTO();
							to.setTitleName(name);
							if (Global.getUsers().get(creatorRemoteId) != null) {
								to.setSubName(Global.getUsers().get(creatorRemoteId).nickname);
							} else {
								to.setSubName("");
							}
							to.setVoRemoteId(remoteId);
							to.setPY(namePY);
							to.setOtherDataOne(companyName);
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		return result;
	}

	/**
	 * Lists employees of the opportunity's company that are not yet linked to that opportunity.
	 * The linked ids come from the relation table and are joined into a list that is placed inside
	 * a not in clause, while the company id stays a bound argument. Rows come back in whatever
	 * order the provider returns, because no sort order is passed.
	 */
	public ArrayList<TitleTO> getEmployeFromLocalWithoutRelatived(OpportunityVO opportunityVO) {
		ArrayList<TitleTO> result = new ArrayList<TitleTO>();
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI, new String[] {
				"COL_EMPLOYE_REMOTE_ID" }, "COL_OPPORTUNITY_REMOTE_ID=?",
				new String[] { String.valueOf(opportunityVO.remoteId) }, null);
		if (c != null) {
			c.moveToFirst();
			StringBuilder idBuilder = new StringBuilder();
			while (!c.isAfterLast()) {
				idBuilder.append(",").append(c.getLong(0));
				c.moveToNext();
			}
			c.close();
			// Each append puts a comma before the id, so substring(1) drops only the leading one;
			// for example, linked ids 5 and 9 build ",5,9" and give "5,9".
			String ids = idBuilder.length() > 0 ? idBuilder.substring(1) : "";
			if (ids.length() == 0) {
			}
			// ids holds only numeric values read from the local table
			Cursor innerC = resolver.query(NSuperSellerProvider.EMPLOYE_CONTENT_URI, new String[] { "COL_NAME",
					"COL_REMOTE_ID",
					"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = employe.COL_CREATOR_REMOTE_ID) user_name", "COL_NAME_PY",
					"(select company.COL_NAME from TAB_COMPANY company where employe.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name" },
					"COL_REMOTE_ID not in(" + ids + ") and COL_COMPANY_REMOTE_ID=?", new String[] {
					String.valueOf(opportunityVO.companyRemoteId) }, null);
			if (innerC != null) {
				innerC.moveToFirst();
				while (!innerC.isAfterLast()) {
					TitleTO to = new TitleTO();
					to.setTitleName(innerC.getString(0));
					to.setVoRemoteId(innerC.getLong(1));
					to.setSubName(innerC.getString(2));
					to.setPY(innerC.getString(3));
					to.setOtherDataOne(innerC.getString(4));
					result.add(to);
					innerC.moveToNext();
				}
				innerC.close();
			}
		}
		return result;
	}

	/**
	 * The complement of getEmployeNameFromLocalByCreatorId: every local employee whose
	 * COL_CREATOR_REMOTE_ID differs from the given id, with the same columns and the same
	 * COL_NAME_PY order. In SQL a null creator id does not satisfy <>, so such rows are left out.
	 */
	public ArrayList<TitleTO> getUnderlineEmployeNameFromLocalByCreatorId(long creatorRemoteId) {
		ArrayList<TitleTO> result = new ArrayList<TitleTO>();
		Cursor c = resolver.query(NSuperSellerProvider.EMPLOYE_CONTENT_URI, new String[] { "COL_NAME",
				"COL_REMOTE_ID",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = employe.COL_CREATOR_REMOTE_ID) user_name",
				"COL_NAME_PY",
				"(select company.COL_NAME from TAB_COMPANY company where employe.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name" },
				"COL_CREATOR_REMOTE_ID<>?",
				new String[] { String.valueOf(creatorRemoteId) }, "COL_NAME_PY");
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TitleTO to = new TitleTO();
				to.setTitleName(c.getString(0));
				to.setVoRemoteId(c.getLong(1));
				to.setSubName(c.getString(2));
				to.setPY(c.getString(3));
				to.setOtherDataOne(c.getString(4));
				result.add(to);
				c.moveToNext();
			}
			c.close();
		}
		return result;
	}

	/**
	 * Fetches one employee by remote id, taking the token from Global.getToken() instead of a
	 * parameter. When the code is 1, it inserts the reply's data object as a single row, with
	 * COL_REMOTE_ID set from the argument rather than the reply. This is the only download here
	 * that stores COL_BIRTHDAY. msg is filled only when the code is not 1.
	 */
	public ResponseSimpleResultTO downloadEmployeByRemoteId(long employeRemoteId) throws MalformedURLException {
		ResponseSimpleResultTO response = new ResponseSimpleResultTO();
		URL url = new URL("http://home.crm.example/Employee/GetByID");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Global.getToken());
		params.put("ei", employeRemoteId);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				response.code = json.optInt("code");
				if (response.code == 1) {
					JSONObject employeJson = json.optJSONObject("data");
					ContentValues values = new ContentValues();
					values.put("COL_NAME", employeJson.optString("n"));
					values.put("COL_NAME_PY", employeJson.optString("py"));
					values.put("COL_COMPANY_REMOTE_ID", employeJson.optLong("ci"));
					values.put("COL_CREATOR_REMOTE_ID", employeJson.optLong("ui"));
					values.put("COL_NUM", employeJson.optString("t"));
					values.put("COL_REMARK", employeJson.optString("r"));
					values.put("COL_MOBILE_ONE", employeJson.optString("m1"));
					values.put("COL_MOBILE_TWO", employeJson.optString("m2"));
					values.put("COL_BIRTHDAY", employeJson.optString("b"));
					values.put("COL_REMOTE_ID", employeRemoteId);
					resolver.insert(NSuperSellerProvider.EMPLOYE_CONTENT_URI, values);
				} else {
					response.msg = json.optString("msg");
				}
			}
		}
		return response;
	}

	/**
	 * Pages through employees with m sent as 1. Each record is stored with its own ci from the
	 * reply. Unlike the other download methods, the returned rows leave OtherDataOne unset.
	 */
	public ResponseListResultTO<TitleTO> downloadNoOwnerEmployes(String token, long page, long companyRemoteId, long opportunityRemoteId)
			throws MalformedURLException, JSONException, RemoteException, OperationApplicationException {
		ResponseListResultTO<TitleTO> result = new ResponseListResultTO<TitleTO>();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("m", 1);
		params.put("ps", 16);
		params.put("pi", page);
		// With opportunityRemoteId 0, ci and oi are both sent as 0 whatever companyRemoteId holds.
		// For example, opportunityRemoteId 7 with companyRemoteId 3 sends ci 3 and oi -1.
		if (opportunityRemoteId == 0) {
			params.put("ci", 0);
			params.put("oi", 0);
		} else {
			params.put("ci", companyRemoteId);
			params.put("oi", -1);
		}
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		URL url = new URL("http://home.crm.example/Employee/Query");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				result.code = code;
				result.totalCount = json.optInt("count");
				if (code == 1) {
					JSONArray employeJsonArr = json.optJSONArray("list");
					if (employeJsonArr != null) {
						int size = employeJsonArr.length();
						ArrayList<TitleTO> list = new ArrayList<TitleTO>();
						for (int i = 0; i < size; i++) {
							JSONObject employeJson = employeJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(NSuperSellerProvider.EMPLOYE_CONTENT_URI);
							long remoteId = employeJson.optLong("ei");
							String name = employeJson.optString("n");
							long employeCompanyRemoteId = employeJson.optLong("ci");
							String mobileOne = employeJson.optString("m1");
							String mobileTwo = employeJson.optString("m2");
							String num = employeJson.optString("t");
							String remark = employeJson.optString("r");
							String namePY = employeJson.optString("py");
							long creatorRemoteId = employeJson.optLong("ui");
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_NAME", name);
							builder.withValue("COL_COMPANY_REMOTE_ID", employeCompanyRemoteId);
							builder.withValue("COL_MOBILE_ONE", mobileOne);
							builder.withValue("COL_MOBILE_TWO", mobileTwo);
							builder.withValue("COL_NUM", num);
							builder.withValue("COL_REMARK", remark);
							builder.withValue("COL_NAME_PY", namePY);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							TitleTO to = new TitleTO();
							to.setTitleName(name);
							if (Global.getUsers().get(creatorRemoteId) != null) {
								to.setSubName(Global.getUsers().get(creatorRemoteId).nickname);
							} else {
								to.setSubName("");
							}
							to.setVoRemoteId(remoteId);
							to.setPY(namePY);
							list.add(to);
						}
						result.list = list;
					}
				}
			}
		}
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		return result;
	}

	/**
	 * Reads every device contact ordered by sort_key. display_name becomes the title, the
	 * contact's _id goes into VoRemoteId and sort_key into PY. These VoRemoteId values are contact
	 * ids, not employee ids, and createEmploye uses them to look up phone numbers. Reading the
	 * Contacts provider requires the contacts read permission at runtime.
	 */
	public ArrayList<TitleTO> getSysContacts() {
		ArrayList<TitleTO> result = new ArrayList<TitleTO>();
		Cursor sysContactC = resolver.query(Contacts.CONTENT_URI, null, null, null, "sort_key");
		if (sysContactC != null) {
			sysContactC.moveToFirst();
			while (!sysContactC.isAfterLast()) {
				TitleTO to = new TitleTO();
				to.setTitleName(sysContactC.getString(sysContactC.getColumnIndex("display_name")));
				to.setVoRemoteId(sysContactC.getLong(sysContactC.getColumnIndex("_id")));
				to.setPY(sysContactC.getString(sysContactC.getColumnIndex("sort_key")));
				result.add(to);
				sysContactC.moveToNext();
			}
			sysContactC.close();
		}
		return result;
	}

	/**
	 * Builds an EmployeVO from a contact row produced by getSysContacts. The creator is set to
	 * userRemoteId and the name to the title, and the contact's numbers are read from the Phone
	 * table by contact_id. The object is only returned; nothing is stored locally or sent to the
	 * server.
	 */
	public EmployeVO createEmploye(TitleTO title, long userRemoteId) {
		EmployeVO employeVO = new EmployeVO();
		employeVO.creatorRemoteId = userRemoteId;
		employeVO.name = title.getTitleName();
		Cursor numC = resolver.query(Phone.CONTENT_URI, new String[] { "data1" }, "contact_id=?", new String[] { String.valueOf(title.getVoRemoteId()) }, null);
		if (numC != null) {
			numC.moveToFirst();
			// i counts the mobile numbers already placed. Once both slots are filled, further
			// mobile numbers are dropped.
			int i = 0;
			while (!numC.isAfterLast()) {
				// Removes "+86", dashes and spaces before matching; for example, "+86
				// 138-0000-0000" becomes "13800000000", which the pattern accepts.
				String num = numC.getString(0).replace("+86", "").replace("-", "").replace(" ", "");
				// mobile numbers fill the two mobile slots, anything else becomes the phone number
				if (num.matches("^(\\+\\d{2})?\\s*1[358]\\d{9}$")) {
					if (i == 0) {
						employeVO.mobileOne = num;
						i++;
					} else if (i == 1) {
						employeVO.mobileTwo = num;
						i++;
					}
				} else {
					// Each non-mobile number overwrites the previous one, so only the last such
					// number in cursor order is kept.
					employeVO.num = num;
				}
				numC.moveToNext();
			}
			numC.close();
		}
		return employeVO;
	}
}
