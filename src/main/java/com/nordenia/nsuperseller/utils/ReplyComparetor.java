/*
 * Sorts replies by getDate in descending order; arguments that are not ReplyTO fail the cast with
 * ClassCastException.
 */
package com.nordenia.nsuperseller.utils;

import com.nordenia.nsuperseller.to.ReplyTO;

import java.util.Comparator;

public class ReplyComparetor<T extends ReplyTO> implements Comparator<Object> {

	@Override
	public int compare(Object obj1, Object obj2) {
		ReplyTO arg0 = (ReplyTO)obj1;
		ReplyTO arg1 = (ReplyTO)obj2;
		long t1 = arg0.getDate();
		long t2 = arg1.getDate();
		return t1 == t2 ? 0 : (t1 < t2 ? 1 : -1);
	}

}
