/*
 * Finds the process an activity belongs to by querying the activities table directly over JDBC.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("processFinder")
public class ProcessFinderImpl implements ProcessFinder {

	@Autowired
	private DataSource dataSource;

	@Override
	public String findProcessIdByActivityId(String activityId) {
		// A new JdbcTemplate is built over the injected DataSource on each call, and queryForList
		// returns an empty list when no row matches.
		List<String> ids = new JdbcTemplate(dataSource)
				.queryForList("SELECT processid FROM activities WHERE id = ?", String.class, activityId);
		// An unknown activity id gives null, and if several rows matched, the first one is used.
		return ids.isEmpty() ? null : ids.get(0);
	}
}
