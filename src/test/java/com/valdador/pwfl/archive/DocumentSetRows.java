package com.valdador.pwfl.archive;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import com.valdador.pwfl.test.WebAppTestBase;

/**
 * Test data for document sets (links): document classes with an index, and counts of stored rows. The document-class
 * pages are not under test here, so the classes are written with parameterised SQL.
 */
public final class DocumentSetRows {

	private DocumentSetRows() {
	}

	/** A document class with no documents, in a directory of its own (the program keeps every class in one); returns its id. */
	public static long documentClass(String name) throws Exception {
		long device = insert("insert into pm_devices (device_name, device_path, device_size, device_free_space) values (?, ?, 1, 0)",
				name + "-device", System.getProperty("java.io.tmpdir"));
		long directory = insert("insert into pm_directories (directory_name, deviceid, directory_size, directory_free_space,"
				+ " directory_threshold) values (?, ?, 1, 1, 0)", name, device);
		return insert("insert into pm_docclasses (name, description, encoding, compressing, indexing, logical_connection,"
				+ " order_id, directoryid) values (?, '', false, false, false, 'AND', 0, ?)", name, directory);
	}

	/** A string index of the class; returns its id. */
	public static long documentClassIndex(long docClassId, String name) throws Exception {
		return insert("insert into pm_docclass_indexes (name, description, type, order_id, docclassid)"
				+ " values (?, '', 'STRING', 0, ?)", name, docClassId);
	}

	/** Number of rows that the query (with its parameters) counts. */
	public static long count(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** The id that the query (with its parameters) finds first, or null. */
	public static Long id(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	private static long insert(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getLong("id");
			}
		}
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection(WebAppTestBase.DB_URL, WebAppTestBase.DB_USER, WebAppTestBase.DB_PASSWORD);
	}
}
