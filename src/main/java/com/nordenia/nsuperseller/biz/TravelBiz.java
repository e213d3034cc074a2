/*
 * Keeps travel records and their check-ins in step between a remote service and the local content
 * provider. Each remote call opens a POST connection with the inherited helpers, writes a
 * parameter map, reads a JSON reply, and copies the code, message or data into a response object.
 * downloadTravel also turns every downloaded travel and its nested check-ins into insert
 * operations and applies them as one batch. The two local readers query those rows back, joining
 * each travel to its check-ins by relation type and remote id. All access goes through one lazily
 * created shared instance.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.CheckInLogTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.TravelTO;
import com.nordenia.nsuperseller.vo.CheckInLogVO;
import com.nordenia.nsuperseller.vo.TravelVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final with a private constructor, so getInstanceTravelBiz is the only way to obtain an instance.
 */
public final class TravelBiz extends BaseBiz {

    /**
     * Created on the first request and reused afterwards; the Context passed to later calls is
     * ignored.
     */
    private static TravelBiz biz;
    /**
     * Static resolver taken from the Context used at first construction; the local query methods
     * read through it, while downloadTravel writes through ctx.getContentResolver() instead.
     */
    private static ContentResolver resolver;

    /**
     * Returns the same shared instance as getInstanceTravelBiz, only typed as BaseBiz.
     */
    public static BaseBiz getInstance(Context ctx) {
        return TravelBiz.getInstanceTravelBiz(ctx);
    }

