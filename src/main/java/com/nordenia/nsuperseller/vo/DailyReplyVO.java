/*
 * Holds one reply to a daily entry, linked to it through parentRemoteId, with constant sets for
 * its table columns and its JSON keys.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public final class DailyReplyVO implements Serializable {
    
    /**
     * A fixed serialization version, so stored objects still deserialize as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -2668752671707380956L;
    
    /*
     * 回复ID
     */
    public long dailyReplyId;
    
    /*
     * 回复远程ID
     */
    public long remoteId;
    
    /*
     * 所属日报远程ID
     */
    public long parentRemoteId;
    
    /*
     * 发布者
     */
    public long userRemoteId;
    
    /*
     * 回复内容
     */
    public String content;
    
    /*
     * 添加时间
     */
    public long addTime;
    
    /**
     * Column names, one per field, including the local dailyReplyId.
     */
    public final class DailyReplyTab {
        
        /*
         * 表名
         */
        public final static String TAB = "TAB_DAILY_REPLY";
        
        /*
         * 回复ID
         */
        public final static String DAILY_REPLY_ID = "COL_DAILY_REPLY_ID";
        
        /*
         * 回复远程ID
         */
        public final static String REMOTE_ID = "COL_REMOTE_ID";
        
        /*
         * 所属日报远程ID
         */
        public final static String PARENT_REMOTE_ID = "COL_PARENT_REMOTE_ID";
        
        /*
         * 发布者
         */
        public final static String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
        
        /*
         * 回复内容
         */
        public final static String CONTENT = "COL_CONTENT";
        
        /*
         * 添加时间
         */
        public final static String ADD_TIME = "COL_ADD_TIME";
     
    }
    
    /**
     * JSON keys for a reply. dailyReplyId has none and exists only as a table column.
     */
    public final class DailyReplyJsonKey {
        
        /*
         * 回复远程ID
         */
        public final static String REMOTE_ID = "di";
        
        /*
         * 所属日报远程ID
         */
        public final static String PARENT_REMOTE_ID = "di";
        
        /*
         * 发布者
         */
        public final static String USER_REMOTE_ID = "ui";
        
        /*
         * 回复内容
         */
        public final static String CONTENT = "c";
        
        /*
         * 添加时间
         */
        public final static String ADD_TIME = "at";
            
    }

    
}
