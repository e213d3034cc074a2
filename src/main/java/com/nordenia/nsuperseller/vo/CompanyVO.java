/*
 * Holds one company contact record as a serializable object, with constant sets for its table
 * columns and its JSON keys.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public final class CompanyVO implements Serializable {
    
    /**
     * A fixed serialization version, so stored objects still deserialize as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 3557055764379742588L;

    /*
     * 公司ID
     */
    public long companyId;
    
    /*
     * 公司远程ID
     */
    public long remoteId;
    
    /*
     * 创建人远程ID
     */
    public long creatorRemoteId;
    
    /*
     * 公司名称
     */
    public String name;
    
    /*
     * 公司名称拼音
     */
    public String namePY;
    
    /*
     * 电话
     */
    public String num;
    
    /*
     * 经度
     */
    public double longitude;
    
    /*
     * 纬度
     */
    public double latitude;
    
    /*
     * 地址
     */
    public String address;
    
    /*
     * 网站
     */
    public String website;
    
    /*
     * 备注
     */
    public String remark;
    
    /*
     * 上次点呼-拜访时间
     */
    public long lastCheckCallTime;
    
    /*
     * 上次签到-拜访时间
     */
    public long lastCheckSmsTime;
    
    /**
     * Column names, one per field, with longitude and latitude in separate columns and both
     * last-check times stored here.
     */
    public final class CompanyTab {
        
        
        /*
         * 表名
         */
        public final static String TAB = "TAB_COMPANY";
        
        /*
         * ID
         */
        public final static String COMPANY_ID = "COL_COMPANY_ID";
        
        /*
         * 公司远程ID
         */
        public final static String REMOTE_ID = "COL_REMOTE_ID";
        
        /*
         * 创建人远程ID
         */
        public final static String CREATOR_REMOTE_ID = "COL_CREATOR_REMOTE_ID";
        
        /*
         * 公司名称
         */
        public final static String NAME = "COL_NAME";
        
        /*
         * 公司名称拼音
         */
        public final static String NAME_PY = "COL_NAME_PY";
        
        /*
         * 电话
         */
        public final static String NUM = "COL_NUM";
        
        /*
         * 经度
         */
        public final static String LONGITUDE = "COL_LONGITUDE";
        
        /*
         * 纬度
         */
        public final static String LATITUDE = "COL_LATITUDE";
        
        /*
         * 地址
         */
        public final static String ADDRESS = "COL_ADDRESS";
        
        /*
         * 网站
         */
        public final static String WEBSITE = "COL_WEBSITE";
        
        /*
         * 备注
         */
        public final static String REMARK = "COL_REMARK";
        
        /*
         * 上次点呼-拜访时间
         */
        public final static String LAST_CHECK_CALL_TIME = "COL_LAST_CHECK_CALL_TIME";
        
        /*
         * 上次签到-拜访时间
         */
        public final static String LAST_CHECK_SMS_TIME = "COL_LAST_CHECK_SMS_TIME";
    }
    
    /**
     * JSON keys. A single LOCATION key stands for both longitude and latitude, while the table
     * splits them in two. companyId, lastCheckCallTime and lastCheckSmsTime have no JSON key, so
     * they exist only locally. CREATOR_REMOTE_ID uses the same string as the user keys in the
     * other JSON key sets.
     */
    public final class CompanyJsonKey {
        
        /*
         * 公司远程ID
         */
        public final static String REMOTE_ID = "ci";
        
        /*
         * 创建人远程ID
         */
        public final static String CREATOR_REMOTE_ID = "ui";
        
        /*
         * 公司名称
         */
        public final static String NAME = "n";
        
        /*
         * 公司名称拼音
         */
        public final static String NAME_PY = "py";
        
        /*
         * 电话
         */
        public final static String NUM = "t";
        
        /*
         * 经度纬度
         */
        public final static String LOCATION = "l";
        
        /*
         * 地址
         */
        public final static String ADDRESS = "a";
        
        /*
         * 网站
         */
        public final static String WEBSITE = "w";
        
        /*
         * 备注
         */
        public final static String REMARK = "r";
    }

    
}
