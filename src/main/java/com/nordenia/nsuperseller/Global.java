/*
 * Keeps process-wide state in static fields on the Application subclass: the signed-in session
 * (token, own user, company, employee and group maps, chat target, current module), handles for
 * the device SDK, and demo login details. Other code writes these through the static setters and
 * reads them from anywhere, with no locking except in getRequestQueue. rootList exists only after
 * onCreate runs. getJni creates and initialises the native interface on first use. clear() resets
 * the session fields to null or zero and leaves the other fields as they are.
 */
package com.nordenia.nsuperseller;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nordenia.nsuperseller.vo.UserVO;
import com.nordenia.nsuperseller.vo.WeixinGroupVO;
import com.syrovan.api.HMDefines;
import com.syrovan.api.HMJniInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Global extends Application {
	public static final String TAG = "MainApp";
	
	/**
	 * Null until the application's onCreate runs; each process start replaces it with a new empty
	 * list.
	 */
	public static List<Integer> rootList;
	
	private static RequestQueue requestQueue;
	
	public static final int MODUEL_WEIXIN_CHAT = 1; //微信聊天模块
	
	public static final int MODUEL_NO_WEIXIN_CHAT = 2; //非微信聊天模块
	
	public static final String CHANNEL = "channel";
	
	public static final String NODE_ID = "nodeId";
	public static int curNodeChannel;
	
	public static final String VIDEO_STREAM = "video_stream";
	
	/**
	 * The handle and device fields below start at 0 or null, and no method in this class assigns
	 * them.
	 */
	public static int mUserId = 0;
	public static int mVideoHandle = 0;
	public static int mAudioHandle = 0;
	public static int mTalkHandle = 0;
	public static int mAlarmHandle = 0;
	public static int mRecordHandle = 0;
	public static byte[] mCapputureHandle = null;
	public static int mLanSearchHandle = 0;
	public static HMDefines.DeviceInfo mDeviceInfo = null;
	public static HMDefines.ChannelCapacity[] mChannelCapacity = null;
	
	public static int serverId=0;//APP生成服务器ID
	public static int treeId=0;//树ID
	public static int userId=0;//用户ID
	public static int curNodeHandle=0;//当前树节点选中
	public static HMDefines.DeviceInfo deviceInfo=null;//视频设备信息
	
	private static HMJniInterface jni=null;
	
	public static String mCapturePath = "";
	public static String mLoginServerError = "";
	public static boolean mIsUserLogin = true;
	/**
	 * Unlike the other fields, this one is per instance, so it is reached through the Application
	 * object rather than the class.
	 */
	public String mRecordPath = "";

	private static String token;//全局用户校验码
	private static UserVO mine;//我
	private static String yunPicFolderUrl;//云端相册文件夹地址
	private static String yunFileFolderUrl;//云端文件文件夹地址
	private static String companyName;//当前公司名称
	private static long companyRemoteId;//当前公司远程ID
	private static HashMap<Long, UserVO> users;//所有员工
	private static HashMap<Long, WeixinGroupVO> weixinGroups;//所有微信群组
	private static String sessionId;//会话ID
	private static int chatType;//聊天类型
	private static long chatTargetRemoteId;//目标聊天对象远程ID
	private static int currentModuel = 0;//当前模块(0:初始值,1:微信聊天模块,2:非微信聊天模块)

	/**演示账户**/
	private static String demoAccount;
	private static String demoPassword;
	private static String demoHost;
	private static short demoPort;
	private static String demoSN;
	/**
	 * Runs once per process before any activity, so rootList is ready for activities to use.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		rootList = new ArrayList<Integer>();
	}
	
	/**
	 * The first call builds the interface and calls init() on it once. Later calls return that
	 * same object until setJni replaces it.
	 */
	public static HMJniInterface getJni()
	{
		if(jni == null)
		{
			jni = new HMJniInterface();
			jni.init();
		}
		return jni;
	}
	 
	/**
	 * Setting null makes the next getJni call build and init a fresh interface.
	 */
	public static void setJni(HMJniInterface jni) {
		Global.jni = jni;
	}
	
	/**
	 * The request queue that every image loader shares: made on the first call, on the
	 * application context, and kept while the process lives.
	 */
	public static synchronized RequestQueue getRequestQueue(Context ctx)
	{
		if(requestQueue == null)
		{
			requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
		}
		return requestQueue;
	}
	
	public static int getServerId() {
		return serverId;
	}

	public static void setServerId(int serverId) {
		Global.serverId = serverId;
	}
	
	public static String getToken()
	{
		return token;
	}

	public static void setToken(String token)
	{
		Global.token = token;
	}
	
	public static UserVO getMine() 
	{
		return mine;
	}
	
	public static void setMine(UserVO mine) 
	{
		Global.mine = mine;
	}
	
	/**
	 * Stores a fixed picture-host base followed by the decimal id, so id 42 gives that base ending
	 * in 42. It does not store the id itself; setCompanyRemoteId does that separately.
	 */
	public static void setYunPicFolderUrl(long companyRemoteId) 
	{
		Global.yunPicFolderUrl = "http://pics.example/" + companyRemoteId;
	}
	
	public static String getYunPicFolderUrl() {
		return yunPicFolderUrl;
	}
	
	/**
	 * Same as the picture folder, but on a fixed file-host base: id 42 gives that base ending in
	 * 42.
	 */
	public static void setYunFileFolderUrl(long companyRemoteId)
	{
		Global.yunFileFolderUrl = "http://files.example/" + companyRemoteId;
	}
	
	public static String getYunFileFolderUrl() {
		return yunFileFolderUrl;
	}
	
	public static long getCompanyRemoteId() 
	{
		return companyRemoteId;
	}
	
	public static void setCompanyRemoteId(long companyRemoteId) 
	{
		Global.companyRemoteId = companyRemoteId;
	}
	
	/**
	 * Returns the stored map itself, so edits by a caller change the shared data. It is null
	 * before setUsers is called and after clear().
	 */
	public static HashMap<Long, UserVO> getUsers() 
	{
		return users;
	}

	public static void setUsers(HashMap<Long, UserVO> users)
	{
		Global.users = users;
	}
	
	public static int getCurrentModuel()
	{
		return currentModuel;
	}
	
	public static void setCurrentModuel(int currentModuel) 
	{
		Global.currentModuel = currentModuel;
	}

	public static HashMap<Long, WeixinGroupVO> getWeixinGroups()
	{
		return weixinGroups;
	}

	public static void setWeixinGroups(HashMap<Long, WeixinGroupVO> weixinGroups)
	{
		Global.weixinGroups = weixinGroups;
	}
	
	public static String getCompanyName()
	{
		return companyName;
	}

	public static void setCompanyName(String companyName) 
	{
		Global.companyName = companyName; 
	}

	public static String getSessionId()
	{
		return sessionId;
	}

	public static void setSessionId(String sessionId) 
	{
		Global.sessionId = sessionId;
	}

	public static int getChatType() 
	{
		return chatType;
	}

	public static void setChatType(int chatType) 
	{
		Global.chatType = chatType;
	}

	public static long getChatTargetRemoteId() 
	{
		return chatTargetRemoteId;
	}

	public static void setChatTargetRemoteId(long chatTargetRemoteId) 
	{
		Global.chatTargetRemoteId = chatTargetRemoteId;
	}

	public static String getDemoAccount() 
	{
		return  demoAccount;
	}

	public static void setDemoAccount(String demoAccount) 
	{
		Global.demoAccount = demoAccount;
	}

	public static void setDemoPort(short demoPort) {
		Global.demoPort = demoPort;
	}

	public static String getDemoPassword() {
		return demoPassword;
	}

	public static short getDemoPort() {
		return demoPort;
	}

	public static String getDemoHost() {
		return demoHost;
	}

	public static void setDemoHost(String demoHost) {
		Global.demoHost = demoHost;
	}

	public static void setDemoPassword(String demoPassword) {
		Global.demoPassword = demoPassword;
	}

	public static String getDemoSN() {
		return demoSN;
	}

	public static void setDemoSN(String demoSN) {
		Global.demoSN = demoSN;
	}

	/**
	 * Resets only the session fields. serverId, treeId, userId, the device handles, jni, the
	 * request queue, rootList and the demo login details all keep their values.
	 */
	public static void clear()
	{
		token = null;
		mine = null;
		yunPicFolderUrl = null;
		yunFileFolderUrl = null;
		companyName = null;
		companyRemoteId = 0L;
		users = null;
		weixinGroups = null;
		sessionId = null;
		chatTargetRemoteId = 0L;
		chatType = 0;
		currentModuel = 0;
		currentModuel = 0;
	}
}
