/*
 * Turns Elasticsearch hits for processes or activities into AdvanceSearchResult rows for the
 * advanced search screen or export. convert first flattens each hit into a map keyed by column
 * names such as procid, taskState or a variable id, using the convert…ToJDBCResultSet helpers,
 * which merge process details, activity details and variable values. It then walks those maps and
 * formats every active column by its type. Unless exporting, it also builds HTML links and action
 * objects for each row. Task performer columns load delegations from the database through
 * Hibernate, in chunks sized to the database's IN-clause limit. Package lookups and removal rights
 * are cached in local maps for the length of one call.
 */
package com.valdador.pwfl.search.elastic;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.Authorization;
import com.talrarex.util.NotificationsFreeDaysHelper;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityDetails;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activitydeadline.model.ActivityDeadline;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.view.action.AbortActivityAction;
import com.valdador.pwfl.workflow.view.action.AbortProcessAction;
import com.valdador.pwfl.workflow.view.action.DeleteProcessAction;
import com.valdador.pwfl.workflow.view.action.OpenActivityAction;
import com.valdador.pwfl.workflow.view.action.ResumeActivityAction;
import com.valdador.pwfl.workflow.view.action.ShowActivityDetailsAction;
import com.valdador.pwfl.workflow.view.action.ShowProcessHistoryAction;
import com.valdador.pwfl.workflow.view.action.SuspendActivityAction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class ElasticResultToAdvanceSearchResultConverter {

	private static final Logger log = LoggerFactory.getLogger(ElasticResultToAdvanceSearchResultConverter.class);
	/**
	 * Marker compared with the values of hmExTypeVariables; a column whose extended type equals it
	 * holds user logins, and convert replaces each login with the user's full name.
	 */
	private static final String USERNAME = "USERNAME";

	/**
	 * Resolves stored user ids to usernames for the initiator and performer columns.
	 */
	@Autowired
	private UserIdCache userIdCache;
	/**
	 * Formats numeric variable values using the workflow data field definition of the process.
	 */
	@Autowired
	private DisplayValueBuilder displayValueBuilder;

	/**
	 * Rows come out in the same order as the hits. All row maps are built before formatting
	 * starts, because a taskUser column looks up delegations across the whole resultList, not only
	 * the current row. Each active column of alVariableList becomes one AdvanceVariable. Link HTML
	 * and actions are added only when isExport is false.
	 */
	public List<AdvanceSearchResult> convert(ElasticResultConverterParameters elasticResultConverterParameters) {
		// Only variables marked to show a column are kept, keyed by variable id, with the subtype
		// if it is non-blank and the type otherwise; for example type FLOAT with subtype AMOUNT
		// gives "AMOUNT". Collectors.toMap throws IllegalStateException if two entries share an
		// id.
		Map<String, String> searchedVariables = elasticResultConverterParameters.getSearchFormModelDto()
				.getProcessVariablesSearchModel()
				.getVariables()
				.stream()
				.filter(variable -> variable.getValue()
						.getExtraValueSearchModel()
						.isShowColumn()
				)
				.collect(Collectors.toMap(
						VariableSearchModelDto::getId,
						variable -> {
							ValueSearchModelDto value = variable.getValue();
							return StringUtils.isNotBlank(value.getSubType()) ? value.getSubType() : value.getType();
						}
				));
		List<Map<String, Object>> resultList = new ArrayList<>();
		// Locale comes from Spring's LocaleContextHolder for the current thread; its language code
		// is used to pick the localized name and description from the indexed details.
		Locale locale = LocaleContextHolder.getLocale();
		String language = locale.getLanguage();
		// The activity-search flag picks which hit list is flattened; each hit yields exactly one
		// row map.
		if (elasticResultConverterParameters.getElasticAdvanceProcessSearchResults().isActivitySearch()) {
			for (ActivityModel activityModel : elasticResultConverterParameters.getElasticAdvanceProcessSearchResults()
					.getActivityDetails()) {
				resultList.add(convertESActivityResultsToJDBCResultSet(activityModel,
						elasticResultConverterParameters.getSearchFormModelDto(), language, searchedVariables,
						elasticResultConverterParameters.getSorters()));
			}
		} else {
			for (ProcessModel processModel : elasticResultConverterParameters.getElasticAdvanceProcessSearchResults()
					.getProcessDetails()) {
				resultList.add(convertESProcessResultsToJDBCResultSet(processModel,
						elasticResultConverterParameters.getSearchFormModelDto(), language, searchedVariables,
						elasticResultConverterParameters.getSorters()));
			}
		}

		// dane wykorzystywane do budowania linkow
		String textViewId =
				elasticResultConverterParameters.getViewId() != null ? String.valueOf(elasticResultConverterParameters.getViewId()) : "";

		// bAdmin holds only when checkRight on "System" returns 0; it gates the abort and suspend
		// links for task rows.
		boolean bAdmin = Authorization.checkRight("System",
				elasticResultConverterParameters.getUserRights(),
				elasticResultConverterParameters.getUserGroupRights()) == 0;

		// Translates the link labels and the confirmation texts that are built into the HTML
		// below.
		I18N oMessage = new I18N(locale);

		ArrayList<AdvanceSearchResult> alResult = new ArrayList<AdvanceSearchResult>();

		// Basic Jsoup whitelist used to strip disallowed HTML from string values shown on screen.
		Whitelist whitelist = Whitelist.basic();
		// One formatter serves every start and finish timestamp in this call; it is local, so it
		// is not shared across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Translates process names, descriptions and task names from XPDL keys.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());


		// Caches the removal-right check per process definition id, so each definition is checked
		// once per call.
		HashMap<String, Integer> processRemovalRights = new HashMap<String, Integer>();
		// Remembers the package id and internal version per process definition id, so later rows
		// of the same definition fetch the package by id and version instead of searching by
		// definition id.
		Map<String, Map<String, String>> packageWithVersionByProcess = new HashMap<>();

		// zwraca aktualnie zalogowanego uzytkownika
		String sUserName = SessionUtils.getLoggedUserName();

		// flaga jest prawdziwa, jesli wyniki dotycza zadan - false oznacza wyszukiwanie procesow
		boolean bTaskTableUse = !elasticResultConverterParameters.getElasticAdvanceProcessSearchResults()
				.getActivityDetails()
				.isEmpty();

		// Extended types per column name; only the USERNAME marker is checked here.
		HashMap<String, String> hmExTypeVariables = elasticResultConverterParameters.getHmExTypeVariables();

		for (Map<String, Object> resultRow : resultList) {
			AdvanceSearchResult advanceSearchResult = new AdvanceSearchResult();
			// procid and procDefId are put by getProcessDetailsRows for every row, whatever
			// columns are shown.
			String procid = (String) resultRow.get("procid");
			String procDefId = (String) resultRow.get("procDefId");
			String activityid = "";
			String activityDefId = "";

			// Fallback chain for the row state: taskStateSelect, then procStateSelect, then "". A
			// process row with the state column shown gets the procStateSelect text. A
			// taskStateSelect column processed later overwrites this with its raw display value.
			String sProcessTaskState = (String) resultRow.get("taskStateSelect");
			if (sProcessTaskState == null) {
				sProcessTaskState = (String) resultRow.get("procStateSelect");
			}
			if (sProcessTaskState == null) {
				sProcessTaskState = "";
			}

			advanceSearchResult.setProcessId(procid);
			advanceSearchResult.setProcessDefinitionId(procDefId);

			// Activity ids exist only in activity rows; process rows keep them empty.
			if (bTaskTableUse) { // informacje zwiazane z zadaniem
				activityid = (String) resultRow.get("activityid");
				advanceSearchResult.setActivityId(activityid);
				activityDefId = (String) resultRow.get("activitydefinitionid");
				advanceSearchResult.setActivityDefinitionId(activityDefId);
			}

			advanceSearchResult.setUserName(sUserName);

			org.enhydra.shark.xpdl.elements.Package pack;
			// The first row of a definition fills the cache through
			// getPackageByProcessDefinitionId; later rows of that definition take the cached
			// branch.
			if (packageWithVersionByProcess.containsKey(procDefId)) {
				Map<String, String> packageInfo = packageWithVersionByProcess.get(procDefId);
				pack = XpdlPackageManager.getInstance().getPackage(packageInfo.get("packageId"),
						packageInfo.get("packageVersion"));
			} else {
				pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procDefId);
				packageWithVersionByProcess.put(procDefId, ImmutableMap.of("packageId", pack.getId(), "packageVersion",
						pack.getInternalVersion()));
			}
			// The process definition is needed to look up data fields when Double, AMOUNT and
			// FLOAT values are formatted.
			WorkflowProcess wfProcess = pack.getWorkflowProcess(procDefId);

			// w zaleznosci od tego, co uzytkownik wybral jako potrzebne kolumny wyniku
			for (int i = 0; i < elasticResultConverterParameters.getAlVariableList().size(); i++) {
				// Stays null for inactive columns and for columns whose formatting threw, so
				// nothing is added for them.
				AdvanceSearchResult.AdvanceVariable variable = null;

				AdvanceVariableForm var = elasticResultConverterParameters.getAlVariableList()
						.get(i);

				// A column counts as active only when its flag equals "on", ignoring case.
				if (var.getActive() != null && var.getActive().compareToIgnoreCase("on") == 0) {

					String sName = var.getName();
					String displayValue = "";

					// The subtype wins over the raw type. DATE, AMOUNT, FLOAT and INTEGER subtypes
					// map to date, float, float and integer, and any other subtype leaves "text".
					// Without a subtype, raw types INTEGER, FLOAT, DATE, DATETIME and BOOLEAN map
					// to their lowercase names, so a raw "DATETIME" gives "datetime".
					String sType = "text";// domyslnie jest tekst
					String sSubType = elasticResultConverterParameters.getHmSubTypeVariables().get(sName);

					if (StringUtils.isNotEmpty(sSubType)) {
						if (sSubType.equalsIgnoreCase("DATE")) {
							sType = "date";
						} else if (sSubType.equalsIgnoreCase("AMOUNT") || sSubType.equalsIgnoreCase("FLOAT")) {
							sType = "float";
						} else if (sSubType.equalsIgnoreCase("INTEGER")) {
							sType = "integer";
						}
					} else {
						String sRawType = elasticResultConverterParameters.getHmTypeVariables().get(sName);
						if (StringUtils.isNotEmpty(sRawType)) {

							if (sRawType.equalsIgnoreCase("INTEGER")) {
								sType = "integer";
							}
							if (sRawType.equalsIgnoreCase("FLOAT")) {
								sType = "float";
							} else if (sRawType.equalsIgnoreCase("DATE")) {
								sType = "date";
							} else if (sRawType.equalsIgnoreCase("DATETIME")) {
								sType = "datetime";
							} else if (sRawType.equalsIgnoreCase("BOOLEAN")) {
								sType = "boolean";
							}
						}
					}

					Object value;
					try {
						// A column missing from the row map gives null, so sValue becomes "".
						value = resultRow.get(sName);
						// Strings shown on screen are reduced to the basic whitelist; export keeps
						// the raw text.
						if (value instanceof String && !elasticResultConverterParameters.isExport()) {
							value = Jsoup.clean(String.valueOf(value), whitelist);
						}

						String sValue = value != null ? String.valueOf(value) : "";

						// wartosci typu Long: przekroczenie terminu oraz daty procesu/zadania
						if (value instanceof Long) {
							// Deadline columns hold milliseconds past the deadline, so a positive
							// value means overdue. When the state number exceeds 1000005, the
							// reference time becomes the finish timestamp and the _close value is
							// used if the row has one.
							if (sName.compareTo("taskDeadline") == 0 || sName.compareTo("processDeadline") == 0) { // przekroczenie terminu realizacji
								long currentTime = (new Date()).getTime();
								Long state = sName.equals("processDeadline") ? (Long) resultRow.get("deadlineprocstate") :
										(Long) resultRow.get("deadlinetaskstate");
								if (state > 1000005L) {
									currentTime = sName.equals("processDeadline") ? (Long) resultRow.get("procFinish") :
											(Long) resultRow.get("taskFinish");
									if (resultRow.containsKey(sName + "_close")) {
										value = resultRow.get(sName + "_close");
									}
								}
								// Switching to float lets the range check below run before any day
								// arithmetic.
								float fMillis = ((Long) value).floatValue();

								// chronimy sie przed overflow - sprawdzamy czy
								// jest sens liczyc ten parametr...
								// TODO: pytanie czy powinna byc jakas forma logowania?
								if (fMillis < -4E12 || fMillis > 4E12) {
									// Values outside ±4E12 ms are shown as "brak", while sValue
									// keeps the raw long text.
									displayValue = "brak";
								} else {
									sValue = String.valueOf(fMillis);
									// Days are rounded to two decimals; for example 129600000 ms
									// gives 1.5.
									float fDays = fMillis / 1000.0f / 3600.0f / 24.0f;
									fDays = ((float) Math.round(fDays * 100) / 100.0f);
									// Subtracting the overdue milliseconds from the reference time
									// gives the deadline timestamp itself.
									float grossDeadlinePeriod = currentTime - fMillis;
									long freeDaysInDeadlinePeriod = 0;

									// Before the deadline (negative days), floor of the days is
									// added to the helper's count for the period from the
									// reference time to the deadline. When overdue, the helper's
									// count with the bounds swapped is subtracted from the ceiling
									// of the days. For example, 1.5 days and a helper result of 1
									// give 2 − 1 = 1.
									if (fDays < 0) {
										long freeDaysForCurrentTime = NotificationsFreeDaysHelper.getWorkingDays(currentTime,
												(long) grossDeadlinePeriod);
										freeDaysInDeadlinePeriod = (long) Math.floor(fDays) + freeDaysForCurrentTime;
									} else {
										long freeDaysForDeadlineTime = NotificationsFreeDaysHelper.getWorkingDays((long) grossDeadlinePeriod,
												currentTime);
										freeDaysInDeadlinePeriod = (long) Math.ceil(fDays) - freeDaysForDeadlineTime;
									}

									// liczba dni przekroczenia bez dni wolnych
									float fWorkingDays = (fMillis - 86400000L * freeDaysInDeadlinePeriod) / 1000.0f / 3600.0f / 24.0f;
									// With 129600000 ms and 1 as the freeDaysInDeadlinePeriod
									// value, this gives (129600000 − 86400000) / 86400000 = 0.5,
									// so the display becomes "1.5 (0.5)".
									fWorkingDays = ((float) Math.round(fWorkingDays * 100) / 100.0f);
									displayValue = String.valueOf(fDays) + " (" + String.valueOf(fWorkingDays) + ")";
								}
							} else if (sName.compareTo("procStart") == 0 || sName.compareTo("procFinish") == 0 ||
									sName.compareTo("taskStart") == 0 || sName.compareTo("taskFinish") == 0) {
								// The default "closed" means start columns are always formatted as
								// dates; only the finish columns look up a state.
								String sState = "closed";

								// sProcessTaskState is already non-null here, so the row state (or
								// a taskStateSelect value handled earlier in this row) decides
								// whether a finish date is shown.
								if (sName.compareToIgnoreCase("taskFinish") == 0) {
									if (sProcessTaskState != null) {
										sState = sProcessTaskState;
									} else {
										Object state = resultRow.get("taskState");
										if (state != null) {
											sState = state.toString();
										}
									}
								} else if (sName.compareToIgnoreCase("procFinish") == 0) {
									// procFinish uses the state text when the state column was
									// shown, and otherwise the numeric deadlineprocstate.
									Object state = resultRow.get("procTempState");
									if (state == null) {
										state = resultRow.get("deadlineprocstate");
									}
									if (state != null) {
										sState = state.toString();
									}
								}

								// A numeric state below 1000006 shows "n/a" and clears sValue. A
								// non-numeric state that starts with "open", such as
								// "open.running", hits the catch and does the same. Anything else,
								// such as "closed.completed", is formatted as a date.
								boolean bNoDate = false;
								try {
									long lState = (new Long(sState)).longValue();
									if (lState < 1000006L) {
										displayValue = "n/a";
										sValue = null;
										bNoDate = true;
									}
								} catch (Exception ignored) {
									if (sState.startsWith("open")) {
										displayValue = "n/a";
										sValue = null;
										bNoDate = true;
									}
								}

								if (!bNoDate) {
									displayValue = sdf.format(new Date((Long) value));
								}
							} else {
								// Other Long columns are shown as plain numbers.
								displayValue = ((Long) value).toString();
							}
						} else if (value instanceof Double || "AMOUNT".equals(
								elasticResultConverterParameters.getHmSubTypeVariables().get(sName)) || "FLOAT".equals(
								elasticResultConverterParameters.getHmSubTypeVariables().get(sName))) {
							// Null becomes "" so the split below still runs. Each ";" part is
							// parsed by getValueToFormat and formatted against the data field, so
							// "1 234,5;7" yields the formatted 1234.5 and 7.0, joined again with
							// ";".
							value = value != null ? value : "";
							displayValue = Arrays.stream(value.toString().split(";"))
									.map(partialResult -> displayValueBuilder.buildDisplayValue(wfProcess.getDataField(sName),
											getValueToFormat(partialResult)))
									.collect(Collectors.joining(";"));
						} else if ("BOOLEAN".equalsIgnoreCase(sType)) {
							// Booleans are stored as the database's text for true, so sValue is
							// compared with it and the matching yes or no message is chosen.
							displayValue = NativeDatabase.getImplementation()
									.getBooleanValue(Boolean.TRUE)
									.equals(sValue) ? MessageHelper.getMessage("Tak") : MessageHelper.getMessage("Nie");
						} else if (value instanceof String) {
							// A value of any other type that matched no branch above leaves
							// displayValue as "".
							displayValue = (String) value;
						}

						// w zaleznosci od tego, jakie wyniki zostaly wybrane,
						// pobierz informacje o nich i zapisz
						if (displayValue == null) {
							displayValue = "";
						} else {
							// dodatkowe tlumaczenia dla niektorych informacji o
							// procesie/zadaniu na podstawie XPDL'a
							if (sName.compareToIgnoreCase("procStateSelect") == 0) // -- status procesu --
							{
								// ustawienie statusu procesu / zadania
								displayValue = LanguageUtils.changeStateName(displayValue, true);
							} else if (sName.compareToIgnoreCase("taskStateSelect") == 0) // -- status zadania --
							{
								// The raw state is saved before translation, so a taskFinish
								// column that comes after this column in the same row sees the
								// untranslated state.
								sProcessTaskState = displayValue;
								displayValue = LanguageUtils.changeStateName(displayValue, false);
							} else if (sName.compareToIgnoreCase("processType") == 0) {
								// The processType value is a process definition id, so it is
								// replaced by the translated process name from its package.
								String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(displayValue);
								displayValue = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());
							} else if (sName.compareToIgnoreCase("procName") == 0) // -- nazwa procesu --
							{
								// czy istnieje zdefiniowana maska nazwy procesu?
								// jesli tak, to zamien "process_name_mask" na nazwe
								// procesu
								if (displayValue.contains("process_name_mask")) {
									// A name containing the placeholder has it replaced by the
									// translated name mask of the process definition.
									String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
									String mainPart = xpdl.getString(XpdlKey.forPackage(packageId)
											.forProcess(procDefId)
											.forProcessNameMask()
											.getKey());
									displayValue = displayValue.replace("process_name_mask", mainPart);
								}
							} else if (sName.compareToIgnoreCase("procDescr") == 0) // -- opis procesu --
							{
								// The indexed description is replaced entirely by the XPDL
								// description of the definition.
								String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
								displayValue = xpdl.getString(
										XpdlKey.forPackage(packageId).forProcess(procDefId).getKeyDesc());
							} else if (sName.compareToIgnoreCase("taskName") == 0) // -- nazwa zadania --
							{
								// The task name is resolved from XPDL by package, process
								// definition and activity definition.
								String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
								displayValue = xpdl.getString(XpdlKey.forPackage(packageId)
										.forProcess(procDefId)
										.forActivity(activityDefId)
										.getKey());
							} else if (sName.compareToIgnoreCase("taskUser") == 0) {
								// Delegations are loaded for the activities and performers of all
								// rows, grouped by activity and then by delegated user; this row's
								// group is picked by its activityid.
								Map<String, Map<String, List<DelegatedActivity>>> delegationActivities =
										wrapDelegationActivities(getDelegations(resultList));

								displayValue = getDisplayValueForTaskUsers(sValue,
										delegationActivities.get((String) resultRow.get("activityid")));
								// Changes the column header of the form entry itself; the variable
								// copies it a few steps later.
								var.setViewname(MessageHelper.getMessage("Wykonawca"));
							}

						}

						// Starts from sValue rather than displayValue, so earlier formatting is
						// replaced; each ";" part is mapped to a full name, and unknown logins
						// stay as they are.
						if (USERNAME.equals(hmExTypeVariables.get(sName))) {
							displayValue = Arrays.asList(sValue.split(";"))
									.stream()
									.map(partialValue -> mapVariableToUserFullName(partialValue))
									.collect(Collectors.joining(";"));
						}


						if (elasticResultConverterParameters.getDisplayedInOneRowTableVariables().contains(sName) &&
								!elasticResultConverterParameters.isExport()) {

							// The -1 limit keeps trailing empty parts. Blank parts become " ", so
							// each still takes a line and later turns into &nbsp;. Example: "a;;b"
							// becomes "a<br>&nbsp;<br>b".
							List<String> partialValues = Arrays.asList(displayValue.split(";", -1))
									.stream()
									.map(partialValue -> StringUtils.isBlank(partialValue) ? " " : partialValue)
									.collect(Collectors.toList());

							// With more than 10 parts only the first 10 are shown, followed by a
							// note; for 12 parts, ten lines then "<br>...<br><i>" plus the message
							// built with 10 and 12.
							int resultsLimit = partialValues.size();
							String message = "";
							if (partialValues.size() > 10) {
								resultsLimit = 10;
								message = "<br>...<br><i>"
										+
										MessageHelper.getMessage("Za_duzo_wynikow_w_jednym_wierszu", new Object[]{resultsLimit,
												partialValues.size()}) + "</i>";
							}

							// Every whitespace run becomes &nbsp;, including spaces inside a
							// value, so each part stays on one line.
							displayValue = partialValues.stream()
									.limit(resultsLimit)
									.collect(Collectors.joining("<br>"))
									.replaceAll("\\s+", "&nbsp;")
									+ message;
						}

						// AdvanceVariable is an inner class bound to this result; it keeps the raw
						// sValue next to the formatted display value.
						variable = advanceSearchResult.new AdvanceVariable(sName, sValue);
						variable.setPosition(var.getPosition());
						variable.setDisplayValue(displayValue);
						variable.setViewname(var.getViewname());
						variable.setType(sType);
					} catch (Exception e) {
						// A failure in one column is logged and that column is left out, while the
						// rest of the row is still built.
						log.error(e.getMessage(), e);
					}
				}
				if (variable != null) {
					// ok wczytano wartosc
					advanceSearchResult.getAlVariables().add(variable);
				}
			}

			/*
			 * Dla eksportu wynik nie jest linkiem tylko tekstem, dlatego nie ma potrzeby
			 * generowac informacji o przyciskach (np. linkow do wykonania zadania)
			 */

			if (!elasticResultConverterParameters.isExport()) {
				// These parameters are appended to the AJAX action URLs. searchId is always added,
				// and String.valueOf turns null into "null"; source is added only when non-blank.
				StringBuilder redirectionParameters = new StringBuilder();
				redirectionParameters.append("&")
						.append("searchId")
						.append("=")
						.append(encodeUrlParameter(elasticResultConverterParameters.getSearchId()));
				if (StringUtils.isNotBlank(elasticResultConverterParameters.getSource())) {
					redirectionParameters.append("&")
							.append("source")
							.append("=")
							.append(encodeUrlParameter(elasticResultConverterParameters.getSource()));
				}
				String sLink = "";
				// -- tworzenie linka dla danego wiersza wyniku --
				if (bTaskTableUse) {
					// taskState is put for every activity row by getActivityDetailsRows, so the
					// cast finds a value.
					long lState = (Long) resultRow.get("taskState");
					// taskUser is null when the performer column is hidden, which gives an empty
					// list, so such rows never get the open link.
					List<String> assignedUsers = getUsersFromRaw((String) resultRow.get("taskUser"));

					// The open and details links are offered only when the state is below 1000006,
					// the logged-in user is among the assignees and the task is not suspended.
					if (lState < 1000006L && assignedUsers.contains(sUserName) &&
							lState != ActivityState.SUSPENDED.getObjectId()) {
						sLink =
								"<a href=\"ProcesActivity.do?activityId=" + activityid + "&processKey=" + procid + "&viewId=" +
										textViewId + "\">" + oMessage.getString("Wykonaj") + "</a>";
						sLink += " | <a href=\"ShowDetailHistory.do?histActivityId=" + activityid + "&ProcessId=" + procid +
								"&key=" + elasticResultConverterParameters.getProcessKey().get(activityid) + "&viewId=" + textViewId +
								"\">" + oMessage.getString("Szczegoly") + "</a>";
						advanceSearchResult.addAction(new OpenActivityAction(procid, activityid,
								elasticResultConverterParameters.getViewId()));
						advanceSearchResult.addAction(new ShowActivityDetailsAction(procid, activityid,
								elasticResultConverterParameters.getViewId(),
								elasticResultConverterParameters.getProcessKey().get(activityid)));
					} else {
						// In every other case only the details link is built, plus a resume link
						// when the task is suspended.
						sLink = "<a href=\"ShowDetailHistory.do?histActivityId=" + activityid + "&ProcessId=" + procid + "&key=" +
								elasticResultConverterParameters.getProcessKey().get(activityid) + "&viewId=" + textViewId + "\">" +
								oMessage.getString("Szczegoly") + "</a>";
						advanceSearchResult.addAction(new ShowActivityDetailsAction(procid, activityid,
								elasticResultConverterParameters.getViewId(),
								elasticResultConverterParameters.getProcessKey().get(activityid)));
						if (lState == ActivityState.SUSPENDED.getObjectId()) {
							sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" +
									oMessage.getString("Czy_na_pewno_chcesz_przywrocic") + "?\"))?" +
									"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"ResumeActivity.do?ActivityId=" + activityid +
									"&ProcessId=" + procid + "&viewId=" + textViewId + redirectionParameters.toString() +
									"\",  preFunction:FreezeScreen(), postFunction: " +
									"FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>" +
									oMessage.getString("Przywroc_zadanie") + "</a>";
							advanceSearchResult.addAction(new ResumeActivityAction(procid, activityid));
						}
					}

					// Administrators also get abort and suspend links while the state is below the
					// suspended state id.
					if (bAdmin && lState < ActivityState.SUSPENDED.getObjectId()) {
						sLink += " | <a href=\"javascript://nop/\" onclick=\"javascript:abortActivity('" + procid + "','" +
								activityid + "');\">" + oMessage.getString("Anuluj_zadanie") + "</a>";
						sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" +
								oMessage.getString("Czy_na_pewno_chcesz_zawiesic") + "?\"))?" +
								"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"SuspendActivity.do?ActivityId=" + activityid +
								"&ProcessId=" + procid + "&viewId=" + textViewId + redirectionParameters.toString() +
								"\",  preFunction:FreezeScreen(), postFunction: " +
								"FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>" +
								oMessage.getString("Zawies_zadanie") + "</a>";
						advanceSearchResult.addAction(new AbortActivityAction(procid, activityid));
						advanceSearchResult.addAction(new SuspendActivityAction(procid, activityid));
					}
				} else {
					// informacje o procesie wykorzystywane przy wyniku procesu

					String processTempType = (String) resultRow.get("procDefId");
					String procTempState = (String) resultRow.get("procTempState");

					int iRight = -1;
					// The right is checked once per definition and reused from
					// processRemovalRights for later rows.
					if (processRemovalRights.get(processTempType) != null) {
						iRight = processRemovalRights.get(processTempType);
					} else {
						iRight = Authorization.checkRight("System.Workflow.Processes.delete." + processTempType,
								elasticResultConverterParameters.getUserRights(),
								elasticResultConverterParameters.getUserGroupRights());
						processRemovalRights.put(processTempType, iRight);
					}

					// Every process row gets a history link; the abort and delete links depend on
					// the removal right.
					sLink = "<a href=\"ShowProcessHistory.do?ProcessId=" + procid + "&key=" +
							elasticResultConverterParameters.getProcessKey().get(procid) + "\">" +
							oMessage.getString("Historia") + "</a>";
					advanceSearchResult.addAction(new ShowProcessHistoryAction(procid,
							elasticResultConverterParameters.getProcessKey().get(procid)));
					// A FULL right always adds delete. Abort is added only when procTempState
					// starts with "open", and that key is missing when the state column is hidden.
					if (iRight == Authorization.FULL) {
						if (procTempState != null && procTempState.startsWith("open")) {
							sLink +=
									" | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" +
											oMessage.getString("Czy_na_pewno_chcesz_anulowac") +
											"?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"AbortProcess.do?ProcessId=" +
											procid + "&viewId=" + textViewId + redirectionParameters.toString() +
											"\",  preFunction:FreezeScreen(), postFunction: " +
											"FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>" +
											oMessage.getString("Anuluj") + "</a>";
							advanceSearchResult.addAction(new AbortProcessAction(procid));
						}
						sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" +
								oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?" +
								"(new AjaxJspTag.PreFunctionUpdateInvoke({href: \"DeleteProcess.do?ProcessId=" + procid +
								redirectionParameters.toString() + "\",  preFunction:FreezeScreen(), postFunction: " +
								"FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true })):(false)'>" +
								oMessage.getString("Usun") + "</a>";
						advanceSearchResult.addAction(new DeleteProcessAction(procid));
					}

				}
				// Export rows never reach this, so they keep no search link.
				advanceSearchResult.setSearchLink(sLink);
			}

			// zapisz
			alResult.add(advanceSearchResult);
		}
		return alResult;
	}

	/**
	 * Process details come first and variable values are merged over them, so a variable id equal
	 * to a detail key overwrites it.
	 */
	private Map<String, Object> convertESProcessResultsToJDBCResultSet(
			ProcessModel processModel,
			SearchFormModelDto searchFormModelDto,
			String language,
			Map<String, String> searchedVariables,
			Map<String, String> sorters) {
		Map<String, Object> row = getProcessDetailsRows(processModel.getProcessDetails(),
				searchFormModelDto.getProcessDetailsSearchModel(), language);
		row.putAll(getVariableValuesRow(searchedVariables, processModel.getHeaderVariables(),
				processModel.getVariableSetVariables(), sorters));
		return row;
	}

	/**
	 * Only columns marked to be shown get keys, apart from procid and procDefId, which every row
	 * needs for links and package lookup.
	 */
	private Map<String, Object> getProcessDetailsRows(ProcessDetails processDetails,
			ProcessDetailsSearchModelDto processDetailsSearchModelDto, String language) {
		Map<String, Object> row = new HashMap<>();
		row.put("procid", processDetails.getProcessId());
		row.put("procDefId", processDetails.getProcessDefId());

		if (processDetailsSearchModelDto.getName().getExtraValueSearchModel().isShowColumn()) {
			row.put("procName", processDetails.getName().get(language));
		}
		if (processDetailsSearchModelDto.getDescription().getExtraValueSearchModel().isShowColumn()) {
			row.put("procDescr", processDetails.getDescription().get(language));
		}
		if (processDetailsSearchModelDto.getProcessDefinitionId().getExtraValueSearchModel().isShowColumn()) {
			row.put("processType", processDetails.getProcessDefId());
		}
		if (processDetailsSearchModelDto.getCreatedDate().getExtraValueSearchModel().isShowColumn()) {
			row.put("procStart", processDetails.getStartedDate().getTime());
		}
		if (processDetailsSearchModelDto.getFinishedDate().getExtraValueSearchModel().isShowColumn()) {
			// The finish time is always stored with its state number, so convert can tell a real
			// finish from an unfinished process.
			row.put("procFinish", processDetails.getEndDate().getTime());
			// The state number is added so that convert can show "n/a" for a process that has
			// not finished.
			row.put("deadlineprocstate", processDetails.getState().getStateNumber());
		}
		if (processDetailsSearchModelDto.getInitiator().getExtraValueSearchModel().isShowColumn()) {
			row.put("procInitiator", userIdCache.getUsernameById(processDetails.getInitiatorId()));
		}
		if (processDetailsSearchModelDto.getState().getExtraValueSearchModel().isShowColumn()) {
			// The same state text goes to two keys: procStateSelect is shown and translated, while
			// procTempState drives the abort link and the procFinish check.
			row.put("procStateSelect", processDetails.getState().getStateText());
			row.put("procTempState", processDetails.getState().getStateText());
		}
		if (processDetailsSearchModelDto.getDeadlineTimeDays().getExtraValueSearchModel().isShowColumn()) {
			// With the state column shown, an "open" state measures against now, a "closed" one
			// against the end date, and any other state stores no deadline. Without it, both
			// variants are stored and convert picks one through deadlineprocstate.
			if (row.containsKey("procStateSelect")) {
				if (processDetails.getState().getStateText().startsWith("open")) {
					long currentTime = (new Date()).getTime();
					row.put("processDeadline",
							currentTime - processDetails.getDeadlineDate().getTime());
				} else if (processDetails.getState().getStateText().startsWith("closed")) {
					row.put("processDeadline",
							processDetails.getEndDate().getTime() - processDetails.getDeadlineDate().getTime());
				}
			} else {
				long currentTime = (new Date()).getTime();
				row.put("processDeadline", currentTime - processDetails.getDeadlineDate().getTime());
				row.put("processDeadline_close",
						processDetails.getEndDate().getTime() - processDetails.getDeadlineDate().getTime());
			}
			row.put("deadlineprocstate", processDetails.getState().getStateNumber());

			// convert uses procFinish as the reference time for finished processes, so it is added
			// even when its column is hidden.
			if (!row.containsKey("procFinish")) {
				row.put("procFinish", processDetails.getEndDate().getTime());
			}
		}
		return row;
	}

	/**
	 * Process details, then activity details, then variables are merged in that order, so later
	 * maps overwrite equal keys.
	 */
	private Map<String, Object> convertESActivityResultsToJDBCResultSet(
			ActivityModel activityModel,
			SearchFormModelDto searchFormModelDto,
			String language, Map<String, String> searchedVariables,
			Map<String, String> sorters) {
		Map<String, Object> row = getProcessDetailsRows(activityModel.getProcessDetails(),
				searchFormModelDto.getProcessDetailsSearchModel(), language);
		row.putAll(getActivityDetailsRows(activityModel.getActivityDetails(),
				searchFormModelDto.getActivityDetailsSearchModel(), language));
		row.putAll(getVariableValuesRow(searchedVariables, activityModel.getHeaderVariables(),
				activityModel.getVariableSetVariables(), sorters));
		return row;
	}

	private Map<String, Object> getActivityDetailsRows(ActivityDetails activityDetails,
			ActivityDetailsSearchModelDto activityDetailsSearchModel, String language) {
		Map<String, Object> row = new HashMap<>();
		row.put("activityid", activityDetails.getActivityId());
		row.put("activitydefinitionid", activityDetails.getActivityDefId());
		// taskState is always put, because convert's link logic reads it for every activity row.
		row.put("taskState", activityDetails.getState().getStateNumber());

		if (activityDetailsSearchModel.getName().getExtraValueSearchModel().isShowColumn()) {
			row.put("activityName", activityDetails.getName().get(language));
		}
		if (activityDetailsSearchModel.getState().getExtraValueSearchModel().isShowColumn()) {
			row.put("taskStateSelect", activityDetails.getState().getStateText());
		}
		if (activityDetailsSearchModel.getCreatedDate().getExtraValueSearchModel().isShowColumn()) {
			row.put("taskStart", activityDetails.getActivatedDate().getTime());
		}
		if (activityDetailsSearchModel.getFinishedDate().getExtraValueSearchModel().isShowColumn()) {
			row.put("taskFinish", activityDetails.getEndDate().getTime());
			// A shown finish column also needs the state text, which convert uses to show "n/a"
			// for unfinished tasks.
			if (!row.containsKey("taskStateSelect")) {
				row.put("taskStateSelect", activityDetails.getState().getStateText());
			}
		}
		if (activityDetailsSearchModel.getDeadlineName().getExtraValueSearchModel().isShowColumn()) {
			List<ActivityDeadline> deadlines = activityDetails.getDeadlines();
			// Only the first deadline in the list is used; an activity without deadlines gets an
			// empty name.
			String deadlineName = deadlines.isEmpty() ? "" : deadlines.get(0).getName();
			row.put("taskDeadlineName", deadlineName);
		}
		if (activityDetailsSearchModel.getDeadlineTimeDays().getExtraValueSearchModel().isShowColumn()) {
			List<ActivityDeadline> deadlines = activityDetails.getDeadlines();
			Long deadlineDate = deadlines.isEmpty() ? null : deadlines.get(0).getDate().getTime();
			// Without a deadline no taskDeadline key is put, so convert finds null and shows an
			// empty value.
			row.put("deadlinetaskstate", activityDetails.getState().getStateNumber());
			// zadanie bez terminu nie ma wartosci przekroczenia
			if (deadlineDate != null) {
				// The same open, closed or both-variants choice as for processes, based here on
				// whether the task state column is shown.
				if (activityDetailsSearchModel.getState().getExtraValueSearchModel().isShowColumn()) {
					if (activityDetails.getState().getStateText().startsWith("open")) {
						long currentTime = (new Date()).getTime();
						row.put("taskDeadline", currentTime - deadlineDate);
					} else if (activityDetails.getState().getStateText().startsWith("closed")) {
						row.put("taskDeadline", activityDetails.getEndDate().getTime() - deadlineDate);
					}
				} else {
					long currentTime = (new Date()).getTime();
					row.put("taskDeadline", currentTime - deadlineDate);
					row.put("taskDeadline_close",
							activityDetails.getEndDate().getTime() - deadlineDate);
				}
			}

			// taskFinish is the reference time for finished tasks in the deadline calculation, so
			// it is added even when its column is hidden.
			if (!row.containsKey("taskFinish")) {
				row.put("taskFinish", activityDetails.getEndDate().getTime());
			}
		}
		if (activityDetailsSearchModel.getPerformer().getExtraValueSearchModel().isShowColumn()) {
			List<UserModel> assignments = activityDetails.getAssignments();
			// Assignees are comma-joined usernames, and delegationsCount holds their number. When
			// the column is hidden they are null and 0, so getDelegations skips the row.
			String users = assignments.stream()
					.map(user -> userIdCache.getUsernameById(user.getUserId()))
					.collect(Collectors.joining(","));
			row.put("taskUser", users);
			row.put("delegationsCount", assignments.size());
		} else {
			row.put("taskUser", null);
			row.put("delegationsCount", 0);
		}
		return row;
	}

	/**
	 * Header variables give one value each. Variable-set values are joined with ";", and an empty
	 * list gives no key at all. With a sorter, "ASC" (any case) sorts the strings ascending and
	 * any other order sorts them descending; the sort is textual, so "10" comes before "9".
	 * Variables found in neither map get no key.
	 */
	private Map<String, Object> getVariableValuesRow(
			Map<String, String> searchedVariables,
			Map<String, ValueModel> headerVariables,
			Map<String, List<ValueModel>> variableSetVariables,
			Map<String, String> sorters) {
		Map<String, Object> row = new HashMap<>();
		searchedVariables.forEach((variableName, variableType) -> {
			if (headerVariables.containsKey(variableName)) {
				ValueModel valueModel = headerVariables.get(variableName);
				row.put(variableName, convertValueModelToString(
						resolveValueModelType(valueModel, variableType), variableType));
			} else if (variableSetVariables.containsKey(variableName)) {
				List<ValueModel> valueModels = variableSetVariables.get(variableName);
				if (!valueModels.isEmpty()) {
					Stream<String> valuesStream = valueModels.stream()
							.map(valueModel -> convertValueModelToString(
									resolveValueModelType(valueModel, variableType), variableType));
					if (sorters.containsKey(variableName)) {
						String sortOrder = sorters.get(variableName);

						if (sortOrder.equalsIgnoreCase("ASC")) {
							row.put(variableName, valuesStream.sorted()
									.collect(Collectors.joining(";")));
						} else {
							row.put(variableName, valuesStream.sorted(Comparator.reverseOrder())
									.collect(Collectors.joining(";")));
						}

					} else {
						String joinedValues = valuesStream.collect(Collectors.joining(";"));
						row.put(variableName, joinedValues);
					}
				}
			}
		});
		return row;
	}

	/**
	 * Null gives "". DATE uses "yyyy-MM-dd" and DATETIME adds the time. Every other type, AMOUNT
	 * included, uses String.valueOf, so a float 12.5 becomes "12.5".
	 */
	private String convertValueModelToString(Object value, String type) {
		if (Objects.isNull(value)) {
			return "";
		} else if (type.equalsIgnoreCase("DATE")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			return sdf.format(value);
		} else if (type.equalsIgnoreCase("DATETIME")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(value);
		}
		return String.valueOf(value);
	}

	/**
	 * Picks the typed getter matching the variable type; unknown types fall back to the text
	 * value.
	 */
	private Object resolveValueModelType(ValueModel valueModel, String type) {
		if (type.equalsIgnoreCase("DATE") ||
				type.equalsIgnoreCase("DATETIME")) {
			return valueModel.getDateValue();
		}
		if (type.equalsIgnoreCase("AMOUNT") ||
				type.equalsIgnoreCase("FLOAT")) {
			return valueModel.getFloatValue();
		}
		if (type.equalsIgnoreCase("INTEGER")) {
			return valueModel.getIntegerValue();
		}
		if (type.equalsIgnoreCase("BOOLEAN")) {
			return valueModel.getBooleanValue();
		}
		return valueModel.getTextValue();
	}

	/**
	 * Null is encoded as the text "null". UTF-8 is a charset every Java platform must support, so
	 * the catch only converts a checked exception.
	 */
	private static String encodeUrlParameter(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object getValueToFormat(Object value) {
		if (value instanceof Double) {
			return value;
		} else {
			return value == null ? 0.00d : NumberUtils.toDouble(value.toString()
					.replace(" ", "")
					.replace(",", "."));
		}
	}

	/**
	 * Blank values are returned unchanged. Any exception during the lookup, such as a login
	 * unknown to the cache, is logged and the login is returned as it is.
	 */
	private String mapVariableToUserFullName(String value) {
		if (StringUtils.isNotBlank(value)) {
			try {
				return UserInfoCache.get()
						.get(value)
						.getFullName();
			} catch (Exception e) {
				log.warn("User {} does not exist.", value);
			}
		}
		return value;
	}

	/**
	 * Splits on commas and removes all whitespace inside each part, so "jan, ann" gives [jan,
	 * ann]; blank input gives an empty list.
	 */
	private static List<String> getUsersFromRaw(String rawUsers) {
		List<String> users = Lists.newArrayList();
		if (StringUtils.isBlank(rawUsers)) {
			return users;
		}
		for (String user : rawUsers.split(",")) {
			user = user.replaceAll("\\s", "");
			users.add(user);
		}
		return users;
	}

	/**
	 * Without delegations for the activity the raw string is returned unchanged. Otherwise each
	 * user is rebuilt, with delegations appended where present, and joined with ", ", so "u1,u2"
	 * with u2 delegated becomes "u1, u2 (…)".
	 */
	private static String getDisplayValueForTaskUsers(String rawUsers,
			Map<String, List<DelegatedActivity>> delegationsInActivity) {
		if (delegationsInActivity == null) {
			return rawUsers;
		}
		List<String> formattedUsers = Lists.newArrayList();
		getUsersFromRaw(rawUsers).forEach(user -> {
			List<DelegatedActivity> delegatedActivity = delegationsInActivity.get(user);
			if (CollectionUtils.isEmpty(delegatedActivity)) {
				formattedUsers.add(user);
			} else {
				formattedUsers.add(buildUserWithDelegation(user, delegatedActivity));
			}
		});

		return org.springframework.util.StringUtils.arrayToDelimitedString(formattedUsers.toArray(), ", ");
	}

	/**
	 * Each delegation is written as the translated short name of its transfer type directly
	 * followed by the user id; the entries are joined with ", " inside parentheses after the user.
	 */
	private static String buildUserWithDelegation(String user, List<DelegatedActivity> delegations) {
		String delegationsString = delegations.stream()
				.map(delegation -> delegation.getTransferType()
						.getTanslatedShortName() + delegation.getUserId())
				.collect(Collectors.joining(", "));

		return user + " (" + delegationsString + ")";
	}

	/**
	 * Groups delegations first by activity id and then by delegated user, skipping entries whose
	 * user id is already listed for that pair.
	 */
	private static Map<String, Map<String, List<DelegatedActivity>>> wrapDelegationActivities(List<DelegatedActivity>
			delegatedActivitiesList) {
		Map<String, Map<String, List<DelegatedActivity>>> delegationActivities = Maps.newHashMap();

		for (DelegatedActivity delegatedActivity : delegatedActivitiesList) {
			Map<String, List<DelegatedActivity>> map = delegationActivities.get(delegatedActivity.getActivityId());
			if (map == null) {
				map = Maps.newHashMap();
				delegationActivities.put(delegatedActivity.getActivityId(), map);
			}
			List<DelegatedActivity> userDelegatedActivities = map.get(delegatedActivity.getDelegatedUser());
			userDelegatedActivities = manageUsersDelegations(userDelegatedActivities, delegatedActivity);
			map.put(delegatedActivity.getDelegatedUser(), userDelegatedActivities);
		}
		return delegationActivities;
	}

	/**
	 * Creates the list on first use and keeps only the first delegation for each user id.
	 */
	private static List<DelegatedActivity> manageUsersDelegations(List<DelegatedActivity> userDelegatedActivities,
			DelegatedActivity delegatedActivity) {
		if (userDelegatedActivities == null) {
			userDelegatedActivities = new ArrayList<>();
		}
		if (isNotDuplicated(userDelegatedActivities, delegatedActivity)) {
			userDelegatedActivities.add(delegatedActivity);
		}
		return userDelegatedActivities;
	}

	/**
	 * Linear scan comparing user ids with equals; any match counts as a duplicate.
	 */
	private static boolean isNotDuplicated(List<DelegatedActivity> userDelegatedActivities,
			DelegatedActivity delegatedActivity) {
		for (DelegatedActivity da : userDelegatedActivities) {
			if (da.getUserId()
					.equals(delegatedActivity.getUserId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns an empty list without opening a transaction when no row has assignments. Otherwise
	 * the query runs inside a Hibernate transaction from TransactionWrapper, filtered by activity
	 * ids and, when known, by delegated users.
	 */
	private static List<DelegatedActivity> getDelegations(List<Map<String, Object>> resultList) {
		Set<String> users = Sets.newHashSet();
		Set<String> activities = Sets.newHashSet();
		collectUsersAndActivitiesFromResult(resultList, users, activities);
		if (activities.isEmpty() && users.isEmpty()) {
			return new ArrayList<DelegatedActivity>();
		}
		return TransactionWrapper.get()
				.doInHibernateTransaction(session -> {
					List<DelegatedActivity> results = new ArrayList<>();

					if (!activities.isEmpty()) {
						int numberOfUsers = users.size();
						// The chunk size keeps users plus activities within the database's IN
						// limit. With a limit of 1000, 300 users and 1500 activities, the chunk is
						// 700, giving queries at offsets 0, 700 and 1400 of 700, 700 and 100
						// activities.
						int partSize = resolveDelegationsPartSize(numberOfUsers, activities.size());
						// zapytania w czesciach, aby nie przekroczyc limitu parametrow klauzuli IN
						for (int offset = 0; offset < activities.size(); offset = offset + partSize) {
							DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
							if (numberOfUsers > 0) {
								dc.add(Restrictions.in("delegatedUser", users));
							}
							// The set is not modified during the loop, so every pass sees the same
							// iteration order and skip plus limit yield disjoint chunks that
							// together cover all activities.
							dc.add(Restrictions.in("activityId", activities.stream()
									.skip(offset)
									.limit(partSize)
									.collect(Collectors.toSet())));
							Criteria criteria = dc.getExecutableCriteria(session);
							results.addAll(criteria.list());
						}
					} else if (!users.isEmpty()) {
						DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
						dc.add(Restrictions.in("delegatedUser", users));
						Criteria criteria = dc.getExecutableCriteria(session);
						results.addAll(criteria.list());
					}
					return results;
				});
	}

	/**
	 * If users and activities fit together, all activities go into one query. Otherwise the
	 * capacity left after the users is used. If the users alone fill the limit, an
	 * IllegalArgumentException is thrown.
	 */
	private static int resolveDelegationsPartSize(int numberOfUsers, int numberOfActivities) {
		int maxNumberOfQueryParameters = NativeDatabase.getImplementation().getMaxNumberOfInClauseParameters();
		int numberOfActivitiesAndUsers = numberOfActivities + numberOfUsers;
		if (numberOfActivitiesAndUsers <= maxNumberOfQueryParameters) {
			return numberOfActivities;
		}
		int activitiesLimit = maxNumberOfQueryParameters - numberOfUsers;
		if (activitiesLimit > 0) {
			return activitiesLimit;
		}
		throw new IllegalArgumentException("Liczba parametr\u00f3w zapytania zosta\u0142a przekroczona.");
	}

	/**
	 * Only rows whose delegationsCount is above zero contribute; the cast needs that key present
	 * as an Integer, which getActivityDetailsRows always puts.
	 */
	private static void collectUsersAndActivitiesFromResult(List<Map<String, Object>> resultList, Set<String> users,
			Set<String> activities) {
		resultList.stream()
				.filter(row -> (int) row.get("delegationsCount") > 0)
				.forEach(row -> {
					activities.add((String) row.get("activityid"));
					users.addAll(getUsersFromRaw((String) row.get("taskUser")));
				});
	}
}
