package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class being added or edited; the expiry fields hold the value of the chosen expireDocumentType (dayCnt, endDay, period); maxFileSize is in KB.
 */
@Getter
@Setter
public class AddDocClassesForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String docclassId;
	private String docclassName;
	private String docclassDescr;
	private String docclassEncoding;
	private String docclassComperssing;
	private String docclassIndexing;
	private String directoryName;
	private String cipherAlgorithm;
	private String keyLenght;
	private String logicalConnection;
	private String expireDocumentType;
	private String docclassExpiretion;
	private String docclassExpiretion2;
	private String docclassExpiretion3;
	private long maxFileSize;
}
