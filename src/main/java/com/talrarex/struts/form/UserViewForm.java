package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A saved search view: id, name and description.
 */
@Getter
@Setter
public class UserViewForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userViewId;
	private String userViewName;
	private String userViewDescr;
}
