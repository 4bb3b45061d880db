/*
 * Accepts log entries POSTed as JSON to /logger/error, /warn, /info, /debug or /trace. Each
 * entry's LoggerInfo.toString() is written to this controller's SLF4J logger at the matching
 * level. The logging configuration for this class therefore decides which entries are kept, and
 * every request returns no body.
 */
package com.valdador.pwfl.web.controller.api;

import com.valdador.pwfl.web.dto.LoggerInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/logger", produces = "application/json")
public class ExternalLogger {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@RequestMapping(value = "/error", method = RequestMethod.POST)
	@ResponseBody
	public void error(@RequestBody LoggerInfo loggerInfo) {
		logger.error(loggerInfo.toString());
	}

	@RequestMapping(value = "/warn", method = RequestMethod.POST)
	@ResponseBody
	public void warn(@RequestBody LoggerInfo loggerInfo) {
		logger.warn(loggerInfo.toString());
	}

	@RequestMapping(value = "/info", method = RequestMethod.POST)
	@ResponseBody
	public void info(@RequestBody LoggerInfo loggerInfo) {
		logger.info(loggerInfo.toString());
	}

	@RequestMapping(value = "/debug", method = RequestMethod.POST)
	@ResponseBody
	public void debug(@RequestBody LoggerInfo loggerInfo) {
		// Entries posted here and to /trace are dropped unless this class's logger is enabled for
		// that level.
		logger.debug(loggerInfo.toString());
	}

	@RequestMapping(value = "/trace", method = RequestMethod.POST)
	@ResponseBody
	public void trace(@RequestBody LoggerInfo loggerInfo) {
		logger.trace(loggerInfo.toString());
	}
}
