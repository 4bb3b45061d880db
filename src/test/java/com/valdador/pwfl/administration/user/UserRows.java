package com.valdador.pwfl.administration.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

/**
 * Users, groups and memberships written straight into the test database (the program runs unlicensed, so it
 * refuses to create users itself). Names are made unique per run, so rows of an earlier run never get in the way.
 */
final class UserRows {

	/** A suffix unique to this run, for user and group names. */
	static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);

	private UserRows() {
	}

	static long user(Connection db, String userId, String firstName, String lastName, String password, boolean active)
			throws Exception {
		return insert(db, "insert into usertable(userid, firstname, lastname, password, email, active)"
				+ " values (?, ?, ?, ?, ?, ?) returning objectid",
				userId, firstName, lastName, digest(password), userId.replace('/', '.') + "@example.com", active);
	}

	static long group(Connection db, String name, String description) throws Exception {
		return insert(db, "insert into grouptable(name, description) values (?, ?) returning objectid", name, description);
	}

	static void member(Connection db, long groupId, long userId) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("insert into groupuser(groupid, userid) values (?, ?)")) {
			ps.setLong(1, groupId);
			ps.setLong(2, userId);
			ps.executeUpdate();
		}
	}

	/** An organisational unit with a position in it held by the user, and a role of that position; the position's id. */
	static long position(Connection db, long userId, String name, String symbol, String roleId, String roleName)
			throws Exception {
		long unit = insert(db, "insert into pm_organizational_units(name, symbol) values (?, ?) returning id",
				"Unit " + name, "U-" + symbol);
		long position = insert(db, "insert into pm_positions(name, symbol, org_unit_id, user_id) values (?, ?, ?, ?)"
				+ " returning id", name, symbol, unit, userId);
		long role = insert(db, "insert into pm_roles(package_id, role_id, role_name) values (?, ?, ?) returning id",
				"pkg" + RUN, roleId, roleName);
		execute(db, "insert into pm_position_roles(position_id, role_id) values (?, ?)", position, role);
		return position;
	}

	static void execute(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	static String text(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static long insert(Connection db, String sql, Object... values) throws SQLException {
		return Long.parseLong(text(db, sql, values));
	}

	/** The stored form of a password: its SHA-256 digest in Base64. */
	static String digest(String password) throws Exception {
		return Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
	}
}
