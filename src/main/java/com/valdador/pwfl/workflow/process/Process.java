package com.valdador.pwfl.workflow.process;

import java.util.Date;

/**
 * A process instance of the workflow engine.
 */
public interface Process {

	Long getObjectId();

	String getProcessId();

	/** The name to show: the process name, or its definition id when it has none. */
	String getName();

	/** The name as the engine keeps it. */
	String getRawName();

	String getDescription();

	ProcessState getState();

	ProcessDefinition getProcessDefinition();

	String getCreator();

	Date getCreated();

	Date getStarted();

	Date getLastStateTime();
}
