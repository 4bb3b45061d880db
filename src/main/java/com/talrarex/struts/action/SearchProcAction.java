/*
 * Builds a ProcSearchBeanForm from the criteria and column switches of a dynamic form. It runs a
 * count and a paged query over processes of every type and hands the results and paging figures to
 * the view on the request. Paging, sorting and export come from displaytag parameters encoded for
 * the table id "task". The criteria form is saved in the session as searchBeanVar, which later
 * requests without a search or filter source read back.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.ProcSearchBeanForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.UsersManagement;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.displaytag.util.ParamEncoder;

/**
 * Process search over all process types, run by the variable searches (SearchByVariableAction,
 * SearchTaskByVariableAction) when their form names no process type. Reads the fixed process criteria of the
 * variable search form and shows the found processes like SearchProcessAction ("viewsearchedProcesses").
 */
public class SearchProcAction extends Action {

	public static Logger log = Logger.getLogger(SearchProcAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("welcome");
		}
		String userName = (String) session.getAttribute("username");
		String source = request.getParameter("source");

		// Paging, sort and export links carry no criteria: they reuse the form saved by the previous search.
		DynaActionForm varForm = (DynaActionForm) form;
		// Only "search" or "filter", in any case, count as a new submission. Any other or absent
		// source takes the saved form when one exists, and otherwise the submitted one.
		if (source == null || (source.compareToIgnoreCase("search") != 0 && source.compareToIgnoreCase("filter") != 0)) {
			Object saved = session.getAttribute("searchBeanVar");
			if (saved instanceof DynaActionForm) {
				varForm = (DynaActionForm) saved;
			}
		}

		// Unset or unknown properties arrive as "", so the query sees empty criteria.
		ProcSearchBeanForm procSearchBeanForm = new ProcSearchBeanForm();
		procSearchBeanForm.setProcName(get(varForm, "procName"));
		procSearchBeanForm.setProcDescr(get(varForm, "procDescr"));
		procSearchBeanForm.setProcInitiator(get(varForm, "procInitiator"));
		procSearchBeanForm.setProcStatus(get(varForm, "procStatus"));
		procSearchBeanForm.setProcStart(get(varForm, "procStart"));
		procSearchBeanForm.setProcFinish(get(varForm, "procFinish"));
		procSearchBeanForm.setProcStart2(get(varForm, "procStart2"));
		procSearchBeanForm.setProcFinish2(get(varForm, "procFinish2"));
		procSearchBeanForm.setShow_procType(get(varForm, "show_procType"));
		procSearchBeanForm.setShow_procName(get(varForm, "show_procName"));
		procSearchBeanForm.setShow_procDescr(get(varForm, "show_procDescr"));
		procSearchBeanForm.setShow_procInitiator(get(varForm, "show_procInitiator"));
		procSearchBeanForm.setShow_procStatus(get(varForm, "show_procStatus"));
		procSearchBeanForm.setShow_realizationPercent(get(varForm, "show_realizationPercent"));
		procSearchBeanForm.setShow_procStart(get(varForm, "show_procStart"));
		procSearchBeanForm.setShow_procFinish(get(varForm, "show_procFinish"));

