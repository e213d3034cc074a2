/*
 * Connects the chat server's HTTP endpoints to the app's local content provider. Download methods
 * POST a token plus paging fields and parse JSON replies, where code 1 means success. They then
 * write messages, groups and group-member links in batches of ContentProviderOperation. Local
 * readers query those tables back and fill in names and head images from Global's user map. Type 1
 * rows are one-to-one chats; type 2 rows are group chats keyed by the group remote id. Every
 * method relies on the static resolver set when the singleton is first built, and on
 * Global.getMine and Global.getUsers already being filled.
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
import com.nordenia.nsuperseller.to.ChatTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.to.UserTO;
import com.nordenia.nsuperseller.to.WeixinGroupTO;
import com.nordenia.nsuperseller.to.WeixinTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.MessageVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeixinBiz extends BaseBiz {

	/**
	 * Single shared instance, created lazily by getInstanceWeixinBiz and kept for the life of the
	 * process.
	 */
	private static WeixinBiz biz;
	/**
	 * Static resolver shared by all methods; it is assigned only once, from the context of the
	 * first construction, because the singleton is never rebuilt.
	 */
	private static ContentResolver resolver;

	/**
	 * Returns the same singleton as getInstanceWeixinBiz, typed as BaseBiz for callers that only
	 * need the base API.
	 */
	public static BaseBiz getInstance(Context ctx) {
		return getInstanceWeixinBiz(ctx);
	}

	private WeixinBiz(Context ctx) {
		super(ctx);
		// Later calls to getInstanceWeixinBiz with a different context do not reach this line, so
		// this first context's resolver stays in use.
		resolver = ctx.getContentResolver();
	}

	/**
	 * Synchronized so two threads arriving while biz is still null cannot each construct an
	 * instance and overwrite the shared resolver.
	 */
	public static synchronized WeixinBiz getInstanceWeixinBiz(Context ctx) {
		if (biz == null) {
			biz = new WeixinBiz(ctx);
		}

		return biz;
	}

	/**
	 * Inserts one message row as given; nothing here checks whether a row with the same remote id
	 * already exists.
	 */
	public void saveMessage(MessageVO vo) {
		ContentValues values = new ContentValues();
		values.put("COL_CONTENT", vo.content);
		values.put("COL_ADD_TIME", vo.addTime);
		values.put("COL_RECEIVER_REMOTE_ID", vo.receiverRemoteId);
		values.put("COL_REMOTE_ID", vo.remoteId);
		values.put("COL_SUBMITTER_REMOTE_ID", vo.submitterRemoteId);
		values.put("COL_TYPE", vo.type);

		resolver.insert(NSuperSellerProvider.MESSAGE_CONTENT_URI, values);
	}

	/**
	 * Splits the comma-separated ids and queues one link insert per id. For example, "5,7" with
	 * group 30 yields rows (5,30) and (7,30). An empty string splits to one empty element, so it
	 * still queues one insert.
	 */
	public void addMemberByServer(String userRemoteIds, long groupRemoteId) throws RemoteException, OperationApplicationException {
		String[] userIdArr = userRemoteIds.split(",");
		int size = userIdArr.length;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;

		for (int i = 0; i < size; i++) {
			builder = ContentProviderOperation
					.newInsert(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI);
			builder.withValue("COL_USER_REMOTE_ID", userIdArr[i]);
			builder.withValue("COL_WEIXIN_GROUP_REMOTE_ID",
					groupRemoteId);
			// Allows the provider to yield its batch transaction to other threads after this
			// operation, so long batches do not hold the database the whole time.
			builder.withYieldAllowed(true);

			operationList.add(builder.build());
		}

		// The authority string must match the provider that owns these URIs; a failing operation
		// surfaces as the declared RemoteException or OperationApplicationException.
		resolver.applyBatch("com.nordenia.nsuperseller.provider", operationList);
	}

	/**
	 * Queues one delete per id; each delete needs both the user id and this group id to match, so
	 * the user's links to other groups stay.
	 */
	public void removeMemberByServer(String userRemoteIds, long groupRemoteId) throws RemoteException, OperationApplicationException {
		String[] userIdArr = userRemoteIds.split(",");
		int size = userIdArr.length;
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;

		for (int i = 0; i < size; i++) {
			builder = ContentProviderOperation
					.newDelete(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI);
			builder.withSelection("COL_USER_REMOTE_ID=? and COL_WEIXIN_GROUP_REMOTE_ID=?", new String[]{userIdArr[i], String.valueOf(groupRemoteId)});
			builder.withYieldAllowed(true);

			operationList.add(builder.build());
		}

		resolver.applyBatch("com.nordenia.nsuperseller.provider", operationList);
	}

	/**
	 * The group row is queued first and its member links after it, all applied in a single batch,
	 * so one call writes the whole group.
	 */
	public void createGroupByServer(String createGroupMemberIds, String title,
			long groupRemoteId, long creatorId) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI);
		builder.withValue("COL_CREATOR_REMOTE_ID", creatorId);
		builder.withValue("COL_REMOTE_ID", groupRemoteId);
		builder.withValue("COL_TITLE", title);
		builder.withYieldAllowed(true);

		operationList.add(builder.build());

		String[] userIdArr = createGroupMemberIds.split(",");
		int size = userIdArr.length;

		for (int i = 0; i < size; i++) {
			builder = ContentProviderOperation
					.newInsert(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI);
			builder.withValue("COL_USER_REMOTE_ID", userIdArr[i]);
			builder.withValue("COL_WEIXIN_GROUP_REMOTE_ID",
					groupRemoteId);
			builder.withYieldAllowed(true);

			operationList.add(builder.build());
		}

		resolver.applyBatch("com.nordenia.nsuperseller.provider", operationList);
	}

	/**
	 * Removes the group row and then every member link for that group, so no orphan links are left
	 * for the removed group.
	 */
	public void exitGroupByServer(long groupRemoteId, String exitMemberIds) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newDelete(NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI);
		builder.withSelection("COL_REMOTE_ID=?", new String[]{String.valueOf(groupRemoteId)});
		builder.withYieldAllowed(true);

		operationList.add(builder.build());

		builder = ContentProviderOperation
				.newDelete(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI);
		builder.withSelection("COL_WEIXIN_GROUP_REMOTE_ID=?", new String[]{String.valueOf(groupRemoteId)});
		builder.withYieldAllowed(true);

		operationList.add(builder.build());
		
		resolver.applyBatch("com.nordenia.nsuperseller.provider", operationList);
	}

	/**
	 * Updates the title in place by group remote id; if no row matches, nothing changes.
	 */
	public void updateGroupTitleByServer(long updateGroupRemoteId,
			String groupTitle) {
		ContentValues values=new ContentValues();
		values.put("COL_TITLE", groupTitle);
		resolver.update(NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI, values, "COL_REMOTE_ID=?", new String[]{String.valueOf(updateGroupRemoteId)});
	}

	/**
	 * 下载自己相关的群组和最新微信
	 * */
	public ResponseListResultTO<WeixinTO> downloadRecentByReceiver(String token, Long time) throws MalformedURLException, RemoteException, OperationApplicationException, JSONException{
		//获取群聊
		HashMap<String, Object> params=new HashMap<String, Object>();
		
		// The same params map, holding only the token, is sent to both endpoints below.
		params.put("token", token);
		
		// Filled by the first request so the second loop can name group conversations without
		// querying the database. If the group request fails, both maps stay empty and group
		// entries get null names.
		HashMap<Long, String> groupNameMap=new HashMap<Long, String>();
		HashMap<Long, ArrayList<Long>> groupMemberRemoteIdMap=new HashMap<Long, ArrayList<Long>>();
		
		URL url=new URL("http://server.example/Message/GetGroup");
		// The second argument to getResponse is true in every call in this class.
		HttpURLConnection conn=openPostConnection(url);
		transParams(conn, params);

		ArrayList<ContentProviderOperation> operationList;
		
		int i;
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				int code=json.optInt("code");
				
				if(code==1){
					JSONArray weixinGroupArr=json.optJSONArray("groups");
					
					if(weixinGroupArr!=null){
						operationList=new ArrayList<ContentProviderOperation>();
						// Starts the batch with a delete of every group row, so the local group
						// table ends up matching exactly what the server returned.
						ContentProviderOperation.Builder builder=ContentProviderOperation.newDelete(NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI);
						builder.withYieldAllowed(true);
						
						//清表
						operationList.add(builder.build());
						
						JSONObject weixinGroupJson;
						
						
						int size=weixinGroupArr.length();
						JSONArray userRemoteIdArr;
						
						long groupRemoteId=0;
						
						// For each group, the loop queues an insert of the group row, a delete of
						// its old member links, and inserts of its current members.
						for(i=0;i<size;i++){
							ArrayList<Long> userRemoteIdList=new ArrayList<Long>();
							weixinGroupJson=weixinGroupArr.getJSONObject(i);
							groupRemoteId=weixinGroupJson.optLong("gi");
							
							String title=weixinGroupJson.optString("t");
							long creatorRemoteId=weixinGroupJson.optLong("ci");
							// Holds the group's member ids; the loop below reads its length, so
							// each group object is expected to carry this array.
							userRemoteIdArr=weixinGroupJson.optJSONArray("us");
							
							int memberSize=userRemoteIdArr.length();
							
							for(int j=0;j<memberSize;j++){
								// optLong gives 0 for an entry that cannot be read as a number.
								userRemoteIdList.add(userRemoteIdArr.optLong(j));
							}
							
							groupNameMap.put(groupRemoteId, title);
							groupMemberRemoteIdMap.put(groupRemoteId, userRemoteIdList);
							
							ContentProviderOperation.Builder builder2=ContentProviderOperation.newInsert(NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI);
							builder2.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);
							builder2.withValue("COL_REMOTE_ID", groupRemoteId);
							builder2.withValue("COL_TITLE", title);
							builder2.withYieldAllowed(true);
							
							operationList.add(builder2.build());
						
							// Member links are cleared per group rather than wholesale, so links
							// for groups the server no longer lists are not removed by this batch.
							builder=ContentProviderOperation.newDelete(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI);
							builder.withSelection("COL_WEIXIN_GROUP_REMOTE_ID=?", new String[]{String.valueOf(groupRemoteId)});
							builder.withYieldAllowed(true);
							
							operationList.add(builder.build());
							
							for(Long userRemoteId:userRemoteIdList){
								builder2=ContentProviderOperation.newInsert(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI);
								builder2.withValue("COL_USER_REMOTE_ID", userRemoteId);
								builder2.withValue("COL_WEIXIN_GROUP_REMOTE_ID", groupRemoteId);
								builder2.withYieldAllowed(true);
								
								operationList.add(builder2.build());
							}
						}
						
						// Applied only when the group list came back; a failed group request
						// leaves the local group tables untouched.
						resolver.applyBatch("com.nordenia.nsuperseller.provider", operationList);
					}
				}
			}
		}
		
		//获取最新微信
		URL url1=new URL("http://server.example/Message/GetRecent");
		// Fetches the recent messages; the group maps built above are used to label group entries.
		conn=openPostConnection(url1);
		transParams(conn, params);
		
		// Resolved before the request; the loop uses it to decide which side of a personal message
		// is the other user.
		long mineRemoteId=Global.getMine().remoteId;
		HashMap<Long, UserVO> users=Global.getUsers();
		
		ResponseListResultTO<WeixinTO> result=new ResponseListResultTO<WeixinTO>();
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				int code=json.optInt("code");
				// code stays at its default when the connection or JSON is missing; it is set here
				// only once a reply was parsed.
				result.code=code;
				
				if(code==1){
					JSONArray recentWeixinArr=json.optJSONArray("list");
					
					if(recentWeixinArr!=null){
						ArrayList<WeixinTO> list=new ArrayList<WeixinTO>();
						operationList=new ArrayList<ContentProviderOperation>();
						
						int size=recentWeixinArr.length();
						
						JSONObject weixinJson;
						
						String content;
						long addTime;
						long receiverRemoteId;
						int type;
						long remoteId;
						long submitterRemoteId;
						
						
						for(i=0;i<size;i++){
							weixinJson=recentWeixinArr.getJSONObject(i);
							
							content=weixinJson.optString("c");
							addTime=weixinJson.optLong("at");
							receiverRemoteId=weixinJson.optLong("ti");
							remoteId=weixinJson.optLong("mi");
							submitterRemoteId=weixinJson.optLong("ui");
							type=weixinJson.optInt("t");
							
							WeixinTO to=new WeixinTO();
							to.setContent(content);
							
							// Every type other than 1 is handled as a group message, keyed by the
							// receiver id, which is the group remote id.
							if(type!=1){
								to.setName(groupNameMap.get(receiverRemoteId));
								
								ArrayList<Long> members=groupMemberRemoteIdMap.get(receiverRemoteId);
								// A group missing from the first download gets an empty member
								// list, so no head name is chosen.
								if(members==null) members=new ArrayList<Long>();
								
								UserVO user;
								
								// Takes the first member who is known locally and has a non-empty
								// head name. For example, with members [3, 8], where user 3 has an
								// empty head name and user 8 has one, user 8's head name is used.
								for(Long userRemoteId:members){
									user=users.get(userRemoteId);
									
									if(user!=null&&StringUtils.isNotEmpty(user.headName)){
										to.setHeadName(user.headName);
										break;
									}
								}
								
								to.setVoRemoteId(receiverRemoteId);
							}else{
								UserVO targetUser;
								
								if(mineRemoteId==receiverRemoteId){
									targetUser=users.get(submitterRemoteId);
								}else{
									targetUser=users.get(receiverRemoteId);
								}
								
								to.setHeadName(targetUser.headName);
								to.setName(targetUser.getName());
								to.setVoRemoteId(targetUser.remoteId);
							}
							
							to.setTime(addTime);
							to.setType(type);
							
							list.add(to);
							
							// Every downloaded message is queued for insert; existing message rows
							// are not deleted first.
							ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(NSuperSellerProvider.MESSAGE_CONTENT_URI);
							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_RECEIVER_REMOTE_ID", receiverRemoteId);
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_SUBMITTER_REMOTE_ID", submitterRemoteId);
							builder.withValue("COL_TYPE", type);
							builder.withYieldAllowed(true);
							
							operationList.add(builder.build());
						}
						
						// The message batch is applied only on this success path, and result.list
						// is set only here, so it is not set when the reply is missing or code is
						// not 1.
						resolver.applyBatch("com.nordenia.nsuperseller.provider", operationList);
						
						result.list=list;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Builds one entry per stored message row, newest first. Rows are not grouped by conversation
	 * here.
	 */
	public ArrayList<WeixinTO> getWeixinsFromLocal() {
		ArrayList<WeixinTO> result = new ArrayList<WeixinTO>();

		Cursor c = resolver.query(
				NSuperSellerProvider.MESSAGE_CONTENT_URI, null, null, null,
				"COL_ADD_TIME DESC");

		if (c != null) {
			// On an empty cursor, moveToFirst leaves the position after the last row, so the loop
			// body never runs.
			c.moveToFirst();

			while (!c.isAfterLast()) {
				WeixinTO to = new WeixinTO();
				to.setContent(c.getString(c
						.getColumnIndex("COL_CONTENT")));
				
				int type=c.getInt(c.getColumnIndex("COL_TYPE"));
				// 个人聊天的对方：我收到的消息是发送人，我发的是接收人
				long targetRemoteId=c.getLong(c.getColumnIndex("COL_RECEIVER_REMOTE_ID"));
				if(type==1&&targetRemoteId==Global.getMine().remoteId){
					targetRemoteId=c.getLong(c.getColumnIndex("COL_SUBMITTER_REMOTE_ID"));
				}
				String headName="";
				String name="";
				
				// For group rows, looks up all member links of the group and joins their head
				// names and names with commas.
				if(type==2){
					long groupRemoteId = c.getLong(c.getColumnIndex("COL_RECEIVER_REMOTE_ID"));
					StringBuilder headNameBuilder=new StringBuilder();
					StringBuilder nameBuilder=new StringBuilder();
					// Projects only the user id column, so getLong(0) below reads it.
					Cursor innerC=resolver.query(NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI,
							new String[]{"COL_USER_REMOTE_ID"},
							"COL_WEIXIN_GROUP_REMOTE_ID=?",
							new String[]{String.valueOf(groupRemoteId)}, null);
					
					if(innerC!=null){
						innerC.moveToFirst();
						UserVO user;
						long userRemoteId;
						
						while(!innerC.isAfterLast()){
							userRemoteId=innerC.getLong(0);
							user=Global.getUsers().get(userRemoteId);
							headNameBuilder.append(",").append(user.headName);
							nameBuilder.append(",").append(user.getName());
							
							innerC.moveToNext();
						}
						
						innerC.close();
					}
					
					if(headNameBuilder.length()>0){
						// Each append adds a leading comma, so the first character is dropped. For
						// example, members with names "a" and "b" give ",a,b", then "a,b".
						headName=headNameBuilder.substring(1);
					}
					
					if(nameBuilder.length()>0){
						name=nameBuilder.substring(1);
					}
				}else if(type==1){
					long userRemoteId = targetRemoteId;
					UserVO user=Global.getUsers().get(userRemoteId);
					headName=user.headName;
					name=user.getName();
				}
				
				to.setHeadName(headName);
				to.setName(name);
				to.setTime(c.getLong(c.getColumnIndex("COL_ADD_TIME")));
				// voId carries the local row id, while voRemoteId below carries the other user or
				// the group.
				to.setVoId(c.getLong(c.getColumnIndex("COL_MESSAGE_ID")));
				to.setVoRemoteId(targetRemoteId);
				to.setType(type);
				
				result.add(to);

				c.moveToNext();
			}

			c.close();
		}

		return result;
	}

	/**
	 * Lists every local group; the column indexes 0 and 1 follow the projection order, title then
	 * remote id.
	 */
	public ArrayList<WeixinGroupTO> getAllWeiXinGroupFromLocal() {
		ArrayList<WeixinGroupTO> result = new ArrayList<WeixinGroupTO>();

		Cursor c = resolver.query(
				NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI, new String[] {
						"COL_TITLE",
						"COL_REMOTE_ID" }, null, null, null);
		
		if (c != null) {
			// An empty table leaves the cursor past the end, so an empty list is returned.
			c.moveToFirst();

			while (!c.isAfterLast()) {
				WeixinGroupTO to = new WeixinGroupTO();
				to.setTitleName(c.getString(0));
				to.setVoRemoteId(c.getLong(1));

				result.add(to);

				c.moveToNext();
			}

			c.close();
		}

		return result;
	}

	public ResponseSingleResultTO<WeixinGroupTO> createGroup(String token,
			ArrayList<UserTO> userList) throws MalformedURLException {
		ResponseSingleResultTO<WeixinGroupTO> result = new ResponseSingleResultTO<WeixinGroupTO>();
		UserVO mine = Global.getMine();
		// The id list and the title both start with my own entry, then add one per selected user.
		// With my id 10 and users 4 and 7, user_ids is "10,4,7", and the title is my name followed
		// by their nicknames, comma-separated.
		StringBuilder userRemoteIdBuilder = new StringBuilder(
				String.valueOf(mine.remoteId));
		StringBuilder titleBuilder = new StringBuilder(mine.getName());
		int size = userList.size();
		HashMap<Long, UserVO> userMap = Global.getUsers();

		for (int i = 0; i < size; i++) {
			UserTO to = userList.get(i);
			userRemoteIdBuilder.append(",").append(to.getVoRemoteId());
			// The title uses each selected user's nickname from Global's map, while my own part of
			// the title uses getName.
			titleBuilder.append(",").append(
					userMap.get(to.getVoRemoteId()).nickname);
		}

		URL url = new URL("http://server.example/Message/CreateGroup");
		HttpURLConnection conn = openPostConnection(url);
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("token", token);
		params.put("user_ids", userRemoteIdBuilder.toString());
		params.put("title", titleBuilder.toString());

		transParams(conn, params);

		if (conn != null) {
			JSONObject json = getResponse(conn, true);

			if (json != null) {
				WeixinGroupTO to = null;
				int code = json.optInt("code");

				if (code == 1) {
					to = new WeixinGroupTO();

					to.setVoRemoteId(json.optLong("group_id"));

					// On success, writes the group row with me as creator and the title built
					// locally, using the group id the server returned.
					ContentValues values = new ContentValues();
					values.put("COL_CREATOR_REMOTE_ID", Global
							.getMine().remoteId);
					values.put("COL_REMOTE_ID", to.getVoRemoteId());
					values.put("COL_TITLE", titleBuilder.toString());
					resolver.insert(
							NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI,
							values);

					// Link rows are inserted only for the selected users; this loop adds no link
					// for my own id.
					for (UserTO userTO : userList) {
						// Reuses one ContentValues object, so it is cleared before each link to
						// drop the group columns set above.
						values.clear();
						values.put("COL_USER_REMOTE_ID",
								userTO.getVoRemoteId());
						values.put("COL_WEIXIN_GROUP_REMOTE_ID",
								to.getVoRemoteId());
						resolver.insert(
								NSuperSellerProvider.WEIXIN_GROUP_USER_RELATIVE_CONTENT_URI,
								values);
					}
				}

				result.code = json.optInt("code");
				result.msg = json.optString("msg");
				// object stays null unless code is 1; code and msg are copied whenever a reply was
				// parsed.
				result.object = to;
			}
		}

		return result;
	}

	/**
	 * If several rows match, the loop keeps the last one; it returns null when none match or the
	 * query gives no cursor.
	 */
	public WeixinGroupTO getWeixinGroupTOByRemoteId(long weixinGroupRemoteId) {
		WeixinGroupTO result = null;

		Cursor c = resolver.query(
				NSuperSellerProvider.WEIXIN_GROUP_CONTENT_URI, new String[] {
						"COL_TITLE",
						"COL_REMOTE_ID" }, "COL_REMOTE_ID=?",
				new String[] { String.valueOf(weixinGroupRemoteId) },
				null);
		
		if (c != null) {
			c.moveToFirst();

			while (!c.isAfterLast()) {
				result = new WeixinGroupTO();
				result.setTitleName(c.getString(0));
				result.setVoRemoteId(c.getLong(1));

				c.moveToNext();
			}

			c.close();
		}

		return result;
	}

	/**
	 * The max() aggregate makes the query return a single row, whose only column is read by index
	 * 0.
	 */
	public long getLastMessageTimeByGroupRemoteId(long weixinGroupRemoteId) {
		long result = 0;
		Cursor c = resolver.query(
				NSuperSellerProvider.MESSAGE_CONTENT_URI, new String[] {
						" max(COL_ADD_TIME) " },
				"COL_RECEIVER_REMOTE_ID=? and COL_TYPE=?", new String[] {
						String.valueOf(weixinGroupRemoteId),
						String.valueOf(2) }, null);
		
		if (c != null) {
			c.moveToFirst();
			
			// result stays 0 only if the cursor has no rows.
			if (c.getCount() > 0) {
				result = c.getLong(0);
			}

			c.close();
		}

		return result;
	}
	
	/**
	 * Same aggregate query as the group variant, but selected on the receiver or submitter id with
	 * type 1.
	 */
	public long getLastMessageTimeByUserRemoteId(long userRemoteId) {
		long result = 0;
		Cursor c = resolver.query(
				NSuperSellerProvider.MESSAGE_CONTENT_URI, new String[] {
						" max(COL_ADD_TIME) " },
				"COL_RECEIVER_REMOTE_ID=? or COL_SUBMITTER_REMOTE_ID=? and COL_TYPE=?", new String[] {
						String.valueOf(userRemoteId),
						String.valueOf(userRemoteId),
						String.valueOf(1) }, null);
		
		if (c != null) {
			c.moveToFirst();
			
			if (c.getCount() > 0) {
				result = c.getLong(0);
			}

			c.close();
		}

		return result;
	}

	/**
	 * Fetches one page of group messages (type 2, 16 per page) for the group and stores them
	 * locally. The time is sent as the negation of lastTime.
	 */
	public ResponseSimpleResultTO downloadWeixinByTime(String token,WeixinGroupTO groupTO, long lastTime, int page) throws RemoteException, OperationApplicationException, JSONException, MalformedURLException {
		ResponseSimpleResultTO result=new ResponseSimpleResultTO();
		HashMap<String, Object> params=new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("time", -lastTime);
		params.put("type", 2);
		params.put("target", groupTO.getVoRemoteId());
		params.put("page", page);
		params.put("page_size", 16);
		
		// Created before the request so the applyBatch at the end always has a list, even if
		// empty.
		ArrayList<ContentProviderOperation> operationList=new ArrayList<ContentProviderOperation>();
		URL url=new URL("http://server.example/Message/Get");
		HttpURLConnection conn = openPostConnection(url);
		
		transParams(conn, params);
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				int code=json.optInt("code");
				result.code=code;
				result.msg=json.optString("msg");
				
				if(code==1){
					JSONArray messageJsonArr=json.optJSONArray("messages");
					if(messageJsonArr!=null){
						int size=messageJsonArr.length();
						JSONObject messageJson;
						
						for(int i=0;i<size;i++){
							messageJson=messageJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(NSuperSellerProvider.MESSAGE_CONTENT_URI);
							
							long remoteId=messageJson.optLong("mi");
							long receiverRemoteId=messageJson.optLong("ti");
							int type=messageJson.optInt("t");
							long submiterRemoteId=messageJson.optLong("ui");
							String content=messageJson.optString("c");
							long addTime=messageJson.optLong("at");
							
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_RECEIVER_REMOTE_ID", receiverRemoteId);
							builder.withValue("COL_TYPE", type);
							builder.withValue("COL_SUBMITTER_REMOTE_ID", submiterRemoteId);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_ADD_TIME", addTime);
							
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
						}
					}
				}
			}
		}
		
		// Runs even when the request failed or code was not 1; the batch is then empty and writes
		// nothing.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}

	/**
	 * Same request and storage as downloadWeixinByTime for a group, but it also returns the page
	 * as chat items, plus the server's total count.
	 */
	public ResponseListResultTO<ChatTO> downloadMoreWeixinByTime(String token,
			WeixinGroupTO groupTO, long lastTime, int page) throws RemoteException,
			OperationApplicationException, JSONException,
			MalformedURLException {
		ResponseListResultTO<ChatTO> result=new ResponseListResultTO<ChatTO>();
		HashMap<String, Object> params=new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("time", -lastTime);
		params.put("type", 2);
		params.put("target", groupTO.getVoRemoteId());
		params.put("page", page);
		params.put("page_size", 16);
		
		ArrayList<ContentProviderOperation> operationList=new ArrayList<ContentProviderOperation>();
		
		long mineRemoteId=Global.getMine().remoteId;
		HashMap<Long, UserVO> users=Global.getUsers();
		
		URL url=new URL("http://server.example/Message/Get");
		HttpURLConnection conn = openPostConnection(url);
		
		transParams(conn, params);
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				int code=json.optInt("code");
				result.code=code;
				result.msg=json.optString("msg");
				
				if(code==1){
					JSONArray messageJsonArr=json.optJSONArray("messages");
					if(messageJsonArr!=null){
						int size=messageJsonArr.length();
						JSONObject messageJson;
						
						ArrayList<ChatTO> list=new ArrayList<ChatTO>();
						
						for(int i=0;i<size;i++){
							messageJson=messageJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(NSuperSellerProvider.MESSAGE_CONTENT_URI);
							
							long remoteId=messageJson.optLong("mi");
							long receiverRemoteId=messageJson.optLong("ti");
							int type=messageJson.optInt("t");
							long submiterRemoteId=messageJson.optLong("ui");
							String content=messageJson.optString("c");
							long addTime=messageJson.optLong("at");
							
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_RECEIVER_REMOTE_ID", receiverRemoteId);
							builder.withValue("COL_TYPE", type);
							builder.withValue("COL_SUBMITTER_REMOTE_ID", submiterRemoteId);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_ADD_TIME", addTime);
							
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							
							// If building a chat item throws, for example when the other user is
							// not in Global's map, that message is left out of the returned list.
							// Its insert stays queued and is still stored.
							try{
								ChatTO to=new ChatTO();
								to.setTime(addTime);
								UserVO targetUser;
								
								if(mineRemoteId==receiverRemoteId){
									targetUser=users.get(submiterRemoteId);
								}else{
									targetUser=users.get(receiverRemoteId);
								}
								
								to.setHeadName(targetUser.headName);
								to.setName(targetUser.getName());
								to.setReceiverRemoteId(receiverRemoteId);
								to.setSenderRemoteId(submiterRemoteId);
								to.setContent(content);
								
								list.add(to);
							}catch(Exception e){
							}
						}
						
						result.list=list;
						// totalCount is read from "count"; optInt gives 0 if the field is absent.
						result.totalCount=json.optInt("count");
					}
				}
			}
		}
		
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}
	
	/**
	 * Personal-chat version: sends type 1 with the user's remote id as target, and stores the page
	 * just like the group variant.
	 */
	public ResponseSimpleResultTO downloadWeixinByTime(String token,
			UserVO user, long lastTime, int page) throws RemoteException,
			OperationApplicationException, JSONException, MalformedURLException {
		ResponseSimpleResultTO result=new ResponseSimpleResultTO();
		HashMap<String, Object> params=new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("time", -lastTime);
		params.put("type", 1);
		params.put("target", user.remoteId);
		params.put("page", page);
		params.put("page_size", 16);
		
		ArrayList<ContentProviderOperation> operationList=new ArrayList<ContentProviderOperation>();
		
		URL url=new URL("http://server.example/Message/Get");
		HttpURLConnection conn = openPostConnection(url);
		
		transParams(conn, params);
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				int code=json.optInt("code");
				result.code=code;
				result.msg=json.optString("msg");
				
				if(code==1){
					JSONArray messageJsonArr=json.optJSONArray("messages");
					if(messageJsonArr!=null){
						int size=messageJsonArr.length();
						JSONObject messageJson;
						
						for(int i=0;i<size;i++){
							messageJson=messageJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(NSuperSellerProvider.MESSAGE_CONTENT_URI);
							
							long remoteId=messageJson.optLong("mi");
							long receiverRemoteId=messageJson.optLong("ti");
							int type=messageJson.optInt("t");
							long submiterRemoteId=messageJson.optLong("ui");
							String content=messageJson.optString("c");
							long addTime=messageJson.optLong("at");
							
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_RECEIVER_REMOTE_ID", receiverRemoteId);
							builder.withValue("COL_TYPE", type);
							builder.withValue("COL_SUBMITTER_REMOTE_ID", submiterRemoteId);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_ADD_TIME", addTime);
							
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
						}
					}
				}
			}
		}
		
		// Like the group variant, it always applies the batch, which is empty when the request did
		// not succeed.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}
	
	/**
	 * Personal-chat version of downloadMoreWeixinByTime. It returns chat items built from the same
	 * message fields and stores every message of the page.
	 */
	public ResponseListResultTO<ChatTO> downloadMoreWeixinByTime(String token,
			UserVO user, long lastTime, int page) throws RemoteException,
			OperationApplicationException, JSONException, MalformedURLException {
		ResponseListResultTO<ChatTO> result=new ResponseListResultTO<ChatTO>();
		HashMap<String, Object> params=new HashMap<String,Object>();
		
		params.put("token", token);
		params.put("time", -lastTime);
		params.put("type", 1);
		params.put("target", user.remoteId);
		params.put("page", page);
		params.put("page_size", 16);
		
		ArrayList<ContentProviderOperation> operationList=new ArrayList<ContentProviderOperation>();
		
		long mineRemoteId=Global.getMine().remoteId;
		HashMap<Long, UserVO> users=Global.getUsers();
		
		URL url=new URL("http://server.example/Message/Get");
		HttpURLConnection conn = openPostConnection(url);
		
		transParams(conn, params);
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				int code=json.optInt("code");
				result.code=code;
				result.msg=json.optString("msg");
				
				if(code==1){
					JSONArray messageJsonArr=json.optJSONArray("messages");
					if(messageJsonArr!=null){
						int size=messageJsonArr.length();
						JSONObject messageJson;
						
						ArrayList<ChatTO> list=new ArrayList<ChatTO>();
						
						for(int i=0;i<size;i++){
							messageJson=messageJsonArr.getJSONObject(i);
							ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(NSuperSellerProvider.MESSAGE_CONTENT_URI);
							
							long remoteId=messageJson.optLong("mi");
							long receiverRemoteId=messageJson.optLong("ti");
							int type=messageJson.optInt("t");
							long submiterRemoteId=messageJson.optLong("ui");
							String content=messageJson.optString("c");
							long addTime=messageJson.optLong("at");
							
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_RECEIVER_REMOTE_ID", receiverRemoteId);
							builder.withValue("COL_TYPE", type);
							builder.withValue("COL_SUBMITTER_REMOTE_ID", submiterRemoteId);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_ADD_TIME", addTime);
							
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
							
							try{
								ChatTO to=new ChatTO();
								to.setTime(addTime);
								UserVO targetUser;
								
								if(mineRemoteId==receiverRemoteId){
									targetUser=users.get(submiterRemoteId);
								}else{
									targetUser=users.get(receiverRemoteId);
								}
								
								to.setHeadName(targetUser.headName);
								to.setName(targetUser.getName());
								to.setReceiverRemoteId(receiverRemoteId);
								to.setSenderRemoteId(submiterRemoteId);
								to.setContent(content);
								
								list.add(to);
							}catch(Exception e){
							}
						}
						
						// list and totalCount are set only when code is 1 and the messages array
						// is present; otherwise they keep their defaults.
						result.list=list;
						result.totalCount=json.optInt("count");
					}
				}
			}
		}
		
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
		
		return result;
	}
	
	/**
	 * Returns a group's stored messages oldest first. The sender's name and head name come from
	 * Global's user map, keyed by the submitter id.
	 */
	public ArrayList<ChatTO> getChatByGroupRemoteId(Global global,
			long voRemoteId) {
		ArrayList<ChatTO> result=new ArrayList<ChatTO>();
		Cursor c=resolver.query(NSuperSellerProvider.MESSAGE_CONTENT_URI,
								new String[]{
									"COL_ADD_TIME",
									"COL_CONTENT",
									"COL_RECEIVER_REMOTE_ID",
									"COL_REMOTE_ID",
									"COL_SUBMITTER_REMOTE_ID",
									"COL_TYPE"},
								"COL_RECEIVER_REMOTE_ID=? and COL_TYPE=?",
								new String[]{String.valueOf(voRemoteId),String.valueOf(2)},
								"COL_ADD_TIME");
		
		if(c!=null){
			c.moveToFirst();
			HashMap<Long,UserVO> userMap=Global.getUsers();
			
			while(!c.isAfterLast()){
				// The column indexes follow the projection order: 0 time, 1 content, 2 receiver, 4
				// submitter.
				long senderRemoteId=c.getLong(4);
				UserVO user=userMap.get(senderRemoteId);
				
				ChatTO to=new ChatTO();
				to.setTime(c.getLong(0));
				to.setHeadName(user.headName);
				to.setName(user.getName());
				to.setReceiverRemoteId(c.getLong(2));
				to.setSenderRemoteId(senderRemoteId);
				to.setContent(c.getString(1));
				
				result.add(to);
				
				c.moveToNext();
			}
			
			c.close();
		}
		
		return result;
	}
	
	/**
	 * Returns one-to-one messages where the user is either the receiver or the submitter, oldest
	 * first. The parentheses keep both sides of the or under the type 1 test.
	 */
	public ArrayList<ChatTO> getChatByUserRemoteId(Global global, long userRemoteId) {
		ArrayList<ChatTO> result=new ArrayList<ChatTO>();
		Cursor c=resolver.query(NSuperSellerProvider.MESSAGE_CONTENT_URI,
								new String[]{
									"COL_ADD_TIME",
									"COL_CONTENT",
									"COL_RECEIVER_REMOTE_ID",
									"COL_REMOTE_ID",
									"COL_SUBMITTER_REMOTE_ID",
									"COL_TYPE"},
								"(COL_RECEIVER_REMOTE_ID=? or COL_SUBMITTER_REMOTE_ID=?) and COL_TYPE=?",
								new String[]{String.valueOf(userRemoteId),String.valueOf(userRemoteId),String.valueOf(1)},
								"COL_ADD_TIME");
		
		if(c!=null){
			c.moveToFirst();
			HashMap<Long,UserVO> userMap=Global.getUsers();
			
			while(!c.isAfterLast()){
				// The name and head name always come from the sender, so my own messages show my
				// details.
				long senderRemoteId=c.getLong(4);
				UserVO user=userMap.get(senderRemoteId);
				
				ChatTO to=new ChatTO();
				to.setTime(c.getLong(0));
				to.setHeadName(user.headName);
				to.setName(user.getName());
				to.setReceiverRemoteId(c.getLong(2));
				to.setSenderRemoteId(senderRemoteId);
				to.setContent(c.getString(1));
				
				result.add(to);
				
				c.moveToNext();
			}
			
			c.close();
		}
		
		return result;
	}

	/**
	 * Sends a group message (type 2). Only when code is 1 does it store a local copy, stamped with
	 * the server's system_time and message_id, so local order follows the server clock.
	 */
	public ResponseSimpleResultTO submitMessageToGroup(String token,
			String content, WeixinGroupTO weixinGroupTO) throws MalformedURLException {
		ResponseSimpleResultTO result=new ResponseSimpleResultTO();
		URL url=new URL("http://server.example/Message/Send");
		HttpURLConnection conn=openPostConnection(url);
		HashMap<String, Object> params=new HashMap<String, Object>();
		
		params.put("token", token);
		params.put("target", weixinGroupTO.getVoRemoteId());
		params.put("type", 2);
		params.put("content", content);
		
		transParams(conn, params);
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				result.code=json.optInt("code");
				
				if(result.code==1){
					long sysTime=json.optLong("system_time");
					ContentValues values=new ContentValues();
					
					values.put("COL_CONTENT", content);
					values.put("COL_ADD_TIME", sysTime);
					values.put("COL_RECEIVER_REMOTE_ID", weixinGroupTO.getVoRemoteId());
					values.put("COL_REMOTE_ID", json.optLong("message_id"));
					values.put("COL_SUBMITTER_REMOTE_ID", Global.getMine().remoteId);
					values.put("COL_TYPE", 2);
					
					resolver.insert(NSuperSellerProvider.MESSAGE_CONTENT_URI, values);
				}
				
				// msg is copied whether or not the send succeeded; result.code keeps its default
				// if no reply was parsed.
				result.msg=json.optString("msg");
			}
		}
		
		return result;
	}

	/**
	 * Personal version of submitMessageToGroup: the target is the user's remote id, and the local
	 * copy is stored as type 1 with me as submitter.
	 */
	public ResponseSimpleResultTO submitMessageToPersonal(String token,
			String content, UserVO userVO) throws MalformedURLException {
		ResponseSimpleResultTO result=new ResponseSimpleResultTO();
		URL url=new URL("http://server.example/Message/Send");
		HttpURLConnection conn=openPostConnection(url);
		HashMap<String, Object> params=new HashMap<String, Object>();
		
		params.put("token", token);
		params.put("target", userVO.remoteId);
		params.put("type", 1);
		params.put("content", content);
		
		transParams(conn, params);
		
		if(conn!=null){
			JSONObject json=getResponse(conn, true);
			
			if(json!=null){
				result.code=json.optInt("code");
				
				if(result.code==1){
					long sysTime=json.optLong("system_time");
					ContentValues values=new ContentValues();
					
					values.put("COL_CONTENT", content);
					values.put("COL_ADD_TIME", sysTime);
					values.put("COL_RECEIVER_REMOTE_ID", userVO.remoteId);
					values.put("COL_REMOTE_ID", json.optLong("message_id"));
					values.put("COL_SUBMITTER_REMOTE_ID", Global.getMine().remoteId);
					values.put("COL_TYPE", 1);
					
					resolver.insert(NSuperSellerProvider.MESSAGE_CONTENT_URI, values);
				}
				
				result.msg=json.optString("msg");
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes only the stored messages of this group; the group row and its member links stay.
	 */
	public void clearByGroup(WeixinGroupTO weixinGroupTO){
		resolver.delete(NSuperSellerProvider.MESSAGE_CONTENT_URI, "COL_RECEIVER_REMOTE_ID=? and COL_TYPE=?", new String[]{String.valueOf(weixinGroupTO.getVoRemoteId()),String.valueOf(2)});
	}
	
	/**
	 * Deletes type 1 messages sent to or by this user; group messages the user sent are kept.
	 */
	public void clearByUser(UserVO user){
		resolver.delete(NSuperSellerProvider.MESSAGE_CONTENT_URI, "(COL_RECEIVER_REMOTE_ID=? or COL_SUBMITTER_REMOTE_ID=?) and COL_TYPE=?", new String[]{String.valueOf(user.remoteId), String.valueOf(user.remoteId), String.valueOf(1)});
	}

	/**
	 * Empties the whole message table; group and member-link tables are not touched.
	 */
	public void clear() {
		resolver.delete(NSuperSellerProvider.MESSAGE_CONTENT_URI, null, null);
	}

}
