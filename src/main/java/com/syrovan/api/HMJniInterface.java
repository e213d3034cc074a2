package com.syrovan.api;

import android.util.Log;

/**
 * Java face of the native SDK: apart from the static loader, every method is native and the class
 * keeps no fields. Int results documented as SDK error codes use HMDefines.HMEC_OK (0) for
 * success. Other int results are counts, ids or handles depending on the call, and handles are
 * passed back as the handle argument of later calls.
 */
public class HMJniInterface {
	
	static {
        // Runs once when the class is initialised, before any native method here can be bound.
        try {
        	// The name omits the lib prefix and .so suffix; the runtime maps "hmsdk" to
        	// libhmsdk.so.
        	System.loadLibrary("hmsdk");
        } catch (UnsatisfiedLinkError e) {
            // The error is logged and then swallowed, so the class still initialises. The first
            // native call then throws UnsatisfiedLinkError instead of failing here.
            Log.e("HMJNI","Couldn't load libhmsdk.so - " + e.getMessage());
        }
    }

	/**
     *\defgroup JNIInternals JNI内部接口
     *@{
     */

	/**
	 * \fn void gLInit();
	 * \brief 初始化OpenGL ES Renderer。
	 */
	public native void gLInit();

	/**
	 * \fn void gLRender();
	 * \brief 使OpenGL ES Renderer渲染当前画面。
	 */
	public native void gLRender();

	/**
	 * \fn void gLResize(int width, int height);
	 * \brief OpenGL Renderer视图Resize。
	 *
	 *\param width 视图宽
	 *\param height 视图高
	 */
	public native void gLResize(int width, int height);

	/**
	 * \fn void gLUninit();
	 * \brief 销毁OpenGL ES Renderer。
	 */
	public native void  gLUninit();
	    
	/**
	 * \fn void setRenderCallback(RenderCallback callback);
	 * \brief 设置RenderCallback接口。
	 *
	 *\param callback 渲染回调
	 */
	public native void setRenderCallback(HMCallback.RenderCallback callback);

    /**
     * \fn int init();
     * \brief SDK库初始化。
     *
     * 在使用SDK功能之前调用。
     *\return SDK错误码
     */
    public native int init();

    /**
     * \fn int uninit();
	 * \brief 资源销毁。
	 *
	 * 在结束使用SDK功能时调用。
	 *\return SDK错误码
	 */
    public native int uninit();

    /**
     * \fn setNetworkCallback(int handle,NetworkCallback callback);
	 * \brief 设置网络监听回调。   
     * \param handle 实例句柄
	 *\param callback 网络状态回调
	 *\return SDK错误码
	 */
    public native int setNetworkCallback(int handle,HMCallback.NetworkCallback callback);

    /**
     * \fn int getLastSDKError();
	 * \brief  取SDK最后一次的错误信息
	 *
     *\return SDK错误码
	 */
    public native int getLastSDKError();

    /**
     * \fn String getLastErrorDes(int handle);
	 * \brief  取错误描述
     *\param handle 实例句柄
     *\return 错误描述
	 */
    public native String getLastErrorDes(int handle);
    
	/**
	 * \fn int startPush(String ip, short port, String token);
	 * \brief 初始化推送服务。
	 *
	 *\param ip 推送服务器IP
	 *\param port 推送服务器PORT.
	 *\param token DeviceToken.
	 *\return SDK错误码
	 */
    public native int startPush(String ip, short port, String token);
    
	/**
	 * \fn int setPushDataCallback(int handle,PushCallback notifyCb);
	 * \brief 设置消息回调接口。
     * \param handle 实例句柄
	 *\param notifyCb 消息回调接口
	 *\return SDK错误码
	 */
    public native int setPushDataCallback(int handle,HMCallback.PushCallback notifyCb);
	
	/**
	 * \fn int stopPush(int handle);
	 * \brief  停止PUSH功能
	 * \param handle 实例句柄
	 */
    public native int stopPush(int handle);

	public native int feedBack(int handle, String content, String contact, String version);

