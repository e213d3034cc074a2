/*
 * Fetches the monitor list for a token from the service and decrypts the monitor server login and
 * demo account it returns. It stores the demo settings in Global and, when the list is non-empty
 * and the credentials are present, logs in through Global.getJni() to resolve each entry's device
 * id. The class is a lazily created singleton, and its constructor caches the context's
 * ContentResolver in a static field. downloadEyeList does blocking network I/O and a chain of
 * native calls before it returns.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.to.EyeTO;
import com.nordenia.nsuperseller.to.ResponseListResultTO;
import com.nordenia.nsuperseller.utils.Des;
import com.nordenia.nsuperseller.utils.StringUtils;
import com.syrovan.api.HMDefines;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EyeBiz extends BaseBiz {

    private static ContentResolver resolver;
    private static EyeBiz biz;

    /**
     * Returns the same instance as getInstanceEyeBiz, typed as BaseBiz for callers that work with
     * the base type.
     */
    public static BaseBiz getInstance(Context ctx) {

        return getInstanceEyeBiz(ctx);
    }

    private EyeBiz(Context ctx) {

        super(ctx);
        resolver = ctx.getContentResolver();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the ctx passed on
     * later calls is ignored.
     */
    public static synchronized EyeBiz getInstanceEyeBiz(Context ctx) {

        if (biz == null) {
            biz = new EyeBiz(ctx);
        }

        return biz;
    }

    /**
     * The result's code is the service's code field, and its list is set only when every server
     * step below succeeds; on any other path this method leaves list unset. Network, JSON, number
     * and decode failures propagate as exceptions.
     */
    public ResponseListResultTO<EyeTO> downloadEyeList(String token) throws Exception {

        ResponseListResultTO<EyeTO> response = new ResponseListResultTO<>();

        URL url = new URL("http://service.example/Monitor/GetList");

        HttpURLConnection conn = openPostConnection(url);

        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);

        transParams(conn, params);

        if (conn != null) {

            JSONObject json = getResponse(conn, true);

            if (json != null) {

                response.code = json.optInt("code");

                // Only code 1 is treated as success; any other value returns with just the code
                // filled in.
                if (response.code == 1) {

                    String monitorDarkAccount = json.optString("ma");
                    String monitorDarkPassword = json.optString("mp");
                    String monitorDemoDarkInfo = json.optString("s");
                    String monitorHost = json.optString("d");
                    String portStr = json.optString("p");
                    // The port defaults to 80 when the p field is absent or empty; a value above
                    // 32767 makes parseShort throw NumberFormatException.
                    short port = 80;

                    if (StringUtils.isNotEmpty(portStr)) {
                        port = Short.parseShort(portStr);
                    }

                    // DES key and IV are taken from the first and last 8 characters of the token
                    String deskey = token.substring(0, 8);
                    String desiv = token.substring(token.length() - 8, token.length());
                    // The token must be at least 8 characters long or the substring calls throw;
                    // for a 32-character token the key is characters 0–7 and the IV characters
                    // 24–31.
                    Des des = new Des(deskey, desiv);

                    HMDefines.LoginServerInfo info = new HMDefines.LoginServerInfo();
                    // An empty host falls back to a built-in default. An empty account or password
                    // becomes an empty string without being decoded, which later skips the server
                    // login.
                    info.ip = StringUtils.isEmpty(monitorHost) ? "www.huamaiyun.com" : monitorHost;
                    info.port = port;
                    info.user = StringUtils.isEmpty(monitorDarkAccount) ? "" : des.decode(monitorDarkAccount);
                    info.password = StringUtils.isEmpty(monitorDarkPassword) ? "" : des.decode(monitorDarkPassword);
                    info.model = android.os.Build.MODEL;
                    info.version = android.os.Build.VERSION.RELEASE;

                    // Demo info is "account|password|sn" once decoded
                    monitorDemoDarkInfo = monitorDemoDarkInfo.replace("\\\\/", "/");
                    // Escaped slashes are restored before decoding. The decoded text must split
                    // into at least three parts, or the indexing below throws
                    // ArrayIndexOutOfBoundsException.
                    String monitorDemoInfo = des.decode(monitorDemoDarkInfo);
                    String[] demoInfo = monitorDemoInfo.split("\\|");

                    String demoAccount = demoInfo[0];
                    String demoPassword = demoInfo[1];
                    String demoSN = demoInfo[2];

                    // The demo settings are stored globally even when the list turns out empty or
                    // the login below is skipped.
                    Global.setDemoHost(info.ip);
                    Global.setDemoAccount(demoAccount);
                    Global.setDemoPassword(demoPassword);
                    Global.setDemoSN(demoSN);
                    Global.setDemoPort(port);

                    JSONArray eyeJsonArr = json.optJSONArray("list");

                    if (eyeJsonArr != null) {
                        int size = eyeJsonArr.length();

                        // A login is attempted only when the list has entries and both decoded
                        // credentials are non-empty.
                        if (size > 0 && StringUtils.isNotEmpty(info.user) && StringUtils.isNotEmpty(info.password)) {

                            // A serverId of 0 marks a failed connectServer; a non-zero id is kept
                            // in Global so other code can reach the same connection.
                            int serverId = Global.getJni().connectServer(info);

                            if (serverId != 0) {

                                Global.setServerId(serverId);

                                // The code continues only when getDeviceList returns 0,
                                // getUserInfo is non-null and getTransferInfo returns 0; any other
                                // result disconnects the server and leaves list unset.
                                int deviceCount = Global.getJni().getDeviceList(serverId);

                                if (deviceCount == 0) {

                                    if (Global.getJni().getUserInfo(serverId) != null) {

                                        int transferInfo = Global.getJni().getTransferInfo(serverId);

                                        if (transferInfo == 0) {

                                            // The tree id from getTree is used to look up each
                                            // serial number, and findDeviceBySn's result is stored
                                            // as returned without further checks.
                                            int treeId = Global.getJni().getTree(serverId);
                                            ArrayList<EyeTO> eyeList = new ArrayList<>();

                                            for (int i = 0; i < size; i++) {

                                                EyeTO to = new EyeTO();
                                                JSONObject eyeJson = eyeJsonArr.optJSONObject(i);
                                                String sn = eyeJson.optString("sn");

                                                to.deviceId = Global.getJni().findDeviceBySn(treeId, sn);
                                                // getString throws JSONException when n is absent,
                                                // unlike the optString used for sn, which yields an
                                                // empty string.
                                                to.name = eyeJson.getString("n");

                                                eyeList.add(to);
                                            }

                                            // On this path the server connection stays open, with
                                            // its id held in Global.
                                            response.list = eyeList;

                                            if (response.list.size() == 0) {
                                                Global.getJni().disconnectServer(serverId);
                                            }
                                        } else {
                                            Global.getJni().disconnectServer(serverId);
                                        }
                                    } else {
                                        Global.getJni().disconnectServer(serverId);
                                    }
                                } else {
                                    Global.getJni().disconnectServer(serverId);
                                }
                            } else {
                                Global.getJni().disconnectServer(serverId);
                            }
                        }
                    }
                }
            }
        }
        return response;
    }

}
