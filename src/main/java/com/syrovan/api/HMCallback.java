package com.syrovan.api;

/**
 * Container for the callback interfaces handed to the native SDK. Native code calls them through
 * JNI by method name and signature. Renaming a method or changing its parameters therefore breaks
 * delivery at run time without a compile error. The HMDefines types in those signatures are tied
 * to the native side in the same way.
 */
public class HMCallback {
    /**
     *\defgroup JNICallBack 回调接口
     *@{
     */
    
    /**
     * 渲染回调接口，通过setRenderCallback设置
     */
	public interface RenderCallback{
	    /**
	     * @fn void onRequest();
	     */		
		void onRequest();
	}

    /**
     * 设备升级时通知应用的回调接口
     */
    public interface UpgradeDeviceCallback {
        /**
         * @fn void onUpgrade(int status);
         * 
         * @param status 升级状态
         */ 
        void onUpgrade(int status);
    }
	
    /**
     * 局域网设备搜索回调接口，通过openLanSearch设置，
     * 每搜索到一个设备调用一次
     */
    public interface LanSearchCallback {
        /**
         * @fn void onLanDeviceFound(int handle, LanSearchInfo info); 
         * 
         * 回调函数, 返回局域网设备信息
         * @param handle 搜索句柄
         * @param info 局域网设备信息
         */
        void onLanDeviceFound(int handle,HMDefines.LanSearchInfo info);
    }
        
    /**
     * 设备报警回调接口，通过startAlarm设置，
     * 报警消息将通过此接口回调
     */
    public interface AlarmCallback {
        /**
         * @fn void onAlarm(int handle, AlarmInfo info);
         * 
         * @param handle
         * @param info 报警信息
         */
        void  onAlarm(int handle, HMDefines.AlarmInfo info);
    }
	
    /**
     * PUSH回调接口，收到PUSH信息时被调用，
     * 应用可以通过setPushDataCallback设置PUSH回调
     */
    public interface PushCallback {
        /**
         * @fn void onPush(int handle, PushInfo info);
         * 
         * @param handle
         * @param info Push信息
         */
        void onPush(int handle,HMDefines.PushInfo info);
    }

    /**
     * 网络状态回调接口，用户可以监测网络状态的变化
     * 
     * 应用通过setNetworkCallback设置回调
     */
    public interface NetworkCallback {
        /**
         * @fn void onNetwork(int status);
         * 
         * @param status 网络状态
         */ 
        void onNetwork(int status);
    }
    
/**
 *@} 
 */       
}
