package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A link (set of indexes) being added or edited.
 */
@Getter
@Setter
public class AddLinkForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String linkName;
	private String linkDescr;
}
