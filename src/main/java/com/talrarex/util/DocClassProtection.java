package com.talrarex.util;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A row of a document class's rights list: a user or group (isGroupVar "true"/"false") holding
 * rights on the class, or the interface protecting it; export marks rows rendered for export.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocClassProtection {

	private String docclassId;
	private String userName;
	private String isGroupVar;
	private boolean export;
}
