/*
 * Serializable contract for items that expose two mobile strings and a num string.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public interface Callable extends Serializable {

	String getMobileOne();
	String getMobileTwo();
	String getNum();
}
