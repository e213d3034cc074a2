/*
 * Holds the SDK's integer codes and the plain data holders passed to and from the native methods
 * in HMJniInterface and the HMCallback interfaces. Each group of codes is a static final nested
 * class used only as a namespace for int constants, and many int fields in the holders take their
 * values from one group, such as WifiConfig.authMode from AuthMode. The holders have no logic or
 * constructors: parameter objects are filled in by the caller, result objects are passed in next
 * to them, and the rest come back from native getters or arrive through callbacks. A new holder
 * starts with Java defaults, 0 for numbers, false for booleans and null for Strings.
 */
package com.syrovan.api;

public class HMDefines {
	/**
	 * Success code for the int results that most native methods return; any other value is an
	 * error, and getLastSDKError and getLastErrorDes give more detail.
	 */
	public static final int HMEC_OK = 0;
	
	 /**
    *\defgroup enum 枚举类型
    *@{
    */
    
	/**
	*PTZ控制方向命令 
	*/
    public static final class PtzCommand {
        ///< 停止命令
        public static final int PTZ_COMMAND_INVALID =0x00;  
        /**
         * Used as the command argument of ptzControl(handle, command, param1, param2). Codes 0x05
         * and 0x06 have no name here, and 0x00 is the stop command.
         */
        public static final int PTZACT_UP           =0x01;        ///< 上
        public static final int PTZACT_LEFT         =0x02;        ///< 左
        public static final int PTZACT_DOWN         =0x03;        ///< 下
        public static final int PTZACT_RIGHT        =0x04;        ///< 右
        public static final int PTZACT_FOCUSUP      =0x07;        ///< 焦距调大
        public static final int PTZACT_FOCUSDOWN    =0x08;        ///< 焦距调小
        public static final int PTZACT_ZOOMIN       =0x09;        ///< 变倍放大
        public static final int PTZACT_ZOOMOUT      =0x0a;        ///< 变倍缩小
        public static final int PTZACT_APTSMALL     =0x0b;        ///< 光圈调小
        public static final int PTZACT_APTBIG       =0x0c;        ///< 光圈调大
        public static final int PTZACT_LIGHTON      =0x0d;        ///< 开灯
        public static final int PTZACT_LIGHTOFF     =0x0e;        ///< 关灯        
    }
	
 /**
    *结点类型
 */
public static final class NodeTypeInfo{
	 /**
	  * 0 is the undefined kind, so an int field left at its Java default reads as NODE_TYPE_NONE.
	  */
	 public static final int      NODE_TYPE_NONE =0;        ///< 未定义
	 public static final int       NODE_TYPE_DEVICE =1;     ///< 设备
	 public static final int       NODE_TYPE_DVS =2;        ///< DVS
	 public static final int       NODE_TYPE_GROUP =3;      ///< 组
	 public static final int       NODE_TYPE_CHANNEL =4;    ///< 通道		
	 }
    /**
     * 连接策略
     */
 public static final class ConnectPolicy{
	 /**
	  * As with the other groups that start at 0, the default value 0 means no policy;
	  * getConnectPolicy(handle) returns a plain int.
	  */
	 public static final int       CONN_POLICY_NONE =0;        ///< 未定义
	 public static final int       CONN_POLICY_DIRECT =1;      ///< 直连
	 public static final int       CONN_POLICY_NAT    =2;      ///< 穿透
	 public static final int       CONN_POLICY_NVS    =3;     	///< 转发
 }	
	/**
	 * 局域网搜索方式
	 */
 public static final class LanSearchMode{
	 /**
	  * Chosen through LanSearchParam.lanSearchMode; a new LanSearchParam therefore starts at
	  * LAN_SEARCH_MODE_NONE.
	  */
	 public static final int    LAN_SEARCH_MODE_NONE  = 0;   ///< 无
	 public static final int    LAN_SEARCH_MODE_BC    = 1;   ///< 广播
	 public static final int    LAN_SEARCH_MODE_MC    = 2;   ///< MC
 }

