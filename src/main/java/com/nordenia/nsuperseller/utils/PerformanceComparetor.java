/*
 * Orders users by monthly or yearly performance, highest first.
 */
package com.nordenia.nsuperseller.utils;

import com.nordenia.nsuperseller.vo.UserVO;

import java.util.Comparator;

public class PerformanceComparetor implements Comparator<UserVO> {
	public final static int TYPE_MONTH = 1;
	public final static int TYPE_YEAR = 2;
	
	private int type;
	
	public PerformanceComparetor(){
		
	}
	
	public PerformanceComparetor(int type){
		this.type = type;
	}
	
	@Override
	public int compare(UserVO arg0, UserVO arg1) {
		int result = 0;
		if(type == TYPE_MONTH){
			if(arg0.monthPerformance != arg1.monthPerformance){
				result = arg0.monthPerformance < arg1.monthPerformance ? 1 : -1;
			}
		}else{
			if(arg0.yearPerformance != arg1.yearPerformance){
				result = arg0.yearPerformance < arg1.yearPerformance ? 1 : -1;
			}
		}
		return result;
	}

}
