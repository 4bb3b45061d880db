package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.web.dto.workflow.summary.DocumentClassDto;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * A document of a process or activity as listed in the document preview.
 */
@Getter
@Builder
public class DocumentPreviewDto {

	private Long id;
	private String name;
	private String description;
	private Date date;
	private DocumentClassDto documentClass;
}
