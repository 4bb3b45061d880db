/*
 * Builds SQL text for search filters, opens and closes JDBC connections, and creates per-process
 * index tables. Connections come from a DataSource; SQL Server connections also get a
 * year-month-day date format. Index tables are built from the data fields of an XPDL workflow
 * process, using statements from the NativeDatabase dialect. The where-clause builders append "
 * and ..." fragments to a query string. They map user wildcards (* to %, ? to _), treat a leading
 * "!" as negation, treat double quotes as exact match and ";" as a list of alternatives. Whether
 * matching is exact or by LIKE depends on the EXACT_SEARCH system property and on caller flags.
 */
package com.valdador.pwfl.database;

import com.talrarex.database.ActionTable;
import com.talrarex.database.ProcessTypesTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.PostgreSQL;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;

public class DBUtils {
    /**
     * Shared logger used by every method here to report caught exceptions instead of rethrowing
     * them.
     */
    public static Logger log = Logger.getLogger(DBUtils.class);
    /**
     * connectToDB runs setDateFormat only while this flag is false. setDateFormat assigns false on
     * success, and nothing in this class sets it to true, so while it stays false every SQL Server
     * connection runs the statement.
     */
    public static boolean bSetMSSQLDate = false;

    /**
     * Returns true only when an open connection was closed by this call. A null connection, one
     * that is already closed, or an exception during close (which is logged) all return false.
     */
    public static boolean closeConnection(Connection connection) {
        if (connection == null) {
            log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
            return false;
        }

        try {
            if (connection.isClosed()) {
                log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
                return false;
            }
            connection.close();
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return false;

    }


    /**
     * Callers must check for null: any failure in getting the connection, a connection that is
     * already closed, or an error while setting it up is logged and returns null rather than
     * throwing. The caller owns the returned connection and should release it with
     * closeConnection.
     */
    public static Connection connectToDB() {
        Connection con = null;

        try {
            DataSource dataSource = DataSourceFactory.getDataSource();
            con = dataSource.getConnection();
        } catch (Exception e1) {
            log.error(e1.getMessage(), e1);
            return null;
        }
        try {
            // A closed connection is turned into an exception, so the catch below logs it and the
            // method returns null instead of handing back an unusable connection.
            if (con.isClosed()) {
                throw new Exception("Uzyskane połączenie jest zamknięte.");
            }
            // Only the SQL Server vendors need per-connection setup; for every other vendor the
            // connection is returned as is.
            switch (HibernateUtil.getDatabaseVendor()) {
                case MicrosoftSQLServer:
                case MicrosoftSQLServer2005:
                case MicrosoftSQLServer2008:
                    if (!bSetMSSQLDate) {
                        setDateFormat(con);
                    }
                    break;
                default:
                    log.trace("Pomyślnie połączono z bazą: " + HibernateUtil.getDatabaseVendor());
                    break;
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
        return con;
    }

    /**
     * Runs "set dateformat ymd" so SQL Server reads date literals as year-month-day. Returns true
     * on success and false if the statement fails. The statement is closed in the finally block,
     * but the connection is left open for the caller.
     */
    public static boolean setDateFormat(Connection con) {
        String sQuerry = "set dateformat ymd";
        Statement st = null;
        try {
            st = con.createStatement();
            st.execute(sQuerry);
            DBUtils.bSetMSSQLDate = false;
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }
        }
        return false;
    }

    /*
     * Metoda odpowiedzialna za utworzenie tabeli indeksow danego procesu
     * wejscie -> pack, paczka xpdl procesu
     * 					 processDefId, id procesu w xpdl
     * 					 sIndecesTable, nazwa tabeli indeksow danego procesu
     */
    public static void createIndecesTable(final Package pack, final String processDefId, final String sIndecesTable, Session session) {
        // Creates the index table on the connection of the given Hibernate session, so the DDL
        // shares that session's connection and transaction. Exceptions are not caught here:
        // SQLException thrown inside the Work reaches the caller through doWork.
        log.trace("********* CreateIndecesTable **********");
        // Each data field of the process becomes one column. Its id is the column name and its
        // XPDL basic type selects the SQL type in the dialect.
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
        DataFields dataFields = workflowProcess.getDataFields();
        // Both arrays are sized to the field count and indexed in step. A null entry in dataFields
        // leaves a null name and a null type at that index.
        final String[] columnNames = new String[dataFields.size()];
        final BasicType[] columnTypes = new BasicType[dataFields.size()];
        DataField dataField;

        for (int i = 0; i < dataFields.size(); i++) {
            dataField = dataFields.get(i);
            if (dataField != null) {
                columnNames[i] = dataField.getId();
                columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
            }
        }
        // The connection belongs to the session and is not closed here. Only the Statement is
        // closed, by try-with-resources.
        session.doWork(new Work() {
            @Override
            public void execute(Connection connection) throws SQLException {

                try (Statement statement = connection.createStatement()) {
                String[] query;
                String[] indexQuery;
                // The dialect may return one statement or several, for example a create statement
                // followed by extra setup statements.
                query = NativeDatabase.getImplementation().getCreateIndicesTableQueries(sIndecesTable, columnNames, columnTypes);
                indexQuery = NativeDatabase.getImplementation().createIndexes(sIndecesTable,
                        NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());
                // When the dialect returns more than one create statement, they run in one batch
                // together with the index statements. When it returns exactly one, only that
                // statement runs and the index statements from createIndexes are not executed.
                if (query.length > 1) {
                    for (String qr : query) {
                        statement.addBatch(qr);
                        log.info("Query: " + qr);
                    }
                    for (String qr : indexQuery) {
                        statement.addBatch(qr);
                        log.info("IndexQuery " + qr);
                    }
                    statement.executeBatch();
                } else {
                    log.info("Query: " + query[0]);
                    statement.executeUpdate(query[0]);
                }
                }
            }
        });
    }

    /**
     * Same table creation as the session overload, but on a connection of its own from
     * connectToDB, which is closed in the finally block. Returns true only after the statements
     * ran. A missing connection or a SQLException returns false. Any other runtime exception still
     * propagates, after the statement and connection are closed.
     */
    public static boolean createIndecesTable(Package pack,
                                             String processDefId, String sIndecesTable) {
        log.trace("********* CreateIndecesTable **********");
        WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);
        DataFields dataFields = workflowProcess.getDataFields();

        // Stays false unless every statement has executed without throwing.
        boolean Success = false;

        String[] columnNames = new String[dataFields.size()];
        BasicType[] columnTypes = new BasicType[dataFields.size()];
        DataField dataField;

        for (int i = 0; i < dataFields.size(); i++) {
            dataField = dataFields.get(i);
            if (dataField != null) {
                columnNames[i] = dataField.getId();
                columnTypes[i] = dataField.getDataType().getDataTypes().getBasicType();
            }
        }

        String[] query;
        String[] indexQuery;

        Connection connection = null;
        Statement statement = null;

        try {
            connection = connectToDB();
            // connectToDB has already logged the reason, so the method returns false without
            // trying any SQL.
            if (connection == null) {
                return Success;
            }
            statement = connection.createStatement();

            query = NativeDatabase.getImplementation().getCreateIndicesTableQueries(sIndecesTable,
                    columnNames, columnTypes);
            indexQuery = NativeDatabase.getImplementation().createIndexes(sIndecesTable,
                    NativeDatabase.getImplementation().getColumnsToIndexForCreateIdxTable());



            // Same rule as the session overload: batch create and index statements when there are
            // several create statements, otherwise run the single create statement alone.
            if (query.length > 1) {
                for (String qr : query) {
                    statement.addBatch(qr);
                    log.info("Query: " + qr);
                }
                for (String qr : indexQuery) {
                    statement.addBatch(qr);
                    log.info("IndexQuery " + qr);
                }
                statement.executeBatch();
            } else {
                log.info("Query: " + query[0]);
                statement.executeUpdate(query[0]);
            }

            Success = true;
        } catch (SQLException sqle) {
            log.error(sqle.getMessage(), sqle);
        } finally {
            // The statement is closed before the connection. closeConnection accepts a null
            // connection, which happens when connectToDB threw before assigning it.
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException sqle) {
                log.error(sqle.getMessage(), sqle);
            }

            closeConnection(connection);
        }

        return Success;
    }