		// The page size is the user's own setting; export replaces it below.
		int iPageSize = UsersManagement.getUserDefinedPageSize(userName);
		int iOffset = 0;
		boolean bExport = false;
		int iSortOrderType = 0;
		String sSortColumnName = "";
		try {
			// Page 3 with 20 rows gives offset 40, and page 0 or below gives 0 through Math.max. A
			// missing or non-numeric page fails parseInt and leaves the offset at 0.
			int iPageNr = Integer.parseInt(request.getParameter(new ParamEncoder("task").encodeParameterName("p")));
			iOffset = Math.max((iPageNr - 1) * iPageSize, 0);
		} catch (Exception e) {
			log.debug("Brak paging");
		}
		// The export parameter only needs to be present; its value is not read.
		if (request.getParameter(new ParamEncoder("task").encodeParameterName("e")) != null) {
			bExport = true;
		}
		try {
			String sOrderVal = request.getParameter(new ParamEncoder("task").encodeParameterName("o"));
			if (sOrderVal != null) {
				// The order type keeps its parsed value even if reading the column number fails
				// afterwards, which leaves the sort column empty.
				iSortOrderType = Integer.parseInt(sOrderVal);
				int iSortColumnNr = Integer.parseInt(request.getParameter(new ParamEncoder("task").encodeParameterName("s")));
				// The columns in the order of the results table (as in SearchProcessAction)
				List<String> columns = new ArrayList<String>();
				// The column number indexes the table's visible columns, so hidden ones are
				// skipped. With type off and name on, number 1 is "procname". A number past the
				// end throws and is caught, leaving no sort column.
				columns.add("Lp");
				addIfShown(columns, procSearchBeanForm.getShow_procType(), "procDefId");
				addIfShown(columns, procSearchBeanForm.getShow_procName(), "procname");
				addIfShown(columns, procSearchBeanForm.getShow_procDescr(), "description");
				addIfShown(columns, procSearchBeanForm.getShow_procInitiator(), "resourcerequesterid");
				addIfShown(columns, procSearchBeanForm.getShow_procStatus(), "statename");
				addIfShown(columns, procSearchBeanForm.getShow_realizationPercent(), "realizationPercent");
				addIfShown(columns, procSearchBeanForm.getShow_procStart(), "created");
				addIfShown(columns, procSearchBeanForm.getShow_procFinish(), "laststatetime");
				sSortColumnName = columns.get(iSortColumnNr);
			}
		} catch (Exception e) {
			log.debug("Brak sort");
		}

		// No process type: every type is searched
		int iMaxPageSize = SearchProcessVariable.getSizeSearchProcessesByQuerry(null, procSearchBeanForm.getProcName(),
				procSearchBeanForm.getProcDescr(), procSearchBeanForm.getProcInitiator(), procSearchBeanForm.getProcStatus(),
				procSearchBeanForm.getProcStart(), procSearchBeanForm.getProcFinish(), procSearchBeanForm.getProcStart2(),
				procSearchBeanForm.getProcFinish2());
		// Export fetches every matching row in one page from offset 0.
		if (bExport) {
			iOffset = 0;
			iPageSize = iMaxPageSize;
		}
		ArrayList<SearchProcessVariable> arList = SearchProcessVariable.SearchProcessesByQuerry(request, null,
				procSearchBeanForm.getProcName(), procSearchBeanForm.getProcDescr(), procSearchBeanForm.getProcInitiator(),
				procSearchBeanForm.getProcStatus(), procSearchBeanForm.getProcStart(), procSearchBeanForm.getProcFinish(),
				procSearchBeanForm.getProcStart2(), procSearchBeanForm.getProcFinish2(), iPageSize, iOffset, iSortOrderType,
				sSortColumnName);

		// canDelete is set only for FULL delete rights; otherwise it stays absent.
		if (Authorization.CheckRight("System.Workflow.Processes.delete", userName, false) == Authorization.FULL) {
			request.setAttribute("canDelete", "TRUE");
		}
		// Kept as the variable search keeps it, so its paging links find the same criteria
		session.setAttribute("searchBeanVar", varForm);
		// The counts are passed as strings.
		request.setAttribute("iMaxPageSize", Integer.toString(iMaxPageSize));
		request.setAttribute("iPageSize", Integer.toString(iPageSize));
		request.setAttribute("searchProcesses", arList);
		request.setAttribute("procSearchBeanForm", procSearchBeanForm);
		return mapping.findForward("viewsearchedProcesses");
	}

	private static void addIfShown(List<String> columns, String show, String column) {
		// A checkbox counts as shown only when its value is "on", in any case.
		if (show != null && show.compareToIgnoreCase("on") == 0) {
			columns.add(column);
		}
	}

	// A property the form does not define, or an empty one, reads as ""
	private static String get(DynaActionForm form, String property) {
		// A null form also reads as "", so the search then runs with empty criteria.
		if (form == null || form.getDynaClass().getDynaProperty(property) == null) {
			return "";
		}
		Object value = form.get(property);
		return value != null ? value.toString() : "";
	}
}
