package com.valdador.pwfl.form.web.form;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Opens the archive search of the task form, with a class and index values filled in beforehand.
 */
@Data
public class SearchDocumentsInArchiveWindowForm {

	private String processId;
	private String activityId;
	private Long documentClassId;
	private Map<Long, String> indexes = new HashMap<>();
}
