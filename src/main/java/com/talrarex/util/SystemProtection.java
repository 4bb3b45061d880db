package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the system rights table: a user or group (isGroupVar "true"/"false") holding one system
 * right (moduleName is its path, moduleViewName its label).
 */
@Getter
@Setter
public class SystemProtection {

	private String userName;
	private String isGroupVar;
	private String moduleName;
	private String moduleViewName;
	private Boolean deletable = Boolean.TRUE;
	private Boolean isExport = Boolean.FALSE;
}
