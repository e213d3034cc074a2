/*
 * Holds one approval request as a serializable object, with nested constant sets for its table
 * columns and its JSON keys.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public final class ApproveVO implements Serializable {
    
  
    /**
     * A fixed serialization version, so stored objects still deserialize as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 5843858544577671399L;

    /**
     * Values for approveStatus. A new object starts at STATUS_DRAFT because int fields default to
     * 0, and a refusal is the only negative value.
     */
    public static final int STATUS_DRAFT = 0;
    
    public static final int STATUS_PENDING = 1;
    
    public static final int STATUS_AGREE = 2;
    
    public static final int STATUS_REFUSE = -1;
    
    /*
     * 审批ID
     */
    public long approveId;
    
    /*
     * 审批-远程ID
     */
    public long remoteId;
    
    /*
     * 用户远程ID
     */
    public long userRemoteId;
    
    /*
     * 标题
     */
    public String title;
    
    /*
     * 内容
     */
    public String content;
    
    /*
     * 照片
     */
    public String photos;
    
    /*
     * 附件附件地址
     */
    public String attachURL;
    
    /*
     * 附件附件名称
     */
    public String attachName;
    
    /*
     * 审批状态
     */
    public int approveStatus;
    
    /*
     * add_time添加时间
     */
    public long addTime;
    
    /**
     * Table column names, one per field, including the local approveId.
     */
    public final class ApproveTab {
        
        /*
         * 表名
         */
        public final static String TAB = "TAB_APPROVE";
        
        /*
         * 审批ID
         */
        public final static String APPROVE_ID = "COL_APPROVE_ID";
        
        /*
         * 审批-远程ID
         */
        public final static String REMOTE_ID = "COL_REMOTE_ID";
        
        /*
         * 用户远程ID
         */
        public final static String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
        
        /*
         * 标题
         */
        public final static String TITLE = "COL_TITLE";
        
        /*
         * 内容
         */
        public final static String CONTENT = "COL_CONTENT";
        
        /*
         * 照片
         */
        public final static String PHOTOS = "COL_PHOTOS";
        
        /*
         * 附件附件地址
         */
        public final static String ATTACH_URL = "COL_ATTACH_URL";
        
        /*
         * 附件附件名称
         */
        public final static String ATTACH_NAME = "COL_ATTACH_NAME";
        
        /*
         * 审批状态
         */
        public final static String APPROVE_STATUS = "COL_APPROVE_STATUS";
        
        /*
         * add_time添加时间
         */
        public final static String ADD_TIME = "COL_ADD_TIME";
        
    }
    
    /**
     * JSON keys for a request. approveId has no key, while APPROVE_RESULT and APPROVER name
     * entries with no field in this class. REMOTE_ID uses the same string as
     * ApproveResultJsonKey.APPROVE_REMOTE_ID.
     */
    public final class ApproveJsonKey {
        
        /*
         * 审批结果
         */
        public final static String APPROVE_RESULT = "ap";
        
        /*
         * 审批人
         */
        public final static String APPROVER = "a";
        
        /*
         * 审批-远程ID
         */
         public final static String REMOTE_ID = "ai";
        
        /*
         * 用户远程ID
         */
        public final static String USER_REMOTE_ID = "ui";
        
        /*
         * 标题
         */
        public final static String TITLE = "t";
        
        /*
         * 内容
         */
        public final static String CONTENT = "c";
        
        /*
         * 照片
         */
        public final static String PHOTOS = "p";
        
        /*
         * 附件附件地址
         */
        public final static String ATTACH_URL = "au";
        
        /*
         * 附件附件名称
         */
        public final static String ATTACH_NAME = "an";
        
        /*
         * 审批状态
         */
        public final static String APPROVE_STATUS = "s";
        
        /*
         * add_time添加时间
         */
        public final static String ADD_TIME = "at";
            
    }

    
}
