/*
 * Serializable folder item with a name, two int thumbnail values and a selection flag; toString
 * returns the name.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public class FolderTO implements Serializable {

	private static final long serialVersionUID = -4425572990576182266L;
	public String name;
	public int thumbOri;
	public int thumbPath;	
	public boolean isSeleted = false;
		
	@Override
	public String toString(){
		return name;
	}
}
