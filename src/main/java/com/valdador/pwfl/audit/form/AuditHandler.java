package com.valdador.pwfl.audit.form;

/**
 * An audited operation: its time is measured between start and stop, and log records it.
 */
public interface AuditHandler {

	void start();

	void stop();

	void log();

}
