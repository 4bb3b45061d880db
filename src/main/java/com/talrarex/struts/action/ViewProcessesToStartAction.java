/*
 * Lists the workflow process types the logged-in user may start and forwards them to the
 * "showProcesses" view. It checks the session and the general create right, reads page, order and
 * sort parameters from the "task" display table, then filters the searched types by a per-type
 * right over one shared database connection. The kept types are sorted, reversed when descending,
 * and stored as request attributes with paging values and the user's real name. A missing session,
 * a missing right or any exception leads to the "welcome" forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.util.CollatorInstance;

import java.sql.Connection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;

/**
 * This class is used to view all available/permitted processes for user.
 * 
 * @see Action
 */
public class ViewProcessesToStartAction extends Action {
	public static Logger log = Logger.getLogger(ViewProcessesToStartAction.class);

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) {
		log.trace("***************** ViewProcessesToStartAction *****************");
		try {
			HttpSession session = request.getSession(false);

			// getSession(false) creates no session, so a visitor without one, or without a stored
			// username, is sent to welcome.
			if (session == null || session.getAttribute("username") == null) {
				return (mapping.findForward("welcome"));
			}

			String sUserName = (String) session.getAttribute("username");
			
			int rights = Authorization.checkRight("system.workflow.processes.create", sUserName, false, false);
			// Only PARTIAL or FULL passes; any other value falls through to the welcome forward at
			// the end.
			if (rights == Authorization.PARTIAL || rights == Authorization.FULL) {
				int pageSize = UsersManagement.getUserDefinedPageSize(sUserName);
				int totalCount = 0;
				ParamEncoder paramEncoder = new ParamEncoder("task");

				// pobierz parametr strony
				String pageNumber = request.getParameter(paramEncoder.encodeParameterName("p"));
				String orderProperty = request.getParameter(paramEncoder.encodeParameterName("o"));
				String sortProperty = request.getParameter(paramEncoder.encodeParameterName("s"));
				
				int firstResult = 0;
				if (!Tools.isNullOrEmpty(pageNumber)) {
					// Page numbers are 1-based, so page 3 with pageSize 20 gives firstResult 40; a
					// non-numeric value throws and ends at welcome.
					firstResult = (Integer.parseInt(pageNumber) - 1) * pageSize;
				}

				boolean orderAscending = true;
				if (!Tools.isNullOrEmpty(orderProperty)) {
					// An order value of 2 means ascending; any other number means descending.
					orderAscending = (Integer.parseInt(orderProperty) == 2);
				}
				
				if (Tools.isNullOrEmpty(sortProperty)) {
					// With no sort parameter, types are sorted by name.
					sortProperty = "1";
				}

				try {
					Date dt1 = new Date();
					
					List<ProcesType> newProcessTypes = SearchProcessVariable.SearchProcessesTypes(request);
					List<ProcesType> resultProcessTypes = new LinkedList<>();
					Connection con = null;
					
														
					try {
						// One connection serves every per-type check, and the finally block closes
						// it even when a check throws.
						con = DBManagement.ConnectToDB();
							
						// A type is kept only when its own right is FULL; PARTIAL does not qualify
						// here.
						for (ProcesType processType : newProcessTypes) {
							// Dodanie procedury, jeżeli użytkownik ma prawo do jej 
							// zadeklarowania
							if (Authorization.CheckRight("System.Workflow.Processes.create." + processType.getSProcTypeId(), sUserName, false, con) == Authorization.FULL ) {
								resultProcessTypes.add(processType);
							}
						}
					} finally {
						DBManagement.CloseConnection(con);
					}
					
                    if (sortProperty.equals("1")) {
                        // Names are compared with the shared collator; sort values other than "1"
                        // or "2" keep the filtered order.
                        resultProcessTypes.sort(Comparator.comparing(ProcesType::getSProcTypeName, CollatorInstance.get()));
                    } else if (sortProperty.equals("2")) {
                        resultProcessTypes.sort(Comparator.comparing(ProcesType::getSDescription, CollatorInstance.get()));
                    }
					
                    if (!orderAscending) {
                        // Descending order comes from reversing the ascending sort.
                        Collections.reverse(resultProcessTypes);
                    }
					
					// The full filtered list is counted and passed on; it is not cut to one page
					// here, and the view receives firstResult and pageSize with it.
					totalCount = resultProcessTypes.size();

					request.setAttribute("pageSize", pageSize);
					request.setAttribute("totalCount", totalCount);
					request.setAttribute("firstResult", firstResult);
					
					Date dt2 = new Date();
					long time = dt2.getTime() - dt1.getTime();
					log.debug("Processing time:" + time);
				
					String sRealName = Shark.getInstance().
					getAdminInterface().getUserGroupAdministration().
					getUserRealName(sUserName);
							
					request.setAttribute("realusername", sRealName);
					request.setAttribute("alProcesses", resultProcessTypes);
					request.setAttribute("activeTab", "ViewProcessesToStart.do");
					return (mapping.findForward("showProcesses"));
				}				
				catch (Exception e) {
					// Errors here are logged, and control falls through to the welcome forward.
					log.error(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return (mapping.findForward("welcome"));
	}
}
