package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The form bean of the login and start pages.
 */
@Getter
@Setter
public class LoginForm extends ActionForm {

	private static final long serialVersionUID = 1L;

}
