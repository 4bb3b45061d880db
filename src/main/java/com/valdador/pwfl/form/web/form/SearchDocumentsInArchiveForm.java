package com.valdador.pwfl.form.web.form;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * A search of the archive from the task form: the class and the index values (indexes[id]) to match.
 */
@Data
public class SearchDocumentsInArchiveForm {

	private Long documentClassId;
	private Map<Long, String> indexes = new HashMap<>();
}
