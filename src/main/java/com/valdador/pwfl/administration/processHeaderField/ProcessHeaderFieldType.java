package com.valdador.pwfl.administration.processHeaderField;

/**
 * A piece of process information that can be shown in the header of the process's tasks.
 */
public enum ProcessHeaderFieldType {
	PROCESS_NAME,
	PROCESS_ID,
	PROCESS_DESCRIPTION,
	ACTIVITY_NAME,
	CREATOR,
	CREATE_DATE,
	DEADLINE,
	PRIORITY
}
