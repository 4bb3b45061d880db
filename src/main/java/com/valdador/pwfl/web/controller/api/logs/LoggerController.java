/*
 * Exposes the Log4j 2 logger levels over HTTP: a read-only listing, plus changing one level,
 * resetting one and resetting all through LoggerService. Each changing endpoint builds an audit
 * record, passes the rights check a callback that can store a failure record, then calls the
 * service. It stores a success or failure record under the request attribute "audit" and rethrows
 * any error. Previous and new levels come from the live Log4j configuration, read before and, for
 * a reset, after the service call.
 */
package com.valdador.pwfl.web.controller.api.logs;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.logs.dto.LoggerDto;
import com.valdador.pwfl.administration.logs.service.LoggerService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.security.AuthorizationHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/loggers")
public class LoggerController {

	/**
	 * Request attribute key under which every changing endpoint leaves its audit record.
	 */
	private static final String AUDIT = "audit";

	@Autowired
	private LoggerService loggerService;

	@Autowired
	private AuthorizationHelper authorizationHelper;

	@ResponseBody
	@RequestMapping(value = "configs", method = RequestMethod.GET)
	public List<LoggerDto> getLoggersConfigs() {
		return loggerService.getCurrentLoggersConfigurations();
	}

	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(value = "configs/{loggerName}", method = RequestMethod.PATCH)
	public void setLevel(HttpServletRequest request,
						 @PathVariable("loggerName") String loggerName,
						 @RequestParam("level") String level) {
		// The builder exists before the rights check so the callback handed to it can build a
		// failure record of the right audit type.
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_LOGGER_LEVEL_CHANGED);
		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute(AUDIT, auditBuilder.buildFailure()));

		// Params are built before the service call on purpose: LOGGER_PREVIOUS_LEVEL is read from
		// the live configuration, so building them afterwards would record the new level as the
		// previous one.
		auditBuilder.params(setLevelAuditParams(loggerName, level));
		try {
			loggerService.setLoggerLevel(loggerName, level);
			request.setAttribute(AUDIT, auditBuilder.buildSuccess());
		} catch (Exception e) {
			request.setAttribute(AUDIT, auditBuilder.buildFailure());
			// Only unchecked exceptions can leave the try block, so rethrowing e needs no throws
			// clause.
			throw e;
		}
	}

	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(value = "configs/{loggerName}", method = RequestMethod.DELETE)
	public void resetLevel(HttpServletRequest request,
						   @PathVariable("loggerName") String loggerName) {
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_LOGGER_LEVEL_RESET);
		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute(AUDIT, auditBuilder.buildFailure()));

		// A mutable LinkedHashMap rather than an ImmutableMap, because the new level is added to
		// this same map after the reset; key order stays name, previous, new.
		Map<String, Object> auditParams = beforeResetLevelAuditParams(loggerName);
		auditBuilder.params(auditParams);
		try {
			loggerService.resetLoggerLevel(loggerName);
			// Reads the level again after the reset, so the record shows what the logger fell back
			// to, for example "DEFAULT (INFO)".
			auditBuilder.params(afterResetLevelAuditParams(auditParams, loggerName));
			request.setAttribute(AUDIT, auditBuilder.buildSuccess());
		} catch (Exception e) {
			request.setAttribute(AUDIT, auditBuilder.buildFailure());
			throw e;
		}
	}

	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(value = "configs", method = RequestMethod.DELETE)
	public void resetAll(HttpServletRequest request) {
		AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ALL_LOGGERS_LEVEL_RESET);

		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute(AUDIT, auditBuilder.buildFailure()));
		try {
			loggerService.resetAllLoggersLevel();
			request.setAttribute(AUDIT, auditBuilder.buildSuccess());
		} catch (Exception e) {
			request.setAttribute(AUDIT, auditBuilder.buildFailure());
			throw e;
		}
	}

	private Map<String, Object> setLevelAuditParams(String loggerName, String newLevel) {
		return ImmutableMap.<String, Object>builder()
				.put("LOGGER_NAME", loggerName)
				.put("LOGGER_PREVIOUS_LEVEL", getCurrentLoggerLevelForAudit(loggerName))
				.put("LOGGER_NEW_LEVEL", newLevel)
				.build();
	}

	private Map<String, Object> beforeResetLevelAuditParams(String loggerName) {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("LOGGER_NAME", loggerName);
		params.put("LOGGER_PREVIOUS_LEVEL", getCurrentLoggerLevelForAudit(loggerName));
		return params;
	}

	private Map<String, Object> afterResetLevelAuditParams(Map<String, Object> params, String loggerName) {
		params.put("LOGGER_NEW_LEVEL", getCurrentLoggerLevelForAudit(loggerName));
		return params;
	}

	/**
	 * Returns the logger's effective level, marked as inherited when the logger has no config of
	 * its own. Log4j's getLoggerConfig falls back to the nearest configured ancestor, so for
	 * "com.a.b" with only "com.a" set to DEBUG the name check fails and the result is "DEFAULT
	 * (DEBUG)".
	 */
	private String getCurrentLoggerLevelForAudit(String loggerName) {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration config = context.getConfiguration();

		// Any casing of "ROOT" maps to the empty name Log4j gives the root logger; the same
		// mapping in the name check below makes ROOT report its own level, not DEFAULT.
		LoggerConfig loggerConfig = config.getLoggerConfig(loggerName.equalsIgnoreCase("ROOT") ? "" : loggerName);
		String loggerLevel = loggerConfig.getLevel().toString();
		if (loggerConfig.getName().equals(loggerName.equalsIgnoreCase("ROOT") ? "" : loggerName)) {
			return loggerLevel;
		} else {
			return String.format("DEFAULT (%s)", loggerLevel);
		}
	}
}