	public native int getDeviceId(int handle);
	public native String getDeviceSn(int handle);
	/**
	 * Results are written into count, so pass an allocated NodeCount and read it after the call.
	 */
	public native int getOnlineCount(int handle, HMDefines.NodeCount count);
	public native HMDefines.DeviceInfo getDeviceInfo(int handle);
	public native HMDefines.ChannelInfo getChannelInfo(int handle);
	public native int markAllAlarmHistoryRead(int handle);
	/**
	 * The id is a String, the same type as AlarmHistoryInfo.id.
	 */
	public native int markAlarmHistoryRead(int handle,String id);
	public native int getAlarmHistoryUnreadCount(int handle);
	public native int getAlarmHistoryCount(int handle);
	public native HMDefines.AlarmHistoryInfo getAlarmHistoryAt(int handle,int index);
	public native int getAlarmHistoryList(int handle,String start,String end,int count);
	public native int getSysNotifyCount(int handle);
	public native HMDefines.SysNotificationInfo getSysNotifyAt(int handle,int index);
	public native int getSysNotifyList(int handle,String start,String end);
	public native int getAllDeviceCount(int handle);
	public native int getAllDeviceAt(int handle,int index);
    public native int getNodeType(int handle);
    public native String getNodeUrl(int handle);
    public native String getNodeName(int handle);
    public native int getDevicePower(int handle);
    public native int filterTree(int handle,int type, String postfix);

    public native int getRoot(int handle);
    public native int getTree(int handle);
    public native int sortTree(int handle);
    public native int getParentId(int handle);
    public native int releaseTree(int handle);

    public native int runLanSearch(int handle);
    public native int closeLanSearch(int handle);

	public native int setDevicePrivacy(int handle,int privacy);

	/**
	 * The port inside LoginServerInfo is a short, as in the login and registration calls below.
	 */
	public native int connectServer(HMDefines.LoginServerInfo loginServerInfo);
	public native int disconnectServer(int handle);
	public native boolean isOnline(int handle);
	/**
	 * Ports are signed shorts here and in the registration, captcha, password-reset and
	 * APK-upgrade-info calls. A port above 32767 must be passed as its cast value; for example,
	 * (short) 50000 is -15536.
	 */
	public native int login(String loginServerIp, short loginServerPort,String userName,String pwd,String loginKey);
    public native int loginEx(int handle);
    public native int loginWithStat(int handle,String userName,String pwd);
    public native int logout(int handle);

    public native int registerByEmail(String ip, short port, String userName, String pwd, String email);
    public native int registerByMobile(String ip, short port, String userName, String pwd, String mobile, String capture);
    public native int registerByMobileOnly(String ip, short port, String userName, String pwd, String mobile, String capture);
    public native boolean isNickNameExist(String ip, short port, String nickName);
    public native boolean isUserExist(String ip, short port,String userName);
    public native int requestAuthCaptcha(String ip, short port, String key, String userName);

	public native int requestCaptcha(String ip, short port, String key, String target);
    public native int resetPasswordByMobile(String ip,short port,String key,String user,String mobile,String captcha);
    public native int resetPasswordByEmail(String ip,short port,String key,String email);

	/**
	 * The first argument is an int port, not a short as in the calls above, and no handle is
	 * taken.
	 */
	public native int bindDevice(int port, String deviceSn, String loginKey);
	public native int unbindDevice(int handle, int deviceId);

	public native int startLocalRecord(int handle, String loginKey);
	public native int stopLocalRecord(int handle);

	public native HMDefines.DeviceSystemInfo getDeviceSystemInfo(int handle);
	public native HMDefines.UpgradeSystemInfo getUpgradeSystemInfo(int handle);
	public native HMDefines.UpgradeProgress getUpgradeProgress(int handle);
    public native HMDefines.APKUpgradeInfo getAPKUpgradeInfo(String ip, short port, String key);
    
