/*
 * Holds one employee contact linked to a company through companyRemoteId, with constant sets for
 * its table columns and JSON keys.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public final class EmployeVO implements Serializable {

    /**
     * A fixed serialization version, so stored objects still deserialize as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 6322474078948496224L;

    /*
     * 员工ID
     */
    public long employeId;

    /*
     * 员工远程ID
     */
    public long remoteId;

    /*
     * 创建人远程ID
     */
    public long creatorRemoteId;

    /*
     * 公司远程id
     */
    public long companyRemoteId;

    /*
     * 姓名
     */
    public String name;

    /*
     * 姓名拼音
     */
    public String namePY;

    /*
     * 电话
     */
    public String num;

    /*
     * 手机一
     */
    public String mobileOne;

    /*
     * 手机二
     */
    public String mobileTwo;

    /*
     * 出生日期
     */
    public String birthday;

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
     * Column names, one per field, including the local employeId and both last-check times;
     * birthday is stored as text, like its field.
     */
    public final class EmployeTab {

        /*
         * 表名
         */
        public final static String TAB = "TAB_EMPLOYE";

        /*
         * ID
         */
        public final static String EMPLOYE_ID = "COL_EMPLOYE_ID";

        /*
         * 员工远程ID
         */
        public final static String REMOTE_ID = "COL_REMOTE_ID";

        /*
         * 创建人远程id
         */
        public final static String CREATOR_REMOTE_ID = "COL_CREATOR_REMOTE_ID";

        /*
         * 公司远程id
         */
        public final static String COMPANY_REMOTE_ID = "COL_COMPANY_REMOTE_ID";

        /*
         * 姓名
         */
        public final static String NAME = "COL_NAME";

        /*
         * 姓名拼音
         */
        public final static String NAME_PY = "COL_NAME_PY";

        /*
         * 电话
         */
        public final static String NUM = "COL_NUM";

        /*
         * 手机一
         */
        public final static String MOBILE_ONE = "COL_MOBILE_ONE";

        /*
         * 手机二
         */
        public final static String MOBILE_TWO = "COL_MOBILE_TWO";

        /*
         * 出生日期
         */
        public final static String BIRTHDAY = "COL_BIRTHDAY";
        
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
     * JSON keys. employeId and the two last-check times have none, while COMPANY_NAME names an
     * entry with no matching field in this class. COMPANY_REMOTE_ID uses the same string as
     * CompanyJsonKey.REMOTE_ID.
     */
    public final class EmployeJsonKey {

        /*
         * 员工远程ID
         */
        public final static String REMOTE_ID = "ei";

        /*
         * 创建人远程id
         */
        public final static String CREATOR_REMOTE_ID = "ui";

        /*
         * 公司远程id
         */
        public final static String COMPANY_REMOTE_ID = "ci";

        /*
         * 姓名
         */
        public final static String NAME = "n";

        /*
         * 姓名拼音
         */
        public final static String NAME_PY = "py";

        /*
         * 电话
         */
        public final static String NUM = "t";

        /*
         * 手机一
         */
        public final static String MOBILE_ONE = "m1";

        /*
         * 手机二
         */
        public final static String MOBILE_TWO = "m2";

        /*
         * 出生日期
         */
        public final static String BIRTHDAY = "b";

        /*
         * 备注
         */
        public final static String REMARK = "r";

        /*
         * 公司名称 
         */
        public final static String COMPANY_NAME = "cn";

    }

}
