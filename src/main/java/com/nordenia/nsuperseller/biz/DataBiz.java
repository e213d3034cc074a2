/*
 * Lists the contents of a remote folder. downloadData fetches a folder's items, queues one insert
 * per item tagged with the folder id as COL_PARENT_REMOTE_ID, applies them as a batch and returns
 * them. getDataFromLocal reads the stored items of a folder back by that same column. getInstance
 * must run first, because its constructor fills the static resolver that the local read uses.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.DataTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataBiz extends BaseBiz {

    /**
     * Shared instance, created on the first getInstance call; later Context arguments are ignored.
     */
    private static DataBiz biz;
    /**
     * Static, set in the constructor from the first Context, and used by getDataFromLocal.
     */
    private static ContentResolver resolver;

    private DataBiz(Context ctx) {
        super(ctx);
        resolver = ctx.getContentResolver();
    }

    public static synchronized DataBiz getInstance(Context ctx) {
        if (biz == null) {
            biz = new DataBiz(ctx);
        }
        return biz;
    }

    /**
     * The request sends the folder id under "id". On code 1 with a list present, each item becomes
     * both an insert into the data table and a DataTO in server order. Otherwise result.list stays
     * as constructed and the batch is empty.
     */
    public ResponseListResultTO<DataTO> downloadData(String token, long floderRemoteId) throws RemoteException,
            OperationApplicationException, MalformedURLException, JSONException {
        ResponseListResultTO<DataTO> result = new ResponseListResultTO<DataTO>();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("id", floderRemoteId);
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        URL url = new URL("http://api.sales.example/API/File/Get");
        HttpURLConnection conn = super.openPostConnection(url);
        super.transParams(conn, params);
        if (conn != null) {
            JSONObject obj = super.getResponse(conn, true);
            if (obj != null) {
                int code = obj.optInt("code");
                result.code = code;

                if (code == 1) {
                    JSONArray dataArr = obj.optJSONArray("list");
                    if (dataArr != null) {
                        int ArrSize = dataArr.length();
                        ArrayList<DataTO> dataTOs = new ArrayList<DataTO>();
                        for (int i = 0; i < ArrSize; i++) {
                            JSONObject dataObj = dataArr.getJSONObject(i);
                            builder
                                    = ContentProviderOperation.newInsert(NSuperSellerProvider.DATA_CONTENT_URI);
                            // Missing numeric keys come back as 0 and missing strings as empty,
                            // and an insert is still queued for each item.
                            long remoteId = dataObj.optLong("i");
                            String name = dataObj.optString("n");
                            long creatorRemoteId = dataObj.optLong("ui");
                            long size = dataObj.optLong("s");
                            long addTime = dataObj.optLong("at");
                            String suffix = dataObj.optString("e");
                            int type = dataObj.optInt("t");

                            builder.withValue("COL_REMOTE_ID", remoteId);
                            builder.withValue("COL_NAME", name);
                            builder.withValue("COL_CREATOR_REMOTE_ID", creatorRemoteId);
                            builder.withValue("COL_SIZE", size);
                            builder.withValue("COL_SUFFIX", suffix);
                            builder.withValue("COL_TYPE", type);
                            // The parent comes from the argument, so every row is stored under the
                            // requested folder.
                            builder.withValue("COL_PARENT_REMOTE_ID", floderRemoteId);
                            builder.withValue("COL_ADD_TIME", addTime);
                            builder.withYieldAllowed(true);
                            list.add(builder.build());

                            DataTO dataTO = new DataTO();
                            // Only type 1 marks a folder here; every other value gives a file.
                            if (type == 1){ //如果是文件夹
                                dataTO.isFolder = true;
                            }else {         //如果是文件
                                dataTO.isFolder = false;
                            }
                            dataTO.name = name;
                            dataTO.remoteId = remoteId;
                            dataTO.size = size;
                            dataTO.suffix = suffix;
                            dataTO.addTime = addTime;
                            dataTOs.add(dataTO);
                        }
                        result.list = dataTOs;
                    }
                }
            }
        }
        // Applied even when the request failed; the list is then empty and nothing changes
        // locally.
        ctx.getContentResolver().applyBatch("com.nordenia.nsuperseller.provider", list);
        return result;
    }

    /**
     * Returns the stored items of one folder in the provider's default order, or an empty list
     * when there are none or the query returns no cursor.
     */
    public ArrayList<DataTO> getDataFromLocal(long floderRemoteId) {
        ArrayList<DataTO> dataTOs = new ArrayList<DataTO>();
        Cursor cursor = resolver.query(NSuperSellerProvider.DATA_CONTENT_URI,
                null,
                "COL_PARENT_REMOTE_ID=?",
                new String[]{String.valueOf(floderRemoteId)},
                null);
        if (cursor != null) {
            DataTO dataTO;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                dataTO = new DataTO();
                dataTO.addTime = cursor.getLong(cursor.getColumnIndex("COL_ADD_TIME"));
                int type = cursor.getInt(cursor.getColumnIndex("COL_TYPE"));
                // Here only type 0 gives a file; any other stored value is read as a folder.
                if (type == 0){
                    dataTO.isFolder = false;
                }else {
                    dataTO.isFolder = true;
                }
                dataTO.name = cursor.getString(cursor.getColumnIndex("COL_NAME"));
                dataTO.remoteId = cursor.getLong(cursor.getColumnIndex("COL_REMOTE_ID"));
                dataTO.size = cursor.getLong(cursor.getColumnIndex("COL_SIZE"));
                dataTO.suffix = cursor.getString(cursor.getColumnIndex("COL_SUFFIX"));
                dataTO.addTime = cursor.getLong(cursor.getColumnIndex("COL_ADD_TIME"));

                dataTOs.add(dataTO);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return dataTOs;
    }

}
