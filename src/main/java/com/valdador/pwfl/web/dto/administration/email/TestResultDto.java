package com.valdador.pwfl.web.dto.administration.email;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Result of a test send: null message on success, else the error text.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class TestResultDto {

	private String message;
}
