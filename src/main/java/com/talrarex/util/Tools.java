package com.talrarex.util;

import com.talrarex.database.authorization.Right;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;

/**
 * Legacy static helpers of the Struts actions: text encodings for links, conversions of form values
 * to process variable types, and the rows of the rights pages.
 */
public class Tools {

	private static final Logger log = Logger.getLogger(Tools.class);

	// The process variable that holds the ids of the files attached to a process
	private static final String DOC_IDS_VARIABLE = "DocIds";

	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm",
			"yyyy/MM/dd" };

	public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = MimeTypeResolver.MIMETYPES_FILE_TYPE_MAP;

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	// URL-safe Base64 of the UTF-8 text (file ids in links)
	public static String encodeStringBase64(String value) {
		if (value == null) {
			return null;
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	// Reads both the URL-safe and the standard alphabet; a '+' turned into a space by the URL is restored
	public static String decodeStringBase64(String value) {
		if (value == null) {
			return null;
		}
		String normalized = value.trim().replace(' ', '+').replace('-', '+').replace('_', '/');
		return new String(Base64.getDecoder().decode(normalized), StandardCharsets.UTF_8);
	}

	// Writes characters outside ASCII (and the backslash) as Java escapes, so names travel in links unharmed
	public static String encodeJavaUTF8String(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c > 127 || c == '\\') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Undoes encodeJavaUTF8String: \\uXXXX escapes become characters
	public static String decodeJavaUTF8String(String value) {
		if (value == null || value.indexOf("\\u") < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'u' && isHex(value, i + 2, i + 6)) {
				sb.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String value, int from, int to) {
		if (to > value.length()) {
			return false;
		}
		for (int i = from; i < to; i++) {
			if (Character.digit(value.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	// Repairs UTF-8 text that was read as ISO-8859-1; text that is not such a misreading is returned unchanged
	public static String decodeUTF8String(String value) {
		if (value == null) {
			return null;
		}
		boolean highChars = false;
		for (char c : value.toCharArray()) {
			if (c > 0xFF) {
				return value;
			}
			if (c > 0x7F) {
				highChars = true;
			}
		}
		if (!highChars) {
			return value;
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(value.getBytes(StandardCharsets.ISO_8859_1))).toString();
		} catch (CharacterCodingException e) {
			return value;
		}
	}

	// The name given to the process, or the translated name of its definition when it has none
	public static String getProcessName(I18Nxpdl xpdl, String processName, String processDefinitionId) {
		if (StringUtils.isNotBlank(processName)) {
			return processName;
		}
		if (processDefinitionId == null) {
			return processName;
		}
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
		if (packageId == null) {
			return processDefinitionId;
		}
		return xpdl.getStringWithDefault(XpdlKey.forPackage(packageId).forProcess(processDefinitionId).getKey(), processDefinitionId);
	}

	public static String getProcessName(String processName, String processDefinitionId) {
		return getProcessName(new I18Nxpdl(), processName, processDefinitionId);
	}

	// True when the text converts to the type (Long, Integer, Double, Float, Short, Boolean, Date)
	public static boolean isParseableToType(String value, Class<?> type) {
		if (value == null) {
			return false;
		}
		try {
			String v = value.trim();
			if (type == Long.class) {
				Long.parseLong(v);
			} else if (type == Integer.class) {
				Integer.parseInt(v);
			} else if (type == Short.class) {
				Short.parseShort(v);
			} else if (type == Double.class) {
				Double.parseDouble(v);
			} else if (type == Float.class) {
				Float.parseFloat(v);
			} else if (type == Boolean.class) {
				return "true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v);
			} else if (type == Date.class) {
				return parseDate(v) != null;
			} else if (type != String.class) {
				return false;
			}
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// "name=value" pairs into a map of name to value; entries without '=' are skipped
	public HashMap<String, String> GetMappingForStringArray(String[] pairs) {
		HashMap<String, String> mapping = new HashMap<String, String>();
		if (pairs == null) {
			return mapping;
		}
		for (String pair : pairs) {
			if (pair == null) {
				continue;
			}
			int idx = pair.indexOf('=');
			if (idx > 0) {
				mapping.put(pair.substring(0, idx), pair.substring(idx + 1));
			}
		}
		return mapping;
	}

	// The value converted to the type of the current value c (Double, Float, Long, Integer, Boolean, Date, else text)
	public static Object SetObjectValue(Object c, String value) {
		if (c instanceof Double) {
			String v = value == null ? "" : value.replaceAll("[\\\\ ]", "").replace(',', '.');
			try {
				return Double.valueOf(v);
			} catch (NumberFormatException e) {
				return Double.valueOf(0);
			}
		}
		if (c instanceof Float) {
			String v = value == null ? "" : value.replaceAll("[\\\\ ]", "").replace(',', '.');
			try {
				return Float.valueOf(v);
			} catch (NumberFormatException e) {
				return Float.valueOf(0);
			}
		}
		if (c instanceof Long) {
			try {
				return Long.valueOf(value.trim());
			} catch (RuntimeException e) {
				return Long.valueOf(0);
			}
		}
		if (c instanceof Integer) {
			try {
				return Integer.valueOf(value.trim());
			} catch (RuntimeException e) {
				return Integer.valueOf(0);
			}
		}
		if (c instanceof Boolean) {
			return Boolean.valueOf(value != null && ("true".equalsIgnoreCase(value) || "TAK".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)));
		}
		if (c instanceof Date) {
			Date date = value == null ? null : parseDate(value.trim());
			return date != null ? date : new Date(0);
		}
		return value;
	}

	// Puts the value into the context map converted to the type of the variable it replaces
	public static void putContextValue(Map map, String name, String value) {
		Object current = map.get(name);
		map.put(name, SetObjectValue(current, value));
	}

	// Stores the comma-separated ids of the attached files in the DocIds variable of the activity's process
	public static void SetDocumentIdsVariable(WfActivity activity, String docIds) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(DOC_IDS_VARIABLE, docIds);
		activity.set_result(result);
	}

	// Gives the variables of a new process that have no value yet the initial values from its definition
	public static void SetDefaultVariablesForCreateProcess(String userName, WfProcess process, String processDefinitionId, Package pack)
			throws Exception {
		Map<String, Object> context = process.process_context();
		if (fillDefaults(context, processDefinitionId, pack)) {
			process.set_process_context(context);
		}
		log.debug("Default variables set for a process of " + processDefinitionId + " created by " + userName);
	}

	public static void SetDefaultVariablesForCreateProcess(SharkTransaction transaction, String userName, WfProcess process,
			String processDefinitionId, Package pack) throws Exception {
		Map<String, Object> context = process.process_context(transaction);
		if (fillDefaults(context, processDefinitionId, pack)) {
			process.set_process_context(transaction, context);
		}
		log.debug("Default variables set for a process of " + processDefinitionId + " created by " + userName);
	}

	private static boolean fillDefaults(Map<String, Object> context, String processDefinitionId, Package pack) {
		if (pack == null) {
			return false;
		}
		List<DataField> fields = new ArrayList<DataField>();
		if (pack.getDataFields() != null) {
			fields.addAll(pack.getDataFields().toElements());
		}
		WorkflowProcess wp = pack.getWorkflowProcess(processDefinitionId);
		if (wp != null && wp.getDataFields() != null) {
			fields.addAll(wp.getDataFields().toElements());
		}
		boolean changed = false;
		for (DataField field : fields) {
			String initial = field.getInitialValue();
			if (context.containsKey(field.getId()) && context.get(field.getId()) == null && StringUtils.isNotEmpty(initial)) {
				context.put(field.getId(), initial);
				changed = true;
			}
		}
		return changed;
	}

	// Adds a row for every user or group holding exactly the given system right
	public static ArrayList AddRightsToSystemRights(Session session, String level, String moduleViewName, ArrayList rows) {
		for (Right right : rightsAt(session, level)) {
			SystemProtection row = new SystemProtection();
			row.setUserName(right.getResourceName());
			row.setIsGroupVar(String.valueOf(right.isGroup()));
			row.setModuleName(right.getLevel());
			row.setModuleViewName(moduleViewName);
			row.setDeletable(true);
			rows.add(row);
		}
		return rows;
	}

	// Adds the given system right to the row of every user or group holding it (one row each)
	public static HashMap AddRightsToFlatSystemRights(Session session, String level, String moduleViewName, HashMap rows) {
		for (Right right : rightsAt(session, level)) {
			String key = (right.isGroup() ? "group:" : "user:") + right.getResourceName();
			SystemProtectionFlat row = (SystemProtectionFlat) rows.get(key);
			if (row == null) {
				row = new SystemProtectionFlat();
				row.setUserName(right.getResourceName());
				row.setIsGroupVar(String.valueOf(right.isGroup()));
				rows.put(key, row);
			}
			row.getModules().add(moduleViewName);
		}
		return rows;
	}

	private static List<Right> rightsAt(Session session, String level) {
		return session.createQuery("from Right r where r.level = :level order by r.group, r.resourceName", Right.class)
				.setParameter("level", Right.normalize(level)).list();
	}

	// Merges the holders of one link right level (read, modify, delete) into the rows of the link rights page
	public static HashMap AddUserToHashMapForLink(HashMap rows, HashMap holders, String rightLevel) {
		if (holders == null) {
			return rows;
		}
		for (Object holder : holders.keySet()) {
			String name = (String) holder;
			LinkProtection row = (LinkProtection) rows.get(name);
			if (row == null) {
				row = new LinkProtection();
				row.setUserName(name);
				rows.put(name, row);
			}
			row.addRight(rightLevel);
		}
		return rows;
	}

	private static Date parseDate(String value) {
		if (value.matches("-?\\d{10,}")) {
			return new Date(Long.parseLong(value));
		}
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				return format.parse(value);
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}
}
