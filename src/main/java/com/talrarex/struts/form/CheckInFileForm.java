package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

import lombok.Getter;
import lombok.Setter;

/**
 * A new version of a checked-out file with the page it came from.
 */
@Getter
@Setter
public class CheckInFileForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private Long fileId;
	private Long documentId;
	private String docclassId;
	private String processId;
	private String activityId;
	private String forward;
	private String description;
	private String comment;
	private FormFile theFile;
}
