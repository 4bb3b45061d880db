package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the link rights page: a user or group (isGroup "true"/"false") and its rights to the link.
 */
@Getter
@Setter
public class LinkProtection {

	private String userName;
	private String isGroup;
	private String linkId;
	private boolean read;
	private boolean modify;
	private boolean delete;

	public String getIsGroupVar() {
		return isGroup;
	}

	// Records one right level (read, modify or delete)
	public void addRight(String rightLevel) {
		if ("read".equals(rightLevel)) {
			read = true;
		} else if ("modify".equals(rightLevel)) {
			modify = true;
		} else if ("delete".equals(rightLevel)) {
			delete = true;
		}
	}

	// The strongest right held: delete, modify or read
	public String getRightLevel() {
		return delete ? "delete" : modify ? "modify" : read ? "read" : "";
	}
}
