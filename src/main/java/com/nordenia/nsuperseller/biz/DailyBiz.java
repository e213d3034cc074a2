/*
 * Keeps the local table of daily entries and their replies in step with a remote HTTP service, and
 * reads them back for display. Reads query the static ContentResolver on the daily and reply
 * content URIs. Downloads POST a token and parameters through the BaseBiz connection helpers, then
 * apply the resulting inserts as one provider batch; for a day's entries, a delete of that day
 * comes first in the batch. Submit and delete calls change local rows only when the server answers
 * with code 1. getInstance must be called before anything else, because the constructor it runs
 * fills the shared resolver that every method uses.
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
import com.nordenia.nsuperseller.to.DailyTO;
import com.nordenia.nsuperseller.to.ReplyTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.CalendarUtils;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.DailyReplyVO;
import com.nordenia.nsuperseller.vo.DailyVO;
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

public final class DailyBiz extends BaseBiz {

    /**
     * Single shared instance, created on the first getInstance call; later calls return it and
     * ignore their Context argument.
     */
    private static DailyBiz biz;
    /**
     * Static and set only in the constructor, so it holds the resolver of the Context passed to
     * the first getInstance call; every local query, update and delete in this class goes through
     * it.
     */
    private static ContentResolver resolver;

    private DailyBiz(Context ctx) {
        super(ctx);
        resolver = ctx.getContentResolver();
    }

    /**
     * Synchronized so that two threads arriving together cannot each build an instance and
     * overwrite the static resolver.
     */
    public static synchronized DailyBiz getInstance(Context ctx) {
        if (biz == null) {
            biz = new DailyBiz(ctx);
        }
        return biz;
    }

    /**
     * Returns the entries whose COL_DAILY_TIME lies in the half-open range [begin, end) of the
     * given day. The sort puts the current user's entries first (the CASE yields 0 for them and 1
     * for everyone else), then orders by namePY, then by time. The user name and head image come
     * from Global.getUsers, not from the row.
     */
    public ArrayList<DailyTO> getDailyByCalendar(GregorianCalendar today) {
        ArrayList<DailyTO> list = new ArrayList<DailyTO>();
        // Cloned so that zeroing the time and adding a day do not move the caller's calendar.
        GregorianCalendar calendar = (GregorianCalendar) today.clone();
        CalendarUtils.zeroFromHour(calendar);

        // Bounds are in seconds, matching how COL_DAILY_TIME is compared; for example, a zeroed
        // day at 1,700,000,000,000 ms gives begin 1,700,000,000, and one day later gives end
        // 1,700,086,400 on a 24-hour day.
        long begin = calendar.getTimeInMillis() / 1000;
        //增加1天，代表1天的结束
        calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
        long end = calendar.getTimeInMillis() / 1000;

        // The projection adds a correlated subquery on TAB_USER, aliased namePY, only so that the
        // ORDER BY can sort by it; the current user's remoteId is concatenated straight into that
        // ORDER BY.
        Cursor c = resolver.query(NSuperSellerProvider.DAILY_CONTENT_URI, new String[]{
                        " daily.* ",
                        "( select COL_NAME_PY from TAB_USER user where user.COL_REMOTE_ID=daily.COL_USER_REMOTE_ID)" + " namePY "
                }, " daily.COL_DAILY_TIME >=? and daily.COL_DAILY_TIME<?"
                , new String[]{
                        String.valueOf(begin), String.valueOf(end)
                }, "(case when COL_USER_REMOTE_ID=" + Global.getMine().remoteId  + " then 0 else 1 end), namePY, COL_DAILY_TIME"
        );

        if (c != null) {
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and
            // an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                DailyTO d = new DailyTO();
                d.setContent(c.getString(c.getColumnIndex("COL_CONTENT")));
                long remoteId = c.getLong(c.getColumnIndex("COL_USER_REMOTE_ID"));
                // The author is resolved by COL_USER_REMOTE_ID in the in-memory user map, so
                // display name and head image reflect that map at call time.
                UserVO u = Global.getUsers().get(remoteId);
                d.setHeadName(u.thumbHeadName);
                d.setLocation(c.getString(c.getColumnIndex("COL_LOCATION")));
                d.setName(u.getName());
                String[] photos = null;
                String strPhotos = c.getString(c.getColumnIndex("COL_PHOTOS"));
                ArrayList<String> photosUrl = new ArrayList<String>();
                ArrayList<String> thumbPhotosUrl = new ArrayList<String>();
                // COL_PHOTOS holds comma-separated entries; each one is added as is and also with
                // a fixed suffix for the thumbnail list, so "a,b" gives [a, b] and [a!h160,
                // b!h160]. Empty input leaves both lists empty.
                if (StringUtils.isNotEmpty(strPhotos)) {
                    photos = strPhotos.split(",");
                    for (int i = 0, size = photos.length; i < size; i++) {
                        photosUrl.add(photos[i]);
                        thumbPhotosUrl.add(photos[i] + "!h160");
                    }
                }

                d.setPhotosUrl(photosUrl);
                d.setThumbPhotosUrl(thumbPhotosUrl);
                d.setReplyCount(c.getInt(c.getColumnIndex("COL_REPLY_COUNT")));
                d.setTime(c.getLong(c.getColumnIndex("COL_ADD_TIME")));
                d.setVoRemoteId(c.getLong(c.getColumnIndex("COL_REMOTE_ID")));
                d.setUserRemoteId(remoteId);
                list.add(d);
                c.moveToNext();
            }
            c.close();
        }
        return list;
    }

    /**
     * Fetches one day's entries and, on code 1, replaces that day's local rows with them. Both sd
     * and ed carry the zeroed day start in seconds. The result carries only the response code, and
     * batch failures propagate as RemoteException or OperationApplicationException.
     */
    public ResponseSimpleResultTO downloadFromServer(
            String token, GregorianCalendar currCalendar,
            long lastDownloadTime
    ) throws MalformedURLException, JSONException, RemoteException, OperationApplicationException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        GregorianCalendar calendar = (GregorianCalendar) currCalendar.clone();
        CalendarUtils.zeroFromHour(calendar);

        long dateTime = calendar.getTimeInMillis() / 1000;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("sd", dateTime);
        params.put("ed", dateTime);
        // Start of the following day, used only as the upper bound of the delete selection.
        calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
        long nextDateTime = calendar.getTimeInMillis() / 1000;

        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        URL url = new URL("http://api.sales.example/Daily/Search");
        HttpURLConnection conn = super.openPostConnection(url);
        super.transParams(conn, params);

        if (conn != null) {
            JSONObject obj = super.getResponse(conn, true);
            if (obj != null) {
                int code = obj.optInt("code");
                result.code = code;

                if (code == 1) {
                    JSONArray dailyArr = obj.optJSONArray("list");
                    // The delete is added before any insert, so the batch removes the day's old
                    // rows first and the fresh rows are not deleted with them. It is queued on
                    // code 1 even when the response has no list, which then leaves the day empty.
                    builder = ContentProviderOperation.newDelete(NSuperSellerProvider.DAILY_CONTENT_URI);
                    builder.withSelection("COL_DAILY_TIME>=? and COL_DAILY_TIME<=?",
                            new String[]{String.valueOf(dateTime), String.valueOf(nextDateTime)});
                    // Allows the provider to yield its transaction between operations of a long
                    // batch.
                    builder.withYieldAllowed(true);
                    list.add(builder.build());

                    if (dailyArr != null) {
                        for (int i = 0, len = dailyArr.length(); i < len; i++) {
                            JSONObject dailyObj = dailyArr.getJSONObject(i);
                            builder
                                    = ContentProviderOperation.newInsert(NSuperSellerProvider.DAILY_CONTENT_URI);

                            // Short response keys map onto the columns below; missing numbers come
                            // back as 0 and missing strings as empty, so a malformed item still
                            // inserts a row.
                            long remoteId = dailyObj.optLong("di");
                            long dailyTime = dailyObj.optLong("d");
                            String photos = dailyObj.optString("p");
                            String content = dailyObj.optString("c");
                            String location = dailyObj.optString("l");
                            long userRemoteId = dailyObj.optLong("ui");
                            long addTime = dailyObj.optLong("at");
                            int replyCount = dailyObj.optInt("rc");

                            builder.withValue("COL_ADD_TIME", addTime);
                            builder.withValue("COL_CONTENT", content);
                            builder.withValue("COL_DAILY_TIME", dailyTime);
                            builder.withValue("COL_LOCATION", location);
                            builder.withValue("COL_PHOTOS", photos);
                            builder.withValue("COL_REMOTE_ID", remoteId);
                            builder.withValue("COL_REPLY_COUNT", replyCount);
                            builder.withValue("COL_USER_REMOTE_ID", userRemoteId);

                            builder.withYieldAllowed(true);
                            list.add(builder.build());
                        }
                    }
                }
            }
        }

        // Runs even when the connection, the response or the code failed; the list is then empty
        // and the local table stays unchanged.
        ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", list);

        return result;
    }

    /**
     * Returns the first row with the given remote id as a DailyVO, or null when the query returns
     * no cursor or no row.
     */
    public DailyVO getDailyByRemoteId(long remoteId) {
        DailyVO vo = null;
        Cursor c = resolver.query(NSuperSellerProvider.DAILY_CONTENT_URI, null, "COL_REMOTE_ID=?",
                new String[]{String.valueOf(remoteId)}, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                vo = new DailyVO();
                vo.addTime = c.getLong(c.getColumnIndex("COL_ADD_TIME"));
                vo.content = c.getString(c.getColumnIndex("COL_CONTENT"));
                vo.dailyId = c.getLong(c.getColumnIndex("COL_DAILY_ID"));
                vo.dailyTime = c.getLong(c.getColumnIndex("COL_DAILY_TIME"));
                vo.location = c.getString(c.getColumnIndex("COL_LOCATION"));
                vo.photos = c.getString(c.getColumnIndex("COL_PHOTOS"));
                vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
                vo.replyCount = c.getInt(c.getColumnIndex("COL_REPLY_COUNT"));
                vo.userRemoteId = c.getLong(c.getColumnIndex("COL_USER_REMOTE_ID"));

                c.close();
            }
        }

        return vo;
    }

    /**
     * Sends an edited entry under its remote id. Content and photos are sent only when non-empty,
     * while time and location are always sent. On code 1, the local row with the same remote id
     * gets all four fields, even empty ones. The server msg is copied whenever a response was
     * parsed.
     */
    public ResponseSimpleResultTO submitDaily(String token, DailyVO dailyVO) throws MalformedURLException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.sales.example/Daily/Save");

        HttpURLConnection conn = super.openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("di", dailyVO.remoteId);
        if (StringUtils.isNotEmpty(dailyVO.content)) {
            params.put("c", dailyVO.content);
        }
        if (StringUtils.isNotEmpty(dailyVO.photos)) {
            params.put("p", dailyVO.photos);
        }
        params.put("d", dailyVO.dailyTime);
        params.put("l", dailyVO.location);

        super.transParams(conn, params);
        // Without a connection or a parsed response, the result keeps its default code and msg,
        // and nothing local changes.
        if (conn != null) {
            JSONObject obj = super.getResponse(conn, true);
            if (obj != null) {
                result.code = obj.optInt("code");
                if (result.code == 1) {
                    ContentValues values = new ContentValues();
                    values.put("COL_CONTENT", dailyVO.content);
                    values.put("COL_PHOTOS", dailyVO.photos);
                    values.put("COL_DAILY_TIME", dailyVO.dailyTime);
                    values.put("COL_LOCATION", dailyVO.location);
                    resolver.update(NSuperSellerProvider.DAILY_CONTENT_URI, values, "COL_REMOTE_ID=?",
                            new String[]{String.valueOf(dailyVO.remoteId)});
                }

                result.msg = obj.optString("msg");
            }
        }
        return result;
    }

    /**
     * Posts a reply to the entry identified by parentRemoteId, sending content only when it is
     * non-empty. The local reply table is left untouched, so the new reply appears locally only
     * after downloadDailyReply runs.
     */
    public ResponseSimpleResultTO submitDailyReply(String token, DailyReplyVO dailyReplyVO) throws MalformedURLException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.sales.example/Daily/Reply");

        HttpURLConnection conn = super.openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("di", dailyReplyVO.parentRemoteId);
        if (StringUtils.isNotEmpty(dailyReplyVO.content)) {
            params.put("c", dailyReplyVO.content);
        }
        super.transParams(conn, params);
        if (conn != null) {
            JSONObject obj = super.getResponse(conn, true);
            if (obj != null) {
                result.code = obj.optInt("code");
                result.msg = obj.optString("msg");
            }
        }
        return result;
    }

    /**
     * Lists one entry's stored replies, newest first by COL_ADD_TIME.
     */
    public ArrayList<ReplyTO> getReplyByDaily(long dailyRemoteId) {
        ArrayList<ReplyTO> list = new ArrayList<ReplyTO>();
        Cursor c = resolver.query(NSuperSellerProvider.DAILY_REPLY_CONTENT_URI,
                new String[]{
                        "COL_ADD_TIME",
                        "COL_CONTENT",
                        "COL_REMOTE_ID",
                        "COL_USER_REMOTE_ID",
                        "COL_PARENT_REMOTE_ID",
                }, "COL_PARENT_REMOTE_ID=?",
                new String[]{
                        String.valueOf(dailyRemoteId)
                }, "COL_ADD_TIME DESC"
        );

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ReplyTO dr = new ReplyTO();
                // Columns are read by position 0 to 4 in the order of the projection above, so the
                // projection and these reads must change together.
                dr.setDate(c.getLong(0));
                dr.setContent(c.getString(1));
                dr.setVoRemoteId(c.getLong(2));
                dr.setUserRemoteId(c.getLong(3));
                dr.setParentRemoteId(c.getLong(4));
                list.add(dr);
                c.moveToNext();
            }
            c.close();
        }

        return list;
    }

    //从网络上下载已提交的回复信息
    public ResponseListResultTO<ReplyTO> downloadDailyReply(
            String token, Long dailyRemoteId
    ) throws MalformedURLException, RemoteException, OperationApplicationException, JSONException {
        // Fetches the replies of one entry, queues an insert per reply, and also returns them as
        // ReplyTOs in server order. The batch holds inserts only. result.list is set only on code
        // 1 with a list present; otherwise it stays as constructed and the batch is empty.
        ResponseListResultTO<ReplyTO> result = new ResponseListResultTO<ReplyTO>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("di", dailyRemoteId);
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        URL url = new URL("http://api.sales.example/Daily/GetReply");
        HttpURLConnection conn = super.openPostConnection(url);
        super.transParams(conn, params);
        if (conn != null) {
            JSONObject obj = super.getResponse(conn, true);
            if (obj != null) {
                int code = obj.optInt("code");
                result.code = code;

                if (code == 1) {
                    JSONArray dailyReplyArr = obj.optJSONArray("list");
                    if (dailyReplyArr != null) {
                        int len = dailyReplyArr.length();
                        ArrayList<ReplyTO> replyTOs = new ArrayList<ReplyTO>();
                        for (int i = 0; i < len; i++) {
                            JSONObject dailyReplyObj = dailyReplyArr.getJSONObject(i);
                            builder
                                    = ContentProviderOperation.newInsert(NSuperSellerProvider.DAILY_REPLY_CONTENT_URI);
                            long remoteId = dailyReplyObj.optLong("di");
                            String content = dailyReplyObj.optString("c");
                            long userRemoteId = dailyReplyObj.optLong("ui");
                            long addTime = dailyReplyObj.optLong("at");

                            builder.withValue("COL_ADD_TIME", addTime);
                            builder.withValue("COL_CONTENT", content);
                            builder.withValue("COL_USER_REMOTE_ID", userRemoteId);
                            // The parent id is taken from the argument rather than from the
                            // response item, so every row is tied to the requested entry.
                            builder.withValue("COL_PARENT_REMOTE_ID", dailyRemoteId);
                            builder.withValue("COL_REMOTE_ID", remoteId);

                            builder.withYieldAllowed(true);
                            list.add(builder.build());

                            ReplyTO dr = new ReplyTO();
                            dr.setContent(content);
                            dr.setDate(addTime);
                            dr.setUserRemoteId(userRemoteId);
                            dr.setVoRemoteId(remoteId);
                            dr.setParentRemoteId(dailyRemoteId);
                            replyTOs.add(dr);
                        }
                        result.list = replyTOs;
                    }
                }
            }
        }

        // Applied whether or not the request succeeded; an empty list changes nothing.
        ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", list);

        return result;
    }

    /**
     * Asks the server to delete an entry. On code 1, the local entry row and all replies whose
     * parent is that entry are removed; otherwise only the server msg is copied, so msg stays
     * unset on success.
     */
    public ResponseSimpleResultTO delDaily(String token, DailyVO vo) throws MalformedURLException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.sales.example/Daily/Del");
        HttpURLConnection conn = super.openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("di", vo.remoteId);
        super.transParams(conn, params);

        if (conn != null) {
            JSONObject obj = super.getResponse(conn, true);
            if (obj != null) {
                result.code = obj.optInt("code");
                if (result.code == 1) {
                    resolver.delete(NSuperSellerProvider.DAILY_CONTENT_URI,
                            "COL_REMOTE_ID=?",
                            new String[]{String.valueOf(vo.remoteId)});
                    // Removing replies by parent id keeps no reply rows pointing at an entry that
                    // no longer exists locally.
                    resolver.delete(NSuperSellerProvider.DAILY_REPLY_CONTENT_URI,
                            "COL_PARENT_REMOTE_ID=?",
                            new String[]{String.valueOf(vo.remoteId)});
                } else {
                    result.msg = obj.optString("msg");
                }
            }
        }
        return result;
    }

    /**
     * Posts the reply's remote id under the key "di". On code 1, the local reply row with that
     * remote id is deleted; otherwise the server msg is copied into the result.
     */
    public ResponseSimpleResultTO delDailyReply(String token, long remoteId) throws MalformedURLException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.sales.example/Daily/Del");
        HttpURLConnection conn = super.openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("di", remoteId);
        super.transParams(conn, params);
        if (conn != null) {
            JSONObject obj = super.getResponse(conn, true);
            if (obj != null) {
                result.code = obj.optInt("code");
                if (result.code == 1) {
                    resolver.delete(NSuperSellerProvider.DAILY_REPLY_CONTENT_URI,
                            "COL_REMOTE_ID=?",
                            new String[]{String.valueOf(remoteId)});
                } else {
                    result.msg = obj.optString("msg");
                }
            }
        }
        return result;
    }
}
