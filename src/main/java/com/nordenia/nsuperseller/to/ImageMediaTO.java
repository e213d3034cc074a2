/*
 * A plain serializable holder with public fields that callers read and write directly; it has no
 * behaviour of its own.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

/**
 * One picture of the media store in the image pickers, handed back in intents. path is the file
 * path ("" for the camera cell), ori the rotation in degrees. isSeleted starts false.
 */
public class ImageMediaTO implements Serializable {

	private static final long serialVersionUID = -2431512839129154351L;
	public String path;
	public int ori;
	public boolean isSeleted = false;
}
