/*
 * Loads the whole version chain of a file. One JDBC query, run through the transaction wrapper,
 * selects every pm_file_versions row sharing the given file's newest_fileid, joins each to its
 * pm_files row for original name, date and uploader, and maps it into a FileVersions bean in
 * version order.
 */
package com.talrarex.database.files;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the version chain of a file from pm_file_versions.
 */
public class FileVersionsAccess {

	/**
	 * The subquery yields the newest_fileid of the given file. When that file has no version row
	 * it yields null, the comparison matches nothing, and the list comes back empty.
	 */
	private static final String SQL = "select v.id, v.fileid, v.newest_fileid, v.version, v.state, v.checkout_user, v.checkout_date,"
			+ " v.checkin_date, v.comment, v.uploader, f.org_name, f.file_date from pm_file_versions v join pm_files f on f.id = v.fileid"
			+ " where v.newest_fileid = (select newest_fileid from pm_file_versions where fileid = ?) order by v.version";

	/** All versions of the document the file belongs to, oldest first. */
	public List<FileVersions> getAllVersions(Long fileId) {
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			List<FileVersions> versions = new ArrayList<>();
			try (PreparedStatement ps = connection.prepareStatement(SQL)) {
				ps.setLong(1, fileId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						FileVersions v = new FileVersions();
						v.setId(rs.getLong("id"));
						v.setFileid(rs.getLong("fileid"));
						v.setNewest_fileid(rs.getLong("newest_fileid"));
						// getObject keeps a missing version as null, where getInt would give 0.
						v.setVersion((Integer) rs.getObject("version"));
						v.setState(rs.getString("state"));
						v.setCheckout_user(rs.getString("checkout_user"));
						v.setCheckout_date(rs.getTimestamp("checkout_date"));
						v.setCheckin_date(rs.getTimestamp("checkin_date"));
						v.setComment(rs.getString("comment"));
						v.setUploader(rs.getString("uploader"));
						v.setOrg_name(rs.getString("org_name"));
						v.setFile_date(rs.getTimestamp("file_date"));
						versions.add(v);
					}
				}
			}
			return versions;
		});
	}
}
