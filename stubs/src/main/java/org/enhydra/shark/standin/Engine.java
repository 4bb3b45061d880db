// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * The engine itself: its database connection and the life of processes and activities, kept in
 * the tables of shark-schema.sql.
 */
public final class Engine {

	public static final String RUNNING = "open.running";
	public static final String NOT_STARTED = "open.not_running.not_started";
	public static final String SUSPENDED = "open.not_running.suspended";
	public static final String COMPLETED = "closed.completed";
	public static final String TERMINATED = "closed.terminated";
	public static final String ABORTED = "closed.aborted";

	/** State names in the order of their ids: process states 1000000, 1000002..., activity states one above. */
	private static final List<String> STATES = Arrays.asList(RUNNING, NOT_STARTED, SUSPENDED, COMPLETED, TERMINATED, ABORTED);

	/** Open activity states, as ids. */
	static final String OPEN_ACTIVITY_STATES = "(1000001, 1000003, 1000005)";

	private static final Pattern CONDITION = Pattern.compile("^\\s*([A-Za-z_][\\w.]*)\\s*(==|!=)\\s*(.+?)\\s*;?\\s*$");

	private static volatile Engine engine;

	private final String url;
	private final String user;
	private final String password;

	private Engine(Properties properties) throws ClassNotFoundException {
		String driver = properties.getProperty("DatabaseManager.DB.sharkdb.JdbcDriver");
		if (driver != null && !driver.isEmpty()) {
			Class.forName(driver);
		}
		this.url = properties.getProperty("DatabaseManager.DB.sharkdb.Connection.Url");
		this.user = properties.getProperty("DatabaseManager.DB.sharkdb.Connection.User");
		this.password = properties.getProperty("DatabaseManager.DB.sharkdb.Connection.Password", "");
	}

	/** Connects to the engine database and creates its tables and state rows when missing. */
	public static synchronized void configure(Properties properties) throws ClassNotFoundException, SQLException, IOException {
		Engine configured = new Engine(properties);
		configured.createTables();
		engine = configured;
	}

	public static Engine get() {
		Engine current = engine;
		if (current == null) {
			throw new IllegalStateException("The workflow engine is not configured (Shark.configure)");
		}
		return current;
	}

