// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Activities one after another. A query expression is an SQL condition over the columns of table
 * activities; it may be wrapped in the "/*sql ... sql" comment markers the callers write.
 */
public interface WfActivityIterator {

	void set_query_expression(String query) throws BaseException;

	int how_many() throws BaseException;

	/** The next activity, or null after the last. */
	WfActivity get_next_object() throws BaseException;

	/** The next activities; at most max of them, all for 0. */
	WfActivity[] get_next_n_sequence(int max) throws BaseException;
}