    /**
     * \fn int startTalk(int handle,OpenTalkParam param)
     * \brief 打开对讲
     * \param handle 实例句柄
     * \param param 打开对讲参数
     */
    public native int startTalk(int handle,HMDefines.OpenTalkParam param);
    /**
     * \fn int forceIFrame(int handle)
     * \brief 强行获取I帧
     * \param handle 实例句柄
     */
    public native int forceIFrame(int handle);
    /**
     * \fn int stopTalk(int handle)
     * \brief 关闭对讲
     * \param handle 实例句柄
     */    
    public native int stopTalk(int handle);
    /**
     * \fn int startAudio(int handle,OpenAudioParam param,OpenAudioRes res)
     * \brief 打开音频监听功能
     * \param handle 实例句柄
     * \param param 打开音频的参数
     * \param res 打开音频的返回参数
     */
    public native int startAudio(int handle, HMDefines.OpenAudioParam param,HMDefines.OpenAudioRes res);
    /**
     * \fn int stopAudio(int handle)
     * \brief 关闭声音监听
     * \param handle 实例句柄
     */    
    public native int stopAudio(int handle); 
    /**
     * \fn int startVideo(int handle,OpenVideoParam param,OpenVideoRes res)
     * \brief 实时视频接口
     * \param handle 实例句柄
     * \param param 打开视频的参数
     * \param res 打开视频的返回参数
     */  
    public native int startVideo(int handle, HMDefines.OpenVideoParam param, HMDefines.OpenVideoRes res);   
    /**
     * \fn int stopVideo(int handle)
     * \brief 关闭视频监听
     * \param handle 实例句柄
     */   
    public native int stopVideo(int handle);
    /**
     * \fn int ptzControl(int handle, int command, int param1, int param2)
     * \brief 云台控制
     * \param handle 实例句柄
     * \param command 控制命令，见HMDefines.PtzCommand
     */
    public native int ptzControl(int handle, int command, int param1, int param2);
    /**
     * \fn byte[] localCapture(int handle)
     * \brief 本地抓拍图片
     * \param handle 实例句柄
     */
    public native byte[] localCapture(int handle);
    /**
     * \fn int startLocalPlayback(String url,LocalPlaybackRes res)
     * \brief 本地回放文件
     * \param url 文件链接
     * \param res 返回参数
     */
    public native int startLocalPlayback(String url,HMDefines.LocalPlaybackRes res);
    /**
     * \fn int stopLocalPlayback(int handle)
     * \brief 关闭本地回放
     * \param handle 实例句柄
     */ 
    public native int stopLocalPlayback(int handle);	
    /**
     * \fn int pauseLocalPlayback(int handle)
     * \brief 本地回放暂停
     * \param handle 实例句柄
     */    
    public native int pauseLocalPlayback(int handle);
    /**
     * \fn int resumeLocalPlayback(int handle)
     * \brief 本地回放继续播放
     * \param handle 实例句柄
     */     
    public native int resumeLocalPlayback(int handle);
    /**
     * \fn int stepRemotePlayback(int handle)
     * \brief 远程回放单步播放
     * \param handle 实例句柄
     */    
    public native int stepRemotePlayback(int handle);
    /**
     * \fn int setLocalPlaybackRate(int handle, int playRate) 
     * \brief 设置播放倍速
     * \param handle 实例句柄
     * \param playRate 倍速
     */
    public native int setLocalPlaybackRate(int handle,int playRate);
    /**
     * \fn int getLocalPlaybackRate(int handle)；
     * \brief 取播放倍速，本地回放可用
     * \param handle 实例句柄
     */
    public native int getLocalPlaybackRate(int handle);
    /**
     * \fn int getLocalPlaybackpostion(int handle)；
     * \brief 取当前播放位置,本地回放可用
     * \param handle 实例句柄
     */
    public native int getLocalPlaybackpostion(int handle);    
    /**
     * \fn int setLocalPlaybackpostion(int handle,double position)；
     * \brief 设置播放偏移位置，本地回放可用
     * \param handle 实例句柄
     * \param position 偏移位置
     */  
    public native int setLocalPlaybackpostion(int handle,double position);
    /**
     * \fn int getLocalRecordTime(int handle);
     * \brief Get the local recording time
     * \return time
     */
    public native int getLocalRecordTime(int handle);
    /**
     * \fn int OpenFindRemoteFile(int handle, RemoteFindFileParam param);
     * \brief 开始搜索远程录像文件
     * \param handle 实例句柄
     * \param param 搜索参数
     */
    public native int OpenFindRemoteFile(int handle, HMDefines.RemoteFindFileParam param);
    /**
     * \fn RemoteFileInfo findRemoteNextFile(int handle);
     * \brief 取下一个远程录像文件
     * \param handle 搜索句柄
     */
    public native HMDefines.RemoteFileInfo findRemoteNextFile(int handle);
    /**
     * \fn int CloseFindRemoteFile(int handle);
     * \brief 结束搜索远程录像文件
     * \param handle 搜索句柄
     */
    public native int CloseFindRemoteFile(int handle);
    /**
     * \fn int startRemotePlayback(int handle, RemotePlaybackParm param,RemotePlaybackRes res);
     * \brief 远程回放
     * \param handle 实例句柄
     * \param param 参数
     * \param res 返回参数
     */
    public native int startRemotePlayback(int handle, HMDefines.RemotePlaybackParm param, HMDefines.RemotePlaybackRes res);
    /**
     * \fn int stopRemotePlayback(int handle)
     * \brief 关闭远程回放
     * \param handle 实例句柄
     */    
    public native int stopRemotePlayback(int handle);
    /**
     * \fn int pauseRemotePlayback(int handle)
     * \brief 远程回放暂停
     * \param handle 实例句柄
     */           
    public native int pauseRemotePlayback(int handle);
    /**
     * \fn int resumeRemotePlayback(int handle)
     * \brief 远程回放继续播放
     * \param handle 实例句柄
     */          
    public native  int resumeRemotePlayback(int handle);

