package com.valdador.pwfl.workflow.process.exception;

import java.util.List;

/** Some processes of a bulk delete could not be deleted; the others were. */
public class FailedBulkProcessDeleteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<String> failedProcessIds;

	public FailedBulkProcessDeleteException(List<String> failedProcessIds) {
		super("Processes could not be deleted: " + failedProcessIds);
		this.failedProcessIds = failedProcessIds;
	}

	public List<String> getFailedProcessIds() {
		return failedProcessIds;
	}
}
