/*
 * Builds the advanced process-search form for the logged-in user, either empty or filled from a
 * saved search view. execute first checks the session and the user's view right, then keeps only
 * the process types the user fully controls, sorts them by name, and records their largest
 * variable count. If a view id is given, the view's stored rows are copied into the form's fixed,
 * process-variable and extra slots, and its display flags go into request and session attributes.
 * On any exception it re-runs itself once with no view, so the user still gets the plain form.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.SearchMode;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Struts action whose only per-instance state is the fallback view id and the license service.
 */
public class UseUserSearchViewVariablesAction extends Action {

	private static final Logger log = Logger
			.getLogger(UseUserSearchViewVariablesAction.class);
	/**
	 * Looked up from the Spring context whenever an instance is built, including the instance
	 * created for the retry in execute.
	 */
	private LicenseService licenseService = SpringContext.getBean(LicenseService.class);
	
	public String getM_sViewId() {
		return m_sViewId;
	}

	/**
	 * Sets the view id used when the request carries no viewId parameter, or when the parameter is
	 * ignored on a retry.
	 */
	public void setM_sViewId(String viewId) {
		m_sViewId = viewId;
	}

	/**
	 * The empty default makes execute show the plain search form when no other view id is found.
	 */
	private String m_sViewId = "";

	public UseUserSearchViewVariablesAction() {

	}