 /**
  * 音视频编码类型
  */
public static final class VideoEncode	{
	 /**
	  * The codes are 0 and 4, not consecutive, so they cannot serve as array indexes; values 1 to
	  * 3 have no name here.
	  */
	 public static final int VIDEO_ENCODE_MPEG4  =  0;   ///< mpeg4
	 public static final int VIDEO_ENCODE_H264   =  4;   ///< H.264
	 
}

/**
 * Per the OpenTalkParam comment, only codes 1 and 2 apply to talk.
 */
public static final class AudioEncode{
	 public static final int AUDIO_ENCODE_PCMS8      =  0;      ///< pcms
	 public static final int AUDIO_ENCODE_ARM        =  1;      ///< arm
	 public static final int AUDIO_ENCODE_SPEEX      =  2;      ///< spx
}

/**
 * VideoStream also defines STREAM_NONE = 0, so refer to it by its class name; two static imports
 * of it would make the plain name ambiguous.
 */
public static final class CodeStream{
	 public static final int STREAM_NONE       =0;   ///< 无
	 public static final int MAIN_STREAM       =1;   ///< 主码流
	 public static final int SEC_STREAM        =2;   ///< 子码流
}

public static final class UserRole{
	 public static final int       USER_ROLE_VISITOR          = 0;///< 游客
	 public static final int       USER_ROLE_WATCHER          = 1;///< 监视者
	 public static final int       USER_ROLE_OPERATOR         = 2;///< 操作者
	 public static final int       USER_ROLE_ADMINISTRATOR    = 3;///< 管理员
}

public static final class AuthMode{
	 /**
	  * Matches the 1 to 4 list in WifiConfig.authMode. There is no 0 code, so a new WifiConfig's
	  * authMode matches none of these values.
	  */
	 public static final int    AUTH_MODE_OPEN     = 1;   ///< 开放
	 public static final int    AUTH_MODE_WEP      = 2;   ///< WEP
	 public static final int    AUTH_MODE_WPA_PSK     = 3;   ///< WPA-PSK
	 public static final int    AUTH_MODE_WPA2_PSK    = 4;   ///< WPA2-PSK
}

public static final class EncryType{
	 public static final int    ENCRY_TYPE_WEP64     = 1;   ///< WEP64
	 public static final int    ENCRY_TYPE_WEP128    = 2;   ///< WEP128
	 public static final int    ENCRY_TYPE_TKIP      = 3;   ///< TKIP
	 public static final int    ENCRY_TYPE_AES       = 4;   ///< AES
}

public static final class NetworkType{
	 public static final int       NETWORK_TYPE_AP       = 1;    ///< AP模式
	 public static final int       NETWORK_TYPE_STA      = 2;    ///< STA模式
}

public static final class PrivacySet{
	 /**
	  * -1 sits outside the 0/1 off/on pair, so a test such as value != 0 would treat PRIVACY_NONE
	  * as on; compare with PRIVACY_SET_ON instead. The int privacy arguments of setDevicePrivacy
	  * and setServerPrivacy take plain ints.
	  */
	 public static final int       PRIVACY_NONE        = -1;   ///< 无
	 public static final int       PRIVACY_SET_OFF     = 0;    ///< 关闭
	 public static final int       PRIVACY_SET_ON      = 1;    ///< 开启
}

public static final class RemoteFindFileMODE{
	 public static final int    REMOTE_FIND_FILE_MODE_NONE   = 0; ///< None
	 /**
	  * With TIME, RemoteFindFileParam's startTime and stopTime apply; with MONTH, its month field
	  * applies, as the field comments describe.
	  */
	 public static final int    REMOTE_FIND_FILE_TIME   = 1; ///< 时间
	 public static final int    REMOTE_FIND_FILE_MONTH   = 2; ///< 月份
}

public static final class RemotePlaybackMode{
	 public static final int    REMOTE_PLAYBACK_MODE_NONE        = 0;  ///< None
	 public static final int    REMOTE_PLAYBACK_MODE_FILE_NAME   = 1;  ///< 文件名
	 public static final int    REMOTE_PLAYBACK_MODE_TIME	     = 2;  ///< 时间
	 public static final int    REMOTE_PLAYBACK_MODE_ALARM_KEY   = 3;  ///< 报警标识
}

/**
 * 远程录像类型
 */
public static final class RemoteVideoRecordType{
	 /**
	  * Codes 1, 2 and 4 are named, and 3 is left unnamed.
	  */
	 public static final int    REMOTE_VIDEO_RECORD_TYPE_NONE     = 0;  ///< None
	 public static final int    REMOTE_VIDEO_RECORD_TYPE_MANUAL   = 1;  ///< 手动录像
	 public static final int    REMOTE_VIDEO_RECORD_TYPE_ALARM    = 2;  ///< 报警录像
	 public static final int    REMOTE_VIDEO_RECORD_TYPE_TIMER    = 4;  ///< 定时录像
}
/**
 *@} 
 */