	Connection openConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	private void createTables() throws SQLException, IOException {
		String script;
		try (InputStream in = Engine.class.getResourceAsStream("/shark-schema.sql")) {
			if (in == null) {
				throw new IOException("shark-schema.sql is not on the class path");
			}
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
			for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\\r?\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}

	// ---------------------------------------------------------------- transactions and SQL

	/** Work on the engine database inside one transaction. */
	public interface Work<T> {
		T run(Tx tx) throws Exception;
	}

	/**
	 * Runs the work in the given transaction, or in an own one that is committed when the work
	 * ends normally. The given transaction must come from Shark.createTransaction().
	 */
	public static <T> T callRaw(SharkTransaction t, Work<T> work) throws Exception {
		if (t != null) {
			return work.run((Tx) t);
		}
		Tx own = new Tx();
		try {
			T result = work.run(own);
			own.commit();
			return result;
		} finally {
			own.release();
		}
	}

	/** As callRaw, with every failure given as a BaseException. */
	public static <T> T call(SharkTransaction t, Work<T> work) throws BaseException {
		try {
			return callRaw(t, work);
		} catch (Exception e) {
			throw fail(e);
		}
	}

	public static BaseException fail(Exception e) {
		return e instanceof BaseException ? (BaseException) e : new BaseException(String.valueOf(e.getMessage()), e);
	}

	public static int update(Tx tx, String sql, Object... args) throws SQLException {
		try (PreparedStatement statement = prepare(tx, sql, args)) {
			return statement.executeUpdate();
		}
	}

	/** Every row, each as its column values. */
	public static List<Object[]> rows(Tx tx, String sql, Object... args) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement statement = prepare(tx, sql, args); ResultSet result = statement.executeQuery()) {
			int columns = result.getMetaData().getColumnCount();
			while (result.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** The first column of every row, as text. */
	public static List<String> strings(Tx tx, String sql, Object... args) throws SQLException {
		List<String> values = new ArrayList<>();
		for (Object[] row : rows(tx, sql, args)) {
			values.add(row[0] == null ? null : row[0].toString());
		}
		return values;
	}

	/** The first column of the first row, or null. */
	public static Object value(Tx tx, String sql, Object... args) throws SQLException {
		List<Object[]> rows = rows(tx, sql, args);
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	private static PreparedStatement prepare(Tx tx, String sql, Object... args) throws SQLException {
		PreparedStatement statement = tx.connection().prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			statement.setObject(i + 1, args[i]);
		}
		return statement;
	}

	static long nextId(Tx tx) throws SQLException {
		return ((Number) value(tx, "SELECT nextval('shk_objectid_seq')")).longValue();
	}

	static long processState(String name) throws BaseException {
		int index = STATES.indexOf(name);
		if (index < 0) {
			throw new BaseException("Unknown state " + name);
		}
		return 1000000 + 2 * index;
	}

	static long activityState(String name) throws BaseException {
		return processState(name) + 1;
	}

	static String stateName(long stateId) {
		return STATES.get((int) ((stateId - 1000000) / 2));
	}

	public static byte[] serialize(Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- rows

	/** A row of table processdefinitions: one process definition of one package version. */
	static final class DefRow {
		long oid;
		String name;
		String packageId;
		String processDefinitionId;
		String version;
	}

	/** A row of table processes. */
	static final class ProcRow {
		long oid;
		String id;
		long definition;
		String pdefName;
		String parentActivityId;
		String requester;
		long state;
		String name;
		String description;

		boolean isOpen() {
			return state < 1000006;
		}
	}

	/** A row of table activities. */
	static final class ActRow {
		long oid;
		String id;
		String definitionId;
		long process;
		String processId;
		String pdefName;
		String resource;
		long state;
		String name;
		long activated;
		long lastStateTime;

		boolean isOpen() {
			return state < 1000006;
		}
	}

	private static final String DEF_COLUMNS = "objectid, name, packageid, processdefinitionid, processdefinitionversion";

	private static DefRow defRow(Object[] row) {
		DefRow def = new DefRow();
		def.oid = ((Number) row[0]).longValue();
		def.name = (String) row[1];
		def.packageId = (String) row[2];
		def.processDefinitionId = (String) row[3];
		def.version = (String) row[4];
		return def;
	}

	static List<DefRow> definitions(Tx tx) throws SQLException {
		List<DefRow> defs = new ArrayList<>();
		for (Object[] row : rows(tx, "SELECT " + DEF_COLUMNS + " FROM processdefinitions ORDER BY objectid")) {
			defs.add(defRow(row));
		}
		return defs;
	}

	static DefRow definition(Tx tx, long oid) throws SQLException {
		List<Object[]> rows = rows(tx, "SELECT " + DEF_COLUMNS + " FROM processdefinitions WHERE objectid = ?", oid);
		return rows.isEmpty() ? null : defRow(rows.get(0));
	}

	/** The newest version of the process definition; packageId may be empty. */
	static DefRow newestDefinition(Tx tx, String packageId, String processDefinitionId) throws SQLException {
		String order = " ORDER BY CAST(processdefinitionversion AS integer) DESC LIMIT 1";
		List<Object[]> rows = packageId == null || packageId.isEmpty()
				? rows(tx, "SELECT " + DEF_COLUMNS + " FROM processdefinitions WHERE processdefinitionid = ?" + order, processDefinitionId)
				: rows(tx, "SELECT " + DEF_COLUMNS + " FROM processdefinitions WHERE packageid = ? AND processdefinitionid = ?" + order,
						packageId, processDefinitionId);
		return rows.isEmpty() ? null : defRow(rows.get(0));
	}

	private static final String PROC_COLUMNS = "objectid, id, processdefinition, pdefname, activityrequesterid, resourcerequesterid, state, name, description";

	private static ProcRow procRow(Object[] row) {
		ProcRow proc = new ProcRow();
		proc.oid = ((Number) row[0]).longValue();
		proc.id = (String) row[1];
		proc.definition = ((Number) row[2]).longValue();
		proc.pdefName = (String) row[3];
		proc.parentActivityId = (String) row[4];
		proc.requester = (String) row[5];
		proc.state = ((Number) row[6]).longValue();
		proc.name = (String) row[7];
		proc.description = (String) row[8];
		return proc;
	}

	/** The process, or null. */
	static ProcRow findProcess(Tx tx, String id) throws SQLException {
		List<Object[]> rows = rows(tx, "SELECT " + PROC_COLUMNS + " FROM processes WHERE id = ?", id);
		return rows.isEmpty() ? null : procRow(rows.get(0));
	}

	static ProcRow process(Tx tx, String id) throws SQLException, BaseException {
		ProcRow proc = findProcess(tx, id);
		if (proc == null) {
			throw new BaseException("There is no process " + id);
		}
		return proc;
	}

	private static final String ACT_COLUMNS = "objectid, id, activitydefinitionid, process, processid, pdefname, resourceid, state, name, activated, laststatetime";

	private static ActRow actRow(Object[] row) {
		ActRow act = new ActRow();
		act.oid = ((Number) row[0]).longValue();
		act.id = (String) row[1];
		act.definitionId = (String) row[2];
		act.process = ((Number) row[3]).longValue();
		act.processId = (String) row[4];
		act.pdefName = (String) row[5];
		act.resource = (String) row[6];
		act.state = ((Number) row[7]).longValue();
		act.name = (String) row[8];
		act.activated = ((Number) row[9]).longValue();
		act.lastStateTime = ((Number) row[10]).longValue();
		return act;
	}

	/** The activity of the process, or null. */
	static ActRow findActivity(Tx tx, String processId, String activityId) throws SQLException {
		List<Object[]> rows = rows(tx, "SELECT " + ACT_COLUMNS + " FROM activities WHERE id = ? AND processid = ?", activityId, processId);
		return rows.isEmpty() ? null : actRow(rows.get(0));
	}

	static ActRow activity(Tx tx, String processId, String activityId) throws SQLException, BaseException {
		ActRow act = findActivity(tx, processId, activityId);
		if (act == null) {
			throw new BaseException("There is no activity " + activityId + " in process " + processId);
		}
		return act;
	}

	private static ActRow activityById(Tx tx, String activityId) throws SQLException {
		List<Object[]> rows = rows(tx, "SELECT " + ACT_COLUMNS + " FROM activities WHERE id = ?", activityId);
		return rows.isEmpty() ? null : actRow(rows.get(0));
	}

	// ---------------------------------------------------------------- definitions

	/** The package version from the engine's package cache, synchronized with the tables on a miss. */
	static Package pack(Tx tx, String packageId, String version) throws Exception {
		Package pack = SharkEngineManager.getInstance().getXMLInterface().getPackageByIdAndVersion(packageId, version);
		if (pack == null) {
			SharkUtilities.synchronizeXPDLCache(new DODSRepositoryTransaction(tx));
			pack = SharkEngineManager.getInstance().getXMLInterface().getPackageByIdAndVersion(packageId, version);
		}
		if (pack == null) {
			throw new BaseException("Package " + packageId + " version " + version + " is not stored");
		}
		return pack;
	}

	static WorkflowProcess workflowProcess(Tx tx, DefRow def) throws Exception {
		WorkflowProcess wp = pack(tx, def.packageId, def.version).getWorkflowProcess(def.processDefinitionId);
		if (wp == null) {
			throw new BaseException("Package " + def.packageId + " has no process " + def.processDefinitionId);
		}
		return wp;
	}

	static WorkflowProcess workflowProcess(Tx tx, ProcRow proc) throws Exception {
		return workflowProcess(tx, definition(tx, proc.definition));
	}

	// ---------------------------------------------------------------- processes

	/** Creates a not yet started process with the initial values of its variables. */
	static ProcRow createProcess(Tx tx, DefRow def, String requester, String parentActivityId) throws Exception {
		WorkflowProcess wp = workflowProcess(tx, def);
		long oid = nextId(tx);
		long now = System.currentTimeMillis();
		String id = oid + "_" + def.packageId + "_" + def.processDefinitionId;
		String name = wp.getName() == null || wp.getName().isEmpty() ? wp.getId() : wp.getName();
		update(tx, "INSERT INTO processes (objectid, id, processdefinition, pdefname, activityrequesterid, resourcerequesterid, state, name,"
				+ " created, laststatetime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", oid, id, def.oid, def.name, parentActivityId, requester,
				processState(NOT_STARTED), name, now, now);
		for (DataField field : wp.getAllVariables().values()) {
			update(tx, "INSERT INTO processdata (process, variabledefinitionid, variablevalue) VALUES (?, ?, ?)", oid, field.getId(),
					serialize(initialValue(field)));
		}
		return process(tx, id);
	}

	/** Starts the process: its activities without incoming transitions are created. */
	static void startProcess(Tx tx, ProcRow proc) throws Exception {
		if (proc.state != processState(NOT_STARTED)) {
			throw new BaseException("Process " + proc.id + " is already started");
		}
		long now = System.currentTimeMillis();
		update(tx, "UPDATE processes SET state = ?, started = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE objectid = ?",
				processState(RUNNING), now, now, proc.oid);
		proc.state = processState(RUNNING);
		WorkflowProcess wp = workflowProcess(tx, proc);
		for (Activity activity : wp.getActivities().toElements()) {
			boolean incoming = false;
			for (Transition transition : wp.getTransitions().toElements()) {
				incoming |= transition.getTo().equals(activity.getId());
			}
			if (!incoming) {
				createActivity(tx, proc, wp, activity, null);
			}
		}
		finishIfDone(tx, proc.id);
	}

	/** Closes the process and its open activities (and their sub-processes) as aborted. */
	static void abortProcess(Tx tx, ProcRow proc) throws Exception {
		if (!proc.isOpen()) {
			throw new BaseException("Process " + proc.id + " is already closed");
		}
		for (Object[] row : rows(tx, "SELECT " + ACT_COLUMNS + " FROM activities WHERE process = ? AND state IN " + OPEN_ACTIVITY_STATES,
				proc.oid)) {
			ActRow act = actRow(row);
			setActivityState(tx, act, ABORTED);
			for (String child : strings(tx, "SELECT id FROM processes WHERE activityrequesterid = ? AND state < 1000006", act.id)) {
				abortProcess(tx, process(tx, child));
			}
		}
		long now = System.currentTimeMillis();
		update(tx, "UPDATE processes SET state = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE objectid = ?",
				processState(ABORTED), now, proc.oid);
	}

	/**
	 * Completes a running process that has no open activity left. A completed sub-process
	 * completes the SubFlow activity that started it.
	 */
	static void finishIfDone(Tx tx, String processId) throws Exception {
		ProcRow proc = process(tx, processId);
		if (proc.state != processState(RUNNING)) {
			return;
		}
		Number open = (Number) value(tx, "SELECT count(*) FROM activities WHERE process = ? AND state IN " + OPEN_ACTIVITY_STATES, proc.oid);
		if (open.longValue() > 0) {
			return;
		}
		update(tx, "UPDATE processes SET state = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE objectid = ?",
				processState(COMPLETED), System.currentTimeMillis(), proc.oid);
		if (proc.parentActivityId != null) {
			ActRow parent = activityById(tx, proc.parentActivityId);
			if (parent != null && parent.isOpen()) {
				completeActivity(tx, parent);
			}
		}
	}

	// ---------------------------------------------------------------- variables

	/** The variables of the process by Id, in the order of the definition. */
	static Map<String, Object> context(Tx tx, ProcRow proc) throws Exception {
		Map<String, Object> stored = new LinkedHashMap<>();
		for (Object[] row : rows(tx, "SELECT variabledefinitionid, variablevalue FROM processdata WHERE process = ?", proc.oid)) {
			stored.put((String) row[0], row[1] == null ? null : XMLUtil.deserialize((byte[]) row[1]));
		}
		Map<String, Object> context = new LinkedHashMap<>();
		for (String id : workflowProcess(tx, proc).getAllVariables().keySet()) {
			context.put(id, stored.get(id));
		}
		return context;
	}

	static void setContext(Tx tx, ProcRow proc, Map<String, ?> values) throws Exception {
		if (!proc.isOpen()) {
			throw new UpdateNotAllowed("Process " + proc.id + " is closed");
		}
		Map<String, DataField> variables = workflowProcess(tx, proc).getAllVariables();
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			DataField field = variables.get(entry.getKey());
			if (field == null) {
				throw new InvalidData("Process " + proc.id + " has no variable " + entry.getKey());
			}
			byte[] value = serialize(convert(field, entry.getValue()));
			update(tx, "INSERT INTO processdata (process, variabledefinitionid, variablevalue) VALUES (?, ?, ?)"
					+ " ON CONFLICT (process, variabledefinitionid) DO UPDATE SET variablevalue = EXCLUDED.variablevalue,"
					+ " objectversion = processdata.objectversion + 1", proc.oid, field.getId(), value);
		}
	}

	private static String type(DataField field) {
		return field.getDataType().getDataTypes().getBasicType().getType();
	}

	/** The InitialValue of the field, or the empty value of its type. */
	static Object initialValue(DataField field) {
		String text = field.getInitialValue();
		if (text != null && !text.isEmpty()) {
			try {
				return convert(field, text);
			} catch (InvalidData e) {
				// an initial value of the wrong type counts as none
			}
		}
		switch (type(field)) {
		case "INTEGER":
			return 0L;
		case "FLOAT":
			return 0.0d;
		case "BOOLEAN":
			return Boolean.FALSE;
		case "DATETIME":
			return null;
		default:
			return "";
		}
	}

	/** The value in the Java type of the variable; arrays are kept as given. */
	static Object convert(DataField field, Object value) throws InvalidData {
		if (value == null || value.getClass().isArray()) {
			return value;
		}
		String type = type(field);
		String text = value instanceof String ? ((String) value).trim() : null;
		try {
			switch (type) {
			case "STRING":
			case "REFERENCE":
			case "PERFORMER":
				return value instanceof String ? value : String.valueOf(value);
			case "INTEGER":
				if (value instanceof Number) {
					return ((Number) value).longValue();
				}
				if (text != null) {
					return text.isEmpty() ? null : Long.valueOf(text);
				}
				break;
			case "FLOAT":
				if (value instanceof Number) {
					return ((Number) value).doubleValue();
				}
				if (text != null) {
					return text.isEmpty() ? null : Double.valueOf(text);
				}
				break;
			case "BOOLEAN":
				if (value instanceof Boolean) {
					return value;
				}
				if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
					return Boolean.valueOf(text);
				}
				break;
			case "DATETIME":
				if (value instanceof Date) {
					return value;
				}
				if (value instanceof Number) {
					return new Date(((Number) value).longValue());
				}
				if (text != null) {
					return text.isEmpty() ? null : parseDate(text);
				}
				break;
			default:
				if (value instanceof Serializable) {
					return value;
				}
			}
		} catch (NumberFormatException | ParseException e) {
			// reported below
		}
		throw new InvalidData("Variable " + field.getId() + " of type " + type + " cannot take the value " + value);
	}

	private static Date parseDate(String text) throws ParseException {
		for (String format : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format);
				parser.setLenient(false);
				return parser.parse(text);
			} catch (ParseException e) {
				// try the next format
			}
		}
		throw new ParseException(text, 0);
	}

	// ---------------------------------------------------------------- activities

	/**
	 * Creates an activity of the definition. A route, tool or block activity completes at once, a
	 * SubFlow activity starts its sub-process, any other waits for a user: it is assigned to the
	 * given user, or else to the users of its performer.
	 */
	static ActRow createActivity(Tx tx, ProcRow proc, WorkflowProcess wp, Activity definition, String username) throws Exception {
		long oid = nextId(tx);
		long now = System.currentTimeMillis();
		String id = oid + "_" + proc.id + "_" + definition.getId();
		String name = definition.getName() == null || definition.getName().isEmpty() ? definition.getId() : definition.getName();
		update(tx, "INSERT INTO activities (objectid, id, activitydefinitionid, process, processid, pdefname, state, name, description,"
				+ " activated, laststatetime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", oid, id, definition.getId(), proc.oid, proc.id,
				proc.pdefName, activityState(NOT_STARTED), name, definition.getDescription(), now, now);
		ActRow act = activityById(tx, id);
		// A Tool activity completes here at once without calling any tool agent, whereas Shark
		// hands Tool activities to its tool agents to carry out the application.
		switch (definition.getImplementationType()) {
		case "Route":
		case "Tool":
		case "BlockActivity":
			completeActivity(tx, act);
			break;
		case "SubFlow":
			setActivityState(tx, act, RUNNING);
			DefRow own = definition(tx, proc.definition);
			List<Object[]> rows = rows(tx, "SELECT " + DEF_COLUMNS + " FROM processdefinitions WHERE name = ?",
					own.packageId + "#" + own.version + "#" + definition.getSubFlowId());
			if (rows.isEmpty()) {
				throw new BaseException("Package " + own.packageId + " has no process " + definition.getSubFlowId());
			}
			startProcess(tx, createProcess(tx, defRow(rows.get(0)), proc.requester, id));
			break;
		default:
			List<String> users = username != null ? Arrays.asList(username) : performerUsers(tx, definition.getPerformer(), proc.requester);
			for (String user : users) {
				assign(tx, act, user);
			}
		}
		return act;
	}

	/**
	 * The users of the performer: the members of the group of that name, else the user of that
	 * name, else the process requester.
	 */
	static List<String> performerUsers(Tx tx, String performer, String requester) throws SQLException {
		List<String> users = new ArrayList<>();
		if (performer != null && !performer.isEmpty()) {
			users.addAll(strings(tx, "SELECT u.userid FROM usertable u JOIN groupuser gu ON gu.userid = u.objectid"
					+ " JOIN grouptable g ON g.objectid = gu.groupid WHERE g.name = ? ORDER BY u.userid", performer));
			if (users.isEmpty() && value(tx, "SELECT objectid FROM usertable WHERE userid = ?", performer) != null) {
				users.add(performer);
			}
		}
		if (users.isEmpty() && requester != null) {
			users.add(requester);
		}
		return users;
	}

	/** Assigns the activity to the user; an existing assignment stays as it is. */
	static void assign(Tx tx, ActRow act, String username) throws SQLException {
		long resource = resource(tx, username);
		update(tx, "INSERT INTO assignmentstable (activity, theresource, activityid, activityprocessid, activityprocessdefname, resourceid)"
				+ " VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (activity, theresource) DO NOTHING", act.oid, resource, act.id, act.processId,
				act.pdefName, username);
	}

	/** The resource row of the user, made when missing. */
	static long resource(Tx tx, String username) throws SQLException {
		update(tx, "INSERT INTO resourcestable (username, name) VALUES (?, ?) ON CONFLICT (username) DO NOTHING", username, username);
		return ((Number) value(tx, "SELECT objectid FROM resourcestable WHERE username = ?", username)).longValue();
	}

	/** Writes the state; a closed activity loses its assignments. */
	static void setActivityState(Tx tx, ActRow act, String state) throws SQLException, BaseException {
		update(tx, "UPDATE activities SET state = ?, laststatetime = ?, objectversion = objectversion + 1 WHERE objectid = ?",
				activityState(state), System.currentTimeMillis(), act.oid);
		act.state = activityState(state);
		if (!act.isOpen()) {
			update(tx, "DELETE FROM assignmentstable WHERE activity = ?", act.oid);
		}
	}

	/** Moves the activity to the named state for the user (who may be null). */
	static void changeState(Tx tx, ActRow act, String state, String username) throws Exception {
		if (!act.isOpen()) {
			throw new BaseException("Activity " + act.id + " is closed");
		}
		switch (state) {
		case RUNNING:
			accept(tx, act, username);
			break;
		case NOT_STARTED:
			if (act.state == activityState(SUSPENDED)) {
				throw new BaseException("Activity " + act.id + " is suspended");
			}
			update(tx, "UPDATE activities SET resourceid = NULL, accepted = NULL WHERE objectid = ?", act.oid);
			update(tx, "UPDATE assignmentstable SET isaccepted = 0, objectversion = objectversion + 1 WHERE activity = ?", act.oid);
			setActivityState(tx, act, NOT_STARTED);
			break;
		case SUSPENDED:
			setActivityState(tx, act, SUSPENDED);
			break;
		case COMPLETED:
			completeActivity(tx, act);
			break;
		case ABORTED:
		case TERMINATED:
			setActivityState(tx, act, state);
			break;
		default:
			throw new BaseException("Unknown activity state " + state);
		}
	}

	/**
	 * Runs the activity for the user. When the user (or, without one, the single assignee) has an
	 * assignment, it becomes accepted and the other users' assignments go.
	 */
	static void accept(Tx tx, ActRow act, String username) throws Exception {
		if (act.state == activityState(SUSPENDED)) {
			throw new BaseException("Activity " + act.id + " is suspended");
		}
		List<String> assignees = strings(tx, "SELECT resourceid FROM assignmentstable WHERE activity = ?", act.oid);
		String accepter = username != null && assignees.contains(username) ? username : assignees.size() == 1 ? assignees.get(0) : null;
		if (accepter != null && act.resource != null && !act.resource.equals(accepter)) {
			throw new BaseException("Activity " + act.id + " is accepted by " + act.resource);
		}
		if (accepter != null) {
			update(tx, "UPDATE activities SET resourceid = ?, accepted = ? WHERE objectid = ?", accepter, System.currentTimeMillis(), act.oid);
			update(tx, "UPDATE assignmentstable SET isaccepted = 1, objectversion = objectversion + 1 WHERE activity = ? AND resourceid = ?",
					act.oid, accepter);
			update(tx, "DELETE FROM assignmentstable WHERE activity = ? AND resourceid <> ?", act.oid, accepter);
			act.resource = accepter;
		}
		setActivityState(tx, act, RUNNING);
	}

	static void suspend(Tx tx, ActRow act) throws Exception {
		if (!act.isOpen() || act.state == activityState(SUSPENDED)) {
			throw new BaseException("Activity " + act.id + " is not running");
		}
		setActivityState(tx, act, SUSPENDED);
	}

	/** Back to running when the activity was accepted, else to not started. */
	static void resume(Tx tx, ActRow act) throws Exception {
		if (act.state != activityState(SUSPENDED)) {
			throw new BaseException("Activity " + act.id + " is not suspended");
		}
		setActivityState(tx, act, act.resource != null ? RUNNING : NOT_STARTED);
	}

	/** Completes the activity and follows the transitions that leave it. */
	static void completeActivity(Tx tx, ActRow act) throws Exception {
		if (!act.isOpen()) {
			throw new BaseException("Activity " + act.id + " is closed");
		}
		if (act.state == activityState(SUSPENDED)) {
			throw new BaseException("Activity " + act.id + " is suspended");
		}
		setActivityState(tx, act, COMPLETED);
		ProcRow proc = process(tx, act.processId);
		if (proc.state == processState(RUNNING)) {
			route(tx, proc, act);
		}
		finishIfDone(tx, proc.id);
	}

	/**
	 * Creates the activities the completed activity leads to: every transition whose condition is
	 * empty or true (only the first for an XOR split), else the OTHERWISE transition.
	 */
	private static void route(Tx tx, ProcRow proc, ActRow act) throws Exception {
		WorkflowProcess wp = workflowProcess(tx, proc);
		Activity from = wp.getActivity(act.definitionId);
		Map<String, Object> context = context(tx, proc);
		List<Transition> chosen = new ArrayList<>();
		Transition otherwise = null;
		for (Transition transition : wp.getTransitions().toElements()) {
			if (!transition.getFrom().equals(act.definitionId)) {
				continue;
			}
			String type = transition.getCondition().getType();
			if ("OTHERWISE".equals(type)) {
				otherwise = transition;
			} else if (!type.contains("EXCEPTION") && holds(transition.getCondition().toValue(), context)) {
				chosen.add(transition);
				if (from != null && "XOR".equals(from.getSplitType())) {
					break;
				}
			}
		}
		if (chosen.isEmpty() && otherwise != null) {
			chosen.add(otherwise);
		}
		for (Transition transition : chosen) {
			Activity to = wp.getActivity(transition.getTo());
			if (to != null && joinReached(tx, proc, wp, to)) {
				createActivity(tx, proc, wp, to, null);
			}
		}
	}

	/**
	 * An AND join is reached when every activity that leads to it has completed and it is not
	 * already open; any other join is reached by each arriving transition.
	 */
	private static boolean joinReached(Tx tx, ProcRow proc, WorkflowProcess wp, Activity to) throws SQLException {
		if (!"AND".equals(to.getJoinType())) {
			return true;
		}
		if (value(tx, "SELECT objectid FROM activities WHERE process = ? AND activitydefinitionid = ? AND state IN " + OPEN_ACTIVITY_STATES,
				proc.oid, to.getId()) != null) {
			return false;
		}
		for (Transition transition : wp.getTransitions().toElements()) {
			if (transition.getTo().equals(to.getId()) && value(tx, "SELECT objectid FROM activities WHERE process = ? AND"
					+ " activitydefinitionid = ? AND state = 1000007", proc.oid, transition.getFrom()) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Evaluates a transition condition: empty or true holds, "variable == value" and
	 * "variable != value" compare a variable with a quoted text, number, boolean or other
	 * variable; anything else does not hold.
	 */
	static boolean holds(String condition, Map<String, Object> context) {
		// Shark evaluates a transition condition as a script in the package's script language, but
		// this stub reads only the simple comparison form, so a condition written as a richer
		// script never lets its transition fire here.
		String text = condition == null ? "" : condition.trim();
		if (text.isEmpty() || text.equalsIgnoreCase("true")) {
			return true;
		}
		Matcher matcher = CONDITION.matcher(text);
		if (!matcher.matches() || !context.containsKey(matcher.group(1))) {
			return false;
		}
		Object variable = context.get(matcher.group(1));
		String literal = matcher.group(3);
		Object expected;
		if (literal.length() >= 2 && (literal.startsWith("\"") && literal.endsWith("\"") || literal.startsWith("'") && literal.endsWith("'"))) {
			expected = literal.substring(1, literal.length() - 1);
		} else if (literal.equals("true") || literal.equals("false")) {
			expected = Boolean.valueOf(literal);
		} else if (literal.equals("null")) {
			expected = null;
		} else if (context.containsKey(literal)) {
			expected = context.get(literal);
		} else {
			try {
				expected = Double.valueOf(literal);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		boolean equal;
		if (variable instanceof Number && expected instanceof Number) {
			equal = ((Number) variable).doubleValue() == ((Number) expected).doubleValue();
		} else if (variable == null || expected == null) {
			equal = variable == expected;
		} else {
			equal = variable.toString().equals(expected.toString());
		}
		return matcher.group(2).equals("==") == equal;
	}
}