    /*
     * Metoda odpowiedzialna za generowanie klauzuli where
     * wejscie -> sQuerry, zapytanie
     * 					 sFieldName, nadzwa pola do wyszukania
     * 					 sValues, lista wartosci
     * 					 bUpper, czy pole jest uppercase'em
     * wyjscie-> zapytanie SQL
     */
    public static String CreatWhereStatement(String sQuerry,
                                             String sFieldName, String sValues, boolean bUpper, boolean includeNull) {
        // Legacy-named entry point. It uses the system property alone for exact search, since it
        // passes false for the caller flag, and it never doubles backslashes.
        return createWhereStatement(sQuerry, sFieldName, sValues, bUpper, false,includeNull);
    }

    public static String createWhereStatement(String sQuerry,
                                              String sFieldName, String sValues, boolean bUpper, Boolean onlyExactSearchForStr, boolean includeNull) {
        // Same as the full overload with backslash escaping turned off.
        return createWhereStatement(sQuerry, sFieldName, sValues, bUpper, onlyExactSearchForStr, false,includeNull);
    }

    /**
     * Turns one search input into a condition on sFieldName and appends it as " and ( condition )
     * ". Example with EXACT_SEARCH off, field "name", bUpper false and input "abc": no ";" and no
     * exact mode, so getExactSearchQueryPart builds "name LIKE '%abc%'", and the result is sQuerry
     * + " and ( name LIKE '%abc%' ) ". Inputs with ";" go through buildPartialQuery per value
     * instead.
     */
    public static String createWhereStatement(String sQuerry,
                                              String sFieldName, String sValues, boolean bUpper, Boolean onlyExactSearchForStr, boolean escapeBackslash, boolean includeNull) {
        String newQuerryPart = "";
        // onlyExactSearchForStr is unboxed here, so it must not be null. Exact mode applies if
        // either the caller or the EXACT_SEARCH property asks for it.
        boolean exactSearch = onlyExactSearchForStr;
        exactSearch = exactSearch || SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);

        // A null input is treated like an empty one, which produces no condition.
        if (sValues == null) {
            sValues = "";
        }

        // Runs of two or more asterisks collapse to one, so "a**b" becomes "a*b", and "**" becomes
        // "*" and is then dropped as match-all below.
        sValues = sValues.replaceAll("[\\*]{2,}", "*");

        // A lone "*" matches everything, so it adds no condition at all.
        if (sValues.equals("*")) {
            sValues = "";
        }

