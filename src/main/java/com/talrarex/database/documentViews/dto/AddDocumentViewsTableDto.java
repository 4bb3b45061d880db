package com.talrarex.database.documentViews.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document view as the API adds or changes it; showOn is a DocumentViewDisplayLocation name.
 */
@Getter
@Setter
@NoArgsConstructor
public class AddDocumentViewsTableDto {

	private String documentViewName;
	private String documentViewDesc;
	private String procDefId;
	private String taskDefId;
	private String userId;
	private Long docClassId;
	private Boolean descending;
	private Integer amount;
	private String regex;
	private String showOn;
	private Boolean displayByOffice365;
}
