package com.talrarex.database.files;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassDao;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentIndexQueryUtils;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.DynaActionForm;

/**
 * A search for documents of one class: the rows of the class's index table pm_idx000<id> joined
 * with each version of their file (pm_file_versions, pm_files). Index filters come from the search
 * form's lines; the user's conditions on the class (DocumentProtection) restrict the rows. SQL
 * given by callers may name pm_idx000<id>, pm_files and pm_file_versions.
 */
public class DocumentSearch {

	private static final Logger log = Logger.getLogger(DocumentSearch.class);

	/** The additional columns the result table may show: type and message key of its header. */
	private static final String[][] ADDITIONAL_COLUMNS = {
			{"date", "Data"},
			{"owner", "Uzytkownik"},
			{"org_name", "Nazwa_pliku"},
			{"fileVersions.version", "Wersja"},
			{"state", "Stan"},
			{"fileVersions.checkout_date", "Data_pobrania"},
			{"fileVersions.checkout_user", "Pobrany_przez"},
			{"fileVersions.comment", "Komentarz"}};

	/**
	 * The sort column for each additional-column type, keyed like the first entries of
	 * ADDITIONAL_COLUMNS; it is used to turn a chosen sort column number into SQL.
	 */
	private static final Map<String, String> ADDITIONAL_COLUMN_SQL = new HashMap<>();

	static {
		ADDITIONAL_COLUMN_SQL.put("date", "pm_files.file_date");
		ADDITIONAL_COLUMN_SQL.put("owner", "pm_files.uploader");
		ADDITIONAL_COLUMN_SQL.put("org_name", "pm_files.org_name");
		ADDITIONAL_COLUMN_SQL.put("fileVersions.version", "pm_file_versions.version");
		ADDITIONAL_COLUMN_SQL.put("state", "pm_file_versions.state");
		ADDITIONAL_COLUMN_SQL.put("fileVersions.checkout_date", "pm_file_versions.checkout_date");
		ADDITIONAL_COLUMN_SQL.put("fileVersions.checkout_user", "pm_file_versions.checkout_user");
		ADDITIONAL_COLUMN_SQL.put("fileVersions.comment", "pm_file_versions.comment");
	}

	private final String userName;
	private final long rights;
	/**
	 * While null, count gives 0 and list gives an empty list, since getDocumentClass then loads
	 * nothing.
	 */
	private Long docClassId;
	/**
	 * The cached class with its indexes; it is reset whenever the class id changes so it is
	 * reloaded for the new class.
	 */
	private DocumentClass documentClass;
	/**
	 * Every ? in these restrictions has its value in params at the same position, because each
	 * step appends text and values together; where copies both in that order.
	 */
	private final List<String> restrictions = new ArrayList<>();
	private final List<Object> params = new ArrayList<>();
	/** Sort keys of the form (the chosen column), before those added by addOrder. */
	private final List<String> formOrders = new ArrayList<>();
	private final List<String> orders = new ArrayList<>();
	private int limit;
	private int offset;
	private boolean queryingDocuments = true;
	private boolean queryingDocumentsCount = true;

	/**
	 * @param userName the user whose conditions apply; set as current user of the found documents
	 * @param rights the rights value given to each found document (getLDocumentRights)
	 */
	public DocumentSearch(String userName, long rights) {
		this.userName = userName;
		this.rights = rights;
	}

