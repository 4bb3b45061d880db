/*
 * Runs a Report and returns one page of ReportResult rows together with the total row count. Rows
 * come from one of two sources: the report's SQL query run over a new JDBC connection, or the
 * process search of its view with the report's shown columns switched on. Either way each row is a
 * map from lower-cased column name to a Cell holding the raw value, its display text and its type.
 * The rows then pass, in this order, through the user's filter, column building, optional grouping
 * with aggregates, sorting and slicing; every lookup by name goes through key, so names match
 * regardless of case.
 */
package com.talrarex.util.reports;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.FilterVariableForm;
import com.talrarex.struts.form.ReportVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.ReportResult;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Runs a report: reads the rows of its source (its SQL query as it is, or the process search of its view),
 * keeps the rows that match its filter, groups them when a column is grouped or aggregated, orders them and
 * cuts out one page.
 */
public class ReportExecutor {

	private static final Logger log = Logger.getLogger(ReportExecutor.class);

	/**
	 * This order fixes the order of the aggregate columns after each variable: sum, avg, min, max,
	 * count.
	 */
	private static final String[] AGGREGATES = { "sum", "avg", "min", "max", "count" };

	// columns of the process search that hold times in milliseconds
	private static final Set<String> TIME_COLUMNS = new HashSet<String>(
			Arrays.asList("procstart", "procfinish", "taskstart", "taskfinish"));

	/**
	 * Timestamps are shown in this pattern at the JVM's local time.
	 */
	public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Report report;

	public ReportExecutor(Report report) {
		this.report = report;
	}

	/**
	 * orderColumn is the index of a result column and orderType "1" orders it descending; without a valid
	 * column the columns' own sort types apply. pageSize 0 or less gives all rows from offset on.
	 */
	public ReportResults execute(String orderType, String orderColumn, int offset, int pageSize) throws SQLException {
		// An SQL query, when present, takes precedence over the view; with neither, viewSource
		// throws IllegalStateException.
		Source source = report.sqlQuery() != null ? sqlSource(report.sqlQuery()) : viewSource();
		List<Map<String, Cell>> rows = filter(source.rows);

		List<ReportVariableForm> shown = report.shownVariables();
		boolean grouping = false;
		for (ReportVariableForm variable : shown) {
			// A single grouped or aggregated shown column switches the whole report to grouped
			// output.
			grouping |= Report.isOn(variable.getGrouped()) || hasAggregate(variable);
		}
		List<Column> columns = columns(source, shown, grouping);
		List<List<Cell>> table = grouping ? group(columns, rows) : plain(columns, rows);
		sort(table, columns, orderType, orderColumn);

		// offset is clamped into 0..size and the end is computed in long, so a huge pageSize
		// cannot overflow. With 25 rows, offset 20 and pageSize 10 give rows 20 to 24, and offset
		// 40 gives an empty page; the total is always the count before slicing.
		int from = Math.min(Math.max(offset, 0), table.size());
		int to = pageSize <= 0 ? table.size() : (int) Math.min((long) from + pageSize, table.size());
		ArrayList<ReportResult> page = new ArrayList<ReportResult>();
		for (List<Cell> line : table.subList(from, to)) {
			ReportResult result = new ReportResult();
			for (int i = 0; i < columns.size(); i++) {
				Column column = columns.get(i);
				Cell cell = line.get(i);
				// plain and group put exactly one cell per column into each line, so index i lines
				// up with columns.
				result.getVariables().add(new ReportResult.AdvanceVariable(column.name, column.header, cell.value,
						cell.text, cell.type));
			}
			page.add(result);
		}
		return new ReportResults(page, table.size());
	}

	// ---------------------------------------------------------------- sources

