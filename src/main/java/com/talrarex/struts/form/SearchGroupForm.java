package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the group search (kept in the session).
 */
@Getter
@Setter
public class SearchGroupForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String searchGroupName;
	private String searchGroupDesc;
}