    /**
    *\defgroup struct 数据接口
    *@{
    */

public static final class VideoStream{
	 /**
	  * This group has its own STREAM_NONE, distinct from CodeStream.STREAM_NONE although both
	  * equal 0.
	  */
	 public static final int    STREAM_NONE         = 0;   ///< NONE
	 public static final int    REAL_STREAM         = 1;   ///< 实时流
	 public static final int    PRERECORD_STREAM    = 2;   ///< 预录流
}

/**
 * 局域网搜索接入参数
 */
public static final class LanSearchParam{
	/**
	 * Passed to openLanSearch together with a LanSearchCallback, which receives one LanSearchInfo
	 * for each device found.
	 */
	public int       lanSearchMode;//HMDefines.LanSearchMode
	public String    ipAddress;    //IP地址
	public String    gateway;      //网关
	public String    mask;         //子网掩码
}

/**
 * 局域网设备信息
 */
public static final class LanSearchInfo{
	public String  name;          ///< 设备名称或ID
	public String  ip;            ///< IP地址
	/**
	 * Here the port is an int, while LoginServerInfo and the login and register methods use short.
	 */
	public int     port;          ///< 端口号
	public String  type;          ///< 设备类型
	public String  macAddress;    ///< MAC地址
	public String  version;       ///< 软件版本号
	public int     channelCount;  ///< 通道数
	public int     ipStatus;      ///< IP设备在线状态
	public int     updateStatus;  ///< IP设备是否需要升级
	public String  upnpStatus;    ///< UPnP状态
	public String  sn;            ///< 设备序列号
	public String  lot;           ///< 设备批次号    
	public String  channelName;   ///< 设备的通道名字符串
	public String  wifiMacAddress;///< 设备无线局域网(Wireless LAN)物理网卡的MAC地址
	public String  loginKey;      ///< 设备登录码
	public String  httpAddr;      ///< 网页访问地址
}

/**
 * 服务器登录信息
 */
public static final class LoginServerInfo{
	public String ip;
	/**
	 * The port is a signed 16-bit short, so ports above 32767 must be cast: (short)50000 stores
	 * -15536, with the same bit pattern.
	 */
	public short port;
	public String user;
	public String password;
	public String model;
	public String version;		
}

public static final class PushInfo{
	public String sn;  ///< 设备序列号
	/**
	 * Delivered through PushCallback.onPush, next to the handle given by setPushDataCallback.
	 */
	public int channel;      ///< PUSH信息来自哪个通道
	public String message;  ///< 具体PUSH消息
	public String reserve;	
}

public static final class AlarmInfo{
	/**
	 * Delivered through AlarmCallback.onAlarm once startAlarm has registered the callback.
	 * happendTime is kept as text, not as a number.
	 */
	public int channel;   ///< 报警通道
	public int alarmDevType; ///< 设备报警类型
	public int alarmType;    ///< 报警类型
	public String sn;
	public String deviceName;
	public int areaId;
	public String happendTime;///< 时间
	public String content;    ///< 内容
	public String key;	
}

public static final class DeviceInfo{
	public int deviceId;
	public String devName;                    
	public String devType;                    
	public String sn;                         
	public int totalChannel;
	public int sensorCount ;                     
	public int alramInCount ;                    
	public int alarmOutCount ; 
}

public static final class ChannelInfo{
	/**
	 * Returned by getChannelInfo(handle).
	 */
	public int	index;///< 当前组下的第几个通道
	public String	name;///< 通道名称
}

public static final class DeviceSystemInfo{
	public String softVersion;   ///< 版本号
	public String hardVersion;   ///< 硬件信息
	public String sn;             ///< 序列号
}

public static final class ChannelCapacity{
	public String        channelName;///< 通道名称
	public String        videoName;  ///< 视频源名称
	/**
	 * The support flags are ints, not booleans. audioCodeType takes AudioEncode codes, and
	 * getChannelCapacity returns one entry per element of its array.
	 */
	public int        audioSupport;    ///< 是否支持音频
	public int        audioCodeType;   ///< 音频码流类型，见HMDefines.AudioEncode
	public int        audioChannel;    ///< 通道号
	public int        audioSample;     ///< 采样点数
	public int        ptzSupport;  ///< 是否支持PTZ
	public int        talkSupport  ;   ///< 是否支持对讲
	public int        videoSupport ;  ///< 是否支持视频	
}

/**
 * 用户信息
 */
public static final class UserInfo{
	public int            id          ;	///< 数据库中ID
	public String         name        ; ///< 用户真实姓名
	public String         tel         ;  ///< 固话电话
	public String         mobile      ;      ///< 手机号码
	public String         address     ;     ///< 地址
	public String         nickName    ;    ///< 昵称
	public String         email       ;      ///< 邮箱