	/**
	 * The search of the archive search form: its lines (line 0 the class id, then the indexes), the
	 * optional dates (dateStart, dateEnd) and additional columns (additionalColumns), sorted by the
	 * chosen column (1-based among the shown indexes and then the additional columns; 0 for none;
	 * order type 1 is descending), one page of pageSize rows from offset (all rows for export).
	 * The chosen additional columns are added to additionalCols as {type, header}.
	 */
	public static DocumentSearch buildFromDynaForm(DynaActionForm form, String userName, long rights, int sortOrderType, int sortColumnNr,
			int pageSize, int offset, boolean export, List<String[]> additionalCols) {
		DocumentSearch search = new DocumentSearch(userName, rights);
		VariableListForm[] lines = (VariableListForm[]) form.get("lines");
		search.addIndexes(lines);
		search.addDates(formString(form, "dateStart"), formString(form, "dateEnd"), true);

		String[] chosen = formStrings(form, "additionalColumns");
		for (String[] column : ADDITIONAL_COLUMNS) {
			// Chosen types are taken in the fixed order of ADDITIONAL_COLUMNS, not the order they
			// were picked, and that order fixes their sort numbers below.
			if (chosen != null && java.util.Arrays.asList(chosen).contains(column[0])) {
				String header = MessageHelper.getOptionalMessage(column[1]);
				// When the key has no message, the key itself becomes the header.
				additionalCols.add(new String[] {column[0], StringUtils.isBlank(header) ? column[1] : header});
			}
		}

		// the sortable columns: shown indexes, then the additional columns
		List<String> columns = new ArrayList<>();
		// Stops at the first empty line, as addIndexes does, and counts only the indexes marked
		// shown ("on"), so hidden indexes take no sort number.
		for (int i = 1; lines != null && i < lines.length; i++) {
			if (lines[i] == null || lines[i].getVarName() == null) {
				break;
			}
			Long indexId = indexId(lines[i]);
			if (indexId != null && "on".equalsIgnoreCase(lines[i].getVarShow())) {
				columns.add(search.getIndexesTableName() + ".idx000" + indexId);
			}
		}
		// Goes over the whole list passed in, so entries it already held before this call also get
		// sort numbers.
		for (String[] column : additionalCols) {
			columns.add(ADDITIONAL_COLUMN_SQL.get(column[0]));
		}
		// Example: shown indexes 7 and 12 plus the chosen type "date" give three columns;
		// sortColumnNr 3 with order type 1 adds "pm_files.file_date desc". A number outside
		// 1..size adds no sort key.
		if (sortColumnNr > 0 && sortColumnNr <= columns.size()) {
			search.formOrders.add(columns.get(sortColumnNr - 1) + (sortOrderType == 1 ? " desc" : " asc"));
		}
		if (!export) {
			search.addLimitOffset(pageSize, offset);
		}
		return search;
	}

	private static String formString(DynaActionForm form, String name) {
		// Checking the declared properties first makes a form without this field give null instead
		// of failing in form.get.
		if (form.getDynaClass().getDynaProperty(name) == null) {
			return null;
		}
		Object value = form.get(name);
		return value == null ? null : value.toString();
	}

	private static String[] formStrings(DynaActionForm form, String name) {
		if (form.getDynaClass().getDynaProperty(name) == null) {
			return null;
		}
		Object value = form.get(name);
		// The field may hold an array or a single comma-separated string such as "date,owner".
		if (value instanceof String[]) {
			return (String[]) value;
		}
		return value == null ? null : StringUtils.split(value.toString(), ',');
	}

	/** The id of the index of a form line: VarID, else VarName. */
	private static Long indexId(VariableListForm line) {
		String id = StringUtils.isNotBlank(line.getVarID()) ? line.getVarID() : line.getVarName();
		// isNumeric accepts the empty string, so blankness is checked too: " 12 " gives 12, while
		// "-3" or "abc" gives null.
		return StringUtils.isNumeric(StringUtils.trimToEmpty(id)) && StringUtils.isNotBlank(id) ? Long.valueOf(id.trim()) : null;
	}

	/**
	 * The documents (files) of a task: the file ids of the process variable DocIds (comma separated),
	 * each found in its class among the given ones, as rows of the task's documents table.
	 */
	public static List<ActivityVariable> findDocumentsForProcess(String docIds, String processId, String activityId, String userName,
			List<DocClassTable> docClasses) {
		List<ActivityVariable> result = new ArrayList<>();
		if (StringUtils.isBlank(docIds) || docClasses == null) {
			return result;
		}
		Map<Long, Long> rightsByClass = new HashMap<>();
		for (String sFileId : docIds.split(",")) {
			// Skips pieces that are not digits, such as the empty piece in "5,,6", which isNumeric
			// alone would let through.
			if (!StringUtils.isNumeric(sFileId.trim()) || sFileId.trim().isEmpty()) {
				continue;
			}
			Long fileId = Long.valueOf(sFileId.trim());
			Long classId = docClassOfFile(fileId);
			// A file whose class is unknown or not among docClasses is left out of the result.
			if (classId == null || docClasses.stream().noneMatch(dc -> dc != null && classId.equals(dc.getId()))) {
				continue;
			}
			// The rights value is computed once per class and reused for later files of the same
			// class.
			long classRights = rightsByClass.computeIfAbsent(classId, id -> rightsValue(id, userName));
			DocumentSearch search = new DocumentSearch(userName, classRights);
			search.addDocClassRestriction(classId.toString());
			// One search per file, with its class and a single-id filter, so each id costs its own
			// query.
			search.addFileIdInRestriction(new Long[] {fileId});
			List<ExtendedDocumentData> docs = search.list();
			if (docs.isEmpty()) {
				continue;
			}
			// Only the first row is used; the process and activity ids are copied onto both the
			// document and the variable.
			ExtendedDocumentData doc = docs.get(0);
			doc.setSProcessId(processId);
			doc.setSActivityId(activityId);
			ActivityVariable variable = new ActivityVariable();
			variable.setExtendedDocumentData(doc);
			variable.setSProcessId(processId);
			variable.setSActivityId(activityId);
			variable.iID = fileId.intValue();
			variable.m_sOwner = doc.getOwner();
			variable.m_sDate = doc.getDate() == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(doc.getDate());
			variable.m_sDescription = doc.getDescription();
			variable.m_sVariableViewName = doc.getOrg_name();
			Long size = sizeOfFile(fileId);
			variable.m_sSize = size == null ? "" : size.toString();
			result.add(variable);
		}
		return result;
	}

