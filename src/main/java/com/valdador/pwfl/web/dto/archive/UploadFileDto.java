package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

/**
 * newVersion is primitive, so it is false unless set; every other field defaults to null.
 */
@Getter
@Setter
public class UploadFileDto {
	
	private MultipartFile file;
	private String description;
	private Long documentClassId;
	private Map<Long, Object> indexes;
	// The indexes as a JSON object (index id -> value), sent instead of indexes with indexesAsJson=true
	private String indexesJson;
	private boolean newVersion;
	private String processId;
	private String activityId;

}
