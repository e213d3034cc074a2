/*
 * Keeps approval requests in step between a remote HTTP service and two local content-provider
 * tables: one for approvals and one for the per-person results under each approval. Each network
 * method builds a parameter map and posts it through the inherited openPostConnection, transParams
 * and getResponse helpers. It then reads a numeric code, where 1 means success. The download
 * methods turn every received approval and its result list into one batch of provider operations
 * applied at the end, and the local query methods read those same tables back into value objects.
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
import com.nordenia.nsuperseller.to.ApproveResultTO;
import com.nordenia.nsuperseller.to.ApproveTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.to.ResponseSingleResultTO;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.nordenia.nsuperseller.vo.ApproveResultVO;
import com.nordenia.nsuperseller.vo.ApproveVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton business object. Every caller shares the one instance and the static resolver captured
 * when it was first built.
 */
public class ApproveBiz extends BaseBiz {

    /**
     * Lazily created shared instance. Once set it is never replaced, so a Context passed on any
     * later call is ignored.
     */
    private static ApproveBiz biz;

    /**
     * Resolver taken from the Context of the first construction. The query, update and delete
     * methods use it, while the two download methods fetch a resolver from the inherited ctx
     * instead.
     */
    private static ContentResolver resolver;

    /**
     * Returns the same shared instance as getInstanceApproveBiz, typed as BaseBiz for callers that
     * only need the base type.
     */
    public static BaseBiz getInstance(Context ctx) {
        return getInstanceApproveBiz(ctx);
    }

    /**
     * Private, so instances come only from the factory methods. Constructing it overwrites the
     * static resolver.
     */
    private ApproveBiz(Context ctx) {
        super(ctx);
        resolver = ctx.getContentResolver();
    }

    /**
     * Synchronized so that two threads calling at the same time cannot both see null, build two
     * instances and overwrite the shared resolver twice.
     */
    public static synchronized ApproveBiz getInstanceApproveBiz(Context ctx) {
        if (biz == null) {
            biz = new ApproveBiz(ctx);
        }
        return biz;
    }