	/** The rights value of the search pages: delete result + 1 + 4 * (modify result + 1). */
	private static long rightsValue(Long classId, String userName) {
		long delete = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(classId).delete().build(),
				userName, false);
		long modify = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(classId).modify().build(),
				userName, false);
		// Worked example: a delete result of 1 and a modify result of 0 give 1 + 1 + (0 + 1) * 4 =
		// 6.
		return delete + 1 + (modify + 1) * 4;
	}

	private static Long docClassOfFile(Long fileId) {
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			try (PreparedStatement ps = connection.prepareStatement("select documentclass_id from pm_files where id = ?")) {
				ps.setLong(1, fileId);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? (Long) rs.getObject(1) : null;
				}
			}
		});
	}

	private static Long sizeOfFile(Long fileId) {
		Files file = new FilesManager().GetFile(fileId);
		return file == null ? null : file.getSize();
	}

	/** Takes the class from line 0 (DocClassId) and a filter from each later line with a value. */
	public void addIndexes(VariableListForm[] lines) {
		if (lines == null || lines.length == 0 || lines[0] == null) {
			return;
		}
		if ("DocClassId".equalsIgnoreCase(lines[0].getVarName())) {
			addDocClassRestriction(lines[0].getVarValue());
		}
		for (int i = 1; i < lines.length; i++) {
			VariableListForm line = lines[i];
			// The first null line, or the first line without a name, ends the filters; later lines
			// are ignored.
			if (line == null || line.getVarName() == null) {
				break;
			}
			Long indexId = indexId(line);
			// A line whose index id is not numeric, or that has neither value, adds no filter.
			if (indexId == null || (StringUtils.isBlank(line.getVarValue()) && StringUtils.isBlank(line.getVarValue2()))) {
				continue;
			}
			addIndexFilter(indexId, line);
		}
	}

	private void addIndexFilter(Long indexId, VariableListForm line) {
		IndexType type = indexType(indexId, line.getVarType());
		String column = getIndexesTableName() + ".idx000" + indexId;
		// A range is used when the mode says so, or whenever a second value is present, even in
		// single mode.
		boolean range = "range".equalsIgnoreCase(line.getSearchMode()) || StringUtils.isNotBlank(line.getVarValue2());
		if (type == IndexType.STRING || type == IndexType.LIST) {
			if (range) {
				// addBound drops a blank bound, so a range with only one value stays open on the
				// other side.
				addBound(column, ">=", type, line.getVarValue());
				addBound(column, "<=", type, line.getVarValue2());
			} else if (type == IndexType.LIST) {
				restrictions.add(column + " = ?");
				params.add(line.getVarValue());
			} else {
				// Text search is a case-insensitive contains match: "Ab " becomes the parameter
				// "%ab%".
				restrictions.add("lower(" + column + ") like ?");
				params.add("%" + line.getVarValue().trim().toLowerCase() + "%");
			}
			return;
		}
		if (range) {
			addBound(column, ">=", type, line.getVarValue());
			// For DATETIME the upper bound is exclusive: a plain day becomes the start of the next
			// day, and a value with a time is used as given, so that instant itself is excluded.
			addBound(column, type == IndexType.DATETIME ? "<" : "<=", type, endOfRange(type, line.getVarValue2()));
		} else if (type == IndexType.DATETIME) {
			// a date-time searched by its day, or by its exact instant when a time is given
			addBound(column, ">=", type, line.getVarValue());
			// Ten characters or fewer is a bare yyyy-MM-dd day, matched from its midnight to just
			// before the next midnight.
			addBound(column, line.getVarValue().trim().length() <= 10 ? "<" : "<=", type, endOfRange(type, line.getVarValue()));
		} else {
			addBound(column, "=", type, line.getVarValue());
		}
	}

	/** For a date-time bound given as a day, the start of the next day. */
	private static Object endOfRange(IndexType type, String value) {
		if (type != IndexType.DATETIME || StringUtils.isBlank(value)) {
			return value;
		}
		Object parsed = DocumentIndexQueryUtils.toJdbcValue(type, value);
		// Only a value that is a day alone moves one day ahead; a value with a time stays at its
		// own instant.
		if (parsed instanceof Date && value.trim().length() <= 10) {
			return DateUtils.addDays((Date) parsed, 1);
		}
		return parsed;
	}

	private void addBound(String column, String operator, IndexType type, Object value) {
		// A null or blank bound adds no condition, which leaves that side open.
		if (value == null || (value instanceof String && StringUtils.isBlank((String) value))) {
			return;
		}
		Object jdbcValue = DocumentIndexQueryUtils.toJdbcValue(type, value);
		// A java.util.Date becomes a Timestamp so the time of day is bound; a java.sql.Date is
		// kept as it is.
		if (jdbcValue instanceof Date && !(jdbcValue instanceof java.sql.Date)) {
			jdbcValue = new Timestamp(((Date) jdbcValue).getTime());
		}
		// Only the value is bound; the column and operator come from this class, never from the
		// form.
		restrictions.add(column + " " + operator + " ?");
		params.add(jdbcValue);
	}

	private IndexType indexType(Long indexId, String varType) {
		// The class's own definition of the index wins; the form's variable type is used only when
		// the index is not found or has no type.
		DocumentClass dc = getDocumentClass();
		if (dc != null && dc.getIndexes() != null) {
			for (DocumentClassIndex index : dc.getIndexes()) {
				if (index.getId().equals(indexId) && index.getType() != null) {
					return index.getType();
				}
			}
		}
		return IndexType.getType(varType);
	}

	private DocumentClass getDocumentClass() {
		if (documentClass == null && docClassId != null) {
			// Loaded once per class with its indexes fetched; the filters and list share this
			// copy.
			documentClass = SpringContext.getBean(DocumentClassService.class).get(docClassId, "indexes");
		}
		return documentClass;
	}

	/**
	 * Files whose date is between the dates (yyyy-MM-dd, optionally with time); a blank date leaves
	 * that side open. With wholeEndDay an end date without time includes its whole day.
	 */
	public void addDates(String dateStart, String dateEnd, boolean wholeEndDay) {
		// An unparseable date is logged and left out, so that side of the range stays open.
		Date start = parseDate(dateStart);
		Date end = parseDate(dateEnd);
		if (start != null) {
			restrictions.add("pm_files.file_date >= ?");
			params.add(new Timestamp(start.getTime()));
		}
		if (end != null) {
			// A date of ten characters or fewer with wholeEndDay becomes file_date < the next
			// day's midnight; a date with a time becomes file_date <= that instant.
			if (wholeEndDay && dateEnd.trim().length() <= 10) {
				restrictions.add("pm_files.file_date < ?");
				params.add(new Timestamp(DateUtils.addDays(end, 1).getTime()));
			} else {
				restrictions.add("pm_files.file_date <= ?");
				params.add(new Timestamp(end.getTime()));
			}
		}
	}

	private static Date parseDate(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		try {
			return DateUtils.parseDate(value.trim(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd");
		} catch (java.text.ParseException e) {
			log.warn("Niepoprawna data: " + value);
			return null;
		}
	}

	/** Only the newest version of each document. */
	public void addOnlyNewestRestriction() {
		restrictions.add("pm_files.id = pm_file_versions.newest_fileid");
	}

	/** Only versions of the document the file belongs to. */
	void addNewestOfFileRestriction(Long fileId) {
		// The subquery finds the document that the given file belongs to, so every version of that
		// document matches.
		restrictions.add("pm_file_versions.newest_fileid = (select v2.newest_fileid from pm_file_versions v2 where v2.fileid = ?)");
		params.add(fileId);
	}

	/** Only the given files (none for an empty array). */
	public void addFileIdInRestriction(Long[] fileIds) {
		if (fileIds == null || fileIds.length == 0) {
			// An always-false condition, so an empty id list finds nothing instead of every file.
			restrictions.add("1 = 0");
			return;
		}
		// One placeholder per id: three ids give "pm_files.id in (?, ?, ?)".
		restrictions.add("pm_files.id in (" + StringUtils.repeat("?", ", ", fileIds.length) + ")");
		for (Long fileId : fileIds) {
			params.add(fileId);
		}
	}

	/** An SQL condition of the caller. */
	public void addCustomRestriction(String restriction) {
		// Added verbatim with no parameters, so it must hold its own values; it may name the three
		// joined tables.
		if (StringUtils.isNotBlank(restriction)) {
			restrictions.add(restriction);
		}
	}

	public void addDocClassRestriction(String docClassId) {
		if (StringUtils.isNotBlank(docClassId)) {
			// Non-numeric text makes Long.valueOf throw NumberFormatException; a blank id leaves
			// the class unchanged.
			this.docClassId = Long.valueOf(docClassId.trim());
			this.documentClass = null;
		}
	}

	/** Sort key after those already set; order type 1 is descending. */
	public void addOrder(int orderType, String column) {
		// Example: addOrder(1, "pm_files.org_name") adds "pm_files.org_name desc"; any other order
		// type gives asc.
		orders.add(column + (orderType == 1 ? " desc" : " asc"));
	}

	/** Rows from offset; limit 0 means all rows. */
	public void addLimitOffset(int limit, int offset) {
		this.limit = Math.max(limit, 0);
		this.offset = Math.max(offset, 0);
	}

	public void setQueryingDocuments(boolean queryingDocuments) {
		this.queryingDocuments = queryingDocuments;
	}

	public void setQueryingDocumentsCount(boolean queryingDocumentsCount) {
		this.queryingDocumentsCount = queryingDocumentsCount;
	}

	public String getIndexesTableName() {
		return DocumentClassDao.getIndexTableName(docClassId);
	}

	private String from() {
		String table = getIndexesTableName();
		// The index row's fileid is matched to the versions' newest_fileid, so the row joins every
		// version of its document; without addOnlyNewestRestriction a document gives one row per
		// version.
		return " from " + table + " join pm_file_versions on pm_file_versions.newest_fileid = " + table + ".fileid"
				+ " join pm_files on pm_files.id = pm_file_versions.fileid";
	}

	private String where(List<Object> allParams) {
		// Works on a copy, so repeated calls such as count and then list do not add the user
		// condition twice; the caller's list receives params in restriction order.
		List<String> all = new ArrayList<>(restrictions);
		allParams.addAll(params);
		// The user condition goes last and binds no parameters, so the positions in allParams
		// still match.
		String condition = userCondition();
		if (condition != null) {
			all.add(condition);
		}
		return all.isEmpty() ? "" : " where " + String.join(" and ", all);
	}

	/** The user's own conditions on the class, any of which a document must meet; null without conditions. */
	private String userCondition() {
		// A search without a user applies no protection condition.
		if (userName == null) {
			return null;
		}
		List<DocumentProtection> protections = SpringContext.getBean(DocumentProtectionService.class)
				.getDocumentProtectionForUser(userName, false, docClassId);
		List<String> conditions = new ArrayList<>();
		for (DocumentProtection protection : protections) {
			if (StringUtils.isNotBlank(protection.getCondition())) {
				conditions.add("(" + protection.getCondition() + ")");
			}
		}
		// Two conditions A and B give "((A) or (B))", which where joins to the other restrictions
		// with and.
		return conditions.isEmpty() ? null : "(" + String.join(" or ", conditions) + ")";
	}

	/** Number of the found files (all pages). */
	public int count() {
		// Counts across all pages: limit, offset and sort keys are left out.
		if (docClassId == null || !queryingDocumentsCount) {
			return 0;
		}
		List<Object> allParams = new ArrayList<>();
		String sql = "select count(*)" + from() + where(allParams);
		return TransactionWrapper.get().doInJdbcConnection(connection -> {
			try (PreparedStatement ps = prepare(connection, sql, allParams); ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		});
	}

	/** The found files, one page when a limit is set. */
	public List<ExtendedDocumentData> list() {
		List<ExtendedDocumentData> result = new ArrayList<>();
		DocumentClass dc = getDocumentClass();
		if (dc == null || !queryingDocuments) {
			return result;
		}
		List<Object> allParams = new ArrayList<>();
		// The file and version columns get f_ and v_ aliases so they do not collide with the index
		// table's own columns, such as id.
		StringBuilder sql = new StringBuilder("select " + getIndexesTableName() + ".*, pm_files.id as f_id, pm_files.org_name as f_org_name,"
				+ " pm_files.description as f_description, pm_files.uploader as f_uploader, pm_files.file_date as f_file_date,"
				+ " pm_file_versions.id as v_id, pm_file_versions.newest_fileid as v_newest_fileid, pm_file_versions.version as v_version,"
				+ " pm_file_versions.state as v_state, pm_file_versions.checkout_user as v_checkout_user,"
				+ " pm_file_versions.checkout_date as v_checkout_date, pm_file_versions.checkin_date as v_checkin_date,"
				+ " pm_file_versions.comment as v_comment, pm_file_versions.uploader as v_uploader");
		sql.append(from()).append(where(allParams));
		List<String> allOrders = new ArrayList<>(formOrders);
		allOrders.addAll(orders);
		if (!allOrders.isEmpty()) {
			sql.append(" order by ").append(String.join(", ", allOrders));
		}
		if (limit > 0) {
			sql.append(" limit ").append(limit);
		}
		if (offset > 0) {
			sql.append(" offset ").append(offset);
		}
		Map<Long, DocumentClassIndex> indexes = new LinkedHashMap<>();
		if (dc.getIndexes() != null) {
			dc.getIndexes().stream().sorted((a, b) -> compareOrder(a, b)).forEach(index -> indexes.put(index.getId(), index));
		}
		TransactionWrapper.get().doInJdbcConnection(connection -> {
			try (PreparedStatement ps = prepare(connection, sql.toString(), allParams); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(toDocument(rs, dc, indexes));
				}
			}
		});
		return result;
	}

	private static int compareOrder(DocumentClassIndex a, DocumentClassIndex b) {
		Long oa = a.getOrderId() == null ? a.getId() : a.getOrderId();
		Long ob = b.getOrderId() == null ? b.getId() : b.getOrderId();
		return oa.compareTo(ob);
	}

	private ExtendedDocumentData toDocument(ResultSet rs, DocumentClass dc, Map<Long, DocumentClassIndex> indexes) throws SQLException {
		ExtendedDocumentData doc = new ExtendedDocumentData();
		long fileId = rs.getLong("f_id");
		// "id" here is the index table row's own column, because the pm_files and version ids are
		// read through their aliases.
		doc.setLDocumentId(rs.getLong("id"));
		doc.setLFileId(fileId);
		doc.setLDocClassId(dc.getId());
		doc.setLDocClassName(dc.getName());
		doc.setLDocumentRights(rights);
		doc.setCurrentUser(userName);
		doc.setDate(rs.getTimestamp("f_file_date"));
		doc.setOwner(rs.getString("f_uploader"));
		doc.setOrg_name(rs.getString("f_org_name"));
		doc.setDescription(rs.getString("f_description"));
		doc.setState(rs.getString("v_state"));
		// A row is the newest version when its file is the version's newest file.
		doc.setNewest(fileId == rs.getLong("v_newest_fileid"));

		FileVersions version = new FileVersions();
		version.setId(rs.getLong("v_id"));
		version.setFileid(fileId);
		version.setNewest_fileid(rs.getLong("v_newest_fileid"));
		version.setVersion((Integer) rs.getObject("v_version"));
		version.setState(rs.getString("v_state"));
		version.setCheckout_user(rs.getString("v_checkout_user"));
		version.setCheckout_date(rs.getTimestamp("v_checkout_date"));
		version.setCheckin_date(rs.getTimestamp("v_checkin_date"));
		version.setComment(rs.getString("v_comment"));
		version.setUploader(rs.getString("v_uploader"));
		version.setOrg_name(doc.getOrg_name());
		version.setFile_date(doc.getDate());
		doc.setFileVersions(version);

		for (DocumentClassIndex index : indexes.values()) {
			IndexData data = new IndexData();
			data.setId(index.getId());
			data.setName(index.getName());
			data.setType(index.getType() == null ? IndexType.STRING.toString() : index.getType().toString());
			// Each index value is read by the index's own column name and formatted for display.
			data.setValue(DBManagement.formatIndexValue(rs.getObject(index.getColumnName())));
			doc.getAlIndecies().add(data);
		}
		return doc;
	}

	private static PreparedStatement prepare(java.sql.Connection connection, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			// JDBC parameters are 1-based, so list position i binds to placeholder i + 1.
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}
}
