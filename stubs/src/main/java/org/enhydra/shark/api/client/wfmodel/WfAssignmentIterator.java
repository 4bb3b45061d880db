// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

public interface WfAssignmentIterator {

	int how_many() throws BaseException;

	/** The next assignment, or null after the last. */
	WfAssignment get_next_object() throws BaseException;
}
