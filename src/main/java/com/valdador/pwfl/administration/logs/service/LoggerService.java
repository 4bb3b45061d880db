package com.valdador.pwfl.administration.logs.service;

import com.valdador.pwfl.administration.logs.dto.LoggerDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.stereotype.Service;

/**
 * Changes logger levels of the running program. A change lasts until it is reset or the program stops; a reset
 * brings back the level of the logging configuration (or removes a logger that only a change added).
 */
@Service
public class LoggerService {

	private static final String ROOT = "ROOT";

	/** The configured level of each changed logger; null for a logger that the change added. */
	private final Map<String, Level> configuredLevels = new HashMap<>();

	public synchronized List<LoggerDto> getCurrentLoggersConfigurations() {
		return configuration().getLoggers().values().stream()
				.map(config -> new LoggerDto(config.getName().isEmpty() ? ROOT : config.getName(), config.getLevel().toString()))
				.sorted((a, b) -> a.getName().compareTo(b.getName()))
				.collect(Collectors.toList());
	}

	public synchronized void setLoggerLevel(String loggerName, String level) {
		Level newLevel = Level.valueOf(level);
		String name = configName(loggerName);
		Configuration configuration = configuration();
		LoggerConfig config = configuration.getLoggers().get(name);
		if (config == null) {
			config = new LoggerConfig(name, newLevel, true);
			configuration.addLogger(name, config);
			configuredLevels.putIfAbsent(name, null);
		} else if (!configuredLevels.containsKey(name)) {
			configuredLevels.put(name, config.getLevel());
		}
		config.setLevel(newLevel);
		context().updateLoggers();
	}

	public synchronized void resetLoggerLevel(String loggerName) {
		reset(configName(loggerName));
		context().updateLoggers();
	}

	public synchronized void resetAllLoggersLevel() {
		new ArrayList<>(configuredLevels.keySet()).forEach(this::reset);
		context().updateLoggers();
	}

	private void reset(String name) {
		if (!configuredLevels.containsKey(name)) {
			return;
		}
		Level level = configuredLevels.remove(name);
		if (level == null) {
			configuration().removeLogger(name);
		} else {
			configuration().getLoggers().get(name).setLevel(level);
		}
	}

	private static String configName(String loggerName) {
		return loggerName.equalsIgnoreCase(ROOT) ? "" : loggerName;
	}

	private static LoggerContext context() {
		return (LoggerContext) LogManager.getContext(false);
	}

	private static Configuration configuration() {
		return context().getConfiguration();
	}
}
