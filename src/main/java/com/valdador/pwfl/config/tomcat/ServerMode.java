package com.valdador.pwfl.config.tomcat;

/**
 * Role of this server instance: MASTER runs and manages the scheduled tasks, SLAVE may not change them.
 */
public enum ServerMode {
	MASTER,
	SLAVE
}
