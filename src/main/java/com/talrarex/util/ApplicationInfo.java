package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the application mappings list: an XPDL application of a package.
 */
@Getter
@AllArgsConstructor
public class ApplicationInfo {

	private String applicationId;
	private String pakageId;
}
