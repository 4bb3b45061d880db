package com.valdador.pwfl.license;

import com.talrarex.util.SessionManager;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Licence checks. Each answers from the loaded licence (LicenseAccessor); an unlicensed system
 * fails validateOnLogin and may not add users. Limits of "0" are no limits.
 */
public class LicenseVerificator {

	private LicenseVerificator() {
	}

	/**
	 * Empty when logging in is licensed; otherwise the reason.
	 */
	public static String validateOnLogin() {
		LicenseData data = LicenseAccessor.getInstance().getLicenseData();
		if (data == null) {
			return "No valid system licence is loaded";
		}
		return validate(data);
	}

	/**
	 * Empty when the previewed licence parameters may replace the current licence; otherwise the
	 * reason.
	 */
	public static String canLicenseBeLoaded(List<String> parameters) {
		LicenseData data;
		try {
			data = new LicenseData(parameters);
			data.getExpiryDate();
		} catch (RuntimeException e) {
			return "The licence parameters are not valid";
		}
		return validate(data);
	}

	private static String validate(LicenseData data) {
		if (data.isExpired()) {
			return "The system licence expired on " + new SimpleDateFormat("yyyy-MM-dd").format(data.getExpiryDate());
		}
		if (data.getMaxUsers() > 0 && countUsers() > data.getMaxUsers()) {
			return "The system has more users than the licence allows (" + data.getMaxUsers() + ")";
		}
		return "";
	}

	/**
	 * The licence's limit of logged-in users; without a loaded licence there is no such limit
	 * (login itself is then refused by validateOnLogin to everyone but admin).
	 */
	public static boolean isNextSessionAllowed() {
		LicenseData data = LicenseAccessor.getInstance().getLicenseData();
		if (data == null || data.getMaxLoggedUsers() == 0) {
			return true;
		}
		return SessionManager.getLoggedInSessionsCount() < data.getMaxLoggedUsers();
	}

	public static boolean isNextUserAllowed() {
		return areNextUsersAllowed(1);
	}

	public static boolean areNextUsersAllowed(int count) {
		LicenseData data = LicenseAccessor.getInstance().getLicenseData();
		if (data == null || data.isExpired()) {
			return false;
		}
		return data.getMaxUsers() == 0 || countUsers() + count <= data.getMaxUsers();
	}

	private static long countUsers() {
		return TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcCallable<Long>) con -> {
			try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM usertable");
					ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		});
	}
}
