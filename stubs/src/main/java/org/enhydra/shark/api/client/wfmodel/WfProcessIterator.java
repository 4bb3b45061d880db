// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Processes one after another. A query expression is an SQL condition over the columns of table
 * processes, as for WfActivityIterator.
 */
public interface WfProcessIterator {

	void set_query_expression(String query) throws BaseException;

	/** The next processes; at most max of them, all for 0. */
	WfProcess[] get_next_n_sequence(int max) throws BaseException;
}