        if (sValues.compareToIgnoreCase("") != 0) {
            // ";" separates alternatives. String.split drops trailing empty parts, so "a;b;"
            // yields only "a" and "b".
            if (sValues.contains(";")) {
                List<String> valuesList = new ArrayList<String>();
                Collections.addAll(valuesList, sValues.split(";"));
                List<String> positiveValuesList = new ArrayList<String>();
                List<String> negativeValuesList = new ArrayList<String>();

                for (String value : valuesList) {
                    // Values starting with "!" are exclusions. All other values, including quoted
                    // ones, are inclusions.
                    if (value.startsWith("!")) {
                        negativeValuesList.add(value);
                    } else {
                        positiveValuesList.add(value);
                    }
                }

                // A "*" among the inclusions would match every row, so when exclusions exist it is
                // dropped and only the exclusions filter. For example "*;!x" leaves only "!x".
                if (!negativeValuesList.isEmpty() && positiveValuesList.contains("*")) {
                    positiveValuesList.remove("*");
                    valuesList.remove("*");
                }

                // With both kinds present, the result is (inclusions joined by OR) AND (exclusions
                // joined by AND). Each side is built by a separate buildPartialQuery call, so each
                // call sees values of one sign only.
                if (!positiveValuesList.isEmpty() && !negativeValuesList.isEmpty()) {
                    StringBuilder positiveValuesQueryPart = buildPartialQuery(sFieldName, bUpper, exactSearch, positiveValuesList,escapeBackslash,includeNull);
                    StringBuilder negativeValuesQueryPart = buildPartialQuery(sFieldName, bUpper, exactSearch, negativeValuesList,escapeBackslash,includeNull);
                    newQuerryPart = "( ( " + positiveValuesQueryPart.toString() +
                            " ) AND " +
                            " ( " + negativeValuesQueryPart.toString() + " ) )";
                } else {
                    // A remaining "*" here means there are no exclusions and one alternative
                    // matches all, so no condition is added. Otherwise valuesList holds only
                    // inclusions or only exclusions.
                    if (!positiveValuesList.contains("*")) {
                        StringBuilder partOfQuery = buildPartialQuery(sFieldName, bUpper, exactSearch, valuesList,escapeBackslash,includeNull);
                        newQuerryPart = "( " + partOfQuery.toString() + " ) ";
                    }
                }
            } else {
                // A single value in exact mode with no wildcard characters becomes an equality,
                // not a LIKE.
                if (exactSearch && !sValues.contains("*") && !sValues.contains("%") && !sValues.contains("?")) {
                    // An empty field name and the process definition id column always use LIKE. In
                    // exact mode searchCriteriaForLike adds no surrounding %, so the match stays
                    // literal.
                    if (StringUtils.isEmpty(sFieldName) ||
                            sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") == 0) {
                        newQuerryPart =
                                sFieldName + " LIKE '" + searchCriteriaForLike(sValues, exactSearch) +
                                        "'";
                    } else {
                        // The "!" is removed and the test becomes "!=". With includeNull, rows
                        // where the field is NULL also match.
                        if (sValues.startsWith("!")) {
                            sValues = sValues.substring(1);
                            newQuerryPart = getComparisionWithOperatorQueryPart("!=", sFieldName, sValues, bUpper,includeNull);
                        } else {
                            newQuerryPart = getComparisionWithOperatorQueryPart("=", sFieldName, sValues, bUpper,includeNull);
                        }
                    }
                } else {
                    // This branch handles non-exact mode, or exact mode where the value has
                    // wildcard characters.
                    if (isEscapingBackslashRequired(escapeBackslash, sValues)) {
						// double every backslash for PostgreSQL
                        sValues = sValues.replaceAll("\\\\", "\\\\\\\\");
                    }
                    // Trimming and collapsing spaces matters because words separated by single
                    // spaces are later split into separate LIKE terms. For example "  a   b "
                    // becomes "a b".
                    sValues = sValues.trim().replaceAll(" +"," ");
                    if (StringUtils.isEmpty(sFieldName) ||
                            sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") == 0) {
                        newQuerryPart =
                                sFieldName + " LIKE '" + searchCriteriaForLike(sValues, exactSearch) +
                                        "'";
                    } else {
                        // A leading "!" selects the negative operators (NOT LIKE or !=) in
                        // getExactSearchQueryPart.
                        if (sValues.startsWith("!")) {
                            sValues = sValues.substring(1);
                            boolean isPositiveValue = false;
                            newQuerryPart = getExactSearchQueryPart(isPositiveValue, sFieldName, sValues, bUpper,includeNull);
                        } else {
                            boolean isPositiveValue = true;
                            newQuerryPart = getExactSearchQueryPart(isPositiveValue, sFieldName, sValues, bUpper,includeNull);

                        }
                    }
                }
            }
        }

