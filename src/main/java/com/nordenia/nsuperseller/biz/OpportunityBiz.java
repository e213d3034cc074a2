/*
 * Keeps a local copy of sales opportunities and their statuses in step with a remote HTTP service,
 * and answers list, lookup and performance queries from that copy. Download methods first read
 * local statuses into a map, then POST form parameters through the inherited openPostConnection,
 * transParams and getResponse helpers, then turn each JSON item into an insert operation plus a
 * transfer object for the caller. The whole batch is applied through the content resolver in one
 * applyBatch call. Local queries read provider cursors and copy columns by position into
 * OpportunityTO objects. Submit and delete methods only report the server's code and message back.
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
import com.nordenia.nsuperseller.to.OpportunityTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.to.TitleTO;
import com.nordenia.nsuperseller.utils.Arith;
import com.nordenia.nsuperseller.utils.CalendarUtils;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.CompanyVO;
import com.nordenia.nsuperseller.vo.EmployeVO;
import com.nordenia.nsuperseller.vo.OpportunityStatusVO;
import com.nordenia.nsuperseller.vo.OpportunityVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; every public method relies on the static resolver that the constructor assigns, so an
 * instance must exist before any query runs.
 */
public final class OpportunityBiz extends BaseBiz {

	/**
	 * Static but set from the instance constructor, so it holds the resolver of the Context passed
	 * on first creation.
	 */
	private static ContentResolver resolver;

	/**
	 * Returns the same shared instance as getInstanceOpportunityBiz, typed as BaseBiz for callers
	 * that only need the base type.
	 */
	public static BaseBiz getInstance(Context ctx){
		return getInstanceOpportunityBiz(ctx);
	}
	
	private OpportunityBiz(Context ctx) {
		super(ctx);
		// The resolver is captured only once because the constructor runs only once; later calls
		// with another Context still use this one.
		resolver = ctx.getContentResolver();
	}

	private static OpportunityBiz biz;
	
	/**
	 * Synchronized so that two threads asking at the same time cannot both see null and build two
	 * instances; the ctx argument is ignored once biz exists.
	 */
	public static synchronized OpportunityBiz getInstanceOpportunityBiz(Context ctx){
		if(biz == null){
			biz = new OpportunityBiz(ctx);			
		}
		return biz;
	}
	
