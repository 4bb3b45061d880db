package com.valdador.pwfl.web.dto.activity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/** A value of the activity context with the text to show for it (e.g. a login and the user's name). */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DisplayFieldDto extends FieldDto {

	private String displayValue;

	public DisplayFieldDto(Object value, String displayValue) {
		super(value);
		this.displayValue = displayValue;
	}
}
