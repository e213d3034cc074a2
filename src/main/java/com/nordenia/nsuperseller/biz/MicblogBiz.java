/*
 * Keeps a local content-provider cache of micblog posts and their replies in step with a remote
 * service, and reads that cache back into transfer objects for display. Download methods post a
 * token with paging or parent-id parameters through the inherited openPostConnection, transParams
 * and getResponse helpers. They then turn the returned JSON list into provider operations applied
 * in one applyBatch call. Submit and delete methods post the same way and return only the server's
 * code and message; delMicblog also removes the local row once the server reports code 1. Local
 * readers query the provider, resolve author names from Global.getUsers(), and split
 * comma-separated photo strings into full and thumbnail URL lists, all through one lazily created
 * singleton and its static ContentResolver.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.MicblogTO;
import com.nordenia.nsuperseller.to.ReplyTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.MicblogReplyVO;
import com.nordenia.nsuperseller.vo.MicblogVO;
import com.nordenia.nsuperseller.vo.UserVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MicblogBiz extends BaseBiz {

	/**
	 * Single shared instance, created on the first call of getInstanceMicblogBiz with whatever
	 * Context is passed then; contexts passed on later calls are ignored.
	 */
	private static MicblogBiz biz;
	/**
	 * Static because it is assigned once in the private constructor and then used by the local
	 * query and delete methods; it always comes from the first Context.
	 */
	private static ContentResolver resolver;

	/**
	 * Returns the same singleton typed as BaseBiz, for callers that work through the base type.
	 */
	public static BaseBiz getInstance(Context ctx) {
		return getInstanceMicblogBiz(ctx);
	}

	private MicblogBiz(Context ctx) {
		super(ctx);
		resolver = ctx.getContentResolver();
	}

	/**
	 * Synchronized so two threads racing on the first call cannot build two instances; every later
	 * call returns the existing one regardless of ctx.
	 */
	public static synchronized MicblogBiz getInstanceMicblogBiz(Context ctx) {
		if (biz == null) {
			biz = new MicblogBiz(ctx);
		}
		return biz;
	}

	/**
	 * Builds display objects for every cached post, newest first by COL_ADD_TIME. Columns are
	 * looked up by name over the full row rather than a fixed projection, and unlike
	 * getMicblogFromLocal this method never sets the reply count.
	 */
	public ArrayList<MicblogTO> getMicBlogsFromLocal() {
		ArrayList<MicblogTO> list = new ArrayList<MicblogTO>();

		Cursor c = resolver.query(NSuperSellerProvider.MICBLOG_CONTENT_URI,
				null, null, null, "COL_ADD_TIME DESC");
		if (null != c) {
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {

				MicblogTO to = new MicblogTO();
				to.setContent(c.getString(c.getColumnIndex("COL_CONTENT")));

				long userRemoteId = c.getLong(c
						.getColumnIndex("COL_USER_REMOTE_ID"));
				// The author is resolved from the in-memory user map keyed by remote id; a missing
				// entry falls back to an empty head name and the deled_user string resource.
				UserVO userVO = Global.getUsers().get(userRemoteId);
				if (null != userVO) {
					to.setHeadName(userVO.thumbHeadName);
					to.setName(userVO.getName());
				} else {
					to.setHeadName("");
					to.setName(this.ctx.getString(R.string.deled_user));
				}

				String photos = c.getString(c.getColumnIndex("COL_PHOTOS"));

				ArrayList<String> photosUrl = new ArrayList<String>();
				ArrayList<String> thumbPhotosUrl = new ArrayList<String>();

				// Photos are stored as one comma-separated string. For "a.jpg,b.jpg" the full list
				// becomes [a.jpg, b.jpg] and the thumbnail list [a.jpg!h160, b.jpg!h160]. A null
				// or empty value leaves both lists empty, and String.split drops trailing empty
				// pieces, so "a.jpg," yields one entry.
				if (StringUtils.isNotEmpty(photos)) {
					String[] photoArr = photos.split(",");
					for (int i = 0, size = photoArr.length; i < size; ++i) {
						photosUrl.add(photoArr[i]);
						thumbPhotosUrl.add(photoArr[i] + "!h160");
					}
				}
				to.setPhotosUrl(photosUrl);
				to.setThumbPhotosUrl(thumbPhotosUrl);
				to.setTime(c.getLong(c.getColumnIndex("COL_ADD_TIME")));
				to.setUserRemoteId(userRemoteId);
				to.setVoRemoteId(c.getLong(c.getColumnIndex("COL_REMOTE_ID")));
				list.add(to);
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * 下载前16条数据
	 * 
	 * @param token
	 * @param lastDownloadTime
	 * @return
	 * @throws MalformedURLException
	 * @throws JSONException
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public ResponseSimpleResultTO downloadMicblog(String token,
			long lastDownloadTime) throws MalformedURLException, JSONException,
			RemoteException, OperationApplicationException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// Requests page 1 with 16 rows per page, the same page size downloadMoreMicblog uses for
		// later pages.
		params.put("pi", 1);
		params.put("ps", 16);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		URL url = new URL("http://home.crm.example/Bbs/Search");
		HttpURLConnection conn = openPostConnection(url);

		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");
				result.msg = json.optString("msg");

				// The cache changes only when the code is 1 and a list is present. Any other code,
				// a missing list or a null response leaves operationList empty, so the batch below
				// does nothing and the cached posts remain.
				if (result.code == 1) {
					JSONArray micblogJsonArr = json.optJSONArray("list");
					if (micblogJsonArr != null) {
						int size = micblogJsonArr.length();

						// 删除表中所有的内容
						ContentProviderOperation.Builder builder = ContentProviderOperation
								.newDelete(
										NSuperSellerProvider.MICBLOG_CONTENT_URI);
						builder.withYieldAllowed(true);
						operationList.add(builder.build());

						// The delete is queued first, so within the batch the table is emptied
						// before the fresh page is inserted; reversing the order would wipe the
						// new rows. Missing JSON fields fall back to the opt defaults, 0 or empty
						// string, but a non-object entry makes getJSONObject throw JSONException
						// before anything is applied.
						for (int i = 0; i < size; ++i) {
							JSONObject micblogJson = micblogJsonArr
									.getJSONObject(i);
							builder = ContentProviderOperation
									.newInsert(NSuperSellerProvider.MICBLOG_CONTENT_URI);

							long remoteId = micblogJson.optLong("bi");
							String content = micblogJson.optString("c");
							String photos = micblogJson.optString("p");
							long userRemoteId = micblogJson.optLong("ui");
							long addTime = micblogJson.optLong("at");
							int replyCount = micblogJson.optInt("rc");

							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withValue("COL_REPLY_COUNT", replyCount);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
						}
					}
				}
			}
		}
		// Runs all queued operations in one call against the provider authority and is reached
		// whatever the server returned; a failing operation reaches the caller as
		// OperationApplicationException.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return result;
	}

	/**
	 * 从本地读取微博列表
	 * 
	 * @return
	 */
	public ArrayList<MicblogTO> getMicblogFromLocal() {
		ArrayList<MicblogTO> list = new ArrayList<MicblogTO>();

		// The projection fixes the column positions read below: 0 content, 1 user remote id, 2
		// photos, 3 add time, 4 remote id, 5 reply count. Reordering this array requires changing
		// every index in the loop.
		Cursor c = resolver.query(NSuperSellerProvider.MICBLOG_CONTENT_URI,
				new String[] { "COL_CONTENT", "COL_USER_REMOTE_ID",
						"COL_PHOTOS", "COL_ADD_TIME", "COL_REMOTE_ID",
						"COL_REPLY_COUNT" }, null, null, "COL_ADD_TIME DESC");
		if (null != c) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				UserVO userVO = Global.getUsers().get(c.getLong(1));
				String photos = c.getString(2);

				MicblogTO to = new MicblogTO();
				to.setContent(c.getString(0));

				if (null != userVO) {
					to.setHeadName(userVO.thumbHeadName);
					to.setName(userVO.getName());
				} else {
					to.setHeadName("");
					to.setName(this.ctx.getString(R.string.deled_user));
				}

				ArrayList<String> photosUrl = new ArrayList<String>();
				ArrayList<String> thumbPhotosUrl = new ArrayList<String>();

				if (null != photos && photos.length() > 0) {
					String[] photoUrlArr = photos.split(",");
					for (String photoUrl : photoUrlArr) {
						photosUrl.add(photoUrl);
						thumbPhotosUrl.add(photoUrl + "!h160");
					}
				}
				to.setPhotosUrl(photosUrl);
				to.setThumbPhotosUrl(thumbPhotosUrl);
				to.setReplyCount(c.getInt(5));
				to.setTime(c.getLong(3));
				to.setUserRemoteId(c.getLong(1));
				to.setVoRemoteId(c.getLong(4));
				list.add(to);
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * 上传微博
	 * 
	 * @param token
	 * @param micblogVO
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO submitMicblog(String token,
			MicblogVO micblogVO) throws MalformedURLException {

		ResponseSimpleResultTO result = new ResponseSimpleResultTO();
		URL url = new URL("http://home.crm.example/Bbs/Save");
		HttpURLConnection conn = openPostConnection(url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("c", micblogVO.content);
		// A null photo string is sent as empty rather than omitted, so the p parameter is always
		// present.
		params.put("p", micblogVO.photos == null ? "" : micblogVO.photos);

		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");
				result.msg = json.optString("msg");
			}
		}
		// Code and message come straight from the server; with no connection or no parseable
		// response the result is returned as constructed. Nothing is written locally, so the new
		// post appears in the cache only after the next download.
		return result;
	}

	/**
	 * 获取更多微博，返回16条数据
	 * 
	 * @param token
	 *            授权码
	 * @param page
	 *            页码
	 * @return
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 * @throws MalformedURLException
	 * @throws JSONException
	 */
	public ResponseListResultTO<MicblogTO> downloadMoreMicblog(String token,
			long page) throws RemoteException, OperationApplicationException,
			MalformedURLException, JSONException {
		ResponseListResultTO<MicblogTO> list = new ResponseListResultTO<MicblogTO>();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// The page number comes from the caller. Rows are added to the cache without a preceding
		// delete, unlike downloadMicblog, so the cache grows with each page fetched until the next
		// first-page download clears it.
		params.put("pi", page);
		params.put("ps", 16);

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		URL url = new URL("http://home.crm.example/Bbs/Search");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);

		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				list.code = code;
				// totalCount is taken from the count field and is set even when code is not 1,
				// while list.list stays untouched unless a list arrives with code 1.
				list.totalCount = json.optInt("count");

				if (code == 1) {
					JSONArray micblogJsonArr = json.optJSONArray("list");
					if (micblogJsonArr != null) {
						int size = micblogJsonArr.length();
						ArrayList<MicblogTO> tempList = new ArrayList<MicblogTO>();
						for (int i = 0; i < size; ++i) {
							JSONObject micblogJson = micblogJsonArr
									.getJSONObject(i);
							ContentProviderOperation.Builder builder = ContentProviderOperation
									.newInsert(NSuperSellerProvider.MICBLOG_CONTENT_URI);

							long remoteId = micblogJson.optLong("bi");
							String content = micblogJson.optString("c");
							String photos = micblogJson.optString("p");
							long userRemoteId = micblogJson.optLong("ui");
							long addTime = micblogJson.optLong("at");
							int replyCount = micblogJson.optInt("rc");

							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_PHOTOS", photos);
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withValue("COL_REPLY_COUNT", replyCount);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());

							// Each JSON row is used twice: as a queued insert for the cache and as
							// a MicblogTO returned directly, so the caller gets the page without
							// re-querying. Author fallback and photo splitting follow the same
							// rules as getMicblogFromLocal.
							UserVO user = Global.getUsers().get(userRemoteId);

							MicblogTO to = new MicblogTO();
							to.setContent(content);
							if (null != user) {
								to.setHeadName(user.thumbHeadName);
								to.setName(user.getName());
							} else {
								to.setHeadName("");
								to.setName(this.ctx
										.getString(R.string.deled_user));
							}

							ArrayList<String> photosUrl = new ArrayList<String>();
							ArrayList<String> thumbPhotosUrl = new ArrayList<String>();

							if (null != photos && photos.length() > 0) {
								String[] photoUrlArr = photos.split(",");
								for (String photoUrl : photoUrlArr) {
									photosUrl.add(photoUrl);
									thumbPhotosUrl.add(photoUrl + "!h160");
								}
							}

							to.setPhotosUrl(photosUrl);
							to.setThumbPhotosUrl(thumbPhotosUrl);
							to.setReplyCount(replyCount);
							to.setTime(addTime);
							to.setUserRemoteId(userRemoteId);
							to.setVoRemoteId(remoteId);
							tempList.add(to);
						}
						list.list = tempList;
					}
				}
			}
		}
		// Applied only after the whole loop, so if a JSONException interrupts parsing, none of
		// this page's rows are inserted.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);
		return list;
	}

	/**
	 * 通过远程ID返回微博实体
	 * 
	 * @param micblogRemoteId
	 * @return
	 */
	public MicblogVO getMicblogByRemoteId(long micblogRemoteId) {
		// Returns null when no cached row has this remote id; if several match, the first row the
		// provider returns is used, since no sort order is given.
		MicblogVO micblog = null;
		Cursor c = resolver.query(NSuperSellerProvider.MICBLOG_CONTENT_URI,
				new String[] { "COL_CONTENT", "COL_USER_REMOTE_ID",
						"COL_PHOTOS", "COL_ADD_TIME", "COL_REMOTE_ID",
						"COL_REPLY_COUNT" }, "COL_REMOTE_ID=?",
				new String[] { String.valueOf(micblogRemoteId) }, null);
		if (null != c) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				micblog = new MicblogVO();
				micblog.content = c.getString(0);
				micblog.photos = c.getString(2);
				micblog.replyCount = c.getInt(5);
				micblog.addTime = c.getLong(3);
				micblog.userRemoteId = c.getLong(1);
				micblog.remoteId = c.getLong(4);
			}
			c.close();
		}
		return micblog;
	}

	/**
	 * 删除微博
	 * 
	 * @param token
	 * @param micblogVO
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO delMicblog(String token, MicblogVO micblogVO)
			throws MalformedURLException {
		ResponseSimpleResultTO result = new ResponseSimpleResultTO();

		URL url = new URL("http://home.crm.example/Bbs/Del");
		HttpURLConnection conn = openPostConnection(url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("bi", micblogVO.remoteId);

		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				result.code = json.optInt("code");

				// The local row is removed only after the server confirms with code 1, so a failed
				// request keeps the post cached; the message is read only in the failure branch.
				if (result.code == 1) {
					resolver.delete(NSuperSellerProvider.MICBLOG_CONTENT_URI,
							"COL_REMOTE_ID=?",
							new String[] { String.valueOf(micblogVO.remoteId) });
				} else {
					result.msg = json.optString("msg");
				}
			}
		}
		return result;
	}

	/**
	 * 删除微博回复
	 * 
	 * @param token
	 * @param replyTO
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO delMicblogReply(String token,
			ReplyTO replyTO) throws MalformedURLException {
		ResponseSimpleResultTO to = new ResponseSimpleResultTO();

		// Posts the reply's remote id under bi to the same delete endpoint used for posts. The
		// local reply table is left untouched, so the reply stays cached until
		// downloadMicblogReply refreshes its parent.
		URL url = new URL("http://home.crm.example/Bbs/Del");
		HttpURLConnection conn = openPostConnection(url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("bi", replyTO.getVoRemoteId());

		transParams(conn, params);
		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				to.code = json.optInt("code");
				to.msg = json.optString("msg");
				to.msg = json.optString("msg");
			}
		}
		return to;
	}

	/**
	 * 下载微博回复
	 * 
	 * @param token
	 * @param micblogRemoteId
	 * @return
	 * @throws JSONException
	 * @throws MalformedURLException
	 * @throws OperationApplicationException
	 * @throws RemoteException
	 */
	public ResponseSimpleResultTO downloadMicblogReply(String token,
			Long micblogRemoteId) throws JSONException, MalformedURLException,
			RemoteException, OperationApplicationException {
		ResponseSimpleResultTO responseResult = new ResponseSimpleResultTO();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("bi", micblogRemoteId);

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		URL url = new URL("http://home.crm.example/Bbs/GetReply");
		HttpURLConnection conn = openPostConnection(url);
		transParams(conn, params);

		if (conn != null) {
			JSONObject json = getResponse(conn, true);
			if (json != null) {
				int code = json.optInt("code");
				responseResult.code = code;

				if (code == 1) {
					JSONArray dailyReplyJsonArr = json.optJSONArray("list");
					// 删除该微博下的所有回复
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newDelete(NSuperSellerProvider.MICBLOG_REPLY_CONTENT_URI);
					// Only rows whose COL_PARENT_REMOTE_ID equals micblogRemoteId are deleted. The
					// delete is queued whenever the code is 1, even if the list is absent, so a
					// post with no replies on the server ends with none cached under it.
					builder.withSelection("COL_PARENT_REMOTE_ID=?",
							new String[] { String.valueOf(micblogRemoteId) });
					builder.withYieldAllowed(true);
					operationList.add(builder.build());

					if (dailyReplyJsonArr != null) {
						int size = dailyReplyJsonArr.length();
						// 插入回复
						for (int i = 0; i < size; ++i) {
							JSONObject dailyReplyJson = dailyReplyJsonArr
									.getJSONObject(i);
							long remoteId = dailyReplyJson.optLong("bi");
							String content = dailyReplyJson.optString("c");
							long userRemoteId = dailyReplyJson.optLong("ui");
							long addTime = dailyReplyJson.optLong("at");
							// Each reply stores its own pi value as its parent, so a reply to a
							// reply keeps that reply's id as parent; getMicblogReplyByRemoteId
							// relies on this to walk the tree.
							long parentRemoteId = dailyReplyJson.optLong("pi");
							long replyCount = dailyReplyJson.optLong("rc");

							builder = ContentProviderOperation
									.newInsert(NSuperSellerProvider.MICBLOG_REPLY_CONTENT_URI);

							builder.withValue("COL_ADD_TIME", addTime);
							builder.withValue("COL_CONTENT", content);
							builder.withValue("COL_USER_REMOTE_ID",
									userRemoteId);
							builder.withValue("COL_PARENT_REMOTE_ID",
									parentRemoteId);
							builder.withValue("COL_REMOTE_ID", remoteId);
							builder.withValue("COL_REPLY_COUNT", replyCount);
							builder.withYieldAllowed(true);
							operationList.add(builder.build());
						}

					}

				}

			}

		}
		// Applied regardless of the server result; with a code other than 1 the list is empty and
		// the cache is unchanged.
		ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider",
				operationList);

		return responseResult;
	}

	/**
	 * 提交微博回复
	 * 
	 * @param token
	 * @param replyVO
	 * @return
	 * @throws MalformedURLException
	 */
	public ResponseSimpleResultTO submitMicblogReply(String token,
			MicblogReplyVO replyVO) throws MalformedURLException {

		ResponseSimpleResultTO result = new ResponseSimpleResultTO();

		URL url = new URL("http://home.crm.example/Bbs/Save");
		HttpURLConnection conn = openPostConnection(url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		// Uses the same save endpoint as submitMicblog; this request differs by carrying the
		// parent id under bi and ir set to 1. Null or empty content is left out of the parameters
		// instead of being sent.
		params.put("bi", replyVO.parentRemoteId);
		params.put("ir", 1);
		if (StringUtils.isNotEmpty(replyVO.content)) {
			params.put("c", replyVO.content);
		}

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
	 * 通过微博回复获取微博回复
	 * 
	 * @param remoteId
	 * @return
	 */
	public ArrayList<ReplyTO> getMicblogReplyByRemoteId(long remoteId) {
		// Flattens a reply tree into one list in depth-first order: each reply, newest first among
		// its siblings, is followed immediately by all of its descendants. For replies R1 (newer,
		// reply count 2) and R2, where R1 has sub-replies S1 newer than S2, the result is R1, S1,
		// S2, R2.
		ArrayList<ReplyTO> list = new ArrayList<ReplyTO>();

		Cursor c = resolver.query(
				NSuperSellerProvider.MICBLOG_REPLY_CONTENT_URI, null,
				"COL_PARENT_REMOTE_ID=?", new String[] { String
						.valueOf(remoteId) }, "COL_ADD_TIME DESC");

		if (null != c) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				long replyRemoteId = c
						.getLong(c.getColumnIndex("COL_REMOTE_ID"));
				int replyCount = c.getInt(c
						.getColumnIndex("COL_REPLY_COUNT"));

				ReplyTO to = new ReplyTO();
				to.setVoRemoteId(replyRemoteId);

				to.setContent(c.getString(c.getColumnIndex("COL_CONTENT")));
				to.setDate(c.getLong(c.getColumnIndex("COL_ADD_TIME")));
				to.setParentRemoteId(c.getLong(c
						.getColumnIndex("COL_PARENT_REMOTE_ID")));
				to.setUserRemoteId(c.getLong(c
						.getColumnIndex("COL_USER_REMOTE_ID")));

				list.add(to);

				// 如果此级回复下还有回复，递归插入到list中
				if (replyCount > 0) {
					// Recursion is driven by the stored reply count, not by whether child rows
					// exist, so a count of 0 skips the lookup. Each level opens its own cursor and
					// closes it before returning to the level above.
					ArrayList<ReplyTO> subReplyList = getMicblogReplyByRemoteId(replyRemoteId);
					list.addAll(subReplyList);
				}
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

}
