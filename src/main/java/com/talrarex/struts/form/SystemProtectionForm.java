package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A system right (module) given to a user or group.
 */
@Getter
@Setter
public class SystemProtectionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String systemModule;
	private Boolean isGroup = Boolean.FALSE;
}
