package com.valdador.pwfl.workflow.activity.transfer;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

/**
 * Test data for task reassignment: users, and a running process of the test package xpdl/order.xpdl whose first
 * activity ("register") is open and assigned to the user who started it (its performer "clerk" names no group or user).
 */
public final class OpenTasks {

	private OpenTasks() {
	}

	/** Loads a fresh copy of the order package into the engine and starts its process as the requester; returns its id. */
	public static String startOrder(Path home, String requester) throws Exception {
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		Shark shark = Shark.getInstance();
		shark.getAdminInterface().getPackageAdministration().openPkg(home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
		SharkConnection connection = shark.getSharkConnection();
		connection.connect(requester, "", "", null);
		WfProcess process = connection.createProcess(packageId, packageId + "_process");
		process.start();
		return process.key();
	}

	public static String insertUser(String userName) throws Exception {
		String digest = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8)));
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("insert into usertable "
				+ "(userid, firstname, lastname, password, email, active) values (?, ?, ?, ?, ?, true)")) {
			ps.setString(1, userName);
			ps.setString(2, "First");
			ps.setString(3, userName);
			ps.setString(4, digest);
			ps.setString(5, userName + "@example.com");
			ps.executeUpdate();
		}
		return userName;
	}

	/** A substitution of substituted by substitute for every process, running from yesterday to tomorrow. */
	public static void insertSubstitution(String substituted, String substitute) throws Exception {
		long now = System.currentTimeMillis();
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("insert into pm_substitutions "
				+ "(substituted, substitute, start_date, finish_date) values ((select objectid from usertable where userid = ?), "
				+ "(select objectid from usertable where userid = ?), ?, ?)")) {
			ps.setString(1, substituted);
			ps.setString(2, substitute);
			ps.setLong(3, now - 86_400_000L);
			ps.setLong(4, now + 86_400_000L);
			ps.executeUpdate();
		}
	}

	/** Rows "activity id|definition id|state" of the process's activities, oldest first. */
	public static List<String> activities(String processId) throws Exception {
		return strings("select a.id || '|' || a.activitydefinitionid || '|' || s.keyvalue from activities a "
				+ "join activitystates s on s.objectid = a.state where a.processid = ? order by a.objectid", processId);
	}

	/** The users the activity is assigned to, by name. */
	public static List<String> assignees(String activityId) throws Exception {
		return strings("select resourceid from assignmentstable where activityid = ? order by resourceid", activityId);
	}

	/** Rows "from>to:type" of the delegation records of the activity. */
	public static List<String> delegations(String activityId) throws Exception {
		return strings("select user_id || '>' || delegated_user || ':' || transfer_type from pm_delegated_activities "
				+ "where activity_id = ? order by delegated_user", activityId);
	}

	private static Connection db() throws Exception {
		return DriverManager.getConnection(WebAppTestBase.DB_URL, WebAppTestBase.DB_USER, WebAppTestBase.DB_PASSWORD);
	}

	private static List<String> strings(String sql, String parameter) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setString(1, parameter);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}
}
