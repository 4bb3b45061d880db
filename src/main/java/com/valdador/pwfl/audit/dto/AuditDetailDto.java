package com.valdador.pwfl.audit.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One detail of an audit: the translated name, the stored name and the value.
 */
@Getter
@AllArgsConstructor
public class AuditDetailDto {

	private final String translatedName;
	private final String name;
	private final String value;
}