	public String           lastLoginDate;   ///< 最近上次登录日期
	public String           regDate;         ///< 用户注册日期
	public int               actor;                   ///< 用户类型
	public int               useTransferService;      ///< 转发服务状态
	public boolean           emailValid;              ///< 邮箱是否有效
	public boolean           useAlarmService;         ///< 报警服务是否激活
	public String          roles1;             ///< 通道权限
	public String           roles2;
}

/**
 * 无线网卡参数
 */
public static final class WifiConfig{
	/**
	 * The three coded fields use the NetworkType, AuthMode and EncryType groups. The object is
	 * read with getWifiConfig(handle) and written back with setWifiConfig(handle, config).
	 */
	public int   networkType; ///< 网络模式 1-AP 2-STA
	public int   authMode;    ///< 认证方式 1-Open，2-WEP，3-WPA-PSK，4-WPA2-PSK
	public int   encryType;   ///< 加密方式 1-WEP64，2-WEP128，3-TKIP，4-AES
	public int   keyType;     ///< WEP的密钥格式
	public String  wapName;   ///< WAP网络名称
	public String  wapPwd;    ///< WAP网络名称密钥
}

/**
 * 视频参数
 */
public static final class OpenVideoParam{
	/**
	 * codeStream takes a CodeStream value, for example MAIN_STREAM = 1 or SEC_STREAM = 2. This
	 * object goes to startVideo and to switchHDSD.
	 */
	public int  channel;  ///< 打开通道号
	public int  codeStream;  ///< 需要打开的流类型
	public int  videoType;  ///< 视频编码类型
}
/**
 * 音频参数
 */
public static final class OpenAudioParam{
	public int channel;
}

/**
 * 视频信息
 */
public static final class OpenVideoRes{
	/**
	 * Passed as the res argument of startVideo and switchHDSD, so the caller supplies the instance
	 * that holds the opened stream's properties.
	 */
	public int  channel;     ///< 通道号
	public int     videoEncode;  ///< 视频编码类型
	public int     fps;  ///< 帧率
	public int  imageWidth;       ///< 图像宽
	public int  imageHeight;       ///< 图像高
	public long    basetime;         ///< 基准时间
}
/**
 * 音频信息
 */
public static final class OpenAudioRes{
	public int  channel;     ///< 通道号     
	public int    audioEncode;  ///< 音频编码类型
	public int   audioChannel;  ///< 音频通道
	public int sample;       ///< 音频采样个数
}
/**
 * 对讲接入参数
 */
public static final class OpenTalkParam{   
	public int     channel;       ///< 开启对讲通道号
	/**
	 * Codes 1 and 2 match AUDIO_ENCODE_ARM and AUDIO_ENCODE_SPEEX; AUDIO_ENCODE_PCMS8 (0) is not
	 * listed for talk.
	 */
	public int     audioEncode;   ///< 开启对讲编码类型:1-ARM；2-SPEEX；
	public int     audioChannel;  ///< 对讲通道数
	public  int     sample;    ///< 音频采样个数	
}

public static final class RemoteFindFileParam{
	public int     channel;      ///< 远端通道号
	/**
	 * Takes a RemoteFindFileMODE value. The object goes to OpenFindRemoteFile, then
	 * findRemoteNextFile is called with the search handle, and CloseFindRemoteFile ends the
	 * search.
	 */
	public int    searchMode;   ///< 文件搜索方式，HMDefines.RemoteFindFileMODE
	public String  startTime;    ///< 搜索起始时间
	public String  stopTime;     ///< 搜索结束时间
	public String  month;        ///< 搜索指定月份
	public int    recordType;   ///< 搜索录像文件类型：HMDefines.RemoteVideoRecordType
}
/**
 * 远程回放接入参数
 */
public static final class RemotePlaybackParm{
	public int   channel;      ///< 远端通道号
	/**
	 * Takes a RemotePlaybackMode value; fileName, the time fields and key match the FILE_NAME,
	 * TIME and ALARM_KEY modes in turn.
	 */
	public int    playbackMode;///< RemotePlaybackMode,回放模式 
	public String  fileName; ///< 文件名
	/**
	 * startTime and stopTime are ints here, but RemoteFileInfo and RemoteFindFileParam hold times
	 * as Strings, so a found file's times need converting before they are used here.
	 */
	public int   startTime;      ///< 回放开始时间
	public int   stopTime;       ///< 回放结束时间
	public String  key;          ///< 报警标识
	public int    playbackTime; ///< 时间回放模式时有效
	public int    frameType;    ///< 视频帧类型
}
/**
 * 远程回放视频信息
 */
public static final class RemotePlaybackRes{
	/**
	 * Passed as the res argument of startRemotePlayback next to RemotePlaybackParm, in the same
	 * param/res pattern as startVideo.
	 */
	public int    videoFormat;   ///< 视频格式
	public int     videoFps;     ///< 视频帧率
	public int     videoWidth;   ///< 视频宽
	public int     videoHeight;  ///< 视频高
	
