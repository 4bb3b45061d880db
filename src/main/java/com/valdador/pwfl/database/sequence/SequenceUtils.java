package com.valdador.pwfl.database.sequence;

import com.valdador.pwfl.util.SpringContext;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Database sequences by name.
 */
public final class SequenceUtils {

	private SequenceUtils() {
	}

	/**
	 * The next number of the named sequence, e.g. "pm_audits_id_seq".
	 */
	public static long nextValue(String sequenceName) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate((DataSource) SpringContext.getBean("dataSource"));
		return jdbcTemplate.queryForObject("select nextval(cast(? as regclass))", Long.class, sequenceName);
	}
}
