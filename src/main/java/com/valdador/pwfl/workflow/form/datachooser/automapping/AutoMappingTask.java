/*
 * Fills rows of imported grid data by running data chooser lookups for each column whose chooser
 * has automapping active, and writing the chosen result into the columns that chooser maps to. The
 * constructor resolves the process package, builds a graph of which chooser feeds which variables,
 * and merges imported values into the activity's variables. execute then walks each row, queries
 * either a class-loaded old-style chooser or a component chooser, ranks the matches, and recurses
 * into mapped choosers. Variables are updated as mappings land so later criteria see them, and
 * lookups are cached per task until execute ends.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCaller;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.declaration.AutoMappingConfig;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Holds per-import state: the constructor fills mappedVariables and variables, which execute reads
 * and updates row by row.
 */
public class AutoMappingTask {

    private static final Logger log = LoggerFactory.getLogger(AutoMappingTask.class);

    /**
     * Static and shared by every instance; SimpleDateFormat is not thread-safe, so
     * resolveImportedValue formats under a lock on this object.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Looked up from the Spring context at construction, so the context must be running before a
     * task is created.
     */
    private final DataChooserCaller dataChooserCaller = SpringContext.getBean(DataChooserCaller.class);
    private final VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);
    private final ActivityService activityService = SpringContext.getBean(ActivityService.class);

    private final String processId;
    private final String activityId;
    /**
     * Set by resolveProcessInfo inside a Shark transaction; together with pack they key every
     * DataChooserDeclarationCache lookup, so they must be set before any declaration is read.
     */
    private String processDefId;
    private org.enhydra.shark.xpdl.elements.Package pack;

    /**
     * Maps each data chooser id to the variables its mappings write. HashMultimap stores each pair
     * once; a variable that appears as a value is filled by mappings rather than processed as its
     * own column.
     */
    private final Multimap<String, String> mappedVariables = HashMultimap.create();

    /**
     * Imported rows, each a map from column id to raw cell value; the constructor requires at
     * least one row and reads the column set from row 0.
     */
    private final List<Map<String, Object>> data;
    /**
     * Data choosers listed here never automap, whatever their declaration says; a null set from
     * the config becomes an empty one.
     */
    private final Set<String> dataChoosersWithSuspendedAutomappings;
    /**
     * Empty means every column is processed; otherwise only the listed columns are looked up and
     * the rest are copied unchanged.
     */
    private final Set<String> columnsToProcess;

    /**
     * Activity variables after imported values are merged in; updated as mappings are applied, so
     * later criteria and table indexes read current values.
     */
    private Map<String, Variable> variables;

    /**
     * When true, imported values replace current grid values and imported row i writes table index
     * i; when false, imported rows are appended after existing ones.
     */
    private final boolean override;

    /**
     * Caches the chosen candidate per data chooser and criteria, so identical lookups in different
     * rows query once; cleared at the end of execute.
     */
    private final BestCandidateCache bestCandidateCache = new BestCandidateCache();

    public AutoMappingTask(AutoMappingExecutorConfig config) {
        processId = config.getProcessId();
        activityId = config.getActivityId();
        data = config.getGridData();
        // These asserts throw IllegalArgumentException on a blank id or an empty grid before any
        // lookup runs.
        Assert.hasText(processId);
        Assert.hasText(activityId);
        Assert.notEmpty(data);
        override = config.isOverrideCurrentGridValues();
        dataChoosersWithSuspendedAutomappings = ensureNotNullCollection(config.getDataChoosersWithSuspendedAutomappings(), new HashSet<>());
        columnsToProcess = ensureNotNullCollection(config.getColumnsToProcess(), new HashSet<>());
        // Order matters: resolveMappedVariables reads declarations, which are keyed by the pack
        // and processDefId that resolveProcessInfo sets.
        resolveProcessInfo();
        resolveMappedVariables();
        resolveVariables(config.getActivityContext());
        log.debug("Override: {}", override);
        log.debug("Datachoosers with suspended automappings: {}", String.join(", ", dataChoosersWithSuspendedAutomappings));
        log.debug("Columns To Process: {}", columnsToProcess.isEmpty() ? "ALL" : String.join(",", columnsToProcess));
        log.debug("Mapped variables by datachoosers: {}", String.join(", ", mappedVariables.values()));
    }

    /**
     * Returns the fallback when the value is null, so later code can call contains and isEmpty
     * without null checks.
     */
    private <T> T ensureNotNullCollection(T collection, T emptyCollection) {
        if (collection == null) {
            return emptyCollection;
        } else {
            return collection;
        }
    }

    private void resolveProcessInfo() {
        // Both values are read in one Shark transaction; checked exceptions from the lookups are
        // wrapped in RuntimeException, so construction fails.
        TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) (sharkTransaction) -> {
            Exceptions.rethrow(() -> {
                processDefId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
                pack = XpdlPackageManager.getInstance().getPackageByProcessId(sharkTransaction, processId);
            }, RuntimeException::new);
        });
    }

    private void resolveMappedVariables() {
        // Only the keys of the first row are examined, so a column present only in later rows adds
        // no entries to the mapping graph.
        data.get(0).forEach((variableId, value) -> {
            if (shouldProcessColumn(variableId)) {
                resolveMappedVariablesByImportedData(variableId);
            }
        });
    }

    /**
     * Shared by the mapping graph, the merged variables and the row loop, so the same column
     * filter applies to all three.
     */
    private boolean shouldProcessColumn(String column) {
        return CollectionUtils.isEmpty(columnsToProcess) || columnsToProcess.contains(column);
    }

    /**
     * Blank column ids and columns without active automapping are skipped before any recursion
     * starts.
     */
    private void resolveMappedVariablesByImportedData(String variableId) {
        if (StringUtils.isNotBlank(variableId) && shouldInvokeAutomapping(variableId)) {
            resolveMappedVariables(variableId);
        }
    }

    /**
     * Depth-first walk: records each mapping target of the chooser and descends into targets that
     * are themselves automapping choosers, unless the chooser suspends children propagation. The
     * containsKey check stops a chooser whose mappings are already recorded from being walked
     * again.
     */
    private void resolveMappedVariables(String datachooserId) {
        if (!mappedVariables.containsKey(datachooserId)) {
            DataChooserDeclaration dataChooserDeclaration = getDeclaration(datachooserId);
            boolean suspendChildrenPropagation = dataChooserDeclaration.getAutoMapping().isSuspendChildrenPropagation();

            // Self mappings and blank targets are dropped, and so is a target that already maps
            // back to this chooser, which keeps two choosers that map to each other from recursing
            // forever. Example: if B's entry already holds A, then B is not added under A.
            dataChooserDeclaration.getMappings().values().stream()
                    .filter(mapping -> StringUtils.isNotBlank(mapping.getVariable()))
                    .filter(mapping -> !datachooserId.equals(mapping.getVariable()))
                    .filter(mapping -> !mappedVariables.get(mapping.getVariable()).contains(datachooserId))
                    .forEach(mapping -> {
                        mappedVariables.put(datachooserId, mapping.getVariable());
                        if (!suspendChildrenPropagation && shouldInvokeAutomapping(mapping.getVariable())) {
                            resolveMappedVariables(mapping.getVariable());
                        }
                    });
        }
    }

    private DataChooserDeclaration getDeclaration(String datachooserId) {
        return DataChooserDeclarationCache.get().get(pack, processDefId, datachooserId);
    }

    /**
     * A chooser in the suspended set is rejected before its declaration is read; otherwise
     * automapping needs a non-null config that is active.
     */
    private boolean shouldInvokeAutomapping(String variableId) {
        if (dataChoosersWithSuspendedAutomappings.contains(variableId)) {
            return false;
        }
        AutoMappingConfig autoMapping = DataChooserDeclarationCache.get().get(pack, processDefId, variableId).getAutoMapping();
        return autoMapping != null && autoMapping.isActive();
    }

    /**
     * Builds the variables map: the activity context overlaid with contextOverride, then for each
     * imported column either the imported value (override) or the current array joined with the
     * imported one. Only keys that the factory turned into variables are merged.
     */
    private void resolveVariables(Map<String, Object> contextOverride) {
        Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
        // Entries of contextOverride win over values read from the activity.
        activityContext.putAll(contextOverride);

        Map<String, Variable> activityContextMap = variableFactory.createVariables(processId, activityId, activityContext, contextOverride.isEmpty());
        // Each processed column becomes one string holding the values of all rows joined by ';'.
        Map<String, Object> dataContext = convertDataToContext();
        Map<String, Variable> dataContextMap = variableFactory.createVariables(processId, activityId, dataContext, false);

        Map<String, Object> mergedValues = new HashMap<>();
        dataContext.keySet().forEach(key -> {
            if (dataContextMap.containsKey(key)) {
                if (override) {
                    mergedValues.put(key, dataContextMap.get(key).getValue());
                } else {
                    Variable importedVariable = dataContextMap.get(key);
                    Variable variable = activityContextMap.get(key);
                    // Example without override: current array [x, y] and imported [a, b] give [x,
                    // y, a, b], so imported rows occupy the last indexes, which is the layout
                    // resolveTableIndex computes from.
                    if (shouldJoinValues(variable)) {
                        mergedValues.put(key, ArrayUtils.addAll((Object[]) variable.getValue(), (Object[]) importedVariable.getValue()));
                    } else {
                        mergedValues.put(key, importedVariable.getValue());
                    }
                }
            }
        });
        // Merged values are written into the activity variables, so variables ends up holding
        // activity state with the imports applied.
        mergedValues.forEach((variableId, value) -> activityContextMap.get(variableId).setValue(value));

        this.variables = activityContextMap;
    }

    /**
     * Joins only a non-empty array whose content is not a single blank element; an array [""] or
     * [null] counts as empty, so the import replaces it instead of being appended.
     */
    private boolean shouldJoinValues(Variable variable) {
        if (variable != null && variable.isArray()) {
            Object[] value = (Object[]) variable.getValue();
            if (value == null || value.length == 0) {
                return false;
            }
            return value.length != 1 || (value[0] != null && !StringUtils.isBlank(value[0].toString()));
        }
        return false;
    }

    /**
     * Example: three rows with column c valued 'A', null and 'B' give c -> 'A;;B', because each
     * value is normalised by resolveImportedValue first and null becomes an empty string.
     */
    private Map<String, Object> convertDataToContext() {
        Map<String, Object> dataContext = new HashMap<>();
        data.forEach(record -> {
            record.forEach((key, value) -> {
                if (shouldProcessColumn(key)) {
                    addToContext(dataContext, key, value);
                }
            });
        });
        return dataContext;
    }

    private void addToContext(Map<String, Object> dataContext, String key, Object value) {
        String sValue = resolveImportedValue(value);
        if (!dataContext.containsKey(key)) {
            dataContext.put(key, sValue);
        } else {
            dataContext.put(key, dataContext.get(key) + ";" + sValue);
        }
    }

    /**
     * Returns one result map per imported row, in input order. Columns that are targets of some
     * chooser are skipped here; their values come only from the results of choosers processed in
     * the same row.
     */
    public List<Map<String, Object>> execute() {
        List<Map<String, Object>> resultData = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            log.debug("Processing row number {}", i);
            Map<String, Object> resultRecord = new HashMap<>();
            Map<String, Object> record = data.get(i);
            log.debug("Original data for row {}: {}", i, record);
            for (String variableId : record.keySet()) {
                if (!mappedVariables.values().contains(variableId)) {
                    if (shouldProcessColumn(variableId)) {
                        log.debug("Processing variable [{}] from original data.", variableId);
                        // resolveTableIndex expects this column's variable to hold an array; the
                        // index is the table row this imported row lands on.
                        Integer index = resolveTableIndex(variables.get(variableId), i);
                        execute(variableId, record, resultRecord, index);
                    } else {
                        log.debug("Don't process [{}], because it is marked not to process.", variableId);
                        log.debug("Writing value [{}] to result", record.get(variableId));
                        // Unprocessed columns are copied as imported, without string conversion.
                        resultRecord.put(variableId, record.get(variableId));
                    }
                } else {
                    log.debug("Don't process [{}] now, because it will be set as mapping.", variableId);
                }
            }
            log.debug("Final data for row {}: {}", i, resultRecord);
            resultData.add(resultRecord);
        }
        // Cached candidates live only for this run of execute.
        bestCandidateCache.invalidateAll();
        return resultData;
    }

    /**
     * Writes the column's own value, then, for an automapping chooser, merges in what its lookup
     * mapped; mutates and returns resultRecord.
     */
    private Map<String, Object> execute(String variableId, Map<String, Object> importedRecord, Map<String, Object> resultRecord, Integer rowIndex) {
        resultRecord.put(variableId, resolveValueIfMapped(variableId, importedRecord.get(variableId)));

        if (shouldInvokeAutomapping(variableId)) {
            // The lookup uses the normalised string, e.g. a Double 12.0 from the sheet is searched
            // as '12'.
            String value = resolveImportedValue(importedRecord.get(variableId));
            resultRecord.putAll(getDataChooserMappingsResult(variableId, value, rowIndex, importedRecord));
        } else {
            log.debug("Variable [{}] is not a datachooser or has disabled autommappings. Skip.", variableId);
        }
        return resultRecord;
    }

    /**
     * Mapping targets reached through a parent chooser are stored as normalised strings; other
     * columns keep their raw imported type.
     */
    private Object resolveValueIfMapped(String variableId, Object value) {
        if (mappedVariables.values().contains(variableId)) {
            return resolveImportedValue(value);
        } else {
            return value;
        }
    }

    /**
     * Normalises cell values to text: null to '', Double via BigDecimal without trailing zeros
     * (2.50 to '2.5', 100.0 to '100'), Integer unchanged, Date as yyyy-MM-dd. Any other type, or a
     * conversion that throws and is logged, falls back to toString.
     */
    private String resolveImportedValue(Object value) {
        if (value == null) {
            return "";
        }
        try {
            if (value instanceof Double) {
                BigDecimal bigDecimal = new BigDecimal(value.toString());
                return bigDecimal.stripTrailingZeros().toPlainString();
            } else if (value instanceof Integer) {
                BigInteger bigInteger = new BigInteger(value.toString());
                return bigInteger.toString();
            } else if (value instanceof Date) {
                synchronized (dateFormatter) {
                    return dateFormatter.format((Date) value);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return value.toString();
    }

    /**
     * Resolves one chooser for one row and returns the values to write, keyed by variable id,
     * including those produced by child choosers reached through its mappings. Recursion stops at
     * choosers without active automapping and at mappings that point back to their parent.
     */
    private Map<String, Object> getDataChooserMappingsResult(String variableId, String variableValue, Integer rowIndex, Map<String, Object> importedRecord) {
        if (!shouldInvokeAutomapping(variableId)) {
            return new HashMap<>();
        }
        log.debug("Variable {} is a datachooser with automapping enabled. Searching for mappings.", variableId);
        DataChooserDeclaration dataChooserDeclaration = DataChooserDeclarationCache.get().get(pack, processDefId, variableId);
        dataChooserDeclaration.fromVariableSet(rowIndex);
        AutoMappingConfig autoMapping = dataChooserDeclaration.getAutoMapping();
        Map<String, Object> record = new HashMap<>();

        // A blank value skips the lookup; handleEmptyValue decides whether the mapped variables
        // are cleared too.
        if (StringUtils.isBlank(variableValue)) {
            record.putAll(handleEmptyValue(variableId, dataChooserDeclaration));
        } else {
            MappingDeclaration selfMapping = getSelfMappingDeclaration(variableId, dataChooserDeclaration);
            Map<String, String> bestCandidate;

            // Old-style declarations are queried through a class loaded by name; all others
            // through the component data chooser call.
            if (dataChooserDeclaration instanceof OldDataChooserDeclaration) {
                bestCandidate = findBestCandidateForOldDataChooser((OldDataChooserDeclaration) dataChooserDeclaration, selfMapping, variableId, variableValue);
            } else {
                bestCandidate = findBestCandidateForComponentDataChooser(dataChooserDeclaration, selfMapping, variableId, variableValue, rowIndex);
            }

            Map<String, Object> bestCandidateMappedToVariables = convertMappingsIdToVariablesId(bestCandidate, dataChooserDeclaration.getMappings());

            log.debug("Found best candidate [{}]", bestCandidateMappedToVariables);

            // Drops values for choosers that map into this one, so a child's lookup cannot
            // overwrite its parent's columns.
            bestCandidateMappedToVariables = removeParentDcFromResult(variableId, bestCandidateMappedToVariables);
            record.putAll(bestCandidateMappedToVariables);
        }
        // Variables are updated before children run, so criteria built for a child read the
        // parent's just-mapped values.
        updateVariablesWithMappedValues(record, rowIndex);

        // Children are processed when nothing was mapped, when this chooser's own value came out
        // blank, or when propagation is not suspended. Example: with suspendChildrenPropagation
        // true and a candidate giving a non-blank own value, the children keep the values just
        // mapped.
        if (MapUtils.isEmpty(record) || StringUtils.isBlank((String) record.get(variableId)) || !autoMapping.isSuspendChildrenPropagation()) {
            log.debug("Processing mappings of datachooser [{}]", variableId);
            dataChooserDeclaration.getMappings()
                    .values()
                    .stream()
                    .filter(mapping -> !variableId.equals(mapping.getVariable()))
                    .filter(mapping -> !mappedVariables.get(mapping.getVariable()).contains(variableId))
                    .forEach(mapping -> {
                        // With a non-blank own value each child chooser is resolved from the value
                        // just mapped into it; otherwise the child falls back to its imported cell
                        // through execute. A child without active automapping returns an empty map
                        // from the recursive call.
                        if (!MapUtils.isEmpty(record) && !StringUtils.isBlank((String) record.get(variableId))) {
                            record.putAll(getDataChooserMappingsResult(mapping.getVariable(), (String) record.get(mapping.getVariable()), rowIndex, importedRecord));
                        } else {
                            record.putAll(execute(mapping.getVariable(), importedRecord, record, rowIndex));
                        }
                        // Re-synced after every child so the next child's criteria see its
                        // siblings' results.
                        updateVariablesWithMappedValues(record, rowIndex);
                    });
        } else {
            log.debug("Skip processing mappings of datachooser [{}]", variableId);
        }
        return record;
    }

    /**
     * Each entry is applied on its own; a value that fails conversion is logged and the rest still
     * apply.
     */
    private void updateVariablesWithMappedValues(Map<String, Object> record, Integer importedDataIndex) {
        record.forEach((variableId, value) -> {
            try {
                updateVariableWithMappedValue(variableId, value, importedDataIndex);
            } catch (Exception e) {
                log.error("Could not set mapped value {} to variable {}", value, variableId);
                log.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Variables not in the activity are ignored. For arrays, the slot at index is written after
     * the array is grown to hold it, and the value is converted to the element type from its
     * normalised string.
     */
    private void updateVariableWithMappedValue(String variableId, Object value, Integer index) {
        Variable variable = variables.get(variableId);
        if (variable != null) {
            String convertedValue = resolveImportedValue(value);
            if (variable.isArray()) {
                ensureVariableValueProperLength(variable, index + 1);
                Type<?> elementType = ((ArrayType) variable.getType()).getElementType();
                Object[] variableValue = (Object[]) variable.getValue();
                variableValue[index] = elementType.convert(convertedValue);
                variable.setValue(variableValue);
            } else {
                variable.setValue(variable.getType().convert(convertedValue));
            }
        }
    }

    private void ensureVariableValueProperLength(Variable variable, int length) {
        Object[] values = getVariableValueWithProperLength(variable, length);
        variable.setValue(values);
    }

    /**
     * Returns the current array when it already has length slots. Otherwise, with override the
     * array grows to exactly length; without override it grows by the number of imported rows.
     * Example: current length 3, 2 rows and length 4 needed give a new array of 5, with slots 3
     * and 4 set to the element type's default.
     */
    private <T> T[] getVariableValueWithProperLength(Variable variable, int length) {
        T[] value = (T[]) variable.getValue();
        if (length > value.length) {
            if (!override) {
                length = value.length + data.size();
            }
            Type<T> elementType = ((ArrayType) variable.getType()).getElementType();
            T[] values = (T[]) Array.newInstance(elementType.javaType(), length);
            for (int i = 0; i < length; i++) {
                values[i] = value.length > i ? value[i] : (T) elementType.defaultValue();
            }
            return values;
        }
        return value;
    }

    /**
     * With override, imported row i is table row i; otherwise imported rows sit at the tail.
     * Example: array length 5 and 2 imported rows put row 0 at index 3 and row 1 at index 4.
     */
    private Integer resolveTableIndex(Variable variable, Integer importedDataIndex) {
        Integer variableValuelength = ((Object[]) variable.getValue()).length;
        return override ? importedDataIndex : variableValuelength - data.size() + importedDataIndex;
    }

    /**
     * With clearMapped, every mapping target, the chooser's own variable included, is set to '';
     * otherwise only the chooser's own variable is.
     */
    private Map<String, Object> handleEmptyValue(String variableId, DataChooserDeclaration dataChooserDeclaration) {
        Map<String, Object> record = new HashMap<>();
        if (dataChooserDeclaration.getAutoMapping().isClearMapped()) {
            log.debug("Value to process is empty and clearMapped property is set to true, so all mappings will be cleared.");
            dataChooserDeclaration.getMappings().values().forEach(mapping -> record.put(mapping.getVariable(), ""));
        } else {
            log.debug("Value to process is empty and clearMapped property is set to false, so mappings won't be cleared.");
            record.put(variableId, "");
        }
        return record;
    }

    /**
     * Checks the per-task cache first, keyed by chooser, criteria and custom keys. On a miss it
     * invokes getDataChooserResult on the declared class with 0, 20, the self mapping id, 'ASC',
     * the criteria and the custom keys, stores the rows in DataChooserCache for this activity,
     * ranks them and caches the result, which may be an empty map.
     */
    private Map<String, String> findBestCandidateForOldDataChooser(OldDataChooserDeclaration declaration, MappingDeclaration selfMapping, String variableId, String variableValue) {
        Map<String, String> criteria = resolveCriteria(declaration.getCriteria(), variableValue, declaration.getRowNumber());
        Map<String, String> bestCandidate = bestCandidateCache.get(variableId, criteria, declaration.getCustomKeys());
        if (bestCandidate == null) {
            PlusClassLoader classLoader = new PlusClassLoader();
            List<Map<String, String>> data = (List<Map<String, String>>) classLoader.executeClassMethod(
                    declaration.getClassName(),
                    "getDataChooserResult",
                    new Object[]{0, 20, selfMapping.getId(), "ASC", criteria, declaration.getCustomKeys()},
                    new Class[]{int.class, int.class, String.class, String.class, Map.class, Map.class}
            );
            DataChooserCache.get().put(variableId, activityId, criteria, declaration.getCustomKeys(), data);
            bestCandidate = findBestCandidate(data, declaration.getAutoMapping(), selfMapping, variableValue);
            bestCandidateCache.put(variableId, criteria, declaration.getCustomKeys(), bestCandidate);
        }
        return bestCandidate;
    }

    /**
     * Builds the criteria passed to the lookup: the searched value under the query parameter key,
     * the row index as text ('' when null) and one entry per criteria variable. A name prefixed
     * with '#' reads the whole variable and is stored without the '#'; otherwise an array variable
     * contributes only its element at rowIndex, or '' when that slot is out of range or null.
     */
    private Map<String, String> resolveCriteria(List<String> criteriaVariables, String variableValue, Integer rowIndex) {
        Map<String, String> criteria = new HashMap<>();
        criteria.put("GetDataChooserContentServlet_parameter_query", variableValue);
        criteria.put("rowIndexInTable", rowIndex != null ? rowIndex.toString() : "");

        criteriaVariables.forEach(variableId -> {
            if (StringUtils.isNotBlank(variableId)) {
                String sValue = "";
                boolean wholeColumn = variableId.startsWith("#");
                if (wholeColumn) {
                    variableId = variableId.substring(1);
                }
                Variable variable = variables.get(variableId);
                if (variable != null && variable.getValue() != null) {
                    // Example: criteria 'qty' over [5, 7] at row 1 gives qty -> '7', while '#qty'
                    // stores getValueAsBasicType of the whole variable under 'qty'.
                    if (variable.isArray() && !wholeColumn) {
                        Object[] value = (Object[]) variable.getValue();
                        if (value.length >= (rowIndex + 1) && value[rowIndex] != null) {
                            sValue = value[rowIndex].toString();
                        }
                    } else {
                        sValue = variable.getValueAsBasicType().toString();
                    }
                }
                criteria.put(variableId, sValue);
            }
        });
        return criteria;
    }

    /**
     * Criteria variables come from DataChooserCache per package id and internal version; here the
     * per-task cache is keyed by chooser and resolved criteria only. On a miss the chooser is
     * called with a query sorted by the self mapping id, together with the current variables.
     */
    private Map<String, String> findBestCandidateForComponentDataChooser(DataChooserDeclaration declaration, MappingDeclaration selfMapping, String variableId, String variableValue, Integer rowIndex) {
        List<String> criteriaVariables = DataChooserCache.get().getDataChooserCriteria(variableId, pack.getId(), pack.getInternalVersion(), processDefId, declaration);
        Map<String, String> criteria = resolveCriteria(criteriaVariables, variableValue, rowIndex);
        Map<String, String> bestCandidate = bestCandidateCache.get(variableId, criteria);
        if (bestCandidate == null) {
            ComponentQueryData queryData = buildComponentQueryData(variableValue, selfMapping, rowIndex);
            DataChooserResult result = dataChooserCaller.call(variableId, processId, activityId, declaration, queryData, variables);
            bestCandidate = findBestCandidate(result.getData(), declaration.getAutoMapping(), selfMapping, variableValue);
            bestCandidateCache.put(variableId, criteria, bestCandidate);
        }
        return bestCandidate;
    }

    /**
     * Picks one row whose self-mapping column best matches the searched value. No rows gives an
     * empty map, and a single row is returned as is without checks. With filterValue set, rows
     * whose value does not contain the search text, ignoring case, are dropped. The rest are
     * ranked: exact, exact ignoring case, prefix, prefix ignoring case, then others, keeping
     * source order within a rank.
     */
    private Map<String, String> findBestCandidate(List<Map<String, String>> data, AutoMappingConfig autoMapping, MappingDeclaration selfMapping, String dataChooserValue) {
        if (CollectionUtils.isEmpty(data)) {
            return new HashMap<>();
        }
        if (data.size() == 1) {
            return data.get(0);
        }

        List<Map<String, String>> exactCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> exactNotCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> leftCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> leftNotCaseSensitiveCandidates = new ArrayList<>();
        List<Map<String, String>> otherCandidates = new ArrayList<>();

        String dataChooserValueLC = dataChooserValue.toLowerCase();

        data.forEach(record -> {
            String value = StringUtils.defaultString(record.get(selfMapping.getId()));

            if (!autoMapping.isFilterValue() || (autoMapping.isFilterValue() && StringUtils.containsIgnoreCase(value, dataChooserValue))) {
                if (value.equals(dataChooserValue)) {
                    exactCaseSensitiveCandidates.add(record);
                } else {
                    String valueLC = value.toLowerCase();
                    if (valueLC.equals(dataChooserValueLC)) {
                        exactNotCaseSensitiveCandidates.add(record);
                    } else if (value.startsWith(dataChooserValue)) {
                        leftCaseSensitiveCandidates.add(record);
                    } else if (valueLC.startsWith(dataChooserValueLC)) {
                        leftNotCaseSensitiveCandidates.add(record);
                    } else {
                        otherCandidates.add(record);
                    }
                }
            }
        });

        // A single case-sensitive exact match wins even when onlyUnique is set.
        if (exactCaseSensitiveCandidates.size() == 1) {
            return exactCaseSensitiveCandidates.get(0);
        }

        List<Map<String, String>> orderedCandidates = new ArrayList<>();
        orderedCandidates.addAll(exactCaseSensitiveCandidates);
        orderedCandidates.addAll(exactNotCaseSensitiveCandidates);
        orderedCandidates.addAll(leftCaseSensitiveCandidates);
        orderedCandidates.addAll(leftNotCaseSensitiveCandidates);
        orderedCandidates.addAll(otherCandidates);

        // With onlyUnique, more than one surviving candidate yields an empty map. Example:
        // searching 'abc' over 'Abc' and 'ABC' with onlyUnique gives none; without it 'Abc' wins
        // as the first exact match ignoring case.
        return orderedCandidates.size() > 0 && (orderedCandidates.size() == 1 || !autoMapping.isOnlyUnique()) ? orderedCandidates.get(0) : new HashMap<>();
    }

    /**
     * Candidate keys are mapping ids; keys with no mapping declaration are dropped and the rest
     * are renamed to their target variable.
     */
    private Map<String, Object> convertMappingsIdToVariablesId(Map<String, String> record, Map<String, MappingDeclaration> mappings) {
        Map<String, Object> convertedRecord = new HashMap<>();
        record.forEach((mappingId, value) -> {
            MappingDeclaration mapping = mappings.get(mappingId);
            if (mapping != null) {
                convertedRecord.put(mapping.getVariable(), value);
            }
        });
        return convertedRecord;
    }

    /**
     * Keeps only entries whose variable is not a chooser that maps to datachooserId.
     */
    private Map<String, Object> removeParentDcFromResult(String datachooserId, Map<String, Object> data) {
        return data.entrySet()
                .stream()
                .filter(entry -> !mappedVariables.get(entry.getKey()).contains(datachooserId))
                .collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
    }

    /**
     * The declaration must have a mapping that writes back to the chooser's own variable;
     * otherwise Optional.get throws NoSuchElementException.
     */
    private MappingDeclaration getSelfMappingDeclaration(String variableId, DataChooserDeclaration dataChooserDeclaration) {
        return dataChooserDeclaration.getMappings().values().stream().filter(mapping -> variableId.equals(mapping.getVariable())).findFirst().get();
    }

    /**
     * Uses a Sorter on the self mapping id with 0 and 20, the same two numbers the old-style call
     * passes, plus the searched value and row index.
     */
    private ComponentQueryData buildComponentQueryData(String variableValue, MappingDeclaration mappingDeclaration, Integer rowIndex) {
        Pagination pagination = Pagination.create(new Sorter(mappingDeclaration.getId()), 0, 20);
        return new ComponentQueryData(pagination, variableValue, rowIndex);
    }

    /**
     * Returns a new set of every variable filled by some chooser's mappings; changing it does not
     * affect the task.
     */
    public Set<String> getMappedVariables() {
        return new HashSet<>(mappedVariables.values());
    }

}