	public int    audioFormat;  ///< 音频格式
	public int     audioChannel; ///< 音频通道
	public int     audioSample;  ///< 音频采样点数
	public int     continuousTime; ///< 文件连续播放时长
}
/**
 * 远程录像文件信息
 */
public static final class RemoteFileInfo{
	/**
	 * Each call to findRemoteNextFile returns one of these; recordType takes a
	 * RemoteVideoRecordType value.
	 */
	public String    fileName;    ///< 文件名
	public String     startTime;   ///< 录像开始时间
	public String     stopTime;    ///< 录像结束时间
	public int        recordType;  ///< 录像类型		
}

public static final class LocalPlaybackRes{
	/**
	 * Passed as the res argument of startLocalPlayback(url, res).
	 */
	public int      recordLength;	   ///< 播放时长
}
/**
 * 消息通知
 */
public static final class SysNotificationInfo{
	public String   title;         ///< 标题
	public String   content;       ///< 正文
	public String   time;          ///< 时间
	public String   ImageUrl;         ///< 图片路径
}
/**
 * 报警历史记录
 */
public static final class AlarmHistoryInfo{
	public String   id;            ///< 报警ID
	public String   content;       ///< 正文
	public String   time;          ///< 时间
	public String   sn;            ///< 设备SN
	public String   devicename;     ///< 设备名称
	public String   ImageUrl;         ///< 图片路径
	public int    state;
}
/**
 * 设备点数信息
 */
public static final class NodeCount{
	/**
	 * Passed to getOnlineCount(handle, count) as an object the call fills, while the int result
	 * carries the error code.
	 */
	public int totalCount;     ///< 总数
	public int onlineCount;    ///< 在线数
}

/**
 * 设备推送令牌
 */
public static final class DeviceToken{
	/**
	 * Passed to saveToken(handle, deviceToken).
	 */
	public String   deviceToken;
	public int      deviceType;
	public String   endTime;
	public int      forAll;
	public String   key;
	public String   serverAddr;
	public int      serverPort;
	public String   sn;
	public String   startTime;
	public int      status;
	public String   timestamp;
	public String   userName;
}

/**
 * 设备升级进度
 */
public static final class UpgradeProgress{
	/**
	 * Returned by getUpgradeProgress(handle). Device upgrade is started and stopped with
	 * startUpgradeDevice and stopUpgradeDevice.
	 */
	public int errorCode;      ///< 错误码
	public int progress;       ///< 进度
	public int status;         ///< 状态
}

/**
 * 设备升级信息
 */
public static final class UpgradeSystemInfo{
	/**
	 * Returned by getUpgradeSystemInfo(handle).
	 */
	public boolean ifUpgrade;      ///< 是否可升级
	public String  releaseDate;    ///< 发布日期
	public String  releaseNotes;   ///< 发布说明
	public String  version;        ///< 版本号
}

/**
 * APK升级信息
 */
public static final class APKUpgradeInfo{
	/**
	 * Returned by getAPKUpgradeInfo(ip, port, key), which takes a server address and key, not an
	 * instance handle.
	 */
	public String   downloadpath;    ///< 下载路径
	public boolean  forceUpdate;     ///< 是否强制升级
	public int      importance;
	public String   license;
	public String   message;
	public String   packageName;     ///< 包名
	public int      packageType;
	public String   packageVersion;  ///< 包版本
	public String   releaseDate;     ///< 发布日期
	public String   releaseNotes;    ///< 发布说明
}

}
/**
 *@}
 */
