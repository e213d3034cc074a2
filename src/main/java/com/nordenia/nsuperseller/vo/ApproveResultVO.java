/*
 * Holds one approval result as a serializable object, with nested constant sets that name its
 * table columns and its JSON keys.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public final class ApproveResultVO implements Serializable {
    
    /**
     * A fixed serialization version, so Java deserialization of stored objects keeps working as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 6428879662637933477L;
    
    /**
     * One of the values for result. RESULT_UN is 0, which is also what a new object holds, because
     * int fields start at 0.
     */
    public static final int RESULT_UN = 0;
    
    public static final int RESULT_PASS = 1;
    
    public static final int RESULT_REFUSE = -1;
    
    /*
     * 审批结果ID
     */
    public long approveResultId;
    
    /*
     * 审批事件远程ID
     */
    public long approveRemoteId;
    
    /*
     * 发布者
     */
    public long userRemoteId;
    
    /*
     * 结果
     */
    public int result;
    
    /*
     * 备注
     */
    public String comment;
    
    /*
     * 事件日志-添加时间
     */
    public long addTime;
   
    /**
     * Column names for the result table, one per field, including approveResultId.
     */
    public final class ApproveResultTab {
        
        
        /*
         * 表名
         */
        public final static String TAB = "TAB_APPROVE_RESULT";
        
        /*
         * 审批结果ID
         */
        public final static String APPROVE_RESULT_ID = "COL_APPROVE_RESULT_ID";
        
        /*
         * 审批事件远程ID
         */
        public final static String APPROVE_REMOTE_ID = "COL_APPROVE_REMOTE_ID";
        
        /*
         * 发布者
         */
        public final static String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
        
        /*
         * 结果
         */
        public final static String RESULT = "COL_RESULT";
        
        /*
         * 备注
         */
        public final static String COMMENT = "COL_COMMENT";
        
        /*
         * 事件日志-添加时间
         */
        public final static String ADD_TIME = "COL_ADD_TIME";
     
    }
    
    /**
     * Short JSON keys. There is none for approveResultId, which exists only as a table column. It
     * is an inner class holding only constant strings, read as
     * ApproveResultVO.ApproveResultJsonKey.X with no instance needed.
     */
    public final class ApproveResultJsonKey {
       
        
        /*
         * 审批事件远程ID
         */
        public final static String APPROVE_REMOTE_ID = "ai";
        
        /*
         * 发布者
         */
        public final static String USER_REMOTE_ID = "ui";
        
        /*
         * 结果
         */
        public final static String RESULT = "r";
        
        /*
         * 备注
         */
        public final static String COMMENT = "c";
        
        /*
         * 事件日志-添加时间
         */
        public final static String ADD_TIME = "t";
            
    }

    
}