	private Source sqlSource(String sqlQuery) throws SQLException {
		Source source = new Source();
		// The connection is closed in finally even when the query fails; the statement and result
		// set close before it through try-with-resources.
		Connection connection = DBManagement.ConnectToDB();
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sqlQuery)) {
			ResultSetMetaData metaData = rs.getMetaData();
			int count = metaData.getColumnCount();
			Type<?>[] types = new Type<?>[count];
			for (int i = 1; i <= count; i++) {
				// Columns are named by their labels (aliases); two labels equal apart from case
				// share one key, so the later value overwrites the earlier in each row.
				source.columns.add(metaData.getColumnLabel(i));
				// The JDBC type drives display and sorting, while each cell keeps the driver's
				// object as its value.
				types[i - 1] = type(metaData.getColumnType(i));
			}
			while (rs.next()) {
				Map<String, Cell> row = new HashMap<String, Cell>();
				for (int i = 1; i <= count; i++) {
					row.put(key(source.columns.get(i - 1)), cell(rs.getObject(i), types[i - 1]));
				}
				source.rows.add(row);
			}
		} finally {
			DBManagement.CloseConnection(connection);
		}
		return source;
	}

	/**
	 * The process search of the report's view, with the report's columns shown.
	 */
	private Source viewSource() {
		Long viewId = report.viewId();
		if (viewId == null) {
			throw new IllegalStateException("The report has neither a view nor an SQL query");
		}
		// Lower-case keys match the search rows, and insertion order keeps the shown order for
		// columns added below.
		Map<String, String> wanted = new LinkedHashMap<String, String>();
		for (ReportVariableForm variable : report.shownVariables()) {
			wanted.put(key(variable.getName()), variable.getName());
		}

		DBManagement dbm = new DBManagement();
		List<AdvanceVariableForm> forms = new ArrayList<AdvanceVariableForm>();
		Set<String> present = new HashSet<String>();
		for (AdvanceSearchVariableTable row : dbm.GetAllAdvanceSearchVariableInView(viewId.toString())) {
			AdvanceVariableForm form = new AdvanceVariableForm(row);
			// With shown variables the view's own columns are switched on or off to match them;
			// with none the view's own active flags stand.
			if (!wanted.isEmpty()) {
				form.setActive(wanted.containsKey(key(row.getName())) ? "on" : "");
			}
			forms.add(form);
			present.add(key(row.getName()));
		}
		// Shown columns the view lacks are appended as active search variables, so the search
		// returns them too.
		for (Map.Entry<String, String> name : wanted.entrySet()) {
			if (!present.contains(name.getKey())) {
				AdvanceVariableForm form = new AdvanceVariableForm();
				form.setName(name.getValue());
				form.setActive("on");
				forms.add(form);
			}
		}

		Source source = new Source();
		for (AdvanceVariableForm form : forms) {
			if (form.getName() != null && Report.isOn(form.getActive())) {
				source.columns.add(form.getName());
			}
		}
		List<AdvanceSearchResult> hits = dbm.AdavanceProcessSearch(forms.toArray(new AdvanceVariableForm[0]),
				report.userName(), 0, 0, 0, null, null, true, null, viewId);
		// Each hit becomes one row keyed by lower-cased variable name, so a row may hold values
		// for columns that are not in source.columns.
		for (AdvanceSearchResult hit : hits) {
			Map<String, Cell> row = new HashMap<String, Cell>();
			for (AdvanceSearchResult.AdvanceVariable variable : hit.getAlVariables()) {
				row.put(key(variable.getName()), viewCell(variable.getName(), variable.getValue()));
			}
			// The process type is not a search variable; it is taken from the hit's definition id
			// whenever a shown column is named processtype in any case.
			if (wanted.containsKey("processtype")) {
				row.put("processtype", viewCell("processType", hit.getProcessDefinitionId()));
			}
			source.rows.add(row);
		}
		return source;
	}

	// ---------------------------------------------------------------- filter, columns, grouping, order

	private List<Map<String, Cell>> filter(List<Map<String, Cell>> rows) {
		FilterVariableForm[] filter = report.currentFilter();
		if (filter == null) {
			return rows;
		}
		Map<String, String> conditions = new HashMap<String, String>();
		for (FilterVariableForm condition : filter) {
			String value = condition == null ? null : filterValue(condition);
			// Conditions without a name or with a blank value are ignored; two conditions on one
			// column keep only the later one.
			if (condition != null && StringUtils.isNotBlank(condition.getName()) && StringUtils.isNotBlank(value)) {
				conditions.put(key(condition.getName()), value.trim().toLowerCase(Locale.ROOT));
			}
		}
		if (conditions.isEmpty()) {
			return rows;
		}
		List<Map<String, Cell>> kept = new ArrayList<Map<String, Cell>>();
		for (Map<String, Cell> row : rows) {
			boolean matches = true;
			for (Map.Entry<String, String> condition : conditions.entrySet()) {
				Cell cell = row.get(condition.getKey());
				// Every condition must hold, and each one is a case-insensitive substring test on
				// the display text: " Abc " keeps a row whose text is "xABCy". A row without the
				// column fails.
				matches &= cell != null && cell.text.toLowerCase(Locale.ROOT).contains(condition.getValue());
			}
			if (matches) {
				kept.add(row);
			}
		}
		return kept;
	}

	/**
	 * The value of a filter condition, read as a bean property of the form (the form posts "filter[i].value").
	 */
	private static String filterValue(FilterVariableForm condition) {
		try {
			// When the property is unreadable or reflection fails, the result is null and the
			// condition is dropped; a failure is also logged.
			if (PropertyUtils.isReadable(condition, "value")) {
				Object value = PropertyUtils.getSimpleProperty(condition, "value");
				return value == null ? null : value.toString();
			}
		} catch (ReflectiveOperationException e) {
			log.warn("Cannot read the filter value of " + condition.getName(), e);
		}
		return null;
	}

	/**
	 * Without shown variables every column of the source; when grouping, the grouped columns and one column per
	 * aggregate.
	 */
	private static List<Column> columns(Source source, List<ReportVariableForm> shown, boolean grouping) {
		List<Column> columns = new ArrayList<Column>();
		// Without shown variables every source column appears as it is, headed by its own name and
		// with no variable, so no sort type applies.
		if (shown.isEmpty()) {
			for (String name : source.columns) {
				columns.add(new Column(name, name, null, null));
			}
			return columns;
		}
		for (ReportVariableForm variable : shown) {
			String header = StringUtils.defaultIfBlank(variable.getViewname(), variable.getName());
			// When grouping, only grouped variables give a plain column; an aggregated but
			// ungrouped variable gives only its aggregate columns. Grouped "dept" plus "amount"
			// with sum and max give dept, SUM(amount), MAX(amount).
			if (!grouping || Report.isOn(variable.getGrouped())) {
				columns.add(new Column(variable.getName(), header, null, variable));
			}
			if (grouping) {
				for (String function : AGGREGATES) {
					if (Report.isOn(flag(variable, function))) {
						// The header wraps the variable's header in the upper-case function name:
						// view name "Amount" with avg gives "AVG(Amount)".
						columns.add(new Column(variable.getName(), function.toUpperCase(Locale.ROOT) + "(" + header + ")",
								function, variable));
					}
				}
			}
		}
		return columns;
	}

	private static List<List<Cell>> plain(List<Column> columns, List<Map<String, Cell>> rows) {
		List<List<Cell>> table = new ArrayList<List<Cell>>();
		for (Map<String, Cell> row : rows) {
			List<Cell> line = new ArrayList<Cell>();
			for (Column column : columns) {
				line.add(cellOf(row, column));
			}
			table.add(line);
		}
		return table;
	}

	private static List<List<Cell>> group(List<Column> columns, List<Map<String, Cell>> rows) {
		// LinkedHashMap keeps groups in first-seen order, which stands when no sort applies. The
		// key is the display text of the plain columns, so a null value and "" fall into one
		// group.
		Map<List<String>, List<Map<String, Cell>>> groups = new LinkedHashMap<List<String>, List<Map<String, Cell>>>();
		for (Map<String, Cell> row : rows) {
			List<String> key = new ArrayList<String>();
			for (Column column : columns) {
				if (column.function == null) {
					key.add(cellOf(row, column).text);
				}
			}
			groups.computeIfAbsent(key, k -> new ArrayList<Map<String, Cell>>()).add(row);
		}
		// With no rows, a report of aggregates only still returns one line (count 0, the others
		// empty); when any plain column exists, no rows means no lines.
		boolean onlyAggregates = columns.stream().allMatch(column -> column.function != null);
		if (groups.isEmpty() && onlyAggregates) {
			// like SQL: aggregates over no rows give one row
			groups.put(new ArrayList<String>(), new ArrayList<Map<String, Cell>>());
		}

		List<List<Cell>> table = new ArrayList<List<Cell>>();
		for (List<Map<String, Cell>> members : groups.values()) {
			List<Cell> line = new ArrayList<Cell>();
			for (Column column : columns) {
				if (column.function == null) {
					// Plain columns take the first member's cell; every member has the same text
					// there because that text is part of the group key.
					line.add(cellOf(members.get(0), column));
				} else {
					List<Cell> cells = new ArrayList<Cell>();
					for (Map<String, Cell> member : members) {
						cells.add(cellOf(member, column));
					}
					line.add(aggregate(column.function, cells));
				}
			}
			table.add(line);
		}
		return table;
	}

	private static Cell aggregate(String function, List<Cell> cells) {
		List<Cell> values = new ArrayList<Cell>();
		for (Cell cell : cells) {
			// Cells with a null value or empty text are dropped before any function, so count
			// counts non-empty values only.
			if (cell.value != null && !cell.text.isEmpty()) {
				values.add(cell);
			}
		}
		switch (function) {
		case "count":
			return new Cell((long) values.size(), String.valueOf(values.size()), Types.INTEGER);
		case "min":
			// min and max use compare, so numbers go by value, dates by time and other values by
			// text ignoring case; with no values the result is an empty cell.
			return values.stream().min(ReportExecutor::compare).orElse(Cell.EMPTY);
		case "max":
			return values.stream().max(ReportExecutor::compare).orElse(Cell.EMPTY);
		default:
			// sum and avg add only cells that parse as numbers: values 2, "x" and 4 give sum 6 and
			// avg 3.
			BigDecimal sum = BigDecimal.ZERO;
			int count = 0;
			for (Cell cell : values) {
				BigDecimal number = number(cell);
				if (number != null) {
					sum = sum.add(number);
					count++;
				}
			}
			if (count == 0) {
				return Cell.EMPTY;
			}
			// avg divides to 16 significant digits (DECIMAL64): 10 over 3 gives 3.333333333333333.
			BigDecimal result = "avg".equals(function) ? sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64) : sum;
			result = result.stripTrailingZeros();
			// stripTrailingZeros turns 100 into 1E+2 with a negative scale; setScale(0) restores
			// scale 0 so toPlainString gives 100. Scale 0 marks the result INTEGER, anything else
			// FLOAT: 2.50 becomes 2.5, FLOAT.
			if (result.scale() < 0) {
				result = result.setScale(0);
			}
			return new Cell(result, result.toPlainString(), result.scale() == 0 ? Types.INTEGER : Types.FLOAT);
		}
	}

	private static void sort(List<List<Cell>> table, List<Column> columns, String orderType, String orderColumn) {
		// A valid column index from the caller wins; anything else (blank, non-numeric, out of
		// range) falls back to the columns' own sort types, chained from left to right.
		int index = NumberUtils.toInt(StringUtils.trim(orderColumn), -1);
		Comparator<List<Cell>> order = null;
		if (index >= 0 && index < columns.size()) {
			order = byColumn(index, "1".equals(StringUtils.trim(orderType)));
		} else {
			for (int i = 0; i < columns.size(); i++) {
				Column column = columns.get(i);
				// Aggregate columns and source-only columns never take a sort type; the trimmed,
				// lower-cased text must start with "asc" or "desc", so "Descending" works and
				// anything else is ignored.
				String sortType = column.variable == null || column.function != null ? ""
						: StringUtils.trimToEmpty(column.variable.getSortType()).toLowerCase(Locale.ROOT);
				if (sortType.startsWith("asc") || sortType.startsWith("desc")) {
					Comparator<List<Cell>> next = byColumn(i, sortType.startsWith("desc"));
					order = order == null ? next : order.thenComparing(next);
				}
			}
		}
		if (order != null) {
			// List.sort is stable, so ties keep the grouped or source order.
			table.sort(order);
		}
	}

	private static Comparator<List<Cell>> byColumn(int index, boolean descending) {
		Comparator<List<Cell>> comparator = (a, b) -> compare(a.get(index), b.get(index));
		// reversed() flips the whole comparison, so empty values come last in descending order.
		return descending ? comparator.reversed() : comparator;
	}

	/** Empty values first, then numbers by value, dates by time and the rest by text. */
	private static int compare(Cell a, Cell b) {
		if (a.value == null || b.value == null) {
			// A null value sorts before any other, and two nulls are equal.
			return a.value == null ? (b.value == null ? 0 : -1) : 1;
		}
		BigDecimal x = number(a);
		BigDecimal y = number(b);
		// Both cells must parse as numbers to compare by value, so view texts "10" and "9" order
		// as 9 before 10; a number against text falls through to the text comparison.
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (a.value instanceof java.util.Date && b.value instanceof java.util.Date) {
			return ((java.util.Date) a.value).compareTo((java.util.Date) b.value);
		}
		// The last resort, used for booleans, for a date against text and for any other mix,
		// compares text ignoring case.
		return a.text.compareToIgnoreCase(b.text);
	}

	// ---------------------------------------------------------------- cells

	private static boolean hasAggregate(ReportVariableForm variable) {
		for (String function : AGGREGATES) {
			if (Report.isOn(flag(variable, function))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any name other than the first four falls to count; only names from AGGREGATES are passed in.
	 */
	private static String flag(ReportVariableForm variable, String function) {
		switch (function) {
		case "sum":
			return variable.getSum();
		case "avg":
			return variable.getAvg();
		case "min":
			return variable.getMin();
		case "max":
			return variable.getMax();
		default:
			return variable.getCount();
		}
	}

	private static String key(String name) {
		// null maps to "", so a column without a name looks up the "" key.
		return name == null ? "" : name.toLowerCase(Locale.ROOT);
	}

	private static Cell cellOf(Map<String, Cell> row, Column column) {
		Cell cell = row.get(key(column.name));
		// A missing column yields the shared EMPTY cell, typed STRING.
		return cell == null ? Cell.EMPTY : cell;
	}

	/**
	 * Maps JDBC type codes to the program's types; codes not listed, such as character, time or
	 * binary types, become STRING.
	 */
	private static Type<?> type(int sqlType) {
		switch (sqlType) {
		case java.sql.Types.BIGINT:
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
			return Types.INTEGER;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
		case java.sql.Types.DOUBLE:
			return Types.FLOAT;
		case java.sql.Types.DATE:
			return Types.DATE;
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			return Types.DATETIME;
		case java.sql.Types.BOOLEAN:
		case java.sql.Types.BIT:
			return Types.BOOLEAN;
		default:
			return Types.STRING;
		}
	}

	private static Cell cell(Object value, Type<?> type) {
		if (value == null) {
			// A SQL null keeps the column's type but gets empty text; the null value is what marks
			// the cell empty for sorting and aggregates.
			return new Cell(null, "", type);
		}
		if (value instanceof Timestamp) {
			// Timestamps use the DATE_TIME pattern, SQL dates their ISO yyyy-MM-dd form, and
			// BigDecimal plain notation, so 1E+3 shows as 1000.
			return new Cell(value, ((Timestamp) value).toLocalDateTime().format(DATE_TIME), type);
		}
		if (value instanceof java.sql.Date) {
			return new Cell(value, ((java.sql.Date) value).toLocalDate().toString(), type);
		}
		if (value instanceof BigDecimal) {
			return new Cell(value, ((BigDecimal) value).toPlainString(), type);
		}
		return new Cell(value, value.toString(), type);
	}

	/** A value of the process search; its times (milliseconds) become dates. */
	private static Cell viewCell(String name, String text) {
		if (StringUtils.isEmpty(text)) {
			return new Cell(null, "", Types.STRING);
		}
		// Only the four time columns, and only all-digit texts, are read as epoch milliseconds;
		// every other value stays a string.
		if (TIME_COLUMNS.contains(key(name)) && NumberUtils.isDigits(text.trim())) {
			Timestamp time = new Timestamp(Long.parseLong(text.trim()));
			return new Cell(time, time.toLocalDateTime().format(DATE_TIME), Types.DATETIME);
		}
		return new Cell(text, text, Types.STRING);
	}

	private static BigDecimal number(Cell cell) {
		try {
			if (cell.value instanceof BigDecimal) {
				return (BigDecimal) cell.value;
			}
			if (cell.value instanceof Number) {
				// Other Number types go through their string form; a Double NaN or infinity fails
				// to parse and so counts as no number.
				return new BigDecimal(cell.value.toString());
			}
			// A string parses only when its trimmed text is a decimal number such as "12.5" or
			// "1e3"; other text counts as no number.
			if (cell.value instanceof String && !cell.text.trim().isEmpty()) {
				return new BigDecimal(cell.text.trim());
			}
		} catch (NumberFormatException e) {
			// not a number
		}
		return null;
	}

	private static class Source {
		/**
		 * Column names in source order and original case, while each row map is keyed in lower
		 * case.
		 */
		private final List<String> columns = new ArrayList<String>();
		private final List<Map<String, Cell>> rows = new ArrayList<Map<String, Cell>>();
	}

	private static class Column {
		/**
		 * name is the source key and header the shown text; function is null for plain columns,
		 * and variable is null for columns built from the source alone.
		 */
		private final String name;
		private final String header;
		private final String function;
		private final ReportVariableForm variable;

		Column(String name, String header, String function, ReportVariableForm variable) {
			this.name = name;
			this.header = header;
			this.function = function;
			this.variable = variable;
		}
	}

	private static class Cell {
		/**
		 * One shared empty cell, used for missing values and for aggregates that have no values.
		 */
		private static final Cell EMPTY = new Cell(null, "", Types.STRING);

		private final Object value;
		private final String text;
		private final Type<?> type;

		Cell(Object value, String text, Type<?> type) {
			this.value = value;
			this.text = text;
			this.type = type;
		}
	}
}
