/*
 * Keeps monthly sales goals in the app's content provider and sends new goals to the service.
 * getGaolByDate sums the money of every stored row for a year and month, getGaolMap builds a
 * twelve-entry map from it, and getMax finds the largest monthly total in a year. submitGoal posts
 * a single goal and inserts it locally only when the service answers code 1, so local reads follow
 * what the server accepted. The class is a lazily created singleton whose constructor caches the
 * ContentResolver in a static field.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.Arith;
import com.nordenia.nsuperseller.vo.GoalVO;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoalBiz extends BaseBiz {

    private static GoalBiz biz;
    private static ContentResolver resolver;

    public static BaseBiz getInstance(Context ctx) {

        return getInstanceGoalBiz(ctx);
    }

    private GoalBiz(Context ctx) {

        super(ctx);
        resolver = ctx.getContentResolver();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the ctx passed on
     * later calls is ignored.
     */
    public static synchronized GoalBiz getInstanceGoalBiz(Context ctx) {

        if (biz == null) {
            biz = new GoalBiz(ctx);
        }

        return biz;
    }

    /**
     * One month can have several rows, because submitGoal inserts rather than updates, so their
     * amounts are added with Arith.add; rows of 100.5 and 200 give 300.5. The method returns 0
     * when nothing matches or the query returns null.
     */
    public double getGaolByDate(int year, int month) {

        double money = 0;

        Cursor cursor = resolver.query(NSuperSellerProvider.GOAL_CONTENT_URI, new String[]{"COL_MONEY"}, "COL_YEAR=? and COL_MONTH=?",
                new String[]{String.valueOf(year), String.valueOf(month)}, null);

        if (cursor != null) {

            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                money = Arith.add(money, cursor.getDouble(0));
                cursor.moveToNext();
            }

            cursor.close();
        }

        return money;
    }

    public HashMap<Integer, Double> getGaolMap(int year) {

        HashMap<Integer, Double> goalMap = new HashMap<>();

        // Keys are 0-based months, stored months are 1-based
        for(int i = 0; i < 12; i++) {
            // This issues twelve separate queries, and months without goals map to 0.0.
            goalMap.put(i, getGaolByDate(year, i+1));
        }

        return goalMap;

    }

    /**
     * Rows come ordered by COL_MONTH so that equal months are adjacent, which the running sum
     * depends on. For rows (month 1, 50), (1, 30), (2, 70) the sums are 50, 80, then reset to 70,
     * giving 80. It returns 0 for a year with no rows.
     */
    public double getMax(int year) {

        double max = 0;
        double money = 0;
        int month = -1;
        int tempMonth = -1;

        Cursor cursor = resolver.query(NSuperSellerProvider.GOAL_CONTENT_URI,
                new String[]{"COL_MONEY", "COL_MONTH"},
                "COL_YEAR=?",
                new String[]{String.valueOf(year)}, "COL_MONTH");

        if (cursor != null) {

            cursor.moveToFirst();

            // Sums consecutive rows of the same month and keeps the largest sum
            while (!cursor.isAfterLast()) {

                tempMonth = cursor.getInt(1);

                // The first row seeds month so that it joins the first group instead of resetting
                // the sum.
                if (month == -1) {
                    month = cursor.getInt(1);
                }

                if (tempMonth != month) {
                    money = cursor.getDouble(0);
                    month = cursor.getInt(1);
                } else {
                    money = Arith.add(money, cursor.getDouble(0));
                }

                if (money > max) {
                    max = money;
                }

                cursor.moveToNext();

            }

            cursor.close();
        }

        return max;
    }

    public ResponseSimpleResultTO submitGoal(String token, GoalVO goalVO) throws JSONException, MalformedURLException {

        ResponseSimpleResultTO result = new ResponseSimpleResultTO();

        URL url = new URL("http://service.example/Goal/save");
        HttpURLConnection conn = openPostConnection(url);

        HashMap<String, Object> params = new HashMap<>();

        JSONObject goalJson = new JSONObject();

        // Both ids are sent as 0, and the goal travels as a one-element JSON array serialised into
        // the goals parameter.
        goalJson.put("i", 0);
        goalJson.put("gi", 0);
        goalJson.put("p", goalVO.money);
        goalJson.put("r", goalVO.remark);
        goalJson.put("y", goalVO.year);
        goalJson.put("m", goalVO.month);

        JSONArray jsonArr = new JSONArray();
        jsonArr.put(goalJson);

        params.put("token", token);
        params.put("goals", jsonArr.toString());

        transParams(conn, params);

        if (conn != null) {

            JSONObject json = getResponse(conn, true);

            if (json != null) {

                result.code = json.optInt("code");

                // The local insert follows only a code of 1, so a failure or a missing response
                // leaves the stored goals unchanged.
                if (result.code == 1) {

                    ContentValues values = new ContentValues();
                    values.put("COL_MONEY", goalVO.money);
                    values.put("COL_MONTH", goalVO.month);
                    values.put("COL_REMARK", goalVO.remark);
                    values.put("COL_YEAR", goalVO.year);

                    resolver.insert(NSuperSellerProvider.GOAL_CONTENT_URI, values);
                }

                // msg is copied whenever a JSON response arrives, whether or not it reports
                // success.
                result.msg = json.optString("msg");
            }
        }

        return result;
    }
}
