package com.nordenia.nsuperseller.biz;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nordenia.nsuperseller.Global;
import com.nordenia.nsuperseller.dao.NSuperSellerProvider;
import com.nordenia.nsuperseller.to.ResponseSimpleResultTO;
import com.nordenia.nsuperseller.utils.ExceptionUtils;
import com.nordenia.nsuperseller.utils.FileUtils;
import com.nordenia.nsuperseller.utils.NLog;
import com.nordenia.nsuperseller.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 所有Biz的基类：HTTP访问、基础数据与CRM数据的下载、图片与文件的缓存和上传。
 * <p>
 * <b>Wire format.</b> Every call is an HTTP POST of the form-encoded parameters
 * (application/x-www-form-urlencoded, UTF-8) that the calling Biz puts in its map; a call made
 * for a user carries the parameter {@code token}. The answer is one JSON object, UTF-8:
 * <ul>
 * <li>{@code code}: 1 success, -100 the token is unknown or outdated (the callers then log in
 * again and retry), anything else a failure;</li>
 * <li>{@code msg}: the message shown on a failure;</li>
 * <li>{@code data}: a single record (e.g. /API/Login, the GetByID calls), {@code list} and
 * {@code count} for the queries (count is the total number of records over all pages),
 * {@code token} the token that /API/Login issues, {@code system_time} the server's time;</li>
 * <li>the record fields themselves are the short keys of the JsonKey classes in vo/.</li>
 * </ul>
 * Times (system_time, the {@code time} parameter) are seconds since 1970-01-01 UTC.
 * <p>
 * <b>Base data.</b> POST http://crm.example/API/DownloadBase with {@code token} and {@code time}
 * (the system_time of the last download, 0 for all). Answer:
 * <pre>
 * {"code":1, "msg":"", "system_time":1700000000,
 *  "users":[{"ui":7, "un":"li", "nn":"Li Lei", "p":"/head.jpg", "t":"13800000000", "g":10,
 *            "py":"lilei", "coi":3, "com":"Company", "id":0,
 *            "mg":1000.0, "yg":12000.0, "mp":800.0, "yp":9000.0,
 *            "teams":[{"di":2, "m":1}]}],
 *  "teams":[{"di":2, "n":"Sales"}],
 *  "statuses":[{"si":1, "n":"New", "sc":1}],
 *  "goals":[{"gi":5, "y":2024, "m":3, "p":5000.0, "r":""}]}
 * </pre>
 * users: the users changed since {@code time}, the deleted ones included with {@code "id":1}
 * (kept locally, marked deleted, so old records still show their names); mg, yg, mp, yp are the
 * user's goal and performance of this month and this year (the rankings); teams in a user
 * record are all of that user's teams ({@code "m":1} manager of it, 0 member), and replace the
 * user's local relations. teams, statuses (sc: 0 default, 1 new, 2 successful, 3 failed) and
 * goals (the logged-in user's monthly goals: y year, m month 1..12, p money) are always the
 * complete lists, and replace the local tables.
 * <p>
 * <b>CRM data.</b> POST http://crm.example/API/DownloadCRM with {@code token} and {@code time}.
 * Answer:
 * <pre>
 * {"code":1, "msg":"", "system_time":1700000000,
 *  "companies":[{"ci":4, "ui":7, "n":"Acme", "py":"acme", "t":"010-1234", "l":"116.39,39.90",
 *                "a":"Street 1", "w":"acme.example", "r":"", "id":0}],
 *  "employes":[{"ei":9, "ui":7, "ci":4, "n":"Han", "py":"han", "t":"", "m1":"13900000000",
 *               "m2":"", "b":"1980-01-01", "r":"", "id":0}],
 *  "opportunities":[{"oi":6, "ui":7, "ci":4, "si":1, "t":"Deal", "em":30000.0, "r":"",
 *                    "ed":1700000000, "id":0}],
 *  "relatives":[{"oi":6, "ei":9}]}
 * </pre>
 * Each list holds the records changed since {@code time}; a record with {@code "id":1} was
 * deleted and is removed locally (l is "longitude,latitude", empty when unknown). relatives are
 * all the contact links of each opportunity in opportunities, and replace that opportunity's
 * local links, so an opportunity whose links changed is sent as changed.
 * <p>
 * <b>Pictures and files.</b> A picture or file is stored under its name, which is the absolute
 * path of the local file it was uploaded from (so it starts with "/"). Upload: POST of the raw
 * bytes (Content-Type application/octet-stream) to
 * {@code Global.getYunPicFolderUrl() + URLEncoder.encode(name, "UTF-8")} for a picture, or
 * {@code Global.getYunFileFolderUrl() + URLEncoder.encode(name, "UTF-8")} for a file; the
 * answer is {@code {"code":1}}. The callers then read a picture with a GET of folder + name
 * (plain, or with "!80" or "!h160" appended for a thumbnail), and a file with a GET of
 * folder + URLEncoder.encode(name), so the storage URL-decodes the whole path (as
 * URLDecoder does) before it looks the name up.
 */
public class BaseBiz {

	private static BaseBiz biz;
	protected Context ctx;

	public BaseBiz(Context ctx) {
		this.ctx = ctx;
	}

	public static synchronized BaseBiz getInstance(Context ctx) {
		if (biz == null) {
			biz = new BaseBiz(ctx);
		}
		return biz;
	}

	/**
	 * 打开POST连接，失败时返回null
	 */
	protected HttpURLConnection openPostConnection(URL url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		} catch (Exception e) {
			conn = null;
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
		return conn;
	}

	/**
	 * 写入表单参数（UTF-8编码），null值写为空串
	 */
	protected void transParams(HttpURLConnection conn, HashMap<String, Object> params) {
		if (conn == null) {
			return;
		}
		try {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				builder.append("&").append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
			}
			byte[] body = (builder.length() > 0 ? builder.substring(1) : "").getBytes("UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.flush();
			os.close();
		} catch (Exception e) {
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
	}

	/**
	 * 读取应答的JSON对象，读取或解析失败时返回null
	 * @param disconnect 读完后是否断开连接（false时连接留给keep-alive复用）
	 */
	protected JSONObject getResponse(HttpURLConnection conn, boolean disconnect) {
		JSONObject json = null;
		try {
			InputStream is = conn.getInputStream();
			json = new JSONObject(new String(readAll(is), "UTF-8"));
		} catch (Exception e) {
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		} finally {
			if (disconnect) {
				conn.disconnect();
			}
		}
		return json;
	}

	/**
	 * 下载基础数据（用户、团队及其关系、机会状态、目标）
	 * @return 服务器时间；失败时（含-100）返回lastTime，下次从同一时间重新下载
	 */
	public long initDownload(String token, long lastTime) {
		long result = lastTime;
		try {
			JSONObject json = download("http://crm.example/API/DownloadBase", token, lastTime);
			if (json != null && json.optInt("code") == 1) {
				ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
				JSONArray arr = json.optJSONArray("users");
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);
					String userRemoteId = String.valueOf(item.optLong("ui"));
					operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.USER_CONTENT_URI)
							.withValue("COL_REMOTE_ID", item.optLong("ui"))
							.withValue("COL_USERNAME", item.optString("un"))
							.withValue("COL_NICKNAME", item.optString("nn"))
							.withValue("COL_HEAD_NAME", item.optString("p"))
							.withValue("COL_PHONE_NUM", item.optString("t"))
							.withValue("COL_GROUP", item.optInt("g"))
							.withValue("COL_NAME_PY", item.optString("py"))
							.withValue("COL_COMPANY_REMOTE_ID", item.optLong("coi"))
							.withValue("COL_COMPANY_NAME", item.optString("com"))
							.withValue("COL_IS_DEL", item.optInt("id"))
							.withValue("COL_MONTH_GOAL", item.optDouble("mg", 0))
							.withValue("COL_YEAR_GOAL", item.optDouble("yg", 0))
							.withValue("COL_MONTH_PERFORMANCE", item.optDouble("mp", 0))
							.withValue("COL_YEAR_PERFORMANCE", item.optDouble("yp", 0)).build());
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.USER_TEAM_RELATIVE_CONTENT_URI)
							.withSelection("COL_USER_REMOTE_ID=?", new String[] { userRemoteId }).build());
					JSONArray teamArr = item.optJSONArray("teams");
					for (int j = 0; teamArr != null && j < teamArr.length(); j++) {
						JSONObject team = teamArr.getJSONObject(j);
						operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.USER_TEAM_RELATIVE_CONTENT_URI)
								.withValue("COL_USER_REMOTE_ID", item.optLong("ui"))
								.withValue("COL_TEAM_REMOTE_ID", team.optLong("di"))
								.withValue("COL_IS_MANAGER", team.optInt("m")).build());
					}
				}
				arr = json.optJSONArray("teams");
				if (arr != null) {
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.TEAM_CONTENT_URI).build());
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.TEAM_CONTENT_URI)
								.withValue("COL_REMOTE_ID", item.optLong("di"))
								.withValue("COL_TEAM_NAME", item.optString("n")).build());
					}
				}
				arr = json.optJSONArray("statuses");
				if (arr != null) {
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI).build());
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_STATUS_CONTENT_URI)
								.withValue("COL_REMOTE_ID", item.optLong("si"))
								.withValue("COL_NAME", item.optString("n"))
								.withValue("COL_CODE", item.optInt("sc")).build());
					}
				}
				arr = json.optJSONArray("goals");
				if (arr != null) {
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.GOAL_CONTENT_URI).build());
					for (int i = 0; i < arr.length(); i++) {
						JSONObject item = arr.getJSONObject(i);
						operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.GOAL_CONTENT_URI)
								.withValue("COL_YEAR", item.optInt("y"))
								.withValue("COL_MONTH", item.optInt("m"))
								.withValue("COL_MONEY", item.optDouble("p", 0))
								.withValue("COL_REMARK", item.optString("r")).build());
					}
				}
				ctx.getContentResolver().applyBatch(NSuperSellerProvider.AUTHORITY, operationList);
				result = json.optLong("system_time");
			}
		} catch (Exception e) {
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
		return result;
	}

	/**
	 * 下载CRM数据（厂商、联系人、机会及机会-联系人关系）
	 * @return code（1成功，-100 token过期）与服务器时间responseSysTime；无应答时返回null
	 */
	public ResponseSimpleResultTO downloadSimpleCRM(String token, long lastTime) {
		ResponseSimpleResultTO result = null;
		try {
			JSONObject json = download("http://crm.example/API/DownloadCRM", token, lastTime);
			if (json == null) {
				return null;
			}
			result = new ResponseSimpleResultTO();
			result.msg = json.optString("msg");
			int code = json.optInt("code");
			if (code != 1) {
				result.code = code;
				return result;
			}
			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			JSONArray arr = json.optJSONArray("companies");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				String remoteId = String.valueOf(item.optLong("ci"));
				if (item.optInt("id") == 1) {
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.COMPANY_CONTENT_URI)
							.withSelection("COL_REMOTE_ID=?", new String[] { remoteId }).build());
					continue;
				}
				// Integer.MAX_VALUE marks an unknown location, as in CompanyBiz
				double longitude = Integer.MAX_VALUE;
				double latitude = Integer.MAX_VALUE;
				String location = item.optString("l");
				if (StringUtils.isNotEmpty(location) && location.contains(",")) {
					String[] locations = location.split(",");
					longitude = Double.parseDouble(locations[0].trim());
					latitude = Double.parseDouble(locations[1].trim());
				}
				operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.COMPANY_CONTENT_URI)
						.withValue("COL_REMOTE_ID", item.optLong("ci"))
						.withValue("COL_CREATOR_REMOTE_ID", item.optLong("ui"))
						.withValue("COL_NAME", item.optString("n"))
						.withValue("COL_NAME_PY", item.optString("py"))
						.withValue("COL_NUM", item.optString("t"))
						.withValue("COL_ADDRESS", item.optString("a"))
						.withValue("COL_WEBSITE", item.optString("w"))
						.withValue("COL_REMARK", item.optString("r"))
						.withValue("COL_LONGITUDE", longitude)
						.withValue("COL_LATITUDE", latitude).build());
			}
			arr = json.optJSONArray("employes");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				String remoteId = String.valueOf(item.optLong("ei"));
				if (item.optInt("id") == 1) {
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.EMPLOYE_CONTENT_URI)
							.withSelection("COL_REMOTE_ID=?", new String[] { remoteId }).build());
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI)
							.withSelection("COL_EMPLOYE_REMOTE_ID=?", new String[] { remoteId }).build());
					continue;
				}
				operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.EMPLOYE_CONTENT_URI)
						.withValue("COL_REMOTE_ID", item.optLong("ei"))
						.withValue("COL_CREATOR_REMOTE_ID", item.optLong("ui"))
						.withValue("COL_COMPANY_REMOTE_ID", item.optLong("ci"))
						.withValue("COL_NAME", item.optString("n"))
						.withValue("COL_NAME_PY", item.optString("py"))
						.withValue("COL_NUM", item.optString("t"))
						.withValue("COL_MOBILE_ONE", item.optString("m1"))
						.withValue("COL_MOBILE_TWO", item.optString("m2"))
						.withValue("COL_BIRTHDAY", item.optString("b"))
						.withValue("COL_REMARK", item.optString("r")).build());
			}
			arr = json.optJSONArray("opportunities");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				String remoteId = String.valueOf(item.optLong("oi"));
				operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI)
						.withSelection("COL_OPPORTUNITY_REMOTE_ID=?", new String[] { remoteId }).build());
				if (item.optInt("id") == 1) {
					operationList.add(ContentProviderOperation.newDelete(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI)
							.withSelection("COL_REMOTE_ID=?", new String[] { remoteId }).build());
					continue;
				}
				operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_CONTENT_URI)
						.withValue("COL_REMOTE_ID", item.optLong("oi"))
						.withValue("COL_CREATOR_REMOTE_ID", item.optLong("ui"))
						.withValue("COL_COMPANY_REMOTE_ID", item.optLong("ci"))
						.withValue("COL_STATUS_REMOTE_ID", item.optLong("si"))
						.withValue("COL_NAME", item.optString("t"))
						.withValue("COL_MONEY", item.optDouble("em", 0))
						.withValue("COL_REMARK", item.optString("r"))
						.withValue("COL_BALANCE_DATE", item.optLong("ed")).build());
			}
			arr = json.optJSONArray("relatives");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				operationList.add(ContentProviderOperation.newInsert(NSuperSellerProvider.OPPORTUNITY_EMPLOYE_RELATIVE_CONTENT_URI)
						.withValue("COL_OPPORTUNITY_REMOTE_ID", item.optLong("oi"))
						.withValue("COL_EMPLOYE_REMOTE_ID", item.optLong("ei")).build());
			}
			ctx.getContentResolver().applyBatch(NSuperSellerProvider.AUTHORITY, operationList);
			result.responseSysTime = json.optLong("system_time");
			result.code = code;
		} catch (Exception e) {
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
		return result;
	}

	/**
	 * 清空本地数据库（注销时）
	 */
	public void clearDB() {
		ctx.getContentResolver().delete(NSuperSellerProvider.ALL_DATA_CONTENT_URI, null, null);
	}

	/**
	 * 将图片缩放到w*h以内并压缩成JPEG，存入缓存目录下的folder
	 * @return 缓存文件的绝对路径（也是上传后的名称）；失败时返回原路径
	 */
	public String cacheImage(String path, int w, int h, String folder) {
		String result = path;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap != null) {
				float scale = Math.min(1f, Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight()));
				if (scale < 1f) {
					bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
							Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				}
				File dir = new File(getCacheRoot(), folder);
				dir.mkdirs();
				File file = File.createTempFile("img", ".jpg", dir);
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				fos.close();
				result = file.getAbsolutePath();
			}
		} catch (Exception e) {
			NLog.e(e);
			ExceptionUtils.reportError(ctx, e);
		}
		return result;
	}

	/**
	 * 上传图片到云端相册文件夹
	 * @return 图片名称（即path），调用者拼在Global.getYunPicFolderUrl()之后
	 * @throws IOException 上传失败时
	 */
	public String uploadImage(String path) throws IOException {
		return upload(Global.getYunPicFolderUrl(), path);
	}

	/**
	 * 将文件复制到缓存目录下的folder（保留文件名）
	 * @return 缓存文件的绝对路径；失败时返回原路径
	 */
	public String cacheFile(String path, String folder) {
		File from = new File(path);
		File to = new File(new File(getCacheRoot(), folder + "/" + System.currentTimeMillis()), from.getName());
		if (FileUtils.fileChannelCopy(from, to)) {
			return to.getAbsolutePath();
		}
		return path;
	}

	/**
	 * 上传文件到云端文件文件夹
	 * @return 文件名称（即path），调用者拼在Global.getYunFileFolderUrl()之后
	 * @throws IOException 上传失败时
	 */
	public String uploadFile(String path) throws IOException {
		return upload(Global.getYunFileFolderUrl(), path);
	}

	private JSONObject download(String address, String token, long lastTime) throws Exception {
		HttpURLConnection conn = openPostConnection(new URL(address));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		params.put("time", lastTime);
		transParams(conn, params);
		if (conn == null) {
			return null;
		}
		return getResponse(conn, true);
	}

	private String upload(String folderUrl, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(folderUrl + URLEncoder.encode(path, "UTF-8")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		InputStream is = new FileInputStream(path);
		OutputStream os = conn.getOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = is.read(buffer)) != -1) {
			os.write(buffer, 0, length);
		}
		is.close();
		os.flush();
		os.close();
		JSONObject json = getResponse(conn, true);
		if (json == null || json.optInt("code") != 1) {
			throw new IOException("The storage didn't take " + path);
		}
		return path;
	}

	private File getCacheRoot() {
		File dir = ctx.getExternalCacheDir();
		if (dir == null) {
			dir = ctx.getCacheDir();
		}
		return dir;
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			bos.write(buffer, 0, length);
		}
		is.close();
		return bos.toByteArray();
	}
}
