/*
 * Serializable pair of a name and an integer device id.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public class EyeTO implements Serializable {

	private static final long serialVersionUID = -1809330062818516429L;
	public String name;
	public int deviceId;
}
