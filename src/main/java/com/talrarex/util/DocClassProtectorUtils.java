/*
 * Fills the rights-page lists of a document class through a single query helper. That helper binds
 * either the numeric class id or a right level and its sub-level pattern, then turns each row into
 * a DocClassProtection whose group flag is "true" or "false".
 */
package com.talrarex.util;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * The lists of the document-class rights pages.
 */
public final class DocClassProtectorUtils {

	private static final String INTERFACE_PROTECTION = "interfaceProtection";

	private DocClassProtectorUtils() {
	}

	/**
	 * For "interfaceProtection" the interfaces protecting the class; otherwise the users and groups
	 * that hold a right on the class (System.Archive.DocClasses.<id> or below), groups first.
	 */
	public static ArrayList<DocClassProtection> getUserRightList(HttpServletRequest request, String docclassId, String protectionSource) {
		// The id is parsed before either branch, so a non-numeric docclassId throws
		// NumberFormatException even for the rights list.
		Long classId = Long.valueOf(docclassId);
		if (INTERFACE_PROTECTION.equalsIgnoreCase(protectionSource)) {
			// The second column is a constant false, so each interface row is marked as not a
			// group.
			return query("select distinct protector, false from pm_docclass_cond_protections where docclassid = ? and protector is not null"
					+ " order by protector", docclassId, classId, null);
		}
		String level = Right.normalize("System.Archive.DocClasses." + docclassId);
		// Matches the level itself or any level below it; groups sort first because true sorts
		// above false in descending order.
		return query("select distinct resourcename, isgroup from pm_rights where rightlevel = ? or rightlevel like ?"
				+ " order by isgroup desc, resourcename", docclassId, null, level);
	}

	private static ArrayList<DocClassProtection> query(String sql, String docclassId, Long classId, String level) {
		return TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcCallable<ArrayList<DocClassProtection>>) connection -> {
			ArrayList<DocClassProtection> result = new ArrayList<>();
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				// A non-null classId picks the single-parameter interface query; otherwise the two
				// rights parameters are bound.
				if (classId != null) {
					ps.setLong(1, classId);
				} else {
					ps.setString(1, level);
					// The escaped level followed by ".%" selects only rights nested below the
					// level.
					ps.setString(2, RightsManager.escapeLike(level) + ".%");
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						DocClassProtection row = new DocClassProtection();
						row.setDocclassId(docclassId);
						row.setUserName(rs.getString(1));
						// An SQL null in the second column reads as false.
						row.setIsGroupVar(String.valueOf(rs.getBoolean(2)));
						result.add(row);
					}
				}
			}
			return result;
		});
	}
}
