package com.valdador.pwfl.config.tomcat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Parameters of the server instance. The server mode comes from the system property "plusworkflow.serverMode"
 * (MASTER or SLAVE); a single instance without it is the MASTER.
 */
@Service
public class TomcatService {

	static final String SERVER_MODE_PROPERTY = "plusworkflow.serverMode";

	public TomcatInstanceParameters getTomcatInstanceParameters() {
		String mode = System.getProperty(SERVER_MODE_PROPERTY);
		ServerMode serverMode = StringUtils.isBlank(mode) ? ServerMode.MASTER : ServerMode.valueOf(mode.trim().toUpperCase());
		return new TomcatInstanceParameters(serverMode);
	}
}
