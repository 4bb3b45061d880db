package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the flat system rights list: a user or group (isGroupVar "true"/"false") with the labels of
 * all system rights it holds.
 */
@Getter
@Setter
public class SystemProtectionFlat {

	private String userName;
	private String isGroupVar;
	private List<String> modules = new ArrayList<String>();
	private Boolean isExport = Boolean.FALSE;
}
