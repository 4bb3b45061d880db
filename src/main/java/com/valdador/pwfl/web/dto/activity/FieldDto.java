package com.valdador.pwfl.web.dto.activity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A value of the activity context. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FieldDto {

	private Object value;
}
