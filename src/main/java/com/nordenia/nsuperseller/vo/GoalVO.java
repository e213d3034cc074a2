/*
 * Holds one sales goal: a local row id, a server id, a month and year, an amount and a remark.
 * GoalJsonKey names the keys used in JSON data, and GoalTab names the TAB_GOAL table and one
 * column per field. The JSON keys also cover twelve per-month amounts, a date and a goal id, none
 * of which has a field or column here.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 目标表
 * 
 */
public final class GoalVO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across compatible edits; changing it makes
	 * earlier serialized forms fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 7629644212244413788L;

	/**
	 * 主Id
	 */
	public long goalId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 月份
	 */
	public int month;

	/**
	 * 年份
	 */
	public int year;

	/**
	 * 金额
	 */
	public double money;

	/**
	 * 备注
	 */
	public String remark;

	/**
	 * Json中Key
	 * 
	 */
	public final class GoalJsonKey {

		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "gi";
		/**
		 * 月份
		 */
		public static final String M1 = "m1";
		/**
		 * M2 to M12 follow M1: month n is keyed "m" plus n, so December is "m12".
		 */
		public static final String M2 = "m2";
		public static final String M3 = "m3";
		public static final String M4 = "m4";
		public static final String M5 = "m5";
		public static final String M6 = "m6";
		public static final String M7 = "m7";
		public static final String M8 = "m8";
		public static final String M9 = "m9";
		public static final String M10 = "m10";
		public static final String M11 = "m11";
		public static final String M12 = "m12";

		/**
		 * Single-month key matching the month field; exact-key lookups keep "m" apart from "m1" to
		 * "m12".
		 */
		public static final String MONTH = "m";
		/**
		 * 年份
		 */
		public static final String YEAR = "y";
		/**
		 * 金额
		 */
		public static final String MONEY = "p";
		/**
		 * 备注
		 */
		public static final String REMARK = "r";
		/**
		 * 日期
		 */
		public static final String DATE = "d";
		/**
		 * 目标服务端Id
		 */
		public static final String GOAL_ID = "i";
	}

	/**
	 * 表
	 * 
	 */
	public final class GoalTab {

		/**
		 * 表名
		 */
		public static final String TAB = "TAB_GOAL";
		/**
		 * 主Id
		 */
		public static final String GOAL_ID = "COL_GOAL_ID";
		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 月份
		 */
		public static final String MONTH = "COL_MONTH";
		/**
		 * 年份
		 */
		public static final String YEAR = "COL_YEAR";
		/**
		 * 金额
		 */
		public static final String MONEY = "COL_MONEY";
		/**
		 * 备注
		 */
		public static final String REMARK = "COL_REMARK";

	}
}
