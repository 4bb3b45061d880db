package com.valdador.pwfl.workflow.activity.sequential;

/**
 * What follows the acceptance of a task: the default page, or the next task of the sequence the
 * user steps through.
 */
public enum SequentialMode {
	DEFAULT,
	SEQUENTIAL
}
