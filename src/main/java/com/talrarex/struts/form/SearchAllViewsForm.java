/*
 * Holds the posted view search criteria as strings; Lombok generates the accessors that Struts
 * fills.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * Criteria of the search view list.
 */
@Getter
@Setter
public class SearchAllViewsForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String userViewName;
	private String userViewDescr;
	private String userViewOwner;
}