	/**
	 * 根据创建人ID从数据库查找机会
	 * @param creatorRemoteId 创建人ID
	 * @return
	 */
	public ArrayList<OpportunityTO> getOpportunityFromLocalByCreatorRemoteId(long creatorRemoteId){
		
		ArrayList<OpportunityTO> result = new ArrayList<OpportunityTO>();
		
		// Projection order fixes the column indexes read below: 0 name, 1 local id, 2 remote id, 3
		// money, 4 status name, 5 company name, 6 status remote id, 7 creator nickname. The
		// correlated subqueries expect the opportunity table to be in scope under the name
		// opportunity, and they yield NULL when no matching status, company or user row exists.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
				new String[]{"COL_NAME","COL_OPPORTUNITY_ID",
				"COL_REMOTE_ID","COL_MONEY",
				"(select status.COL_NAME from TAB_OPPORTUNITY_STATUS status where opportunity.COL_STATUS_REMOTE_ID = status.COL_REMOTE_ID) status_name",
				"(select company.COL_NAME from TAB_COMPANY company where opportunity.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name",
				"COL_STATUS_REMOTE_ID",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = opportunity.COL_CREATOR_REMOTE_ID) user_name"
				}, "COL_CREATOR_REMOTE_ID=?", new String[]{String.valueOf(creatorRemoteId)}, "COL_REMOTE_ID DESC");
		if(c != null){
			
			OpportunityTO to;
			
			// On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
			// list is returned.
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				to = new OpportunityTO();
				// getString returns null for the NULL a subquery gives when no related row
				// matches, so status, company and creator names may be null.
				to.setName(c.getString(0));
				to.setVoId(c.getLong(1));
				to.setVoRemoteId(c.getLong(2));
				to.setMoney(c.getDouble(3));
				to.setStatusName(c.getString(4));
				to.setCompanyName(c.getString(5));
				to.setStatusRemoteId(c.getLong(6));
				to.setCreatorName(c.getString(7));
				result.add(to);
				
				c.moveToNext();
			}
			// The cursor is closed only after the full walk; a null cursor simply yields the empty
			// list created above.
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 根据所属客户的ID从本地数据库查找机会
	 * @param companyRemoteId
	 * @return
	 */
	public ArrayList<OpportunityTO> getOpportunityByCompanyRemoteId(long companyRemoteId){
		
		ArrayList<OpportunityTO> result = new ArrayList<OpportunityTO>();
		
		// Same projection and column order as the creator query, filtered by owning company and
		// sorted newest remote id first.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
				new String[]{"COL_NAME","COL_OPPORTUNITY_ID",
				"COL_REMOTE_ID","COL_MONEY",
				"(select status.COL_NAME from TAB_OPPORTUNITY_STATUS status where opportunity.COL_STATUS_REMOTE_ID = status.COL_REMOTE_ID) status_name",
				"(select company.COL_NAME from TAB_COMPANY company where opportunity.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name",
				"COL_STATUS_REMOTE_ID",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = opportunity.COL_CREATOR_REMOTE_ID) user_name"
				}, "COL_COMPANY_REMOTE_ID=?", new String[]{String.valueOf(companyRemoteId)}, "COL_REMOTE_ID DESC");
		if(c != null){
			
			OpportunityTO to;
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				to = new OpportunityTO();
				to.setName(c.getString(0));
				to.setVoId(c.getLong(1));
				to.setVoRemoteId(c.getLong(2));
				to.setMoney(c.getDouble(3));
				to.setStatusName(c.getString(4));
				to.setCompanyName(c.getString(5));
				to.setStatusRemoteId(c.getLong(6));
				to.setCreatorName(c.getString(7));
				result.add(to);
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 根据机会ID从本地数据库中获取一个机会
	 * @param opportunityRemoteId
	 * @return
	 */
	public OpportunityVO getOpportunityByRemoteId(long opportunityRemoteId){
		
		OpportunityVO vo = null;
		
		// A null projection returns every column, so the fields below are located by name with
		// getColumnIndex rather than by position.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI, null, 
				"COL_REMOTE_ID=?", new String[]{String.valueOf(opportunityRemoteId)}, null);
		// When no row matches, vo stays null, so callers must null-check the result.
		if(c != null && c.getCount() > 0){
			
			c.moveToFirst();
			
			vo = new OpportunityVO();
			
			// Only the first matching row is read; if several rows share this remote id, the rest
			// are ignored.
			vo.balanceDate = c.getLong(c.getColumnIndex("COL_BALANCE_DATE"));
			vo.companyRemoteId = c.getLong(c.getColumnIndex("COL_COMPANY_REMOTE_ID"));
			vo.creatorRemoteId = c.getLong(c.getColumnIndex("COL_CREATOR_REMOTE_ID"));
			vo.money = c.getDouble(c.getColumnIndex("COL_MONEY"));
			vo.name = c.getString(c.getColumnIndex("COL_NAME"));
			vo.opportunityId = c.getLong(c.getColumnIndex("COL_OPPORTUNITY_ID"));
			vo.remark = c.getString(c.getColumnIndex("COL_REMARK"));
			vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
			vo.statusRemoteId = c.getLong(c.getColumnIndex("COL_STATUS_REMOTE_ID"));
			
			c.close();
			
		}
		
		return vo;
	}
	
	/**
	 * 从本地数据库中查找所有的状态
	 * @return
	 */
	public ArrayList<OpportunityStatusVO> getAllStatus(){
		
		ArrayList<OpportunityStatusVO> result = new ArrayList<OpportunityStatusVO>();
		
		// Ordered by COL_SORT_ORDER so the list comes back in the display order stored with each
		// status.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI, null, null, null, "COL_SORT_ORDER");
		if(c != null){
			
			OpportunityStatusVO to;
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				to = new OpportunityStatusVO();
				// Columns are looked up by name, because the null projection leaves their order to
				// the table definition.
				to.code = c.getInt(c.getColumnIndex("COL_CODE"));
				to.name = c.getString(c.getColumnIndex("COL_NAME"));
				to.opportunityStatusId = c.getLong(c.getColumnIndex("COL_OPPORTUNITY_STATUS_ID"));
				to.remark = c.getString(c.getColumnIndex("COL_REMARK"));
				to.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
				to.sortOrder = c.getInt(c.getColumnIndex("COL_SORT_ORDER"));
				
				result.add(to);
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 从本地数据库中查找所有的机会的标题
	 * @return
	 */
	public HashMap<Long,String> getOpportunityTitleMapFromLocal(){
		
		HashMap<Long,String> result = new HashMap<Long,String>();
		
		// Builds a map from remote id to opportunity name; if two rows share a remote id, the
		// later row read replaces the earlier one.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI, new String[]{
				"COL_NAME","COL_REMOTE_ID"
		}, null, null, null);
		if(c != null){
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				result.put(c.getLong(1), c.getString(0));
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 从远程服务器下载机会状态
	 * @param token
	 * @return
	 * @throws JSONException
	 * @throws MalformedURLException
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public ResponseListResultTO<TitleTO> downloadOpportunityStatus(String token) throws JSONException, MalformedURLException, RemoteException, OperationApplicationException{
		
		ResponseListResultTO<TitleTO> result = new ResponseListResultTO<TitleTO>();
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("token", token);
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder ;
		
		HttpURLConnection conn;
		// Statuses come from a fixed endpoint; only the token is sent.
		URL url = new URL("http://sales.example/Status/GetList");
		conn = openPostConnection(url);
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, false);
			
			if(json != null){
				
				// code stays 0 when the key is missing, because optInt falls back to 0; only code
				// 1 leads to any local change.
				int code = json.optInt("code");
				result.code = code;
				
				if(code == 1){
					
					JSONArray statusJsonArr = json.optJSONArray("list");
					if(statusJsonArr != null){
						
						JSONObject statusJson;
						
						// The first batch operation deletes every local status row, and the
						// inserts follow it, so the status table is replaced as a whole and never
						// merged.
						builder = ContentProviderOperation.newDelete(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI);
						builder.withYieldAllowed(true);
						operationList.add(builder.build());

						int size = statusJsonArr.length();
						
						ArrayList<TitleTO> list = new ArrayList<TitleTO>();
						
						// For n JSON items the batch holds 1 + n operations: one delete, then n
						// inserts in server order.
						for (int i = 0; i < size; i++) {
							
							statusJson = statusJsonArr.getJSONObject(i);
							
							builder = ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI);
							
							// The server keys are n for name, si for remote id and sc for code;
							// missing keys give an empty string or 0 through the opt getters.
							String name = statusJson.optString("n");
							long opportunityRemoteId = statusJson.optLong("si");
							
							builder.withValue("COL_CODE", statusJson.optInt("sc"));
							builder.withValue("COL_NAME", name);
							builder.withValue("COL_REMOTE_ID", opportunityRemoteId);
							
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							
							TitleTO to = new TitleTO();
							to.setTitleName(name);
							to.setVoRemoteId(opportunityRemoteId);
							
							list.add(to);
						}
						
						result.list = list;
						
					}
				}
			}
		}
		
		// Runs even when the request failed; the list is then empty, so nothing is deleted. The
		// authority string must match the provider's registered authority, or the batch throws.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}
	
	/**
	 * 从本地数据库中获取所有机会状态
	 * @return
	 */
	public ArrayList<TitleTO> getStatusNameFromLocal(){
		
		ArrayList<TitleTO> result = new ArrayList<TitleTO>();
		
		// The status code is carried back in otherLongDataOne, next to name and remote id, for
		// callers that need to tell statuses apart by code.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI, 
				new String[]{"COL_NAME","COL_REMOTE_ID","COL_CODE"}, null, null, null);
		if(c != null){
			
			TitleTO to;
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				to = new TitleTO();
				to.setTitleName(c.getString(0));
				to.setVoRemoteId(c.getLong(1));
				to.setOtherLongDataOne(c.getLong(2));
				
				result.add(to);
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 从远程网络服务器上下载机会
	 * @param token
	 * @param selectedId 状态ID
	 * @param page 页码
	 * @return
	 * @throws JSONException
	 * @throws MalformedURLException
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public ResponseListResultTO<OpportunityTO> downloadUnderlineOpportunitys(String token,long selectedId,long page) throws JSONException, MalformedURLException, RemoteException, OperationApplicationException{
		
		ResponseListResultTO<OpportunityTO> result = new ResponseListResultTO<OpportunityTO>();
		
		// Local status names are loaded before the request, so each returned item can show its
		// status name without another query; statuses must therefore already be downloaded, or
		// names come back null.
		HashMap<Long,String> statusNameMap = new HashMap<Long,String>();
		
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI, 
				new String[]{"COL_NAME","COL_REMOTE_ID"}, null, null, null);
		if(c != null){
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				statusNameMap.put(c.getLong(1), c.getString(0));
				
				c.moveToNext();
			}
			c.close();
		}
		
		// Request values are sent exactly as put here; pi carries the caller's page and status_id
		// the selected status, while the other values are fixed for this query.
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("m", 0);
		params.put("ps", 16);
		params.put("pi", page);
		params.put("ui", 0);
		params.put("ci", -1);
		params.put("ei", 0);
		params.put("status_id", selectedId);
		params.put("ob", "add_time");
		params.put("oa", 0);
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder ;
		
		HttpURLConnection conn;
		URL url = new URL("http://sales.example/Opportunity/Query");
		conn = openPostConnection(url);
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				int code = json.optInt("code");
				result.code = code;
				// totalCount is read even when code is not 1, and falls back to 0 when count is
				// absent.
				result.totalCount = json.optInt("count");
				
				if(code == 1){
					
					JSONArray opportunityJsonArr = json.optJSONArray("list");
					if(opportunityJsonArr != null){
						
						JSONObject opportunityJson;
						
						int size = opportunityJsonArr.length();
						
						ArrayList<OpportunityTO> list = new ArrayList<OpportunityTO>();
						
						// The user map from Global supplies creator names; a creator id with no
						// entry gets an empty name rather than null.
						HashMap<Long,UserVO> userMap = Global.getUsers();
						
						for (int i = 0; i < size; i++) {
							
							opportunityJson = opportunityJsonArr.getJSONObject(i);
							
							// Each item becomes a plain insert with no delete of older rows first,
							// so this download only ever adds to the local table.
							builder = ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI);
							
							long remoteId = opportunityJson.optLong("oi");
							long companyRemoteId = opportunityJson.optLong("ci");
							String companyName = opportunityJson.optString("cn");
							String name = opportunityJson.optString("t");
							String remark = opportunityJson.optString("r");
							long statusRemoteId = opportunityJson.optLong("si");
							// optDouble gives NaN when em is absent, and that value is both stored
							// and returned as is.
							double money = opportunityJson.optDouble("em");
							long balanceDate = opportunityJson.optLong("ed");
							long creatorRemoteId = opportunityJson.optLong("ui");
							
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_COMPANY_REMOTE_ID", companyRemoteId);
							builder.withValue("COL_NAME", name);
							// Stores an empty string rather than null for the remark column.
							builder.withValue("COL_REMARK", remark != null ? remark : "");
							builder.withValue("COL_STATUS_REMOTE_ID", statusRemoteId);
							builder.withValue("COL_MONEY", money);
							builder.withValue("COL_BALANCE_DATE", balanceDate);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);

							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							
							OpportunityTO to = new OpportunityTO();
							to.setCompanyName(companyName);
							to.setMoney(money);
							to.setName(name);
							to.setStatusRemoteId(statusRemoteId);
							
							/**
							 * 状态名称取自本地状态表
							 */
							to.setStatusName(statusNameMap.get(statusRemoteId));
							
							to.setVoRemoteId(remoteId);
							
							UserVO user = userMap.get(creatorRemoteId);
							if(user != null)
								to.setCreatorName(user.getName());
							else
								to.setCreatorName("");
							
							list.add(to);
						}
						
						result.list = list;
						
					}
				}
			}
		}
		
		// Inserts are committed only after all items have been parsed; a JSONException from
		// getJSONObject mid-loop leaves the batch unapplied.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}
	
	/**
	 * 从本地数据库中获取机会状态的名称
	 * @return
	 */
	public HashMap<Long,String> getStatusNameMapFromLocal(){
		
		HashMap<Long,String> result = new HashMap<Long,String>();
		
		// Same remote id to name map that the download methods build inline for status lookup.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI, 
				new String[]{"COL_NAME","COL_REMOTE_ID"}, null, null, null);
		if(c != null){
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				result.put(c.getLong(1), c.getString(0));
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 提交机会
	 * @param token
	 * @param opportunity 机会信息
	 * @param employeRemoteId 员工ID
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO submitOpportunity(String token,OpportunityVO opportunity,long employeRemoteId) throws MalformedURLException{
		
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		
		URL url = new URL("http://sales.example/Opportunity/Save");
		HttpURLConnection conn = openPostConnection(url);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		
		// Name and remark are sent only when StringUtils.isNotEmpty accepts them; the numeric
		// fields are always sent.
		if(StringUtils.isNotEmpty(opportunity.name))
			params.put("t", opportunity.name);
		
		if(StringUtils.isNotEmpty(opportunity.remark))
			params.put("r", opportunity.remark);
		
		
		params.put("ed", opportunity.balanceDate);
		params.put("em", opportunity.money);
		params.put("si", opportunity.statusRemoteId);
		// oi carries the opportunity's remote id, letting the server tell an existing opportunity
		// from a new one; the local table is not changed here.
		params.put("oi", opportunity.remoteId);
		params.put("ci", opportunity.companyRemoteId);
		params.put("ei", employeRemoteId);
		
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
				// objectId takes the server's oi, so the caller can learn the remote id assigned
				// to a saved opportunity.
				result.objectId = json.optLong("oi");
				
			}
		}
		
		return result;
	}
	
	/**
	 * 提交机会状态
	 * @param token
	 * @param opportunity 机会信息
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO submitOpportunityStatus(String token,OpportunityVO opportunity) throws MalformedURLException{
		
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		
		URL url = new URL("http://sales.example/Opportunity/SetStatus");
		HttpURLConnection conn = openPostConnection(url);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		// Only status, remote id and balance date are sent; the local row is left for the caller
		// to update.
		params.put("si", opportunity.statusRemoteId);
		params.put("oi", opportunity.remoteId);
		params.put("ed", opportunity.balanceDate);
		
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
				
			}
		}
		
		return result;
	}
	
	/**
	 * 删除机会
	 * @param token
	 * @param opportunity 机会ID
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO delOpportunity(String token,Long opportunity) throws MalformedURLException{
		
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		
		URL url = new URL("http://sales.example/Opportunity/Delete");
		HttpURLConnection conn = openPostConnection(url);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		// A boxed Long goes into the params as is; no local row is removed by this method.
		params.put("oi", opportunity);
		
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
				
			}
		}
		
		return result;
	}
	
	/**
	 * 下载客户自己的机会
	 * @param token
	 * @param company 客户信息
	 * @param page 页码
	 * @return
	 * @throws JSONException
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 * @throws MalformedURLException
	 */
	public ResponseListResultTO<OpportunityTO> downloadCompanyExistOpportunitys(String token,CompanyVO company,long page) throws JSONException, RemoteException, OperationApplicationException, MalformedURLException{
		
		ResponseListResultTO<OpportunityTO> result = new ResponseListResultTO<OpportunityTO>();
		
		HashMap<Long,String> statusNameMap = new HashMap<Long,String>();
		
		// Same status-name preload as the underline download, repeated because each download
		// builds its own map.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI, 
				new String[]{"COL_NAME","COL_REMOTE_ID"}, null, null, null);
		if(c != null){
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				statusNameMap.put(c.getLong(1), c.getString(0));
				
				c.moveToNext();
			}
			c.close();
		}
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		// Filters by the company's creator and remote id instead of a status; pi still carries the
		// requested page.
		params.put("m", -1);
		params.put("ps", 16);
		params.put("pi", page);
		params.put("ui", company.creatorRemoteId);
		params.put("ci", company.remoteId);
		params.put("ob", "add_time");
		params.put("oa", 0);
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder ;
		
		HttpURLConnection conn;
		URL url = new URL("http://sales.example/Opportunity/Query");
		conn = openPostConnection(url);
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				int code = json.optInt("code");
				result.code = code;
				result.totalCount = json.optInt("count");
				
				if(code == 1){
					
					JSONArray opportunityJsonArr = json.optJSONArray("list");
					if(opportunityJsonArr != null){
						
						JSONObject opportunityJson;
						
						int size = opportunityJsonArr.length();
						
						ArrayList<OpportunityTO> list = new ArrayList<OpportunityTO>();
						
						HashMap<Long,UserVO> userMap = Global.getUsers();
						
						for (int i = 0; i < size; i++) {
							
							opportunityJson = opportunityJsonArr.getJSONObject(i);
							
							builder = ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI);
							
							long remoteId = opportunityJson.optLong("oi");
							String companyName = opportunityJson.optString("cn");
							String name = opportunityJson.optString("t");
							String remark = opportunityJson.optString("r");
							long statusRemoteId = opportunityJson.optLong("si");
							double money = opportunityJson.optDouble("em");
							long balanceDate = opportunityJson.optLong("ed");
							long creatorRemoteId = opportunityJson.optLong("ui");
							
							builder.withValue("COL_REMOTE_ID", remoteId);
							// The company id stored locally comes from the company argument, not
							// from the JSON, so every inserted row belongs to that company.
							builder.withValue("COL_COMPANY_REMOTE_ID", company.remoteId);
							builder.withValue("COL_NAME", name);
							builder.withValue("COL_REMARK", remark != null ? remark : "");
							builder.withValue("COL_STATUS_REMOTE_ID", statusRemoteId);
							builder.withValue("COL_MONEY", money);
							builder.withValue("COL_BALANCE_DATE", balanceDate);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);

							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							
							OpportunityTO to = new OpportunityTO();
							to.setCompanyName(companyName);
							to.setMoney(money);
							to.setName(name);
							to.setStatusRemoteId(statusRemoteId);
							
							/**
							 * 状态名称取自本地状态表
							 */
							to.setStatusName(statusNameMap.get(statusRemoteId));
							
							to.setVoRemoteId(remoteId);
							// Only this download sets the balance date on the returned items.
							to.setDate(balanceDate);
							
							UserVO user = userMap.get(creatorRemoteId);
							if(user != null)
								to.setCreatorName(user.getName());
							else
								to.setCreatorName("");
							
							list.add(to);
						}
						
						result.list = list;
						
					}
				}
			}
		}
		
		// Applies all opportunity inserts for the page at once; a failed request leaves an empty
		// batch.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}
	
	/**
	 * 下载员工的关联机会
	 * @param token
	 * @param employe 员工
	 * @param page 页码
	 * @return
	 * @throws JSONException
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 * @throws MalformedURLException
	 */
	public ResponseListResultTO<OpportunityTO> downloadEmployeExistOpportunitys(String token,EmployeVO employe,long page) throws JSONException, RemoteException, OperationApplicationException, MalformedURLException{
		
		ResponseListResultTO<OpportunityTO> result = new ResponseListResultTO<OpportunityTO>();
		
		HashMap<Long,String> statusNameMap = new HashMap<Long,String>();
		
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI, 
				new String[]{"COL_NAME","COL_REMOTE_ID"}, null, null, null);
		if(c != null){
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				statusNameMap.put(c.getLong(1), c.getString(0));
				
				c.moveToNext();
			}
			c.close();
		}
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("m", -1);
		params.put("ps", 16);
		params.put("pi", page);
		// Both the employee's creator id and the employee's own remote id are sent, narrowing the
		// query to that employee.
		params.put("ui", employe.creatorRemoteId);
		params.put("ei", employe.remoteId);
		params.put("ob", "add_time");
		params.put("oa", 0);
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder ;
		
		HttpURLConnection conn;
		URL url = new URL("http://sales.example/Opportunity/Query");
		conn = openPostConnection(url);
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				int code = json.optInt("code");
				result.code = code;
				result.totalCount = json.optInt("count");
				
				if(code == 1){
					
					JSONArray opportunityJsonArr = json.optJSONArray("list");
					if(opportunityJsonArr != null){
						
						JSONObject opportunityJson;
						
						int size = opportunityJsonArr.length();
						
						ArrayList<OpportunityTO> list = new ArrayList<OpportunityTO>();
						
						HashMap<Long,UserVO> userMap = Global.getUsers();
						
						for (int i = 0; i < size; i++) {
							
							opportunityJson = opportunityJsonArr.getJSONObject(i);
							
							builder = ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI);
							
							long remoteId = opportunityJson.optLong("oi");
							String companyName = opportunityJson.optString("cn");
							String name = opportunityJson.optString("t");
							String remark = opportunityJson.optString("r");
							long statusRemoteId = opportunityJson.optLong("si");
							double money = opportunityJson.optDouble("em");
							long balanceDate = opportunityJson.optLong("ed");
							long creatorRemoteId = opportunityJson.optLong("ui");
							
							builder.withValue("COL_REMOTE_ID", remoteId);
							// The company id is taken from the employee, so rows are filed under
							// the employee's company.
							builder.withValue("COL_COMPANY_REMOTE_ID", employe.companyRemoteId);
							builder.withValue("COL_NAME", name);
							builder.withValue("COL_REMARK", remark != null ? remark : "");
							builder.withValue("COL_STATUS_REMOTE_ID", statusRemoteId);
							builder.withValue("COL_MONEY", money);
							builder.withValue("COL_BALANCE_DATE", balanceDate);
							builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);

							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							
							// A second insert per item records the employee–opportunity link, so
							// the batch holds two operations per JSON item;
							// getEmployeRelativeOpportunityFromLocal reads these links back.
							builder = ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI);
							
							builder.withValue("COL_EMPLOYE_REMOTE_ID", employe.remoteId);
							builder.withValue("COL_OPPORTUNITY_REMOTE_ID", remoteId);
							
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							
							OpportunityTO to = new OpportunityTO();
							to.setCompanyName(companyName);
							to.setMoney(money);
							to.setName(name);
							to.setStatusRemoteId(statusRemoteId);
							
							/**
							 * 状态名称取自本地状态表
							 */
							to.setStatusName(statusNameMap.get(statusRemoteId));
							
							to.setVoRemoteId(remoteId);
							
							UserVO user = userMap.get(creatorRemoteId);
							if(user != null)
								to.setCreatorName(user.getName());
							else
								to.setCreatorName("");
							
							list.add(to);
						}
						
						result.list = list;
						
					}
				}
			}
		}
		
		// Both the opportunity rows and their link rows are committed together in one batch.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}
	
	/**
	 * 从数据库中查找客户自己拥有的机会
	 * @param companyRemoteId
	 * @return
	 */
	public ArrayList<OpportunityTO> getCompanyExistOpportunityFromLocal(long companyRemoteId){
		
		ArrayList<OpportunityTO> result = new ArrayList<OpportunityTO>();
		
		// Unlike the other list queries, this projection has no status remote id, so the creator
		// nickname sits at index 6, and no sort order is given.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
				new String[]{"COL_NAME","COL_OPPORTUNITY_ID",
				"COL_REMOTE_ID","COL_MONEY",
				"(select status.COL_NAME from TAB_OPPORTUNITY_STATUS status where opportunity.COL_STATUS_REMOTE_ID = status.COL_REMOTE_ID) status_name",
				"(select company.COL_NAME from TAB_COMPANY company where opportunity.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = opportunity.COL_CREATOR_REMOTE_ID) user_name"
				}, "COL_COMPANY_REMOTE_ID=?", new String[]{String.valueOf(companyRemoteId)}, null);
		if(c != null){
			
			OpportunityTO to;
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				to = new OpportunityTO();
				to.setName(c.getString(0));
				to.setVoId(c.getLong(1));
				to.setVoRemoteId(c.getLong(2));
				to.setMoney(c.getDouble(3));
				to.setStatusName(c.getString(4));
				to.setCompanyName(c.getString(5));
				to.setCreatorName(c.getString(6));
				result.add(to);
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 从本地数据库中查找员工关联的机会
	 * @param employeRemoteId 员工ID
	 * @return
	 */
	public ArrayList<OpportunityTO> getEmployeRelativeOpportunityFromLocal(long employeRemoteId){
		
		ArrayList<OpportunityTO> result = new ArrayList<OpportunityTO>();
		
		// First reads the link table for this employee, then looks up each linked opportunity with
		// its own query.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI, 
				new String[]{"COL_OPPORTUNITY_REMOTE_ID"}, "COL_EMPLOYE_REMOTE_ID=?",
				new String[]{String.valueOf(employeRemoteId)}, null);
		if(c != null){
			
			Cursor innerC;
			long opportunityRemoteId;
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				opportunityRemoteId = c.getLong(0);
				
				// One query per link row; a link whose opportunity row is missing adds nothing,
				// and duplicate links add duplicate items. Index 6 here is the balance date.
				innerC = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
						new String[]{"COL_NAME","COL_OPPORTUNITY_ID",
						"COL_REMOTE_ID","COL_MONEY",
						"(select status.COL_NAME from TAB_OPPORTUNITY_STATUS status where opportunity.COL_STATUS_REMOTE_ID = status.COL_REMOTE_ID) status_name",
						"(select company.COL_NAME from TAB_COMPANY company where opportunity.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name",
						"COL_BALANCE_DATE",
						"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = opportunity.COL_CREATOR_REMOTE_ID) user_name"
						},"COL_REMOTE_ID=?", 
						new String[]{String.valueOf(opportunityRemoteId)}, null);
				if(innerC != null){
					
					OpportunityTO to;
					
					innerC.moveToFirst();
					
					while(!innerC.isAfterLast()){
						
						to = new OpportunityTO();
						to.setName(innerC.getString(0));
						to.setVoId(innerC.getLong(1));
						to.setVoRemoteId(innerC.getLong(2));
						to.setMoney(innerC.getDouble(3));
						to.setStatusName(innerC.getString(4));
						to.setCompanyName(innerC.getString(5));
						// The balance date is copied into the item's date, matching what the
						// company download returns.
						to.setDate(innerC.getLong(6));
						to.setCreatorName(innerC.getString(7));
						
						result.add(to);
						
						innerC.moveToNext();
					}
					innerC.close();
				}
				
				// Results keep the order of the link rows, since no sort is set on either query.
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 从数据库中查找员工企业的其他机会
	 * @param employe 员工
	 * @return
	 */
	public ArrayList<OpportunityTO> getOpportunityFromLocalWithoutRelatived(EmployeVO employe){
		
		ArrayList<OpportunityTO> result = new ArrayList<OpportunityTO>();
		
		// Collects the remote ids linked to this employee so they can be excluded from the
		// company's opportunities.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI, 
				new String[]{"COL_OPPORTUNITY_REMOTE_ID"}, "COL_EMPLOYE_REMOTE_ID=?",
				new String[]{String.valueOf(employe.remoteId)}, null);
		if(c != null){
			
			StringBuilder idBuilder = new StringBuilder();
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				// Each id is written with a leading comma; for links 5 and 9 the builder holds
				// ",5,9".
				idBuilder.append(",").append(c.getLong(0));
				
				c.moveToNext();
			}
			c.close();
			
			// With no links the list stays "0", so the not-in clause remains valid SQL and
			// excludes nothing real.
			String ids = "0";
			
			if(idBuilder.length() > 0){
				// Drops the leading comma: ",5,9" becomes "5,9".
				ids = idBuilder.substring(1);
			}
			
			// ids 仅由数据库读出的数字组成，直接拼入 in 列表
			Cursor innerC = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
					new String[]{"COL_NAME","COL_OPPORTUNITY_ID","COL_REMOTE_ID","COL_MONEY",
					"(select status.COL_NAME from TAB_OPPORTUNITY_STATUS status where opportunity.COL_STATUS_REMOTE_ID = status.COL_REMOTE_ID) status_name",
					"(select company.COL_NAME from TAB_COMPANY company where opportunity.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name",
					"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = opportunity.COL_CREATOR_REMOTE_ID) user_name"
					},"COL_REMOTE_ID not in(" + ids + ") and COL_COMPANY_REMOTE_ID=?",
					new String[]{String.valueOf(employe.companyRemoteId)}, "COL_REMOTE_ID DESC");

			// The result holds the company's opportunities that are not linked to this employee,
			// newest remote id first; creator nickname is at index 6.
			if(innerC != null){
				
				OpportunityTO to;
				
				innerC.moveToFirst();
				
				while(!innerC.isAfterLast()){
					
					to = new OpportunityTO();
					to.setName(innerC.getString(0));
					to.setVoId(innerC.getLong(1));
					to.setVoRemoteId(innerC.getLong(2));
					to.setMoney(innerC.getDouble(3));
					to.setStatusName(innerC.getString(4));
					to.setCompanyName(innerC.getString(5));
					to.setCreatorName(innerC.getString(6));
					
					result.add(to);
					
					innerC.moveToNext();
				}
				innerC.close();
				
				return result;
			}else{
				return result;
			}
		}else{
			return result;
		}
	}
	
	/**
	 * 从远程服务器撤销员工的机会
	 * @param token
	 * @param opportunityRemoteId 机会ID
	 * @param titleTO 员工
	 * @param currentPage 
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSingleResultTO<TitleTO> removeEmployeFromOpportunity(String token,long opportunityRemoteId,TitleTO titleTO,long currentPage) throws MalformedURLException{

		// The TitleTO supplies the employee id and is handed back in result.object, so the caller
		// knows which employee the response concerns.
		ResponseSingleResultTO<TitleTO> result = new ResponseSingleResultTO<TitleTO>();
		
		URL url = new URL("http://sales.example/Opportunity/RemoveEmployee");
		HttpURLConnection conn = openPostConnection(url);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("ei", titleTO.getVoRemoteId());
		params.put("oi", opportunityRemoteId);
		
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				result.code = json.optInt("code");
				
				// The local link row is deleted only after the server confirms with code 1, so a
				// failed call leaves the local links untouched.
				if(result.code == 1){
					
					resolver.delete(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI, "COL_EMPLOYE_REMOTE_ID=? and COL_OPPORTUNITY_REMOTE_ID=?", 
							new String[]{String.valueOf(titleTO.getVoRemoteId()),String.valueOf(opportunityRemoteId)});
				}
				
				result.msg = json.optString("msg");
				// The message and echoed object are set whatever the code, as long as a JSON
				// response arrived.
				result.object = titleTO;
				
			}
		}
		
		return result;
	}
	
	/**
	 * 从远程服务器添加员工到机会
	 * @param token
	 * @param opportunityRemoteId 机会ID
	 * @param eids 员工ID
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO addEmployeFromOpportunity(String token,long opportunityRemoteId,String eids) throws MalformedURLException{

		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		
		URL url = new URL("http://sales.example/Opportunity/AddEmployee");
		HttpURLConnection conn = openPostConnection(url);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		// eids is passed through as one string; the local link table is not updated here, so links
		// appear only after a later employee download.
		params.put("ei",eids);
		params.put("oi", opportunityRemoteId);
		
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
			}
		}
		
		return result;
	}
	
	/**
	 * 从远程服务器删除机会中的员工
	 * @param token
	 * @param opportunityRemoteId 机会ID
	 * @param eid 员工ID
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO removeEmployeFromOpportunity(String token,long opportunityRemoteId,long eid) throws MalformedURLException{

		// Calls the same endpoint as the TitleTO variant but does not delete the local link row,
		// so local links stay as they were.
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		
		URL url = new URL("http://sales.example/Opportunity/RemoveEmployee");
		HttpURLConnection conn = openPostConnection(url);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("ei", eid);
		params.put("oi", opportunityRemoteId);
		
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
			}
		}
		
		return result;
	}
	
	
	/**
	 * 获取不是该创建人创建的机会
	 * @param creatorRemoteId 创建人ID
	 * @return 机会列表
	 */
	public ArrayList<OpportunityTO> getUnderlineOpportunityFromLocalByCreatorRemoteId(long creatorRemoteId){
		
		ArrayList<OpportunityTO> result = new ArrayList<OpportunityTO>();
		
		// Uses <> so rows created by this creator are left out; with no sort given, row order is
		// whatever the provider returns.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
				new String[]{"COL_NAME","COL_OPPORTUNITY_ID",
				"COL_REMOTE_ID","COL_MONEY",
				"(select status.COL_NAME from TAB_OPPORTUNITY_STATUS status where opportunity.COL_STATUS_REMOTE_ID = status.COL_REMOTE_ID) status_name",
				"(select company.COL_NAME from TAB_COMPANY company where opportunity.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name",
				"COL_STATUS_REMOTE_ID",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = opportunity.COL_CREATOR_REMOTE_ID) user_name"
				}, "COL_CREATOR_REMOTE_ID<>?", new String[]{String.valueOf(creatorRemoteId)}, null);
		if(c != null){
			
			OpportunityTO to;
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				to = new OpportunityTO();
				to.setName(c.getString(0));
				to.setVoId(c.getLong(1));
				to.setVoRemoteId(c.getLong(2));
				to.setMoney(c.getDouble(3));
				to.setStatusName(c.getString(4));
				to.setCompanyName(c.getString(5));
				to.setStatusRemoteId(c.getLong(6));
				to.setCreatorName(c.getString(7));
				result.add(to);
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 获取不是该创建人创建的机会
	 * @param creatorRemoteId 创建人ID
	 * @return 机会列表
	 */
	public ArrayList<OpportunityTO> getUnderlineOpportunityTitleFromLocalByCreatorRemoteId(long creatorRemoteId){
		
		ArrayList<OpportunityTO> result = new ArrayList<OpportunityTO>();
		
		// Runs the same query and builds the same items as
		// getUnderlineOpportunityFromLocalByCreatorRemoteId.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI,
				new String[]{"COL_NAME","COL_OPPORTUNITY_ID",
				"COL_REMOTE_ID","COL_MONEY",
				"(select status.COL_NAME from TAB_OPPORTUNITY_STATUS status where opportunity.COL_STATUS_REMOTE_ID = status.COL_REMOTE_ID) status_name",
				"(select company.COL_NAME from TAB_COMPANY company where opportunity.COL_COMPANY_REMOTE_ID = company.COL_REMOTE_ID) company_name",
				"COL_STATUS_REMOTE_ID",
				"(select user.COL_NICKNAME from TAB_USER user where user.COL_REMOTE_ID = opportunity.COL_CREATOR_REMOTE_ID) user_name"
				}, "COL_CREATOR_REMOTE_ID<>?", new String[]{String.valueOf(creatorRemoteId)}, null);
		if(c != null){
			
			OpportunityTO to;
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				to = new OpportunityTO();
				to.setName(c.getString(0));
				to.setVoId(c.getLong(1));
				to.setVoRemoteId(c.getLong(2));
				to.setMoney(c.getDouble(3));
				to.setStatusName(c.getString(4));
				to.setCompanyName(c.getString(5));
				to.setStatusRemoteId(c.getLong(6));
				to.setCreatorName(c.getString(7));
				result.add(to);
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}

	/**
	 * 获取某一年业绩金额情况
	 * @param year 年
	 * @param userRemoteId 用户ID
	 * @return 获取的数据
	 */
	public HashMap<Integer,Double> getPerformanceMap(int year,long userRemoteId){
		
		HashMap<Integer,Double> map = new HashMap<Integer,Double>();
		
		// Month keys run 0 to 11, matching the zero-based month field of GregorianCalendar, with
		// one query per month.
		for (int month = 0; month < 12; month++) {
			
			map.put(month, getPerformanceByDate(year, month, userRemoteId));
			
		}
		
		return map;
	}
	
	/**
	 * 获取某个时间某个用户下的业绩
	 * @param year
	 * @param month
	 * @param userRemoteId
	 * @return
	 */
	public double getPerformanceByDate(int year,int month,long userRemoteId){
		
		double result = 0;
		
		// Begins from the current time; only year, month and day are set below, and
		// CalendarUtils.zeroFromHour then adjusts the remaining fields.
		GregorianCalendar calendar = new GregorianCalendar();
		
		calendar.set(year, month, 1);
		CalendarUtils.zeroFromHour(calendar);
		// Stored balance dates are compared in seconds, so milliseconds are divided by 1000.
		long begin = calendar.getTimeInMillis() / 1000L;
		
		// add rolls the year over as needed: for month 11 the end bound falls in month 0 of the
		// following year.
		calendar.add(GregorianCalendar.MONTH, 1);
		long end = calendar.getTimeInMillis() / 1000L;
		
		// Sums only rows whose status is the one with COL_CODE 2; the range is half-open, so a
		// date equal to the start of the next month counts toward the next month.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI, new String[]{"COL_MONEY"},
				"COL_CREATOR_REMOTE_ID=? and COL_STATUS_REMOTE_ID=(select COL_REMOTE_ID from TAB_OPPORTUNITY_STATUS where COL_CODE=2) and COL_BALANCE_DATE >= ? and COL_BALANCE_DATE<?",
				new String[]{String.valueOf(userRemoteId),String.valueOf(begin),String.valueOf(end)}, null);
		if(c != null){
			
			c.moveToFirst();
			while(!c.isAfterLast()){
				
				// Values are accumulated through Arith.add, row by row; no matching rows leave 0.
				result = Arith.add(result, c.getDouble(0));
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}
	
	/**
	 * 获取某年业绩的总金额
	 * @param year 年
	 * @param userRemoteId 用户ID
	 * @return 
	 */
	public double getMax(int year,long userRemoteId){
		
		double result = 0;
		
		GregorianCalendar calendar = new GregorianCalendar();
		
		// Only year, month, day and milliseconds are set, so hour, minute and second keep their
		// values from the moment the calendar was created, for both bounds.
		calendar.set(year, 0, 1);
		calendar.set(GregorianCalendar.MILLISECOND, 0);
		long begin = calendar.getTimeInMillis() / 1000L;
		
		// The end bound is month 11, day 31 of the same year, at the same time of day as the
		// start.
		calendar.set(GregorianCalendar.MONTH, 11);
		calendar.set(GregorianCalendar.DAY_OF_MONTH, 31);
		long end = calendar.getTimeInMillis() / 1000L;
		
		// SQL sum over no rows still yields one row holding NULL, which is read back as 0; between
		// includes both bounds.
		Cursor c = resolver.query(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI, new String[]{"sum(COL_MONEY)"},
				"COL_CREATOR_REMOTE_ID=? and COL_STATUS_REMOTE_ID=(select COL_REMOTE_ID from TAB_OPPORTUNITY_STATUS where COL_CODE=2) and COL_BALANCE_DATE between ? and ?",
				new String[]{String.valueOf(userRemoteId),String.valueOf(begin),String.valueOf(end)}, null);
		if(c != null){
			
			c.moveToFirst();
			
			while(!c.isAfterLast()){
				
				// The aggregate yields a single row, so the loop sets result once.
				result = c.getDouble(0);
				
				c.moveToNext();
			}
			c.close();
			
			return result;
		}else{
			return result;
		}
	}

	/**
	 * 从远程服务器下载单个机会并存入本地数据库
	 * @param opportunityRemoteId 机会ID
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO downloadOpportunityByRemoteId(long opportunityRemoteId) throws MalformedURLException{	

		ResponseSimpleResultTO response = new ResponseSimpleResultTO();
		
		URL url = new URL("http://sales.example/Opportunity/GetByID");
		HttpURLConnection conn = openPostConnection(url);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		// The token comes from Global rather than from a parameter, unlike the other request
		// methods.
		params.put("token", Global.getToken());
		params.put("oi", opportunityRemoteId);
		
		transParams(conn, params);
		
		if(conn != null){
			
			JSONObject json = getResponse(conn, true);
			
			if(json != null){
				
				response.code = json.optInt("code");
				
				// The local row is written only on code 1; otherwise the server's message is
				// passed back and nothing is stored.
				if(response.code == 1){
					
					JSONObject opportunityJson = json.optJSONObject("data");
					
					ContentValues values = new ContentValues();
					values.put("COL_NAME", opportunityJson.optString("t"));
					values.put("COL_STATUS_REMOTE_ID",opportunityJson.optLong("si"));
					values.put("COL_COMPANY_REMOTE_ID", opportunityJson.optLong("ci"));
					values.put("COL_CREATOR_REMOTE_ID", opportunityJson.optLong("ui"));
					values.put("COL_MONEY", opportunityJson.optDouble("em"));
					values.put("COL_REMARK", opportunityJson.optString("r"));
					values.put("COL_BALANCE_DATE", opportunityJson.optLong("ed"));
					// The remote id stored is the requested one, not a value from the JSON data.
					values.put("COL_REMOTE_ID", opportunityRemoteId);
					
					// A single insert with no prior delete, so whether an existing row with this
					// remote id is kept alongside depends on how the table handles the insert.
					resolver.insert(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI, values);
				} else {
					response.msg = json.optString("msg");
				}
			}
		}
		
		return response;
	}
}