        // An identical fragment already present is not appended twice. When no condition was built
        // the fragment is "", which every string contains, so sQuerry is returned unchanged.
        return sQuerry.contains(newQuerryPart) ? sQuerry : sQuerry + " and ( " + newQuerryPart + " ) ";
    }


    /**
     * Backslashes are doubled only when the caller asks for it, the value actually contains a
     * backslash, and the active dialect is PostgreSQL.
     */
    private static boolean isEscapingBackslashRequired(boolean escapeBackslash, String sValues) {
        return escapeBackslash && sValues.matches(".*\\\\.*") && isDatabasePostgreSQL();
    }

    private static boolean isDatabasePostgreSQL() {
        return NativeDatabase.getImplementation() instanceof PostgreSQL;
    }

    /**
     * Builds one parenthesised comparison per value. " AND " goes before values starting with "!"
     * and " OR " before the others. Because createWhereStatement passes lists of a single sign,
     * inclusions end up OR-joined and exclusions AND-joined. Example with exactSearch false and
     * bUpper false, values "a" and "b" on field f: " ( f LIKE '%a%' )  OR  ( f LIKE '%b%' ) ".
     */
    private static StringBuilder buildPartialQuery(String sFieldName, boolean bUpper, boolean exactSearch, List<String> values , boolean escapeBackslash,boolean includeNull) {
        StringBuilder partialQuery = new StringBuilder();
        for (String value : values) {
            boolean isLikeQuery = false;
            boolean isNotLikeQuery = false;
            // A value in double quotes is exact when EXACT_SEARCH is off. A negated quoted value
            // such as !"x" is also exact, using != below, while a negated unquoted value becomes
            // NOT LIKE.
            boolean isExactQuery = isExactQuery(value);
            if (value.startsWith("!")) {
                if (isExactQuery(value.substring(1))) {
                    isExactQuery = true;
                } else {
                    isNotLikeQuery = true;
                }
            }

            // LIKE is used when the value is not quoted and either contains a wildcard character
            // or exact mode is off. Otherwise the comparison is = or !=.
            if (!isExactQuery && ((value.contains("*") || value.contains("%") || value.contains("?"))
                    || !exactSearch)) {
                if (isEscapingBackslashRequired(escapeBackslash, value)) {
                    value = value.replaceAll("\\\\", "\\\\\\\\");
                }
              value = value.trim().replaceAll(" +"," ");
                isLikeQuery = true;
            }

            // The first value gets no connector. After that the connector depends on the "!"
            // prefix of the value being added.
            if (partialQuery.length() > 0) {
                if (value.startsWith("!")) {
                    partialQuery.append(" AND ");
                } else {
                    partialQuery.append(" OR ");
                }
            }
            // An empty field name and the process definition id column use a plain LIKE or = on
            // the converted value. Case folding and NULL handling do not apply to them.
            if (StringUtils.isEmpty(sFieldName) ||
                    sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") == 0) {
                partialQuery.append(" ( ");
                partialQuery.append(sFieldName);
                if (isLikeQuery) {
                    partialQuery.append(" LIKE ");
                } else {
                    partialQuery.append(" = ");
                }
                partialQuery.append("'" + searchCriteriaForLike(value, exactSearch) + "'");
                partialQuery.append(" ) ");
            } else {

                partialQuery.append(" ( ");

                // In non-exact mode, a multi-word unquoted value becomes one LIKE per word.
                // Example: "foo bar" gives "f LIKE '%foo%' AND f LIKE '%bar%'", while "!foo bar"
                // gives NOT LIKE terms joined by OR.
                if (isConjunctionSearch(value) && !isExactQuery && !exactSearch){
                    boolean isNotLikeSearch = false;
                    if (value.startsWith("!") && value.length() > 1){
                        value = value.substring(1);
                        isNotLikeSearch = true;
                    }
                    List<String> searchValues = searchCriteriaForConjunctionLike(conjunctionValuesForLike(value));
                    if (isNotLikeSearch){
                        partialQuery.append(getConjunctionWithOperatorQueryPart("NOT LIKE", searchValues, sFieldName, false, bUpper,includeNull));

                    }else {
                        partialQuery.append(getConjunctionWithOperatorQueryPart("LIKE", searchValues, sFieldName, true, bUpper,includeNull));
                    }
                    partialQuery.append(" ) ");
                    // The conjunction already holds the whole comparison, so the single-comparison
                    // code below is skipped for this value.
                    continue;
                }

                // The dialect wraps the field for case-insensitive comparison. The literal gets
                // the same wrapping further down, so both sides are folded alike.
                if (bUpper) {
                    sFieldName = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName);
                }
                partialQuery.append(sFieldName);
                // With includeNull, a negation becomes "f IS NULL OR f NOT LIKE ...", so rows with
                // no value also count as not matching. The "!" is removed before the value is
                // converted.
                if (isNotLikeQuery) {
                    if (includeNull) {
                        partialQuery.append(" IS NULL OR ");
                        partialQuery.append(sFieldName);
                    }
                    partialQuery.append(" NOT LIKE ");
                    value = value.substring(1);
                } else if (isLikeQuery) {
                    partialQuery.append(" LIKE ");
                } else if(isExactQuery) {
                    if (value.startsWith("!")) {
                        if (includeNull) {
                            partialQuery.append(" IS NULL OR ");
                            partialQuery.append(sFieldName);
                        }
                        value = getExactQueryValue(value.substring(1));
                        partialQuery.append(" != ");
                    } else {
                        value = getExactQueryValue(value);
                        partialQuery.append(" = ");
                    }
                }else {
                    if (value.startsWith("!")) {
                        if (includeNull) {
                            partialQuery.append(" IS NULL OR ");
                            partialQuery.append(sFieldName);
                        }
                        value = value.substring(1);
                        partialQuery.append(" != ");
                    } else {
                        partialQuery.append(" = ");
                    }
                }

                // Exact values are quoted verbatim. All others are converted by
                // searchCriteriaForLike: with exactSearch false, "ab?c" becomes "%ab_c%".
                if (isExactQuery){
                    if (bUpper){
                        partialQuery.append( NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
                    }else {
                        partialQuery.append("'" + value + "'");
                    }
                }else {
                    if (bUpper) {
                        partialQuery.append(
                                NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(
                                        "'" + searchCriteriaForLike(value, exactSearch) + "'"));
                    } else {
                        partialQuery.append("'" + searchCriteriaForLike(value, exactSearch) + "'");
                    }
                }

                partialQuery.append(" ) ");
            }
        }
        return partialQuery;
    }


    /**
     * Picks the operator pair by sign, LIKE and = for positive and NOT LIKE and != for negative. A
     * quoted value is compared for equality without its quotes. A multi-word value is split into a
     * conjunction. Anything else uses LIKE, with the value converted by the one-argument
     * searchCriteriaForLike, which reads EXACT_SEARCH itself rather than taking the caller's
     * exactSearch.
     */
    private static String getExactSearchQueryPart(boolean isPositiveValue,String sFieldName,String formValue, boolean bUpper,boolean includeNull){
        String newQuerryPart;
        String likeOperator;
        String equalOperator;

        if (isPositiveValue) {
            likeOperator = "LIKE";
            equalOperator = "=";
        } else {
            likeOperator = "NOT LIKE";
            equalOperator = "!=";

        }
        if (isExactQuery(formValue)){
            formValue = getExactQueryValue(formValue);
            newQuerryPart = getComparisionWithOperatorQueryPart(equalOperator, sFieldName, formValue, bUpper,includeNull);

        }else {
            if (isConjunctionSearch(formValue)) {
                List<String> searchValues = searchCriteriaForConjunctionLike(conjunctionValuesForLike(formValue));
                newQuerryPart = getConjunctionWithOperatorQueryPart(likeOperator, searchValues, sFieldName, isPositiveValue, bUpper,includeNull);
            } else {
                newQuerryPart =
                        getComparisionWithOperatorQueryPart(likeOperator, sFieldName, searchCriteriaForLike(formValue), bUpper,includeNull);
            }
        }
        return newQuerryPart;
    }


    /**
     * Produces one "field operator 'value'" term per search value, joined by AND when the search
     * is positive and by OR when it is negative. Example: LIKE with values "%foo%" and "%bar%"
     * gives "f LIKE '%foo%' AND f LIKE '%bar%'". For NOT LIKE with includeNull, " OR f IS NULL" is
     * added at the end.
     */
    private static String getConjunctionWithOperatorQueryPart(String operator, List<String> searchValues, String sFieldName, boolean isPositiveValue, boolean bUpper, boolean includeNull) {
        StringBuilder newQuerryPart = new StringBuilder();

        // For a positive search every word must match, so terms are joined with AND. For a
        // negative search a row qualifies when any word is absent, so terms are joined with OR.
        String connector = isPositiveValue? " AND ": " OR ";

        // With bUpper, both the field and each quoted literal go through the dialect's
        // case-insensitive wrapper.
        if (bUpper) {
            searchValues.stream()
                    .findFirst()
                    .ifPresent(value -> {
                        newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName));
                        newQuerryPart.append(" ");
                        newQuerryPart.append(operator);
                        newQuerryPart.append(" ");
                        newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
                    });

            // The first term was written without a connector, so every following term starts with
            // one.
            searchValues.stream().skip(1).forEach(value -> {
                newQuerryPart.append(connector);
                newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName));
                newQuerryPart.append(" ");
                newQuerryPart.append(operator);
                newQuerryPart.append(" ");
                newQuerryPart.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + value + "'"));
            }
            );
            if ("NOT LIKE".equalsIgnoreCase(operator) && includeNull) {
                newQuerryPart.append(" OR " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " IS NULL");
            }

        } else {
            searchValues.stream()
                    .findFirst()
                    .ifPresent(value -> {
                        newQuerryPart.append(sFieldName);
                        newQuerryPart.append(" ");
                        newQuerryPart.append(operator);
                        newQuerryPart.append(" '");
                        newQuerryPart.append(value);
                        newQuerryPart.append("'");
                    });

            searchValues.stream().skip(1).forEach(value -> {
                        newQuerryPart.append(connector);
                        newQuerryPart.append(sFieldName);
                        newQuerryPart.append(" ");
                        newQuerryPart.append(operator);
                        newQuerryPart.append(" '");
                        newQuerryPart.append(value);
                        newQuerryPart.append("'");
                    }
            );
            if ("NOT LIKE".equalsIgnoreCase(operator) && includeNull) {
                newQuerryPart.append(" OR " + sFieldName + " IS NULL");
            }
        }

        return newQuerryPart.toString();

    }

    /**
     * Builds "field operator 'value'" with the value inserted as given. Example: "!=", "status",
     * "done", bUpper false, includeNull true gives "status != 'done' OR status IS NULL". The IS
     * NULL clause is added only for negative operators.
     */
    private static String getComparisionWithOperatorQueryPart(String operator,String sFieldName,String formValue, boolean bUpper,boolean includeNull){
        String newQuerryPart;

        if (bUpper) {
            newQuerryPart = NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " " + operator + " " +
                    NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart("'" + formValue + "'");
            if (includeNull && ("NOT LIKE".equalsIgnoreCase(operator) || "!=".equalsIgnoreCase(operator))){
                newQuerryPart=newQuerryPart+ " OR " + NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) + " IS NULL";
            }
        } else {
            newQuerryPart = sFieldName + " " + operator + " " + "'" + formValue + "'";
            if (includeNull && ("NOT LIKE".equalsIgnoreCase(operator) || "!=".equalsIgnoreCase(operator))){
                newQuerryPart=newQuerryPart+ " OR " + sFieldName + " IS NULL";
            }
        }
        return newQuerryPart;
    }

    public static List<String> searchCriteriaForConjunctionLike(List<String> conjunctionValues){
        // Each word is converted in non-exact mode, so every word is wrapped in % and matches
        // anywhere in the field.
        return conjunctionValues.stream().map((value)->searchCriteriaForLike(value, false)).collect(Collectors.toList());
    }

    public static List<String> conjunctionValuesForLike(String searchQuery){
        // Splits on single spaces, which is why callers first collapse runs of spaces. The list
        // returned by Arrays.asList is fixed-size.
        return Arrays.asList(searchQuery.split(" "));
    }

    public static boolean isConjunctionSearch(String searchQuery){
        boolean exactSearch = SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
        // A search counts as multi-word only when EXACT_SEARCH is off and splitting on a space
        // gives at least two parts. For example "a b" qualifies and "ab" does not.
        return !exactSearch && StringUtils.isNotBlank(searchQuery) && searchQuery.split(" ").length>1;
    }

    public static String searchCriteriaForLike(String value){
        // Uses the global EXACT_SEARCH setting to decide whether to wrap the value in %.
        return searchCriteriaForLike(value, SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
    }

    /**
     * Blank input, including null, is returned unchanged. In non-exact mode runs of spaces first
     * become "*". Then * becomes %, ? becomes _, and valueForLike adds % at both ends. Example:
     * "foo bar?" becomes "foo*bar?", then "foo%bar_", then "%foo%bar_%". In exact mode "a*b"
     * becomes just "a%b".
     */
    public static String searchCriteriaForLike(String value, boolean exactSearch){
        if(StringUtils.isNotBlank(value)){
            if (!exactSearch){
                value = StringUtils.replaceAll(value, " +", "*");
            }
            value = StringUtils.replace(value,"*", "%");
            value = StringUtils.replace(value,"?", "_");
            value = valueForLike(value,exactSearch);
        }
        return value;
    }

    public static boolean isExactQuery (String value){
        // Reads EXACT_SEARCH, so quoted values count as exact only when the global setting is off.
        return isExactQuery(value,SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
    }

    /**
     * True only when not in exact mode and the value starts and ends with a double quote. The
     * length check stops a single quote character from counting, so "\"x\"" is true and "\"" is
     * false.
     */
    public static boolean isExactQuery (String value,boolean exactSearch){
        if (!exactSearch){
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1){
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the first and last character, so "\"abc\"" becomes "abc". The value must have at least
     * two characters, which isExactQuery ensures for the callers here.
     */
    public static String getExactQueryValue(String value){
        return value.substring(1, value.length() - 1);
    }

    public static String valueForLike(String value){
        // Uses the global EXACT_SEARCH setting for the wrapping decision.
        return valueForLike(value,SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
    }

    /**
     * In non-exact mode adds a % at each end that lacks one, so "a%" becomes "%a%" and "%a%" is
     * unchanged. Exact mode, null and empty input leave the value as is.
     */
    public static String valueForLike(String value, boolean exactSearch){
        if (!StringUtils.isEmpty(value)){
            if(!exactSearch){
                if (!value.startsWith("%")){
                    value = "%" + value;
                }
                if (!value.endsWith("%")){
                    value = value + "%";
                }
            }
        }
        return value;
    }

    /**
     * Doubles each single quote so the text can sit inside a SQL string literal, so O'Brien
     * becomes O''Brien. Blank or null input comes back unchanged.
     */
    public static String sanitizeStringInputForSQLInjection(String value){
        if(StringUtils.isNotBlank(value)){
            value = value.replace("'","''");
            return value;
        }
        return  value;
    }

    public static boolean isNumericSearchInput(String value){
        // The answer comes from Exceptions.safe running Double.parseDouble on the value.
        // parseDouble also accepts forms such as "1e3", "NaN" and "2d".
        return Exceptions.safe(()-> Double.parseDouble(value));
    }

    /**
     * Matches one input against two fields joined by OR. Example with bUpper false, EXACT_SEARCH
     * off, fields a and b and input "ab*": "ab*" becomes "ab%" and then "%ab%", giving " and ( a
     * LIKE '%ab%' OR b LIKE '%ab%' )". Without "*" the test is equality. Unlike
     * createWhereStatement, the fragment is appended even if sQuerry already contains it.
     */
    public static String CreatWhereStatementOR(String sQuerry, String sFieldName,
                                               String sFieldName2, String sValues, boolean bUpper) {
        if (sValues == null) {
            sValues = "";
        }

        if (sValues.compareToIgnoreCase("") != 0) {
            if (bUpper == true) {
                // With bUpper the value itself is upper-cased here, while the fields go through
                // the dialect's case-insensitive wrapper.
                sValues = sValues.toUpperCase();
            }
            if (sValues.indexOf("*") != -1) {
                sValues = sValues.replace('*', '%');
                if (bUpper) {
                    sQuerry = sQuerry + " and ( " +
                            NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) +
                            " LIKE '" + valueForLike(sValues) + "' OR " +
                            NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2) +
                            " LIKE '" + valueForLike(sValues) + "' )";
                } else {
                    sQuerry = sQuerry + " and ( " + sFieldName + " LIKE '" +
                            valueForLike(sValues) + "' OR " + sFieldName2 + " LIKE '" + valueForLike(sValues) + "' )";
                }
            } else {
                if (bUpper) {
                    sQuerry = sQuerry + " and ( " +
                            NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName) +
                            " = '" + sValues + "' OR " +
                            NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName2) +
                            " = '" + sValues + "' )";
                } else {
                    sQuerry = sQuerry + " and ( " + sFieldName + " = '" +
                            sValues + "' OR " + sFieldName2 + " = '" + sValues + "' )";
                }
            }
        }
        return sQuerry;
    }

    /**
     * Each non-empty bound is normalised by CoreTools.formatDateString and then turned into epoch
     * milliseconds by Date.parse. The milliseconds are compared as a quoted number, so the column
     * must hold millisecond values. Date.parse throws IllegalArgumentException for text it cannot
     * read.
     */
    public static String creatWhere2ValuesStatement(String sQuerry,
                                                    String sFieldName, String sValue, String sValue2) {
        if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
            sValue = CoreTools.formatDateString(sValue);
            long time = Date.parse(sValue);
            sQuerry = sQuerry + " and " + sFieldName + " >= '" + time + "'";
        }

        if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
            sValue2 = CoreTools.formatDateString(sValue2);
            long time = Date.parse(sValue2);
            sQuerry = sQuerry + " and " + sFieldName + " <= '" + time + "'";
        }

        return sQuerry;

    }

    /**
     * String range: a blank bound adds no condition. The bounds go into quotes as given.
     */
    public static String createWhere2StringValuesStatement(String sQuerry,
                                                           String sFieldName, String sValue, String sValue2) {
        if (StringUtils.isNotBlank(sValue)) {
            sQuerry = sQuerry + " and " + sFieldName + " >= '" + sValue + "'";
        }

        if (StringUtils.isNotBlank(sValue2)) {
            sQuerry = sQuerry + " and " + sFieldName + " <= '" + sValue2 + "'";
        }
        return sQuerry;
    }

    /**
     * Numeric range without quotes. Each non-blank bound must pass isNumericSearchInput or a
     * NumberFormatException is thrown before anything is appended.
     */
    public static String creatWhere2NumericValuesStatement(String sQuerry,
                                                           String sFieldName, String sValue, String sValue2) {

        if (StringUtils.isNotBlank(sValue)) {
            if(!isNumericSearchInput(sValue)) {
                throw new NumberFormatException("Zmienna " + sValue + " posiada niepoprawny format");
            }
            sQuerry = sQuerry + " and " + sFieldName + " >= " + sValue + "";
        }

        if (StringUtils.isNotBlank(sValue2)) {
            if(!isNumericSearchInput(sValue2)) {
                throw new NumberFormatException("Zmienna " + sValue2 + " posiada niepoprawny format");
            }
            sQuerry = sQuerry + " and " + sFieldName + " <= " + sValue2 + "";
        }

        return sQuerry;
    }

    /**
     * The dialect wraps the field in a conversion to a double. The bounds are appended unquoted,
     * as given.
     */
    public static String creatWhereCasting2DoubleValuesStatement(
            String sQuerry, String sFieldName, String sValue, String sValue2) {

        if (StringUtils.isNotBlank(sValue)) {
            sQuerry = sQuerry + " and "
                    + NativeDatabase.getImplementation().convertedToDoubleStatement(sFieldName) + " >= "
                    + sValue + "";
        }

        if (StringUtils.isNotBlank(sValue2)) {
            sQuerry = sQuerry + " and "
                    + NativeDatabase.getImplementation().convertedToDoubleStatement(sFieldName) + " <= "
                    + sValue2 + "";
        }

        return sQuerry;
    }

    /**
     * Same as the double variant, with the dialect converting the field to an integer.
     */
    public static String creatWhereCasting2IntegerValuesStatement(String sQuerry, String sFieldName, String sValue, String sValue2) {

        if (StringUtils.isNotBlank(sValue)) {
            sQuerry = sQuerry + " and "
                    + NativeDatabase.getImplementation().convertedToIntegerStatement(sFieldName) + " >= "
                    + sValue + "";
        }

        if (StringUtils.isNotBlank(sValue2)) {
            sQuerry = sQuerry + " and "
                    + NativeDatabase.getImplementation().convertedToIntegerStatement(sFieldName) + " <= "
                    + sValue2 + "";
        }

        return sQuerry;
    }


    /**
     * Each non-empty value is read with Boolean.parseBoolean, so any text other than "true" in any
     * case, for example "yes", means false. The Hibernate dialect then gives its boolean literal.
     * When both values are given, two equality conditions are appended.
     */
    public static String createWhere2BooleanValuesStatement(String sQuerry,
                                                            String sFieldName, String sValue, String sValue2) {
        String value1;
        String value2;
        if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
            value1 = HibernateUtil.getDialect().toBooleanValueString(Boolean.parseBoolean(sValue));
            sQuerry = sQuerry + " and " + sFieldName + " = '" + value1 + "'";
        }

        if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
            value2 = HibernateUtil.getDialect().toBooleanValueString(Boolean.parseBoolean(sValue2));
            sQuerry = sQuerry + " and " + sFieldName + " = '" + value2 + "'";
        }

        return sQuerry;

    }

    /**
     * Date strings are compared quoted, as given. A null or empty bound is skipped.
     */
    public static String creatWhere2DateValuesStatement(String sQuerry,
                                                        String sFieldName, String sValue, String sValue2) {
        if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
            sQuerry = sQuerry + " and " + sFieldName + " >= '" + sValue + "'";
        }

        if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
            sQuerry = sQuerry + " and " + sFieldName + " <= '" + sValue2 + "'";
        }

        return sQuerry;

    }

    /**
     * Bounds are given in days and compared in milliseconds. For 1.5 days the float is 1.5 * 1000
     * * 3600 * 24 = 129600000, which Float.toString writes as "1.296E8". Input that Float cannot
     * parse is silently ignored.
     */
    public static String creatWhere2DeadlineValuesStatement(String sQuerry,
                                                            String sFieldName, String sValue, String sValue2) {
        if (sValue != null && sValue.compareToIgnoreCase("") != 0) {
            try {
                float time = new Float(sValue).floatValue();

                time = (time * 1000) * 3600 * 24;
                sQuerry = sQuerry + " and " + sFieldName + " >= " + time;
            } catch (Exception e) {
            }
        }

        if (sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
            try {
                float time = new Float(sValue2).floatValue();

                time = (time * 1000) * 3600 * 24;
                sQuerry = sQuerry + " and " + sFieldName + " <= " + time;
            } catch (Exception e) {
            }
        }

        return sQuerry;

    }

    /**
     * Finds the index-table name for a process type in its own session and transaction, using the
     * first matching row. When no row is found, including when the query failed and records stayed
     * null, a new mapping is saved and the name "pm_idx_" + id is returned. For example "order"
     * gives "pm_idx_order".
     */
    public static String getProcessTypesTable(String sProcId) {
        log.trace("******************** GetProcessTypesTable( String sProcId ) ********************");

        List<?> records = null;
        Session session = null;
        Transaction tx = null;

        try {
            String sQuerry = "select z from ProcessTypesTable as z where " +
                    "SProcessTypeName = :processTypeName";
            log.debug("sQuerry: " + sQuerry);
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            records = session.createQuery(sQuerry).setParameter("processTypeName", sProcId).list();
            session.flush();
            tx.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }

        ProcessTypesTable procesType = null;
        if (records != null && records.size() > 0) {
            procesType = (ProcessTypesTable) records.get(0);
        }

        String sProcessTypeTable = "";
        if (procesType != null) {
            sProcessTypeTable = procesType.getSProcessIndecesTable();
        } else {
            // Saving before returning lets later calls find the row. The returned name is built
            // the same way as the saved one, so the two agree even if the save fails.
            saveProcessTapesTable(sProcId);
            sProcessTypeTable = "pm_idx_" + sProcId;
        }
        return sProcessTypeTable;
    }

    /**
     * Stores the mapping from process type to "pm_idx_" + name. Errors are logged and rolled back,
     * not rethrown, so the caller cannot tell whether the row was saved.
     */
    private static void saveProcessTapesTable(String processTypeName) {
        log.trace("******************** SaveProcessTapesTable( String processTypeName ) ********************");
        Session session = null;
        Transaction tx = null;

        try {
            ProcessTypesTable processType = new ProcessTypesTable();
            processType.setSProcessTypeName(processTypeName);
            processType.setSProcessIndecesTable("pm_idx_" + processTypeName);

            session = HibernateUtil.getSession();
            tx = session.beginTransaction();
            session.save(processType);
            session.flush();
            tx.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                tx.rollback();
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    }

    public static List<ActionTable> getActionByProcessId(final String id) {
        log.trace("******************** getActionByProcessId( String id ) ********************");
        // Runs the HQL in a transaction managed by TransactionWrapper. The id is bound as a named
        // parameter against actionValue rather than placed in the query text.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            List<ActionTable> records;
            String sQuerry = "select z from ActionTable as z where " +
                    "actionValue = :actionValue";
            records = session.createQuery(sQuerry).setParameter("actionValue", id).list();
            return records;
        });
    }

    /**
     * Turns a property-to-value map into Hibernate filters. Non-blank strings become
     * case-insensitive ILIKE filters, with * mapped to % and then wrapped by valueForLike, so
     * "jo*" becomes "%jo%" when EXACT_SEARCH is off. Blank strings produce null and are filtered
     * out. Any other value, including null, becomes an EQ filter.
     */
    public static List<HibernateFilter> filtersFrom(Map<String, Object> filters) {
        return filters.entrySet().stream()
                .map(filter -> {
                    String property = filter.getKey();
                    Object value = filter.getValue();
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        if (StringUtils.isNotBlank(stringValue)) {
                            if (stringValue.contains("*")) {
                                stringValue = stringValue.replace("*", "%");
                            }
                            return new SimpleHibernateFilter(property, valueForLike(stringValue), FilterOperator.ILIKE);
                        }
                        return null;
                    }

                    return new SimpleHibernateFilter(property, value, FilterOperator.EQ);
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Builds the condition for one process variable column from the form. Both values have their
     * quotes doubled first, and the operator is checked against a fixed list. The branch depends
     * on the variable type: numeric (integer, float, custom), date or dateTime, boolean, list, or
     * text. Returns "" when both values are blank, unless the type is custom. It may change the
     * form: the operator is reset to "=" in range modes, and text values are HTML-escaped.
     * getVarType must not be null.
     */
    public static String createWhereClauseForIndex(VariableListForm form, String columnName) {
        String type = form.getVarType();

        String value = sanitizeStringInputForSQLInjection(form.getVarValue());
        String value2 = sanitizeStringInputForSQLInjection(form.getVarValue2());
        String searchMode = form.getSearchMode();

        // A missing operator defaults to "=". Any operator that is not a plain comparison is
        // rejected with IllegalArgumentException.
        String formOperator = StringUtils.isNotBlank(form.getVarOperator()) ? form.getVarOperator() : "=";
        if (!isComparisonOperator(formOperator)) {
            throw new IllegalArgumentException("Operator " + formOperator + " posiada niepoprawny format");
        }

        // The custom type enters even with both values blank. The numeric branch then builds
        // nothing and returns "".
        if (StringUtils.isNotBlank(value) || StringUtils.isNotBlank(value2) || type.equalsIgnoreCase("custom")) {
            if (isNumericType(type)) {
                String whereStatement = "";
                if (StringUtils.isNotBlank(value)) {
                    whereStatement = createNumericWhereStatement(type, value, " >= ", searchMode, formOperator, form, columnName);
                }
                // The upper bound is used only in range or default mode. In single mode value2 is
                // ignored.
                if (StringUtils.isNotBlank(value2) && searchMode != null &&
                        (searchMode.equals("range") || searchMode.equals("default"))) {

                    whereStatement += createNumericWhereStatement(type, value2, " <= ", searchMode, formOperator, form, columnName);
                }
                return whereStatement;
            } else if (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("dateTime")) {
                try {
                    String whereStatement = "";
                    if (StringUtils.isNotBlank(value)) {
                        whereStatement = createDateOrDateTimeWhereStatement(type, value, " >= ", searchMode, formOperator, form, columnName);
                    }
                    if (StringUtils.isNotBlank(value2) && searchMode != null &&
                            (searchMode.equals("range") || searchMode.equals("default"))) {
                        whereStatement += createDateOrDateTimeWhereStatement(type, value2, " <= ", searchMode, formOperator, form, columnName);
                    }

                    return whereStatement;
                } catch (ParseException pe) {
                    log.error(pe.getMessage(), pe);
                }
            } else if (type.equalsIgnoreCase("boolean") && StringUtils.isNotBlank(value)) {
                // Example: value "true" on column c gives " and c='true'". The text is used as
                // entered, apart from the doubled quotes.
                return String.format(" and %s%s'%s'", columnName, "=", value);
            } else if (type.equalsIgnoreCase("list")) {
                // List variables use exact matching, case-insensitive comparison, backslash
                // doubling and NULL-aware negation. With "" as the base query the result is just "
                // and ( ... ) ".
                return createWhereStatement("", columnName, value, true, Boolean.valueOf(type.equalsIgnoreCase("list")),true,true);
            } else {
                // value and value2 were already read, so the query uses the unescaped text while
                // the form afterwards holds the HTML-escaped version.
                form.setVarValue(StringEscapeUtils.escapeHtml4(form.getVarValue()));
                form.setVarValue2(StringEscapeUtils.escapeHtml4(form.getVarValue2()));

                // Range mode compares strings between the two bounds. Any other mode runs the full
                // wildcard, negation and ";" search on the first value only.
                if (form.getSearchMode() != null && form.getSearchMode().equals("range")) {
                    return DBUtils.createWhere2StringValuesStatement("", columnName, value, value2);
                } else {
                    return DBUtils.createWhereStatement("", columnName, value, true, false,true,true);
                }
            }
        }
        return "";
    }

    private static boolean isComparisonOperator(String operator) {
        // The operator is trimmed before the check, but the untrimmed text is what callers put
        // into the SQL.
        return Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=").contains(operator.trim());
    }

    private static boolean isNumericType(String type) {
        // Custom variables are handled as numbers.
        return type.compareToIgnoreCase("integer") == 0 || type.compareToIgnoreCase("float") == 0 ||
                type.compareToIgnoreCase("custom") == 0;
    }

    /**
     * Float values accept a comma as decimal separator, so "3,5" becomes "3.5", while integers do
     * not. In single mode, or when no mode is set, the form operator is used: " and col<=5". In
     * range or default mode the fixed bound operator is used, for example " and col >= 10", and
     * the form operator is reset to "=". An unrecognised mode returns "".
     */
    private static String createNumericWhereStatement(String type, String value, String rangeSearchOperator,
                                                      String searchMode, String formOperator,
                                                      VariableListForm form, String columnName) {
        if (type.compareToIgnoreCase("float") == 0) {
            value = value.replace(",", ".");
        }

        if (value.equals("")) {
            value = null;
        }

        // Validation happens before any SQL is built, and a bad value aborts the whole clause with
        // NumberFormatException.
        if (value != null && !isNumericSearchInput(value)) {
            throw new NumberFormatException("Zmienna " + value + " posiada niepoprawny format");
        }

        if ((searchMode != null && searchMode.equals("single")) ||
                searchMode == null) {
            if (StringUtils.isNotBlank(value)) {
                return String.format(" and %s%s%s", columnName, formOperator, value);
            }
        } else {
            if (searchMode != null && (searchMode.equals("range") || searchMode.equals("default"))) {

                form.setVarOperator("=");
                return String.format(" and %s%s%s", columnName, rangeSearchOperator, value);
            }
        }
        return "";
    }

    private static String createDateOrDateTimeWhereStatement(String type, String value, String rangeSearchOperator, String searchMode,
                                                             String formOperator, VariableListForm form, String columnName) throws ParseException {
        // In single mode, "=" on a dateTime becomes a BETWEEN from the given moment to the end of
        // that minute, or to the end of the day when no time is given. Other operators, and "=" on
        // a plain date, compare against the parsed timestamp directly.
        if ((searchMode != null && searchMode.equals("single")) ||
                searchMode == null) {
            if (StringUtils.isNotBlank(value)) {
                if (formOperator.equals("=")) {
                    if (type.equalsIgnoreCase("dateTime")) {
                        String date = getDateQueryPart(value);
                        String endMinute = getEndMinute(value);
                        return String.format(" and (%s%s%s%s%s)", columnName, " between ", date, " and ", endMinute);
                    }
                    return String.format(" and %s%s%s", columnName, formOperator, getDateQueryPart(value));
                }
                return String.format(" and %s%s%s", columnName, formOperator, getDateQueryPart(value));
            }
        } else {
            // In range or default mode, the lower or upper bound operator is used with the parsed
            // timestamp, and the form operator is reset to "=".
            if (searchMode != null && (searchMode.equals("range") || searchMode.equals("default"))) {
                if (StringUtils.isNotBlank(value)) {
                    form.setVarOperator("=");
                    return String.format(" and %s%s%s", columnName, rangeSearchOperator, getDateQueryPart(value));
                }
            }
        }
        return "";
    }

    /**
     * The pattern is chosen by counting colons. Two or more means "yyyy-MM-dd HH:mm:ss" and a
     * seconds-precision literal from the dialect. One means "yyyy-MM-dd HH:mm". None means
     * "yyyy-MM-dd". A ParseException propagates to the caller.
     */
    public static String getDateQueryPart(String date) throws ParseException {
        DateFormat dateFormat;
        if (isDateFormatWithSeconds(date)){
            dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
            return NativeDatabase.getImplementation().getTimestampWithSecondsQueryPart(dateFormat.parse(date));

        } else{
            if (date.contains(":")) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");
            } else {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }
            return NativeDatabase.getImplementation().getTimestampQueryPart(dateFormat.parse(date));
        }
    }

    private static boolean isDateFormatWithSeconds(String date){
        // "HH:mm:ss" splits into three parts on ":", while "HH:mm" gives two, so only text with
        // seconds passes.
        return date.split(":").length > 2;
    }

    /**
     * Gives the upper end for an "=" dateTime search. A value with hours and minutes gets ":59"
     * appended, which moves it to the seconds pattern and yields the last second of that minute. A
     * date-only value gets " 23:59:59", the last second of the day.
     */
    private static String getEndMinute(String dateValue) throws ParseException {
        if (dateValue.contains(":")) {
            return getDateQueryPart(dateValue + ":59");
        } else {
            return getDateQueryPart(dateValue + " 23:59:59");
        }
    }

}
