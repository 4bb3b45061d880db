/*
 * Writes one pm_audits row per audit event, connecting the logging setup to the database. register
 * starts the appender, attaches it to the AUDIT.AUDIT_ALL logger and listens for configuration
 * changes so that propertyChange can attach it again; unregister undoes those steps in reverse
 * order. append reads the event's context values, turns the text back from its SQL-escaped form,
 * parses the numbers, inserts the row and commits when the connection does not commit by itself.
 * An SQLException becomes an AppenderLoggingException for the caller of Audit.log.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditCategories;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.context.annotation.Lazy;

/**
 * Stores each audit that Audit.log sends to the AUDIT.AUDIT_ALL logger as a row of pm_audits. The values come from
 * the logging context that Audit.log fills (text there is SQL-escaped); the address and thread, which Audit.log does
 * not pass, from AuditWrapper.log or else from the current request and thread. The appender attaches itself to that
 * logger when Spring starts, and again after every reconfiguration of the logging.
 */
@Component
@Lazy(false)
public class AuditDatabaseAppender extends AbstractAppender implements PropertyChangeListener {

	/**
	 * Context keys that AuditWrapper.log fills; package-visible so that both classes use the same
	 * names.
	 */
	static final String IP_ADDRESS = "ipAddress";
	static final String THREAD_ID = "threadId";

	/**
	 * The same name that Audit.log builds for its all-operations channel, so every audit passes
	 * through this appender once.
	 */
	private static final String LOGGER_NAME = "AUDIT.".concat(AuditTypes.AUDIT_ALL.toString());
	private static final String NO_CATEGORY = "NONE";
	/**
	 * Eleven placeholders in column order, bound by position in append.
	 */
	private static final String INSERT = "insert into pm_audits (id, userId, ipAddress, threadId, auditType, auditStarted,"
			+ " auditStopped, auditDuration, auditSuccess, auditParams, auditCategory) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	@Autowired
	private DataSource dataSource;

	public AuditDatabaseAppender() {
		// exceptions reach the code that logs the audit
		super("auditDatabase", null, null, false, Property.EMPTY_ARRAY);
	}

	@PostConstruct
	public void register() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// Started before it is attached, so the first events routed to it are not refused as going
		// to a stopped appender.
		start();
		attach(context);
		// A reload replaces the configuration and drops this added appender; the listener lets
		// propertyChange add it again.
		context.addPropertyChangeListener(this);
	}

	@PreDestroy
	public void unregister() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		// The listener is removed first, because updateLoggers below announces the configuration
		// and would otherwise attach the appender again.
		context.removePropertyChangeListener(this);
		LoggerConfig loggerConfig = context.getConfiguration().getLoggerConfig(LOGGER_NAME);
		loggerConfig.removeAppender(getName());
		context.updateLoggers();
		stop();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (LoggerContext.PROPERTY_CONFIG.equals(event.getPropertyName())) {
			attach((LoggerContext) event.getSource());
		}
	}

	// updateLoggers announces the configuration again, so it runs only when the appender was missing
	private void attach(LoggerContext context) {
		Configuration configuration = context.getConfiguration();
		LoggerConfig loggerConfig = configuration.getLoggerConfig(LOGGER_NAME);
		// getLoggerConfig falls back to the nearest ancestor when the audit logger has no config
		// of its own. Comparing names tells whether the returned config is the audit logger's own.
		if (LOGGER_NAME.equals(loggerConfig.getName()) && loggerConfig.getAppenders().containsKey(getName())) {
			return;
		}
		if (!LOGGER_NAME.equals(loggerConfig.getName())) {
			// Additive, so events still reach the appenders of parent loggers. INFO lets through
			// the info calls of Audit.log.
			loggerConfig = new LoggerConfig(LOGGER_NAME, Level.INFO, true);
			configuration.addLogger(LOGGER_NAME, loggerConfig);
		}
		loggerConfig.addAppender(this, null, null);
		context.updateLoggers();
	}

	@Override
	public void append(LogEvent event) {
		ReadOnlyStringMap values = event.getContextData();
		String auditType = unescape(values.getValue("auditType"));
		String threadId = values.getValue(THREAD_ID);
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(INSERT)) {
			// Audit.log puts the numbers as longs, and they are read back here as text and parsed.
			statement.setLong(1, Long.parseLong(values.getValue("auditId")));
			statement.setString(2, unescape(values.getValue("userId")));
			statement.setString(3, getIpAddress(values.getValue(IP_ADDRESS)));
			// The thread given through AuditWrapper.log, or else the name of the thread that
			// emitted the event.
			statement.setString(4, StringUtils.defaultIfBlank(threadId, event.getThreadName()));
			statement.setString(5, auditType);
			statement.setLong(6, Long.parseLong(values.getValue("auditStarted")));
			statement.setLong(7, Long.parseLong(values.getValue("auditStopped")));
			statement.setLong(8, Long.parseLong(values.getValue("auditDuration")));
			// For example "TRUE", "true" or "1" give true; any other value, null included, gives
			// false.
			statement.setBoolean(9, isTrue(unescape(values.getValue("auditSuccess"))));
			statement.setString(10, unescape(values.getValue("auditParams")));
			statement.setString(11, getCategory(auditType));
			statement.executeUpdate();
			// Under manual commit the insert would otherwise stay uncommitted when the connection
			// is closed.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			// Exceptions are not ignored, so this one reaches the code that called log.
			throw new AppenderLoggingException("Cannot store audit " + auditType, e);
		}
	}

	// reverses StringEscapeUtils.escapeSql, which doubles single quotes
	private String unescape(String value) {
		// For example it''s becomes it's; null stays null, so a missing auditParams is stored as
		// NULL.
		return value != null ? value.replace("''", "'") : null;
	}

	// the boolean as NativeSqlUtils.getBooleanValue writes it for SQL
	private boolean isTrue(String value) {
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	private String getIpAddress(String ipAddress) {
		if (StringUtils.isNotBlank(ipAddress)) {
			return ipAddress;
		}
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
			return StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN);
		}
		return ManualAuditBuilder.UNKNOWN;
	}

	// as Audit and the audit builders set it
	private String getCategory(String auditType) {
		AuditTypes type = AuditTypes.getByName(auditType);
		// Names that are not AuditTypes get NONE, as in ManualAuditBuilder.
		return type != null ? AuditCategories.getCategoryNameForAudit(type) : NO_CATEGORY;
	}
}