    /**
     * 下载审批。需要参数：下载类型（我提交的和我接收的）
     *
     * @param token
     * @param type
     * @throws JSONException
     * @throws MalformedURLException
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public ResponseListResultTO<ApproveTO> downloadApprove(String token, int type, int page)
            throws JSONException, MalformedURLException, RemoteException, OperationApplicationException {
        // Posts one search page, then handles each returned approval. It queues an insert of the
        // approval row, a delete of that approval's old result rows, and one insert per result,
        // and applies them all as one batch after the response is read. The returned list holds
        // one summary ApproveTO per approval. When the request fails or no list comes back, the
        // batch is still applied, but it is empty.
        ResponseListResultTO<ApproveTO> result = new ResponseListResultTO<ApproveTO>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        // Only type 2 selects the receiver filter. Every other value, including 0 or 1, sends the
        // submitter key, so exactly one of the two id keys is ever present.
        if (type == 2) { // ApproveListActivity.APPROVE_BY_ME（我审批的）
            params.put("ui", Global.getMine().remoteId); // 接收人id
        } else {
            params.put("ai", Global.getMine().remoteId); // 提交人id
        }
        params.put("ps", 16); // 每页记录数
        params.put("pi", page); // 分页索引
        params.put("si", 99);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        // Read once so that every comparison with the signed-in user's id below uses the same
        // value.
        long mineRemoteId = Global.getMine().remoteId;
        URL url = new URL("http://api.example/Approve/Search");
        HttpURLConnection conn = openPostConnection(url);
        transParams(conn, params);
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                // optInt yields 0 when code is absent, so a missing code takes the same path as
                // any other non-1 code and leaves result.list null.
                int code = json.optInt("code");
                result.code = code;
                // Copied even on failure. It is the server's count, not the size of this page,
                // which holds at most the page size sent above.
                result.totalCount = json.optInt("count");
                if (code == 1) {
                    JSONArray approveJsonArr = json.optJSONArray("list");
                    if (approveJsonArr != null) {
                        int size = approveJsonArr.length();
                        ArrayList<ApproveTO> list = new ArrayList<ApproveTO>();
                        for (int i = 0; i < size; i++) {
                            JSONObject approveJson = approveJsonArr.getJSONObject(i);
                            // One insert per approval. Values come from optXxx calls, so a missing
                            // key stores 0 or an empty string rather than failing.
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newInsert(NSuperSellerProvider.APPROVE_CONTENT_URI);
                            long approveRemoteId = approveJson.optLong("ai");
                            String title = approveJson.optString("t");
                            String content = approveJson.optString("c");
                            String photos = approveJson.optString("p");
                            long userRemoteId = approveJson.optLong("ui");
                            long addTime = approveJson.optLong("at");
                            String attachURL = approveJson.optString("au");
                            String attachName = approveJson.optString("an");
                            int approveStatus = approveJson.optInt("s");
                            builder.withValue("COL_ADD_TIME", addTime);
                            builder.withValue("COL_ATTACH_NAME", attachName);
                            builder.withValue("COL_ATTACH_URL", attachURL);
                            builder.withValue("COL_CONTENT", content);
                            builder.withValue("COL_PHOTOS", photos);
                            builder.withValue("COL_REMOTE_ID", approveRemoteId);
                            builder.withValue("COL_TITLE", title);
                            builder.withValue("COL_APPROVE_STATUS", approveStatus);
                            builder.withValue("COL_USER_REMOTE_ID", userRemoteId);
                            // Yield points let the provider release its database transaction
                            // between operations of a long batch instead of holding it for the
                            // whole page.
                            builder.withYieldAllowed(true);
                            operationList.add(builder.build());

                            JSONArray resultArr = approveJson.optJSONArray("ap");
                            // approveResult tracks the overall outcome, resultSize counts entries
                            // that decided it, and myResult holds the signed-in user's own
                            // verdict, defaulting to 0 when the user is not in the list.
                            int approveResult = 0;
                            int resultTotalSize = resultArr.length();
                            int resultSize = 0;
                            int myResult = 0;

                            // 先将审批下的审批结果表数据删除
                            builder = ContentProviderOperation.newDelete(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI);
                            // Queued after the approval insert but before this approval's result
                            // inserts. Because the batch runs in list order, it removes only rows
                            // left from earlier downloads and never the rows queued just below.
                            builder.withSelection("COL_APPROVE_REMOTE_ID=?",
                                    new String[]{String.valueOf(approveRemoteId)});
                            builder.withYieldAllowed(true);
                            operationList.add(builder.build());

                            // Each result is both folded into the summary counters and queued for
                            // insertion, so the local result table ends up holding exactly this
                            // list for the approval.
                            for (int j = 0; j < resultTotalSize; j++) {
                                JSONObject resultJson = resultArr.getJSONObject(j);
                                long approveUserRemoteId = resultJson.optLong("ui");
                                int approveResultResult = resultJson.optInt("r");
                                long time = resultJson.optLong("t");
                                String comment = resultJson.optString("c");
                                // Counting stops once any result is -1. For results 1, 1, -1, 1
                                // the outcome goes 1, 1, -1 and resultSize reaches 3; the last 1
                                // is skipped because approveResult is already -1. Entries with 0
                                // are never counted.
                                if (approveResult == 0 || approveResult == 1) {
                                    if (approveResultResult == -1) {
                                        approveResult = -1;
                                        resultSize++;
                                    } else if (approveResultResult == 1) {
                                        approveResult = 1;
                                        resultSize++;
                                    }
                                }
                                // If the signed-in user appears more than once, the last matching
                                // entry wins.
                                if (approveUserRemoteId == mineRemoteId) {
                                    myResult = approveResultResult;
                                }
                                builder = ContentProviderOperation
                                        .newInsert(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI);
                                builder.withValue("COL_APPROVE_REMOTE_ID", approveRemoteId);
                                builder.withValue("COL_ADD_TIME", time);
                                builder.withValue("COL_COMMENT", comment);
                                builder.withValue("COL_RESULT", approveResultResult);
                                builder.withValue("COL_USER_REMOTE_ID", approveUserRemoteId);
                                builder.withYieldAllowed(true);
                                operationList.add(builder.build());
                            }

                            // apporveCount is the number of counted results, while needResult is
                            // the full length of the result list. For the 1, 1, -1, 1 example they
                            // are 3 and 4.
                            ApproveTO to = new ApproveTO();
                            to.apporveCount = resultSize;
                            to.content = content;
                            to.creatorRemoteId = userRemoteId; // 审批创建人id
                            to.needResult = resultTotalSize;
                            to.remoteId = approveRemoteId;
                            // For results 1 and 0 where the signed-in user gave the 0, the
                            // creator's view shows 1 and the receiver's view shows 0.
                            if (userRemoteId == mineRemoteId) {
                                // 自己创建的审批，就设为当前审批的状态值
                                to.result = approveResult;
                            } else {
                                // 不是自己创建的审批则设置为审批结果里面自己对应的值
                                to.result = myResult;
                            }
                            to.time = addTime;
                            to.title = title;
                            to.approveStatus = approveStatus;
                            list.add(to);

                        }
                        result.list = list;
                    }
                }
            }
        }
        // Runs every queued operation in order. A RemoteException or OperationApplicationException
        // from the provider propagates, and the already parsed result is then not returned.
        ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
        return result;
    }

    /**
     * 上传审批。需要参数：审批表单、token、审批状态（待审、审批中）、标题、审批内容。
     *
     * @throws MalformedURLException
     */
    public ResponseSimpleResultTO submitApprove(String token, ApproveVO vo, String approveId)
            throws MalformedURLException {
        // Posts a new or edited approval and returns the server code, message and the id from the
        // reply's ai field. Local tables are left unchanged here.
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.example/Approve/Save");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("t", vo.title);
        params.put("c", vo.content);
        // Optional keys are left out entirely when empty, rather than sent as empty values.
        if (StringUtils.isNotEmpty(vo.photos)) {
            params.put("p", vo.photos);
        }
        // The attachment name is sent only together with a non-empty attachment URL, never on its
        // own.
        if (StringUtils.isNotEmpty(vo.attachURL)) {
            params.put("au", vo.attachURL);
            params.put("an", String.valueOf(vo.attachName));
        }
        // A zero remoteId leaves the ai key out of the request entirely.
        if (vo.remoteId != 0) { // 修改的时候提交审批id
            params.put("ai", vo.remoteId);
        }
        // Added on every call, whatever its value.
        params.put("a", approveId);
        transParams(conn, params);
        // When no connection or no parsed response is available, result keeps its default fields,
        // and callers see a code that is not 1.
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                result.code = json.optInt("code");
                result.msg = json.optString("msg");
                result.objectId = json.optLong("ai");
            }
        }
        return result;
    }

    /**
     * 获取指定审批的对象数据
     *
     * @param approveRemoteId
     * @return
     */
    public ApproveVO getApproveByRemoteId(long approveRemoteId) {
        // Returns null when no local approval row has this remote id. With several matches, only
        // the first row in the provider's order is read.
        ApproveVO vo = null;
        Cursor c = resolver.query(NSuperSellerProvider.APPROVE_CONTENT_URI, null, "COL_REMOTE_ID=?",
                new String[]{String.valueOf(approveRemoteId)}, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                vo = new ApproveVO();
                vo.addTime = c.getLong(c.getColumnIndex("COL_ADD_TIME"));
                vo.approveId = c.getLong(c.getColumnIndex("COL_APPROVE_ID"));
                vo.approveStatus = c.getInt(c.getColumnIndex("COL_APPROVE_STATUS"));
                vo.attachName = c.getString(c.getColumnIndex("COL_ATTACH_NAME"));
                vo.attachURL = c.getString(c.getColumnIndex("COL_ATTACH_URL"));
                vo.content = c.getString(c.getColumnIndex("COL_CONTENT"));
                vo.photos = c.getString(c.getColumnIndex("COL_PHOTOS"));
                vo.remoteId = c.getLong(c.getColumnIndex("COL_REMOTE_ID"));
                vo.title = c.getString(c.getColumnIndex("COL_TITLE"));
                vo.userRemoteId = c.getLong(c.getColumnIndex("COL_USER_REMOTE_ID"));
            }
            // Closed on both paths, so the cursor is released even when it is empty.
            c.close();
        }
        return vo;
    }

    /**
     * 获取指定审批的所有审批信息
     *
     * @param approveRemoteId
     * @return
     */
    public ArrayList<ApproveResultTO> getAllResultByApproveRemoteId(long approveRemoteId) {
        // The projection order fixes the indexes 0 to 3 read below. An empty cursor makes
        // isAfterLast true at once, so the method returns an empty list, never null.
        ArrayList<ApproveResultTO> result = new ArrayList<ApproveResultTO>();
        Cursor c = resolver.query(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI,
                new String[]{"COL_COMMENT", "COL_USER_REMOTE_ID", "COL_RESULT", "COL_ADD_TIME"},
                "COL_APPROVE_REMOTE_ID=?",
                new String[]{String.valueOf(approveRemoteId)}, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ApproveResultTO to = new ApproveResultTO();
                to.comment = c.getString(0);
                // Holds the id of the person who gave this result, taken from COL_USER_REMOTE_ID,
                // not the approval's creator.
                to.creatorRemoteId = c.getLong(1);
                to.result = c.getInt(2);
                to.time = c.getLong(3);
                result.add(to);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * 获取指定审批的除了给定员工id外的所有审批信息
     *
     * @param approveRemoteId
     * @return
     */
    public ArrayList<ApproveResultTO> getAllResultWithoutUserByApproveRemoteId(long approveRemoteId, long userRemoteId) {
        // Same as getAllResultByApproveRemoteId, but rows of the given user are left out. For rows
        // of users 5, 7 and 9 and userRemoteId 7, only the rows for 5 and 9 are returned.
        ArrayList<ApproveResultTO> result = new ArrayList<ApproveResultTO>();
        Cursor c = resolver.query(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI,
                new String[]{"COL_COMMENT", "COL_USER_REMOTE_ID", "COL_RESULT", "COL_ADD_TIME"},
                "COL_APPROVE_REMOTE_ID=? and COL_USER_REMOTE_ID <>?",
                new String[]{String.valueOf(approveRemoteId), String.valueOf(userRemoteId)}, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ApproveResultTO to = new ApproveResultTO();
                to.comment = c.getString(0);
                to.creatorRemoteId = c.getLong(1);
                to.result = c.getInt(2);
                to.time = c.getLong(3);
                result.add(to);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * 获取指定审批结果的对象数据
     *
     * @param approveRemoteId
     * @return
     */
    public ApproveResultVO getResult(long approveRemoteId) {
        // An approval can own several result rows, but only the first one in the provider's order
        // is returned. The method returns null when there is none.
        ApproveResultVO vo = null;
        Cursor c = resolver.query(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI, null,
                "COL_APPROVE_REMOTE_ID=?", new String[]{String.valueOf(approveRemoteId)},
                null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                vo = new ApproveResultVO();
                vo.addTime = c.getLong(c.getColumnIndex("COL_ADD_TIME"));
                vo.approveRemoteId = c.getLong(c.getColumnIndex("COL_APPROVE_REMOTE_ID"));
                vo.approveResultId = c.getLong(c.getColumnIndex("COL_APPROVE_RESULT_ID"));
                vo.comment = c.getString(c.getColumnIndex("COL_COMMENT"));
                vo.result = c.getInt(c.getColumnIndex("COL_RESULT"));
                vo.userRemoteId = c.getLong(c.getColumnIndex("COL_USER_REMOTE_ID"));
            }
            c.close();
        }
        return vo;
    }

    /**
     * 审批审批结果接口。返回是否成功。
     *
     * @throws MalformedURLException
     */
    public ResponseSimpleResultTO submitApproveResult(String token, ApproveResultVO vo) throws MalformedURLException {
        // Posts one verdict for an approval. The comment key is added only when non-empty. Local
        // result rows are not updated, so they change only on the next download.
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.example/Approve/Result");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("ai", vo.approveRemoteId);
        params.put("r", vo.result);
        if (StringUtils.isNotEmpty(vo.comment)) {
            params.put("c", vo.comment);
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
     * 更改审批状态，成功后将本地审批结果重置为待审批。返回是否成功。
     *
     * @throws MalformedURLException
     */
    public ResponseSimpleResultTO changeApproveStatus(String token, Long remoteId, int status)
            throws MalformedURLException {
        // Posts a new status for an approval. On success, every local result row of that approval
        // is reset to 0, the value checkApprove looks for. Only the result table is touched; the
        // approval row's status column is not changed here.
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.example/Approve/SetStatus");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("ai", remoteId);
        params.put("s", status);
        transParams(conn, params);
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                result.code = json.optInt("code");
                // The local reset runs only after the server confirms with code 1, so a failed
                // request leaves local results as they were.
                if (result.code == 1) {
                    // 提交修改成功后同步修改本地审批结果表中的状态到待审批状态
                    ContentValues values = new ContentValues();
                    values.put("COL_RESULT", 0);
                    resolver.update(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI, values,
                            "COL_APPROVE_REMOTE_ID=?", new String[]{String.valueOf(remoteId)});
                }
                result.msg = json.optString("msg");
            }
        }
        return result;
    }

    /**
     * 删除审批。返回是否成功。
     *
     * @throws MalformedURLException
     */
    public ResponseSimpleResultTO delApprove(String token, Long remoteId) throws MalformedURLException {
        // Asks the server to delete the approval. On success, its local result rows are removed,
        // while the local approval row itself is not deleted by this method.
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.example/Approve/Delete");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("ai", remoteId);
        transParams(conn, params);
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                result.code = json.optInt("code");
                if (result.code == 1) {
                    // 删除审批结果表中审批关联的审批结果数据
                    resolver.delete(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI, "COL_APPROVE_REMOTE_ID=?",
                            new String[]{String.valueOf(remoteId)});
                }
                result.msg = json.optString("msg");
            }
        }
        return result;
    }

    /**
     * 下载指定审批ID的对象。
     *
     * @throws MalformedURLException
     * @throws JSONException
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    public ResponseSingleResultTO<ApproveVO> downloadApproveByRemoteId(String token, long approveRemoteId)
            throws MalformedURLException, JSONException, RemoteException, OperationApplicationException {

        // Fetches one approval by id and rebuilds its local rows with the same insert, delete and
        // insert-per-result batch as downloadApprove. It returns an ApproveVO built from the
        // reply. The batch runs even when the code is not 1, and it is then empty.
        ResponseSingleResultTO<ApproveVO> result = new ResponseSingleResultTO<ApproveVO>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("ai", approveRemoteId);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        long mineRemoteId = Global.getMine().remoteId;
        URL url = new URL("http://api.example/Approve/GetByID");
        HttpURLConnection conn = openPostConnection(url);
        transParams(conn, params);
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                int code = json.optInt("code");
                result.code = code;
                if (code == 1) {
                    JSONObject approveJson = json.optJSONObject("data");
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(NSuperSellerProvider.APPROVE_CONTENT_URI);
                    String title = approveJson.optString("t");
                    String content = approveJson.optString("c");
                    String photos = approveJson.optString("p");
                    long userRemoteId = approveJson.optLong("ui");
                    long addTime = approveJson.optLong("at");
                    String attachURL = approveJson.optString("au");
                    String attachName = approveJson.optString("an");
                    int approveStatus = approveJson.optInt("s");
                    builder.withValue("COL_ADD_TIME", addTime);
                    builder.withValue("COL_ATTACH_NAME", attachName);
                    builder.withValue("COL_ATTACH_URL", attachURL);
                    builder.withValue("COL_CONTENT", content);
                    builder.withValue("COL_PHOTOS", photos);
                    // Stored under the id that was requested, because no id is read from the
                    // reply.
                    builder.withValue("COL_REMOTE_ID", approveRemoteId);
                    builder.withValue("COL_TITLE", title);
                    builder.withValue("COL_APPROVE_STATUS", approveStatus);
                    builder.withValue("COL_USER_REMOTE_ID", userRemoteId);
                    builder.withYieldAllowed(true);
                    operationList.add(builder.build());

                    JSONArray resultArr = approveJson.optJSONArray("ap");
                    int approveResult = 0;
                    int resultTotalSize = resultArr.length();
                    int resultSize = 0;

                    // 先将审批下的审批结果表数据删除
                    builder = ContentProviderOperation.newDelete(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI);
                    builder.withSelection("COL_APPROVE_REMOTE_ID=?",
                            new String[]{String.valueOf(approveRemoteId)});
                    builder.withYieldAllowed(true);
                    operationList.add(builder.build());

                    for (int j = 0; j < resultTotalSize; j++) {
                        JSONObject resultJson = resultArr.getJSONObject(j);
                        long approveUserRemoteId = resultJson.optLong("ui");
                        int approveResultResult = resultJson.optInt("r");
                        long time = resultJson.optLong("t");
                        String comment = resultJson.optString("c");
                        // Same rule as in downloadApprove: the first -1 fixes the outcome at -1
                        // and stops further counting.
                        if (approveResult == 0 || approveResult == 1) {
                            if (approveResultResult == -1) {
                                approveResult = -1;
                                resultSize++;
                            } else if (approveResultResult == 1) {
                                approveResult = 1;
                                resultSize++;
                            }
                        }

                        // 入库审批接收人的数据
                        builder = ContentProviderOperation.newInsert(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI);
                        builder.withValue("COL_APPROVE_REMOTE_ID", approveRemoteId);
                        builder.withValue("COL_ADD_TIME", time);
                        builder.withValue("COL_COMMENT", comment);
                        builder.withValue("COL_RESULT", approveResultResult);
                        builder.withValue("COL_USER_REMOTE_ID", approveUserRemoteId);
                        builder.withYieldAllowed(true);
                        operationList.add(builder.build());
                    }
                    ApproveVO vo = new ApproveVO();
                    vo.content = content;
                    vo.userRemoteId = userRemoteId;
                    vo.remoteId = approveRemoteId;
                    vo.addTime = addTime;
                    vo.title = title;
                    vo.approveStatus = approveStatus;
                    vo.attachName = attachName;
                    vo.attachURL = attachURL;
                    vo.photos = photos;
                    result.object = vo;
                } else {
                    // The message is read only on failure, so on success result.msg keeps its
                    // default.
                    result.msg = json.optString("msg");
                }
            }
        }
        // Applied after the response is parsed. Provider errors propagate as checked exceptions,
        // and the result is then not returned.
        ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", operationList);
        return result;
    }

    /**
     * 复制审批
     *
     * @param token
     * @param remoteId
     * @return
     * @throws MalformedURLException
     */
    public ResponseSimpleResultTO copyApprove(String token, long remoteId) throws MalformedURLException {
        // Asks the server to copy an approval and returns the code, message and the reply's ai
        // field as objectId. Nothing is written locally.
        ResponseSimpleResultTO result = new ResponseSimpleResultTO();
        URL url = new URL("http://api.example/Approve/Copy");
        HttpURLConnection conn = openPostConnection(url);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("ai", remoteId);
        transParams(conn, params);
        if (conn != null) {
            JSONObject json = getResponse(conn, true);
            if (json != null) {
                result.code = json.optInt("code");
                result.msg = json.optString("msg");
                result.objectId = json.optLong("ai");
            }
        }
        return result;
    }

    /**
     * 判断是否有待审批审批
     *
     * @param userRemoteId(员工id)
     * @return true 有待审批
     */
    public boolean checkApprove(long userRemoteId) {
        // Returns true when at least one local result row for this user has COL_RESULT 0. It reads
        // only the local table, so the answer reflects the last download or status reset, not the
        // server.
        boolean result = false;
        Cursor c = resolver.query(NSuperSellerProvider.APPROVE_RESULT_CONTENT_URI, new String[]{"COL_APPROVE_RESULT_ID"},
                "COL_USER_REMOTE_ID =? and COL_RESULT =?",
                new String[]{String.valueOf(userRemoteId), String.valueOf(0)}, null);
        if (c != null) {
            if (c.getCount() > 0) {
                result = true;
            }
            c.close();
        }
        return result;
    }
}
