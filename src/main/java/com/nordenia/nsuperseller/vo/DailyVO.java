/*
 * Holds one daily entry with its content, photos, place and reply count, plus constant sets for
 * its table columns and JSON keys.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public final class DailyVO implements Serializable {
    
    /**
     * A fixed serialization version, so stored objects still deserialize as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3559852633124088906L;
    
    /*
     * 每日ID
     */
    public long dailyId;
    
    /*
     * 每日远程ID
     */
    public long remoteId;
    
    /*
     * 发布者
     */
    public long userRemoteId;
    
    /*
     * 日报日期
     */
    public long dailyTime;
    
    /*
     * 日报内容
     */
    public String content;
    
    /*
     * 图片
     */
    public String photos;
    
    /*
     * 地点
     */
    public String location;
    
    /*
     * 回复数
     */
    public int replyCount;
    
    /*
     * 日报添加时间
     */
    public long addTime;
    
    /**
     * Column names, one per field, including the local dailyId. dailyTime and addTime are kept as
     * two separate long columns.
     */
    public final class DailyTab {
        
        /*
         * 表名
         */
        public final static String TAB = "TAB_DAILY";
        
        /*
         * 每日ID
         */
        public final static String DAILY_ID = "COL_DAILY_ID";
        
        /*
         * 每日远程ID
         */
        public final static String REMOTE_ID = "COL_REMOTE_ID";
        
        /*
         * 发布者
         */
        public final static String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
        
        /*
         * 日报日期
         */
        public final static String DAILY_TIME = "COL_DAILY_TIME";
        
        /*
         * 日报内容
         */
        public final static String CONTENT = "COL_CONTENT";
        
        /*
         * 图片
         */
        public final static String PHOTOS = "COL_PHOTOS";
        
        /*
         * 地点
         */
        public final static String LOCATION = "COL_LOCATION";
        
        /*
         * 回复数
         */
        public final static String REPLY_COUNT = "COL_REPLY_COUNT";
        
        /*
         * 日报添加时间
         */
        public final static String ADD_TIME = "COL_ADD_TIME";
        
    }
    
    /**
     * JSON keys for every field except dailyId, which exists only locally. replyCount is carried
     * in both forms, so a reply count from JSON can be stored as it is.
     */
    public final class DailyJsonKey {
        
        /*
         * 每日远程ID
         */
        public final static String REMOTE_ID = "di";
        
        /*
         * 发布者
         */
        public final static String USER_REMOTE_ID = "ui";
        
        /*
         * 日报日期
         */
        public final static String DAILY_TIME = "d";
        
        /*
         * 日报内容
         */
        public final static String CONTENT = "c";
        
        /*
         * 图片
         */
        public final static String PHOTOS = "p";
        
        /*
         * 地点
         */
        public final static String LOCATION = "l";
        
        /*
         * 回复数
         */
        public final static String REPLY_COUNT = "rc";
        
        /*
         * 日报添加时间
         */
        public final static String ADD_TIME = "at";
            
    }

    
}
