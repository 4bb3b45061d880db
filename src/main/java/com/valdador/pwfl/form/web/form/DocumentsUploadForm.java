package com.valdador.pwfl.form.web.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * Documents sent from the task form: the files, their class, description and index values (indexes[id]).
 */
@Data
public class DocumentsUploadForm {

	private String processId;
	private String activityId;
	private List<MultipartFile> files = new ArrayList<>();
	private Long documentClassId;
	private String description;
	private Map<Long, String> indexes = new HashMap<>();
	private boolean saveAsNewVersion;
}
