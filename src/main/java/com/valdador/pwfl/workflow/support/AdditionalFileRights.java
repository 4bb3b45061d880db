package com.valdador.pwfl.workflow.support;

/**
 * An extra check of the right to open an archive file; the class is named by the system parameter
 * ADDITIONAL_FILE_RIGHTS and made anew for each check.
 */
public interface AdditionalFileRights {

	/** callPlace is "process" when the file is opened from a process, else "archive". */
	boolean checkAdditionalRights(String userName, String fileId, String callPlace);
}
