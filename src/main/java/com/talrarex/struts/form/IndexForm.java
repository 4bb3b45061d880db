/*
 * Holds the posted index fields as strings, with Lombok accessors that Struts fills.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * An index of a link being edited.
 */
@Getter
@Setter
public class IndexForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String indexId;
	private String linkId;
	private String indexName;
	private String indexDescription;
	/**
	 * Type and value are both kept as text, whatever type is chosen.
	 */
	private String indexType;
	private String indexValue;
}
