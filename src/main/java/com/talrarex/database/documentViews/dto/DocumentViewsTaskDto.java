package com.talrarex.database.documentViews.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A task of a process offered for a document view: its definition id and translated name.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DocumentViewsTaskDto {

	private String id;
	private String text;
}
