/*
 * Reads one pm_files row by id into a Files bean and writes a bean's columns back by id. Each runs
 * a single JDBC statement through the transaction wrapper.
 */
package com.talrarex.database.files;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Reads and changes rows of pm_files.
 */
public class FilesManager {

	/** The file of the id; null when there is none. */
	public Files GetFile(Long id) {
		// A null id returns null before any connection is used.
		if (id == null) {
			return null;
		}
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			try (PreparedStatement ps = connection.prepareStatement(
					"select id, name, path, org_name, description, uploader, file_date, size from pm_files where id = ?")) {
				ps.setLong(1, id);
				try (ResultSet rs = ps.executeQuery()) {
					// An id with no row also gives null.
					if (!rs.next()) {
						return null;
					}
					Files file = new Files();
					file.setId(rs.getLong("id"));
					file.setName(rs.getString("name"));
					file.setPath(rs.getString("path"));
					file.setOrg_name(rs.getString("org_name"));
					file.setDescription(rs.getString("description"));
					file.setUploader(rs.getString("uploader"));
					file.setDate(rs.getTimestamp("file_date"));
					// getObject keeps a null size as null instead of the 0 that getLong would
					// give.
					file.setSize((Long) rs.getObject("size"));
					return file;
				}
			}
		});
	}

	/** Writes the name, folder, original name, description and size of the file. */
	public void changeFile(Files file) {
		TransactionWrapper.get().doInJdbcConnection(connection -> {
			try (PreparedStatement ps = connection.prepareStatement(
					"update pm_files set name = ?, path = ?, org_name = ?, description = ?, size = ?, file_date = ? where id = ?")) {
				ps.setString(1, file.getName());
				ps.setString(2, file.getPath());
				ps.setString(3, file.getOrg_name());
				ps.setString(4, file.getDescription());
				// setLong takes a primitive, so a null size must be bound explicitly as SQL NULL.
				if (file.getSize() == null) {
					ps.setNull(5, Types.BIGINT);
				} else {
					ps.setLong(5, file.getSize());
				}
				// The Date becomes a Timestamp so the time of day is kept. A null date stores
				// NULL.
				ps.setTimestamp(6, file.getDate() == null ? null : new Timestamp(file.getDate().getTime()));
				ps.setLong(7, file.getId());
				ps.executeUpdate();
			}
		});
	}
}
