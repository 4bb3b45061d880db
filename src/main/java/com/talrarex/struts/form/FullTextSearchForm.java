package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * The full-text search: the phrase, the chosen document classes and whether file contents are shown ("true"/"on").
 */
@Getter
@Setter
public class FullTextSearchForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String[] wybrane_klasy;
	private String fraza;
	private String showContent;
}
