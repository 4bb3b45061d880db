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
	private boolean newVersion;
	private String processId;
	private String activityId;

}