	public native int getTransferInfo(int handle);
	public native int saveToken(int handle,HMDefines.DeviceToken deviceToken);

	public native int getDeviceList(int handle);
	public native int getChildrenCount(int handle);
	public native int getChildAt(int handle,int index);
	public native int findDeviceBySn(int handle, String sn);
  	
	/**
     * \fn int startBindByWifi(String ssid);
     * \brief 开始通过WiFi绑定设备
     */
	public native int startBindByWifi(String SSID);
    /**
     * \fn int stopBindByWifi()
     * \brief 停止通过WiFi绑定设备
     */
	public native int stopBindByWifi();
    /**
     * \fn int startBindByAudio(String key);
     * \brief 开始通过声波绑定设备
     * \param key 账户验证码
    */
	public native int startBindByAudio(String key);
	/**
     * \fn int stopBindByAudio()
     * \brief 停止通过声波绑定设备
     */
	public native int stopBindByAudio();
	public native HMDefines.WifiConfig getWifiConfig(int handle);
	/**
	 * WifiConfig fields use the 1-based NetworkType, AuthMode and EncryType codes. Since 0 is none
	 * of them, set every field of a new WifiConfig before passing it here.
	 */
	public native int setWifiConfig(int handle, HMDefines.WifiConfig config);
	public native int arming(int handle ,int devId,String userid);
	public native int disarming(int handle ,int devId,String userid);
	public native boolean getArmingState(int handle);

	public native int getConnectPolicy(int handle);

    /**
     * res is written by the call, as with startVideo, so the caller allocates it. The channel is
     * given both as an argument and inside param.
     */
    public native int switchHDSD(int handle,int channel,HMDefines.OpenVideoParam param,HMDefines.OpenVideoRes res);
    public native int getServerPrivacy(int handle);
    public native int setServerPrivacy(int handle,String sn,int privacy);

    public native int startUpgradeDevice(int handle);
    public native int stopUpgradeDevice(int handle);
    public native int modifyDeviceName(int handle,int index,String name);

    public native int getLeftTime(int handle);

    public native int modifyPassword(int handle,String oldPwd,String newPwd);
    public native int upgradeUserName(int handle,String userName,String pwd);
    public native HMDefines.UserInfo getUserInfo(int handle);

    public native int getRemoteCurrentTime();
    public native int openLanSearch(HMDefines.LanSearchParam param,HMCallback.LanSearchCallback callback);
    public native int startAlarm(int handle, HMCallback.AlarmCallback notify);
    public native int stopAlarm(int handle);

    public native HMDefines.ChannelCapacity[] getChannelCapacity(int handle);
}