    private TravelBiz(Context ctx) {
        super(ctx);
        // Stored statically, so the resolver stays bound to whichever Context created the
        // singleton for as long as the class is loaded.
        TravelBiz.resolver = ctx.getContentResolver();
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance and overwrite the
     * static resolver with their own.
     */
    public static synchronized TravelBiz getInstanceTravelBiz(Context ctx) {
        if (TravelBiz.biz == null) {
            TravelBiz.biz = new TravelBiz(ctx);
        }
        return TravelBiz.biz;
    }

    /**
     * Fetches one page of travels, returns them and inserts them, with their check-ins, into the
     * local provider. scope goes out under m and page under pi, with fixed values sent for ps and
     * ui. The list is filled only when the reply's code is 1 and a list array is present;
     * otherwise list stays as ResponseListResultTO initialises it.
     */
    public ResponseListResultTO<TravelTO> downloadTravel(String token, int scope, int page)
            throws MalformedURLException, JSONException, RemoteException, OperationApplicationException {
        ResponseListResultTO<TravelTO> result = new ResponseListResultTO<>();
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("m", scope);
        params.put("ps", 16);
        params.put("pi", page);
        params.put("ui", 0);
        // Collects the inserts for every travel on the page, so they can all be applied in a
        // single batch at the end.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        URL url = new URL("http://crm.example/Travel/Search");
        HttpURLConnection conn = openPostConnection(url);
        transParams(conn, params);
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                int code = json.optInt("code");
                // Copied before the code check, so a rejected reply still reports its code and
                // count to the caller.
                result.code = code;
                result.totalCount = json.optInt("count");
                // Only code 1 leads to parsing; any other code still reaches applyBatch, but with
                // an empty operation list, so nothing is written.
                if (code == 1) {
                    JSONArray travelJsonArr = json.optJSONArray("list");
                    if (travelJsonArr != null) {
                        int size = travelJsonArr.length();
                        ArrayList<TravelTO> list = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            // getJSONObject throws JSONException on a non-object element. Because
                            // the batch is applied only after the loop, such a failure leaves the
                            // local store untouched.
                            JSONObject travelJson = travelJsonArr.getJSONObject(i);
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newInsert(NSuperSellerProvider.TRAVEL_CONTENT_URI);
                            // The opt getters never throw: a missing key yields 0 for longs, NaN
                            // for doubles and an empty string for strings. Those defaults are
                            // stored and returned as they are.
                            long remoteId = travelJson.optLong("ti");
                            String destination = travelJson.optString("d");
                            long startTime = travelJson.optLong("sd");
                            long endTime = travelJson.optLong("ed");
                            double fee = travelJson.optDouble("f");
                            String remark = travelJson.optString("c");
                            long companyRemoteId = travelJson.optLong("ci");
                            String companyName = travelJson.optString("cn");
                            long userRemoteId = travelJson.optLong("ui");

                            builder.withValue("COL_COMPANY_NAME", companyName);
                            builder.withValue("COL_COMPANY_REMOTE_ID",
                                    companyRemoteId);
                            builder.withValue("COL_DESTINATION", destination);
                            builder.withValue("COL_END_TIME", endTime);
                            builder.withValue("COL_FEE", fee);
                            builder.withValue("COL_REMARK", remark);
                            builder.withValue("COL_REMOTE_ID", remoteId);
                            builder.withValue("COL_START_TIME", startTime);
                            builder.withValue("COL_USER_REMOTE_ID", userRemoteId);
                            // Lets the provider yield its transaction after this operation, so a
                            // long batch does not hold the database for its whole run.
                            builder.withYieldAllowed(true);
                            // The travel insert is added before its own check-ins, so the batch
                            // lists each travel followed by its logs.
                            operationList.add(builder.build());
                            // 写入行程的签到
                            ArrayList<CheckInLogTO> checkInList = new ArrayList<>();
                            JSONArray checkInLogArr = travelJson.optJSONArray("l");
                            int checkSize = checkInLogArr.length();
                            if (checkSize > 0) {
                                JSONObject checkInLogJson;
                                for (int j = 0; j < checkSize; j++) {
                                    checkInLogJson = checkInLogArr.optJSONObject(j);
                                    // Reuses the builder variable; the travel operation was
                                    // already built and added, so reassigning it does not affect
                                    // that operation.
                                    builder = ContentProviderOperation
                                            .newInsert(NSuperSellerProvider.CHECK_IN_LOG_CONTENT_URI);
                                    String address = checkInLogJson.optString("a");
                                    long checkInTime = checkInLogJson.optLong("lt");
                                    double lat = checkInLogJson.optDouble("la");
                                    double lng = checkInLogJson.optDouble("ln");

                                    builder.withValue("COL_ADDRESS", address);
                                    builder.withValue("COL_CHECK_TIME", checkInTime);
                                    builder.withValue("COL_LAT", lat);
                                    builder.withValue("COL_LNG", lng);
                                    // This type and the travel's remote id are the link the local
                                    // readers use to find a travel's check-ins, so both values
                                    // must match the selection used there.
                                    builder.withValue("COL_RELATION_TYPE",
                                            CheckInLogVO.TYPE_TRAVEL);
                                    builder.withValue("COL_RELATION_REMOTE_ID",
                                            remoteId);
                                    builder.withYieldAllowed(true);
                                    operationList.add(builder.build());
                                    CheckInLogTO checkInLogTO = new CheckInLogTO();
                                    checkInLogTO.address = address;
                                    checkInLogTO.checkInTime = checkInTime;
                                    checkInLogTO.lat = lat;
                                    checkInLogTO.lng = lng;
                                    checkInList.add(checkInLogTO);
                                }
                            }

                            // Built from the same parsed values that went into the inserts, so the
                            // returned list mirrors what is written locally. checkInLogs is an
                            // empty list when the travel has no logs.
                            TravelTO to = new TravelTO();
                            to.checkInLogs = checkInList;
                            to.companyName = companyName;
                            to.companyRemoteId = companyRemoteId;
                            to.destination = destination;
                            to.endTime = endTime;
                            to.remark = remark;
                            to.startTime = startTime;
                            to.remoteId = remoteId;
                            to.userRemoteId = userRemoteId;
                            to.fee = fee;

                            list.add(to);
                        }
                        result.list = list;
                    }
                }
            }
        }
        // Runs once, after all parsing is done. A RemoteException or OperationApplicationException
        // from it propagates to the caller, and the parsed result is then never returned.
        ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
        return result;
    }

    /**
     * Posts one check-in for the travel whose remote id is log.relationRemoteId, sent under the
     * same ti key that downloadTravel reads and submitTravel sends. Only code and msg are taken
     * from the reply; nothing is written locally here, so a stored copy appears only after a later
     * download.
     */
    public ResponseSimpleResultTO checkIn(String token, CheckInLogVO log)
            throws MalformedURLException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://crm.example/Travel/Locate");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("ti", log.relationRemoteId); //行程id
        params.put("t", log.checkTime);
        params.put("a", log.address); // address,
        params.put("la", log.lat); //纬度
        params.put("ln", log.lng);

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
     * Reads every locally stored travel whose user remote id differs from remoteId, newest start
     * time first, and attaches each travel's check-ins in ascending check-time order. It matches
     * getTravelFromLocalByCreatorId except for the <> in the selection, so any change to the
     * column mapping must be made in both.
     */
    public ArrayList<TravelTO> getUnderlineTravelFromLocalByCreatorId(long remoteId) {
        ArrayList<TravelTO> result = new ArrayList<>();
        Cursor c = TravelBiz.resolver.query(NSuperSellerProvider.TRAVEL_CONTENT_URI, null,
                "COL_USER_REMOTE_ID<>?", new String[]{String.valueOf(remoteId)},
                "COL_START_TIME DESC");
        TravelTO to;
        if (c != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped
            // and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                to = new TravelTO();
                to.companyName = c.getString(c
                        .getColumnIndex("COL_COMPANY_NAME"));
                to.companyRemoteId = c.getLong(c
                        .getColumnIndex("COL_COMPANY_REMOTE_ID"));
                to.destination = c.getString(c
                        .getColumnIndex("COL_DESTINATION"));
                to.endTime = c.getLong(c.getColumnIndex("COL_END_TIME"));
                to.fee = c.getDouble(c.getColumnIndex("COL_FEE"));
                to.remark = c.getString(c.getColumnIndex("COL_REMARK"));
                to.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
                to.startTime = c.getLong(c.getColumnIndex("COL_START_TIME"));
                to.userRemoteId = c.getLong(c.getColumnIndex("COL_USER_REMOTE_ID"));

                // 查询对应行程的签到记录:
                Cursor innerC = TravelBiz.resolver.query(
                        NSuperSellerProvider.CHECK_IN_LOG_CONTENT_URI, null,
                        "COL_RELATION_TYPE=? and "
                                + "COL_RELATION_REMOTE_ID=?",
                        new String[]{String.valueOf(CheckInLogVO.TYPE_TRAVEL),
                                String.valueOf(to.remoteId)
                        }, "COL_CHECK_TIME");
                // One extra query runs per travel, selecting logs by the relation type and remote
                // id that downloadTravel wrote. A travel with no logs gets an empty list, never
                // null.
                ArrayList<CheckInLogTO> checkInLogs = new ArrayList<>();
                if (innerC != null) {
                    innerC.moveToFirst();
                    CheckInLogTO checkInTO;
                    while (!innerC.isAfterLast()) {
                        checkInTO = new CheckInLogTO();
                        checkInTO.address = innerC.getString(innerC
                                .getColumnIndex("COL_ADDRESS"));
                        checkInTO.checkInTime = innerC.getLong(innerC
                                .getColumnIndex("COL_CHECK_TIME"));
                        checkInTO.lat = innerC.getDouble(innerC
                                .getColumnIndex("COL_LAT"));
                        checkInTO.lng = innerC.getDouble(innerC
                                .getColumnIndex("COL_LNG"));
                        checkInLogs.add(checkInTO);
                        innerC.moveToNext();
                    }
                    // Each inner cursor is closed before the outer cursor advances, so at most two
                    // cursors are open at once.
                    innerC.close();
                }
                to.checkInLogs = checkInLogs;
                result.add(to);
                // Advancing last means every column read above comes from the same row.
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Same as the reader above, but for travels whose user remote id equals remoteId; rows come
     * newest start time first, each with its check-ins in check-time order.
     */
    public ArrayList<TravelTO> getTravelFromLocalByCreatorId(long remoteId) {
        ArrayList<TravelTO> result = new ArrayList<>();
        Cursor c = TravelBiz.resolver.query(NSuperSellerProvider.TRAVEL_CONTENT_URI, null,
                "COL_USER_REMOTE_ID=?",
                new String[]{String.valueOf(remoteId)},
                "COL_START_TIME DESC");
        TravelTO to;
        if (c != null) {
            // An empty cursor skips the loop, giving an empty list.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                to = new TravelTO();
                to.companyName = c.getString(c
                        .getColumnIndex("COL_COMPANY_NAME"));
                to.companyRemoteId = c.getLong(c
                        .getColumnIndex("COL_COMPANY_REMOTE_ID"));
                to.destination = c.getString(c
                        .getColumnIndex("COL_DESTINATION"));
                to.endTime = c.getLong(c.getColumnIndex("COL_END_TIME"));
                to.fee = c.getDouble(c.getColumnIndex("COL_FEE"));
                to.remark = c.getString(c.getColumnIndex("COL_REMARK"));
                to.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
                to.startTime = c.getLong(c.getColumnIndex("COL_START_TIME"));
                to.userRemoteId = c.getLong(c.getColumnIndex("COL_USER_REMOTE_ID"));

                // 查询对应行程的签到记录:
                Cursor innerC = TravelBiz.resolver.query(
                        NSuperSellerProvider.CHECK_IN_LOG_CONTENT_URI, null,
                        "COL_RELATION_TYPE=? and "
                                + "COL_RELATION_REMOTE_ID=?",
                        new String[]{String.valueOf(CheckInLogVO.TYPE_TRAVEL),
                                String.valueOf(to.remoteId)
                        }, "COL_CHECK_TIME");
                // Filled by the per-travel inner query on the relation type and remote id written
                // during download; it stays empty rather than null when no logs match.
                ArrayList<CheckInLogTO> checkInLogs = new ArrayList<>();
                if (innerC != null) {
                    innerC.moveToFirst();
                    CheckInLogTO checkInTO;
                    while (!innerC.isAfterLast()) {
                        checkInTO = new CheckInLogTO();
                        checkInTO.address = innerC.getString(innerC
                                .getColumnIndex("COL_ADDRESS"));
                        checkInTO.checkInTime = innerC.getLong(innerC
                                .getColumnIndex("COL_CHECK_TIME"));
                        checkInTO.lat = innerC.getDouble(innerC
                                .getColumnIndex("COL_LAT"));
                        checkInTO.lng = innerC.getDouble(innerC
                                .getColumnIndex("COL_LNG"));
                        checkInLogs.add(checkInTO);
                        innerC.moveToNext();
                    }
                    innerC.close();
                }
                to.checkInLogs = checkInLogs;
                result.add(to);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Sends one travel to the service for saving, with remoteId going out as ti alongside times,
     * destination, remark, company id and fee. The id the service answers with under ti is
     * returned as objectId so the caller can keep it. The local store is not updated here.
     */
    public ResponseSimpleResultTO submitTravel(String token, TravelVO travelVO)
            throws MalformedURLException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://crm.example/Travel/Save");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("ti", travelVO.remoteId); // 行程ID
        params.put("sd", travelVO.startTime); // 开始时间
        params.put("ed", travelVO.endTime); // 结束时间
        params.put("d", travelVO.destination); // 目的地
        params.put("c", travelVO.remark); // 备注
        params.put("ci", travelVO.companyRemoteId); // 单位ID
        params.put("f", travelVO.fee);

        transParams(conn, params);
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                result.code = json.optInt("code");
                // optLong gives 0 when the reply carries no ti, so callers cannot tell a missing
                // id apart from a zero id.
                result.objectId = json.optLong("ti");
                result.msg = json.optString("msg");
            }
        }
        return result;
    }

    /**
     * Asks the service to delete the travel with this remote id. Only code and msg come back, and
     * local rows are left as they are.
     */
    public ResponseSimpleResultTO delTravel(String token, Long remoteId)
            throws MalformedURLException {
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://crm.example/Travel/Delete");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("ti", remoteId);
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

}
