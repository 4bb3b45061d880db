/*
 * Static helpers for audit listing and export: they format millisecond durations as compact clock
 * strings, join array values, look up user real names through the Shark engine, and parse UTF-8
 * XML streams. They also turn HTTP request parameters into a FilterConfig, check audit type names
 * and resolve parameter names into messages. No state is shared except the logger, so the methods
 * can be called in any order.
 */
package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.translation.TranslationSupport;
import com.valdador.pwfl.translation.Translator;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AuditTools {
	public static Logger log = Logger.getLogger(AuditTools.class);

	/**
	 * Configures a duration value for printing
	 * 
	 * @return string to be printed
	 */
	public static String getDurationValue(long duration) {
		try {
			// Each unit is its whole count minus what the next larger unit already covers, e.g.
			// 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms, printed as
			// 1:01:01:01.001.
			long days = TimeUnit.MILLISECONDS.toDays(duration);
			long hours = TimeUnit.MILLISECONDS.toHours(duration)
					- TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
			long minutes = TimeUnit.MILLISECONDS.toMinutes(duration)
					- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
			long seconds = TimeUnit.MILLISECONDS.toSeconds(duration)
					- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
			long miliseconds = TimeUnit.MILLISECONDS.toMillis(duration)
					- TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration));
			DecimalFormat twoPlacesFormat = new DecimalFormat("00");
			DecimalFormat threePlacesFormat = new DecimalFormat("000");
			// The largest non-zero unit picks the format and is printed without padding, while
			// smaller units are zero-padded, e.g. 61500 ms gives 1 minute, 1 second and 500 ms,
			// printed as 1:01.500.
			if (days > 0) {
				return days + ":" + twoPlacesFormat.format(hours) + ":" + twoPlacesFormat.format(minutes) + ":"
						+ twoPlacesFormat.format(seconds) + "." + threePlacesFormat.format(miliseconds);
			} else if (hours > 0) {
				return hours + ":" + twoPlacesFormat.format(minutes) + ":" + twoPlacesFormat.format(seconds) + "."
						+ threePlacesFormat.format(miliseconds);
			} else if (minutes > 0) {
				return minutes + ":" + twoPlacesFormat.format(seconds) + "." + threePlacesFormat.format(miliseconds);
			} else if (seconds > 0) {
				return seconds + "." + threePlacesFormat.format(miliseconds);
			} else if (miliseconds > 0) {
				return "0." + threePlacesFormat.format(miliseconds);
			}
			// Reached for zero and for negative durations, since every unit is then zero or below.
			return "< 0.001";
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Reached only when formatting throws; the error is logged and "0" is shown instead.
		return "0";
	}

	/**
	 * Joins the array elements after the first one with given separator
	 * 
	 * @return string joined from the given array
	 */
	public static String joinTabValue(String[] tab, String separator) {
		StringBuilder buf = new StringBuilder("");
		// Starting at index 1 drops the first element, e.g. {"a","b","c"} with "," gives "b,c",
		// and an array of zero or one element gives an empty string.
		for (int i = 1; i < tab.length; i++) {
			buf.append(tab[i]);
			if (i < tab.length - 1)
				buf.append(separator);
		}
		return buf.toString();
	}

	/**
	 * gets real name
	 * 
	 * @return user real name
	 */
	public static String getUserRealName(String userId) {
		UserGroupAdministration uga = null;
		try {
			uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			String realUserName = uga.getUserRealName(userId);
			// A blank real name, like any failure of the engine lookup below, falls back to the
			// user id itself.
			return (StringUtils.isNotBlank(realUserName)) ? realUserName : userId;
		} catch (Exception e) {
			return userId;
		}
	}
	
	
	/**
	 * Parses the stream as UTF-8 into a DOM document, and parse errors go to the caller; closing
	 * the reader in the finally block also closes the given stream.
	 */
	public static Document getXMLFromInputStream(InputStream inputStream) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = null;
		InputStreamReader reader = null;
		InputSource inputSource = null;

		try {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			reader = new InputStreamReader(inputStream, "UTF-8");
			inputSource = new InputSource(reader);

			// These settings must be made before newDocumentBuilder is called, because the builder
			// takes the factory's configuration when it is created.
			documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			// do not resolve external entities
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			
			return documentBuilderFactory.newDocumentBuilder().parse(inputSource);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	/**
	 * A blank or missing parameter leaves its filter field untouched; a malformed date throws
	 * ParseException and a malformed duration throws NumberFormatException.
	 */
	public static FilterConfig buildFilterConfig(HttpServletRequest request) throws ParseException {
		FilterConfig filterConfig = new FilterConfig();
		// Date parameters must match yyyy-MM-dd HH:mm; they are read in the JVM default time zone
		// and stored as epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		String auditType = request.getParameter("auditType");
		String auditStartedFrom = request.getParameter("auditStartedFrom");
		String auditStartedTo = request.getParameter("auditStartedTo");
		String auditStoppedFrom = request.getParameter("auditStoppedFrom");
		String auditStoppedTo = request.getParameter("auditStoppedTo");
		String auditDurationFrom = request.getParameter("auditDurationFrom");
		String auditDurationTo = request.getParameter("auditDurationTo");
		String auditSuccess = request.getParameter("auditSuccess");

		filterConfig.setUserId(request.getParameter("userId"));
		filterConfig.setIpAddress(request.getParameter("ipAddress"));
		filterConfig.setThreadId(request.getParameter("threadId"));
		filterConfig.setAuditDetails(request.getParameter("auditDetails"));

		if (StringUtils.isNotBlank(auditType)) {
			// Several types arrive as one semicolon-separated value, e.g. "A;B" gives the list [A,
			// B].
			String[] auditTypeSplit = auditType.split(";");
			filterConfig.setAuditTypes(buildAuditTypesList(auditTypeSplit));
		}
		if (StringUtils.isNotBlank(auditStartedFrom)) {
			filterConfig.setAuditStartedFrom(sdf.parse(auditStartedFrom).getTime());
		}
		if (StringUtils.isNotBlank(auditStartedTo)) {
			filterConfig.setAuditStartedTo(sdf.parse(auditStartedTo).getTime());
		}
		if (StringUtils.isNotBlank(auditStoppedFrom)) {
			filterConfig.setAuditStoppedFrom(sdf.parse(auditStoppedFrom).getTime());
		}
		if (StringUtils.isNotBlank(auditStoppedTo)) {
			filterConfig.setAuditStoppedTo(sdf.parse(auditStoppedTo).getTime());
		}
		if (StringUtils.isNotBlank(auditDurationFrom)) {
			filterConfig.setAuditDurationFrom(Long.parseLong(auditDurationFrom));
		}
		if (StringUtils.isNotBlank(auditDurationTo)) {
			filterConfig.setAuditDurationTo(Long.parseLong(auditDurationTo));
		}
		if (StringUtils.isNotBlank(auditSuccess)) {
			// AUDIT_ALL leaves the success filter unset; any other value counts as true only if it
			// equals "true" ignoring case.
			if (auditSuccess.compareTo("AUDIT_ALL") != 0) {
				filterConfig.setAuditSuccess(Boolean.parseBoolean(auditSuccess));
			}
		}
		return filterConfig;
	}

	private static List<String> buildAuditTypesList(String[] auditTypesTable) {
		List<String> auditTypes = new ArrayList<String>();
		for (String auditType : auditTypesTable) {
			auditTypes.add(auditType);
		}
		return auditTypes;
	}
	
	/**
	 * Checks if an audit is defined or not.
	 * If definded returns true
	 * If not - returns false.
	 */
	public static boolean isDefinedAudit(String auditType) {
		try {
			// Any exception from valueOf, such as for a name that is not defined, makes the result
			// false.
			AuditTypes.valueOf(auditType);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Returns computed parameter's name.
	 * If parameter name exists in messages file, this messages is returned.
	 * Otherwise the message for the name with added prefix is returned,
	 * or the parameter name itself if there is none.
	 * @param paramName parameter name
	 * @return parameter name
	 */
	public static String getParamTranslation(String paramName, List<Translator> translators) {
		String paramTranslation = TranslationSupport.getMessage(paramName, translators);
		// A result equal to the input means the bare name has no message, so the uppercased key
		// with the AUDIT_PARAM_ prefix is tried next, e.g. AUDIT_PARAM_TIMEOUT for "timeout".
		if (paramTranslation.equals(paramName)) {
			String prefixedParam = "AUDIT_PARAM_" + paramName.toUpperCase();
			paramTranslation = TranslationSupport.getMessageOrDefault(prefixedParam, paramName, translators);
			// Getting the prefixed key back means it has no message either, so the raw name is
			// returned rather than the key.
			if (prefixedParam.equals(paramTranslation)) {
				return paramName;
			} else {
				return paramTranslation;
			}
		} else {
			return paramTranslation;
		}
	}
}
