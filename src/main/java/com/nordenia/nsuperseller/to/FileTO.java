/*
 * Carries one file-list entry between screens as public fields that callers read and write
 * directly.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

/**
 * One entry of the attachment chooser. size is already text, e.g. "1.5 M". Two FileTOs are equal
 * when their path is, so a file passed through an intent is still found in a new listing.
 */
public class FileTO implements Serializable {

	private static final long serialVersionUID = 5844788736839111967L;
	public String name;
	public String path;
	public String size;
	public boolean directory;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileTO)) {
			return false;
		}
		String otherPath = ((FileTO) o).path;
		// Two null paths count as equal; name, size and directory play no part, and hashCode uses
		// the same field so sets and maps stay consistent.
		return path == null ? otherPath == null : path.equals(otherPath);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}
}
