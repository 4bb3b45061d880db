/*
 * Pairs a ReplacementType constant with its display text.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A replacement type: its constant and its translated text.
 */
@Data
@NoArgsConstructor
public class ReplacementTypeDto {

	private String value;
	private String text;

	public static ReplacementTypeDto from(ReplacementType type) {
		ReplacementTypeDto dto = new ReplacementTypeDto();
		// Uses name(), the upper-case constant, not the lower-case getValue(); text stays null for
		// the caller to set.
		dto.setValue(type.name());
		return dto;
	}
}
