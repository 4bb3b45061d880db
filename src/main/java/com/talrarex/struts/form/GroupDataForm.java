/*
 * Holds a group's name and description as posted; Lombok supplies the accessors that Struts uses.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A group being added or edited.
 */
@Getter
@Setter
public class GroupDataForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String groupName;
	private String groupDescr;
}
