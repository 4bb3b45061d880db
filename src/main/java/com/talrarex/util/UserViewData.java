package com.talrarex.util;

/**
 * One entry of the views combo or the operation panel tree: its key (e.g. "myview_12"), the key of its parent
 * entry, the shown name, its level in the tree and an icon.
 */
public class UserViewData {

	private int iId;
	private String sViewId;
	private String sParentId;
	private String sViewName;
	private long lLevel;
	private String sImage;
	private String sViewTypeName;

	public UserViewData(int iId, String sViewId, String sParentId, String sViewName, long lLevel, String sImage) {
		this.iId = iId;
		this.sViewId = sViewId;
		this.sParentId = sParentId;
		this.sViewName = sViewName;
		this.lLevel = lLevel;
		this.sImage = sImage;
	}

	public int getIId() {
		return iId;
	}

	public String getSViewId() {
		return sViewId;
	}

	public String getSParentId() {
		return sParentId;
	}

	public String getSViewName() {
		return sViewName;
	}

	public long getLLevel() {
		return lLevel;
	}

	public String getSImage() {
		return sImage;
	}

	public String getSViewTypeName() {
		return sViewTypeName;
	}

	public void setSViewTypeName(String sViewTypeName) {
		this.sViewTypeName = sViewTypeName;
	}
}
