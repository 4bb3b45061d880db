package com.valdador.pwfl.administration.logs.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A configured logger and its current level.
 */
@Getter
@AllArgsConstructor
public class LoggerDto {

	private final String name;
	private final String level;
}
