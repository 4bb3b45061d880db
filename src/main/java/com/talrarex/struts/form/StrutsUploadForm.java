package com.talrarex.struts.form;

import com.valdador.pwfl.i18n.MessageHelper;
import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

import lombok.Getter;
import lombok.Setter;

/**
 * A file uploaded into a document class, with its description, index values (URL-encoded) and the task it belongs to.
 */
@Getter
@Setter
public class StrutsUploadForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String docclassId;
	private String activityId;
	private String processKey;
	private String description;
	private String values;
	private String asNewVersion;
	private String toClosedActivities;
	private FormFile theFile;

	// Empty when the form is complete, otherwise the message naming what is missing
	public String validateForm() {
		if (theFile == null || theFile.getFileName() == null || theFile.getFileName().isEmpty()) {
			return MessageHelper.getMessage("Nie_wybrano_pliku");
		}
		return "";
	}
}
