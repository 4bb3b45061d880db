package com.valdador.pwfl.administration.archive;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A new condition of a user's or group's right on a document class. type is the name of a
 * DocumentAuthorizationConditionType; operator and value are used by comparisons.
 */
@Getter
@Setter
@NoArgsConstructor
public class CreateDocumentRightConditionDto {
	private String resourceName;
	private boolean group;
	private String type;
	private Long documentClassIndexId;
	private String operator;
	private boolean negation;
	private String value;
}
