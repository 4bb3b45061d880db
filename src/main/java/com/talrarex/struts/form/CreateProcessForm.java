package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The process to start: package id and description.
 */
@Getter
@Setter
public class CreateProcessForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processPackageId;
	private String processDescr;
}
