/*
 * Holds one check-in entry with its place, time and coordinates, plus constant sets for its table
 * columns and JSON keys; unlike its sibling objects, this class is not final.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public class CheckInLogVO implements Serializable {
    
    /**
     * A fixed serialization version, so stored objects still deserialize as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -360244535791149635L;
    
    /**
     * A value for relationType. It is static but not final, so it is read at run time and cannot
     * serve as a switch case label.
     */
    public static int TYPE_TRAVEL = 1;
    
    /*
     * 签到记录ID
     */
    public long checkInLogId;
    
    /*
     * 关联远程ID
     */
    public long relationRemoteId;
    
    /*
     * 地址
     */
    public String address;
    
    /*
     * 关联类型
     */
    public int relationType;
    
    /*
     * 签到时间
     */
    public long checkTime;
    
    /*
     * 经度
     */
    public double lng;
    
    /*
     * 纬度
     */
    public double lat;
    
    /**
     * Column names, one per field, including the local checkInLogId and the relation fields.
     */
    public final class CheckInLogTab {
        
        
        /*
         * 表名
         */
        public final static String TAB = "TAB_CHECK_IN_LOG";
        
        /*
         * ID
         */
        public final static String CHECK_IN_LOG_ID = "COL_CHECK_IN_LOG_ID";
        
        /*
         * 关联远程ID
         */
        public final static String RELATION_REMOTE_ID = "COL_RELATION_REMOTE_ID";
        
        /*
         * 地址
         */
        public final static String ADDRESS = "COL_ADDRESS";
        
        /*
         * 关联类型
         */
        public final static String RELATION_TYPE = "COL_RELATION_TYPE";
        
        /*
         * 签到时间
         */
        public final static String CHECK_TIME = "COL_CHECK_TIME";
        
        /*
         * 经度
         */
        public final static String LNG = "COL_LNG";
        
        /*
         * 纬度
         */
        public final static String LAT = "COL_LAT";
    }
    
    /**
     * JSON keys cover only address, check time, longitude and latitude. The id and relation fields
     * exist only as table columns.
     */
    public final class CheckInLogJsonKey {
       
        /*
         * 地址
         */
        public final static String ADDRESS = "a";
     
        /*
         * 签到时间
         */
        public final static String CHECK_TIME = "lt";
        
        /*
         * 经度
         */
        public final static String LNG = "ln";
        
        /*
         * 纬度
         */
        public final static String LAT = "la";
            
    }

    
}