	/**
	 * Returns a forward: "disconnect" without a logged-in session, "welcome" when rights are
	 * lacking or a retry fails again, otherwise "showAdvanceSearchForm".
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.debug("******************************UseUserSearchViewVariablesAction********************");

		try {
			DynaActionForm advanceSearchForm = null;
			// A form of another type is swapped for a fresh DynaActionForm that holds only an
			// empty "variable" array of the standard form size.
			if (form instanceof DynaActionForm) {
				advanceSearchForm = (DynaActionForm) form;
			} else {
				advanceSearchForm = new DynaActionForm();
				AdvanceVariableForm searchVariable[] = new AdvanceVariableForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];
				advanceSearchForm.getMap().put("variable", searchVariable);
			}

			int iMax = 0;
			// Advanced search is flagged only when both system properties are true.
			boolean advancedSearch = SystemProperties.getBoolean(DefinedSystemParameter.ADVANCED_SEARCH)
					&& SystemProperties.getBoolean(DefinedSystemParameter.AGGREGATE_ARRAY_VARIABLES_ENABLED);
			request.setAttribute("advancedSearch", advancedSearch);

			// Passing false means no new session is created, so an expired session leads to the
			// disconnect forward.
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("disconnect");
			}
			String sUserName = (String) session.getAttribute("username");

			List<ProcesType> alNewProcTypes = new ArrayList<ProcesType>();
			List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);

			int rights = Authorization.checkRight(
					"system.workflow.processes.view", sUserName, false, false);
			// The general view right must be PARTIAL or FULL; any other value sends the user to
			// the welcome page.
			if (!(rights == Authorization.PARTIAL) && !(rights == Authorization.FULL)) {
				return mapping.findForward("welcome");
			}

			// Maps each fixed search field to its slot in the form's "variable" array; slots 0 to
			// 19 are taken here.
			HashMap<String, Integer> hmVariables = new HashMap<String, Integer>();
			hmVariables.put("processType", 0);
			hmVariables.put("procName", 1);
			hmVariables.put("procDescr", 2);
			hmVariables.put("procInitiator", 3);
			hmVariables.put("procStateSelect", 4);
			hmVariables.put("realizationPercent", 5);
			hmVariables.put("procStart", 6);
			hmVariables.put("procFinish", 7);
			hmVariables.put("processDeadline", 8);
			hmVariables.put("taskName", 9);
			hmVariables.put("taskStateSelect", 10);
			hmVariables.put("taskUser", 11);
			hmVariables.put("taskStart", 12);
			hmVariables.put("taskFinish", 13);
			hmVariables.put("taskDeadline", 14);
            hmVariables.put("onlyActiveTask",15);
            hmVariables.put("onlyLoggedUserTask",16);
            hmVariables.put("procDefId",17);
            hmVariables.put("taskDeadlineName", 18);
            hmVariables.put("resultsInOneRow", 19);


			// Slots in the "extra" array; the keys match the license feature names checked further
			// down.
			HashMap<String, Integer> extraVariables = new HashMap<String, Integer>();
			extraVariables.put("process-search-documents-preview", 0);
			extraVariables.put("process-search-documents-attach", 1);

			// Process variables are numbered from here, just after the fixed slots. For example,
			// three variables get 20, 21 and 22.
			int iStartVarNr = 20;

            Connection con = null;

            // One connection is shared by every per-type right check and is closed in finally even
            // if a check or count throws.
            try{
                con = DBManagement.ConnectToDB();
                for (int i = 0; i < alProcTypes.size(); i++) {
                    ProcesType procType = alProcTypes.get(i);
                    // Unlike the general check, each process type needs the FULL right to be
                    // offered.
                    if (Authorization.CheckRight("System.Workflow.Processes.view."
                            + procType.getSProcTypeId(), sUserName, false, con) == Authorization.FULL) {
                        alNewProcTypes.add(procType);
                        final Long variablesSize = XpdlPackageManager.getInstance()
                                .getVariablesCount(procType.getSPackageId(),procType.getSProcTypeId());
                        // iMax ends as the largest variable count among the kept types. For
                        // example, counts 5 and 12 give 12.
                        if (variablesSize > iMax) {
                            iMax = variablesSize.intValue();
                        }
                    }
                }
                sortProcessesByName(alNewProcTypes);
            }finally{
                DBManagement.CloseConnection(con);
            }

			// On a retry the viewId parameter is ignored, so the id falls back to m_sViewId, which
			// the retry instance sets to "".
			String sViewId = request.getAttribute("viewRetry") != null ? null : request.getParameter("viewId");

			if (sViewId == null || sViewId.compareToIgnoreCase("") == 0) // pobranie
																			// id
																			// widoku
																			// z
																			// formularza
																			// jezeli
																			// nie
																			// ma
																			// w
																			// request
			{
				sViewId = m_sViewId;
			}

			int iAdmRight = Authorization.CheckRight(
					"System.Workflow.Processes", sUserName, false);
			if (iAdmRight == Authorization.FULL) // czy uzytkownik ma uprawnienia administratora
			{
				request.setAttribute("acceptManyTasksViewSave", "TRUE");
			} else {
				request.setAttribute("acceptManyTasksViewSave", "FALSE");
			}

			request.setAttribute("documentsPreviewEnabled",
					licenseService.hasFeature("process-search-documents-preview"));
			request.setAttribute("documentsAttachEnabled",
					licenseService.hasFeature("process-search-documents-attach"));
			request.setAttribute("activeTab", "UseUserSearchViewVariables.do");

			if (sViewId == null || sViewId.compareToIgnoreCase("") == 0)// przypadek
																		// wejścia
																		// na
																		// formularz
																		// wyszukiwania
																		// (bez
																		// widoku)
			{
				AdvanceVariableForm searchVariable[] = (AdvanceVariableForm[]) advanceSearchForm
						.get("variable");

				// The name list, also kept in the session, holds only the permitted types in
				// sorted order.
				for (int i = 1; i < 7; i++) {
				}
				// Clears view state in both request and session so that a view used earlier does
				// not carry over to the empty form.
				request.setAttribute("acceptManyTasks", "FALSE");
				session.setAttribute("acceptManyTasks", "FALSE");
				request.setAttribute("viewId", null);
				session.setAttribute("viewId", null);
				request.setAttribute("viewName", null);
				session.setAttribute("viewName", null);
				request.setAttribute("showSearchResultOnResult", "TRUE");
				request.setAttribute("viewDescription", null);
				request.setAttribute("VariableCount", iMax);
				session.setAttribute("procTypes", alNewProcTypes);
				return mapping.findForward("showAdvanceSearchForm");
			}

			DBManagement dbm = new DBManagement();
			UserSearchViewTable userSearchViewTable = dbm
					.getUserSearchView(sViewId);
			// The view is loaded before the access check; a user who may not use it is sent to the
			// welcome page.
			if (!dbm.CanUseUserSearchView(sUserName, userSearchViewTable)) {
				return mapping.findForward("welcome");
			}
			AdvanceVariableForm searchVariable[] = (AdvanceVariableForm[]) advanceSearchForm
					.get("variable");
			AdvanceVariableForm extraSearchVariable[] = (AdvanceVariableForm[]) advanceSearchForm
					.get("extra");
			ArrayList<AdvanceSearchVariableTable> alAdvVariables = dbm
					.GetAllAdvanceSearchVariableInView(sViewId);

            HashMap<String, String> variablesSubTypes = new HashMap<String, String>();
            HashMap<String, String> variablesTypes = new HashMap<String, String>();

			// Stays FALSE unless a stored procDefId row holds a non-blank value.
			request.setAttribute("showVariables", "FALSE");
			for (int i = 0; i < alAdvVariables.size(); i++) {
				AdvanceSearchVariableTable advSearchVariable = alAdvVariables
						.get(i);
                log.debug("Readed from DB:"+advSearchVariable.getName()+", "+
                    advSearchVariable.getActive()+", "+advSearchVariable.getValue()+", "+
                    advSearchVariable.getValue2()+", "+advSearchVariable.getSortType()+", "+
                    advSearchVariable.getPosition()+","+advSearchVariable.getPosition()+", "+
                    advSearchVariable.getSearchMode());

				String sName = advSearchVariable.getName();
				// Rows with a null or blank name are skipped.
				if (sName != null && sName.compareToIgnoreCase("") != 0) {
					Integer iIntObj = hmVariables.get(sName);

					if (iIntObj != null) {
						int iPos = iIntObj.intValue();

						// A procDefId row with a value loads that process's variables and gives
						// each non-null one a slot from iStartVarNr. Rows for those variables are
						// matched only if they come after the procDefId row; earlier ones find no
						// slot here.
						if (sName.compareToIgnoreCase("procDefId") == 0) {
							String sValue = advSearchVariable.getValue();
							if (sValue != null
									&& sValue.compareToIgnoreCase("") != 0) {
								request.setAttribute("showVariables", "TRUE");
								ShowVariablesAction showVariablesAction = new ShowVariablesAction();
								ArrayList<ActivityVariable> alVariables = showVariablesAction
										.GetVarablesForProcess(sValue);
                                // Null entries are skipped and use up no slot number, but they
                                // still count in iVarSetLength.
                                for (int p=0; p<alVariables.size(); p++) {
                                    ActivityVariable actVar = alVariables.get(p);
                                    if (actVar != null) {
                                        hmVariables.put(actVar.getM_sVariableName(), iStartVarNr);
                                        variablesSubTypes.put(actVar.getM_sVariableName(), actVar.getM_sSubType());
                                        variablesTypes.put(actVar.getM_sVariableName(), actVar.getM_sVariableType());
                                        iStartVarNr++;
                                    }
                                }
								int iVarSetLength = alVariables.size();
								request.setAttribute("variableList",
										alVariables);
								request.setAttribute("VariableCount",
										iVarSetLength);
							}
						}

                        String value = advSearchVariable.getValue();
                        String value2 = advSearchVariable.getValue2();
						SearchMode searchMode = advSearchVariable.getSearchMode();

						// Values are written into the slot for the name, so a later row with the
						// same name overwrites an earlier one.
						searchVariable[iPos].setName(sName);

						searchVariable[iPos].setValue(value);
						searchVariable[iPos].setValue2(value2);
						searchVariable[iPos].setPosition(advSearchVariable
								.getPosition());
						searchVariable[iPos].setActive(advSearchVariable
								.getActive());
						searchVariable[iPos].setSortType(advSearchVariable
								.getSortType());
						searchVariable[iPos].setUpperCase(advSearchVariable
								.getUppercase());

                        // Types are known only for variables of the loaded process, so fixed
                        // fields never take the first branch.
                        String variableType = variablesTypes.get(sName);
                        // A missing stored mode is chosen in this order: RANGE for INTEGER or
                        // FLOAT variables, RANGE when value2 is not blank, otherwise SINGLE. For
                        // example, a text variable with value "a" and value2 "b" gets RANGE.
                        if (searchMode == null &&
                                ("INTEGER".equals(variableType) || "FLOAT".equals(variableType))) {
                            searchVariable[iPos].setSearchMode(SearchMode.RANGE.name());
                        } else if (searchMode == null && StringUtils.isNotBlank(value2)) {
                            searchVariable[iPos].setSearchMode(SearchMode.RANGE.name());
                        } else if (searchMode == null) {
                            searchVariable[iPos].setSearchMode(SearchMode.SINGLE.name());
                        } else {
                            searchVariable[iPos].setSearchMode(searchMode.name());
                        }
					} else if (advSearchVariable.isExtra()) {
						String name = advSearchVariable.getExtraName();
						Integer index = extraVariables.get(name);
						if (index != null) {
							extraSearchVariable[index].setName(name);
							extraSearchVariable[index].setValue(advSearchVariable.getValue());
                            extraSearchVariable[index].setValue2(advSearchVariable.getValue2());
							extraSearchVariable[index]
									.setPosition(advSearchVariable.getPosition());
							extraSearchVariable[index]
									.setActive(advSearchVariable.getActive());
							extraSearchVariable[index].setSortType(advSearchVariable
									.getSortType());
							extraSearchVariable[index]
									.setUpperCase(advSearchVariable.getUppercase());
						}
					}

				}

			}

			// The view shows as "public" only when its access level reads "public" in any case and
			// the user does not own it. Owners always see their views as "private".
			String owner = userSearchViewTable.getUserName();
			String accessLevel = String.valueOf(userSearchViewTable.getAccessLevel());
			if (accessLevel.equalsIgnoreCase("public")
					&& !owner.equalsIgnoreCase(sUserName)) {
				request.setAttribute("viewType", "public");
			} else {
				request.setAttribute("viewType", "private");

			}

			// Each stored flag becomes "TRUE" only when it equals "true" ignoring case; null or
			// any other text gives "FALSE".
			String sShowForm = userSearchViewTable.getShowFormOnResult();
			if (sShowForm != null
					&& sShowForm.compareToIgnoreCase("true") == 0) {
				request.setAttribute("showForm", "TRUE");
			} else {
				request.setAttribute("showForm", "FALSE");
			}

			String sShowSearchResultOnResult = userSearchViewTable
					.getShowSearchResultOnResult();
			if (sShowSearchResultOnResult != null
					&& sShowSearchResultOnResult.compareToIgnoreCase("true") == 0) {
				request.setAttribute("showSearchResultOnResult", "TRUE");
			} else {
				request.setAttribute("showSearchResultOnResult", "FALSE");
			}

			// Kept in the session as well as the request, so later requests in the session see the
			// same setting.
			String sAcceptManyTasks = userSearchViewTable.getAcceptManyTasks();
			if (sAcceptManyTasks != null
					&& sAcceptManyTasks.compareToIgnoreCase("true") == 0) {
				request.setAttribute("acceptManyTasks", "TRUE");
				session.setAttribute("acceptManyTasks", "TRUE");
			} else {
				request.setAttribute("acceptManyTasks", "FALSE");
				session.setAttribute("acceptManyTasks", "FALSE");

			}

			String viewName = userSearchViewTable.getViewName();
			String viewDescription = userSearchViewTable.getViewDescr();
			request.setAttribute("searchVariable", searchVariable);
			request.setAttribute("VariableCount", iMax);
			request.setAttribute("viewDescription", viewDescription);
			session.setAttribute("procTypes", alNewProcTypes);
			request.setAttribute("viewName", viewName);
			session.setAttribute("viewName", viewName);
			// The raw name and description stay set, and their translated forms are added as
			// separate attributes.
			I18NCustom customI18n = new I18NCustom(request);
			request.setAttribute("translatedViewDescription", customI18n.getString(viewDescription));
			request.setAttribute("translatedViewName", customI18n.getString(viewName));
			// The id is stored in the session too, next to the view name, so both remain available
			// after this request.
			request.setAttribute("viewId", sViewId);
			session.setAttribute("viewId", sViewId);
			return mapping.findForward("showAdvanceSearchForm");

		} catch (Exception e) {
			// The first failure marks the request with viewRetry and runs a fresh instance with no
			// view id, which shows the empty form. If that run fails too, the marker is already
			// set and the user goes to the welcome page.
			log.error(e.getMessage(), e);
			if (request.getAttribute("viewRetry") != null) {
				return mapping.findForward("welcome");
			}
			request.setAttribute("viewRetry", Boolean.TRUE);
			UseUserSearchViewVariablesAction useUserSearchViewVariablesAction = new UseUserSearchViewVariablesAction();
			request.setAttribute("viewId", null);
			useUserSearchViewVariablesAction.m_sViewId = "";
			return useUserSearchViewVariablesAction.execute(mapping, form,
					request, response);
		}

	}

	/**
	 * Sorts in place by process type name, ignoring case. When one element is null, the comparator
	 * puts the null first; two nulls compare as equal.
	 */
	private void sortProcessesByName(List<ProcesType> procTypes) {
		Collections.sort(procTypes,	new Comparator<ProcesType>() {
			@Override
			public int compare(ProcesType proc1, ProcesType proc2) {
				if (proc1 != null && proc2 != null) {
                    String procName1 = proc1.getSProcTypeName();
                    String procName2 = proc2.getSProcTypeName();
					return procName1.compareToIgnoreCase(procName2);
				}else if (proc1!=null){
					return 1;
				}else if (proc2!=null){
					return -1;
				}
				return 0;
			}
		});
	}

}
