/*
 * Holds one entry in a file tree, either a folder or a file, told apart by type and linked to its
 * parent through parentRemoteId, with constant sets for its table columns and JSON keys.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

public final class DataVO implements Serializable {
    
    /**
     * A fixed serialization version, so stored objects still deserialize as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 5708768816389620424L;
    
    /**
     * 文件夹
     */
    public static final int TYPE_FOLDER = 1;
    
    /**
     * 文件
     */
    public static final int TYPE_FILE = 0;
    
    /*
     * 资料ID
     */
    public long dataId;
    
    /*
     * 资料远程ID
     */
    public long remoteId;
    
    /*
     * 父文件远程ID
     */
    public long parentRemoteId;
     
    /*
     * 创建者远程ID
     */
    public long creatorRemoteId;
    
    /*
     * 类型
     */
    public int type;
    
    /*
     * 文件名
     */
    public String name;
    
    /*
     * 后缀
     */
    public String suffix;
    
    /*
     * 地址
     */
    public String url;
    
    /*
     * 文件大小
     */
    public long size;
    
    /**
     * Time the entry was added, stored under the ADD_TIME column and JSON key. A new object starts
     * with type 0, which is TYPE_FILE.
     */
    public long addTime;
    
    /**
     * Column names, one per field, including dataId and parentRemoteId.
     */
    public final class DataTab {
        
        /*
         * 表名
         */
        public final static String TAB = "TAB_DTA";
        
        /*
         * 资料ID
         */
        public final static String DATA_ID = "COL_DATA_ID";

        /*
         * 资料远程ID
         */
        public final static String REMOTE_ID = "COL_REMOTE_ID";
        
        /*
         * 父文件远程ID
         */
        public final static String PARENT_REMOTE_ID = "COL_PARENT_REMOTE_ID";
     
        /*
         * 创建者远程ID
         */
        public final static String CREATOR_REMOTE_ID = "COL_CREATOR_REMOTE_ID";
        
        /*
         * 类型
         */
        public final static String TYPE = "COL_TYPE";
        
        /*
         * 文件名
         */
        public final static String NAME = "COL_NAME";
        
        /*
         * 后缀
         */
        public final static String SUFFIX = "COL_SUFFIX";
        
        /*
         * 地址
         */
        public final static String URL = "COL_URLS";
        
        /*
         * 文件大小
         */
        public final static String SIZE = "COL_SIZE";
        
        /*
         * 添加时间
         */
        public final static String ADD_TIME = "COL_ADD_TIME";
     
    }
    
    /**
     * JSON keys. dataId and parentRemoteId have none, so the parent link is set locally rather
     * than read from the JSON key set shown here.
     */
    public final class DataJsonKey {
    
        /*
         * 资料远程ID
         */
        public final static String REMOTE_ID = "i";
        
        /*
         * 创建者远程ID
         */
        public final static String CREATOR_REMOTE_ID = "ui";
        
        /*
         * 类型
         */
        public final static String TYPE = "t";
        
        /*
         * 文件名
         */
        public final static String NAME = "n";
        
        /*
         * 后缀
         */
        public final static String SUFFIX = "e";
        
        /*
         * 地址
         */
        public final static String URL = "u";
        
        /*
         * 文件大小
         */
        public final static String SIZE = "s";
        
        /*
         * 添加时间
         */
        public final static String ADD_TIME = "at";
            
    }

    
}
