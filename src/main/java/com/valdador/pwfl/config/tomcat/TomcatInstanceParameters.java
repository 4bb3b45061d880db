package com.valdador.pwfl.config.tomcat;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Parameters of the running server instance.
 */
@Getter
@AllArgsConstructor
public class TomcatInstanceParameters {

	private final ServerMode serverMode;
}
