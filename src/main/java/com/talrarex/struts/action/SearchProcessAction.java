/*
 * Runs a workflow process search for a logged-in user and forwards the matching processes to a
 * result view. The search criteria come from one of three places: the submitted form when the
 * request's source is "search", the form saved in the session by an earlier search, or a criteria
 * map kept in the session while an external-search flag is set. It then reads the displaytag
 * paging, export and sort parameters encoded for the table id "task". The boolean bDirectDBQuerry
 * picks the path: either a count and a page fetch through SearchProcessVariable queries, or a
 * Shark process iterator expression matched against process managers. The results, page sizes,
 * delete permission and criteria are stored in the request and session before forwarding; a
 * request without a session username goes to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.ProcSearchBeanForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.UserViewVariable;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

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
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfservice.WfProcessMgrIterator;
import org.enhydra.shark.api.common.ProcessIteratorExpressionBuilder;

public class SearchProcessAction extends Action {
	/**
	 * One logger shared by every instance of the action.
	 */
	public static Logger log = Logger.getLogger(SearchProcessAction.class);
	public static int iCnt = 0;
	public boolean m_bExternalSearch = false;
	
	public HashMap<String, UserViewVariable> hmUserSearchVariables = null;
	
	/**
	 * Returns the "viewsearchedProcesses" forward after a search, or "welcome" when there is no
	 * session or no "username" attribute in it.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
		// True selects the SearchProcessVariable query path below; the Shark iterator branch runs
		// only when this is false.
		boolean bDirectDBQuerry = true;
		// Total number of matches from the count query. It stays 0 on the Shark path, so the pager
		// then sees no total.
		int iMaxPageSize = 0;
		// Starts as the user's own page size and is replaced by the total match count when
		// exporting.
		int iPageSize = 0;
		// Zero-based row offset of the requested page, passed to the page query.
		int iOffset = 0;
		int iPageNr = 0;
		int iSortColumnNr = 0;
		// Parsed from the displaytag order parameter and passed unchanged to the query; it stays 0
		// when no sort is requested.
		int iSortOrderType = 0;
		String sSortColumnName = "";
		boolean bExport = false;
		boolean m_bExternalSearch = false;
		HashMap<String, UserViewVariable> hmUserSearchVariables = null;
		
		log.debug("******************************SearchProcessAction********************");
		// getSession(false) returns null instead of creating a session, so an unauthenticated
		// request cannot start one here.
		HttpSession session = request.getSession(false);
		if (session != null && session.getAttribute("username") != null) {
            String userName = (String) session.getAttribute("username");
            new DBManagement();
            // The per-user page size drives the offset computation and the page query size.
            iPageSize = UsersManagement.getUserDefinedPageSize(userName);
            
            ProcSearchBeanForm procSearchBeanForm = (ProcSearchBeanForm) form;
            ArrayList<SearchProcessVariable> arList = null;
            // A source of "search" marks a fresh submission from the advanced search form; paging
            // and sorting links from the result table carry no source.
            String source = request.getParameter("source");
            
            // The flag is kept in the session as a Boolean; when it is absent, the search is
            // treated as not external.
            Boolean bExternal = (Boolean)session.getAttribute("m_bExternalSearch");
            if(bExternal != null)
            {
            	m_bExternalSearch = bExternal.booleanValue();
            }
            
            // A fresh advanced search clears the external flag both locally and in the session.
            // Later requests without a source then reuse the saved form instead of the criteria
            // map.
            if(source != null && source.compareToIgnoreCase("search") == 0)
            {
            	//Jest zapytanie z advance search
            	m_bExternalSearch = false;
            	session.setAttribute("m_bExternalSearch", null);
            }
            if(!m_bExternalSearch)
            {	
                if(source != null && source.compareToIgnoreCase("search") == 0)
                {
                	procSearchBeanForm = (ProcSearchBeanForm) form;
                }
                else
                {
                	// Reuses the criteria of the previous search, which are written to
                	// "searchBeanVar" near the end of this method. This lets page and sort
                	// requests keep the same filter. On a first visit with nothing saved, the
                	// bound form is used.
                	procSearchBeanForm = (ProcSearchBeanForm) session.getAttribute("searchBeanVar");
	                if(procSearchBeanForm == null)
	                {
	                	procSearchBeanForm = (ProcSearchBeanForm) form;
	                }
                }
            }
            else
            {
                // The map is read from the session on every external request.
                if(hmUserSearchVariables == null)
                    hmUserSearchVariables = (HashMap<String, UserViewVariable>) session.getAttribute("hmUserSearchVariables");
            }
            if(m_bExternalSearch)
            {	
            	// The external path rebuilds the form from the session map. Each of the eight keys
            	// read below must be present, since the result of get is dereferenced directly.
            	// The two second date bounds carry no show flag, so their column settings stay at
            	// the new form's defaults.
            	procSearchBeanForm = new ProcSearchBeanForm();
                
	            UserViewVariable userViewVariable = hmUserSearchVariables.get("procTypeId");
	            String procId =  userViewVariable.getSVariableValue();
	            procSearchBeanForm.setProcType(procId);
	            procSearchBeanForm.setShow_procType(userViewVariable.getSVariableShow());
	            
	            userViewVariable = hmUserSearchVariables.get("procStart_c1");
	            String sDateStart =  userViewVariable.getSVariableValue();
	            String show_procStart = userViewVariable.getSVariableShow();
	            procSearchBeanForm.setProcStart(sDateStart);
	            procSearchBeanForm.setShow_procStart(show_procStart);
	            
	            userViewVariable = hmUserSearchVariables.get("procFinish_c2");
	            String sDateFinish =  userViewVariable.getSVariableValue();
	            String show_procFinish = userViewVariable.getSVariableShow();
	            procSearchBeanForm.setProcFinish(sDateFinish);
	            procSearchBeanForm.setShow_procFinish(show_procFinish);
	            
	            userViewVariable = hmUserSearchVariables.get("procStart_c3");
	            String sDateStart2 =  userViewVariable.getSVariableValue();
	            procSearchBeanForm.setProcStart2(sDateStart2);
	            
	            userViewVariable = hmUserSearchVariables.get("procFinish_c4");
	            String sDateFinish2 =  userViewVariable.getSVariableValue();
	            procSearchBeanForm.setProcFinish2(sDateFinish2);
	            
	            userViewVariable = hmUserSearchVariables.get("procNameId");
	            String sProcName =  userViewVariable.getSVariableValue();
	            String show_procName = userViewVariable.getSVariableShow();
	            procSearchBeanForm.setProcName(sProcName);
	            procSearchBeanForm.setShow_procName(show_procName);
	            
	            userViewVariable = hmUserSearchVariables.get("procStateSelect");
	            String sProcStatus =  userViewVariable.getSVariableValue();
	            String show_procStatus = userViewVariable.getSVariableShow();
	            procSearchBeanForm.setProcStatus(sProcStatus);
	            procSearchBeanForm.setShow_procStatus(show_procStatus);
	            
	            userViewVariable = hmUserSearchVariables.get("procDescrId");
	            String sProcDescr =  userViewVariable.getSVariableValue();
	            String show_procDescr = userViewVariable.getSVariableShow();
	            procSearchBeanForm.setProcDescr(sProcDescr);
	            procSearchBeanForm.setShow_procDescr(show_procDescr);
	            
	            userViewVariable = hmUserSearchVariables.get("procInitiatorId");
	            String sProcInitiator =  userViewVariable.getSVariableValue();
	            String show_procInitiator = userViewVariable.getSVariableShow();
	            procSearchBeanForm.setProcInitiator(sProcInitiator);
	            procSearchBeanForm.setShow_procInitiator(show_procInitiator);
	            
	            // Writes the flag and map back to the session, so following page or sort requests
	            // without a source stay on the external path.
	            session.setAttribute("m_bExternalSearch", new Boolean(m_bExternalSearch));
	            session.setAttribute("hmUserSearchVariables",hmUserSearchVariables);
            }
            // Logs the effective criteria after the source has been chosen.
            log.debug("Dane z formularza\n");
            log.debug(procSearchBeanForm.getProcName());
            log.debug(procSearchBeanForm.getProcDescr());
            log.debug(procSearchBeanForm.getProcInitiator());
            log.debug(procSearchBeanForm.getProcStatus());
            log.debug(procSearchBeanForm.getProcStart());
            log.debug(procSearchBeanForm.getProcFinish());
            log.debug(procSearchBeanForm.getProcStart2());
            log.debug(procSearchBeanForm.getProcFinish2());
            try
            {
	            /* Get Current Page */
	            String pageNr = new ParamEncoder("task").encodeParameterName("p");
	            log.debug("pageNr:" + pageNr);
	            String sVal = request.getParameter(pageNr);
	            log.debug("sVal:" + sVal);
	            // A missing or non-numeric value throws before the assignment and is caught below,
	            // leaving the page number and offset at 0.
	            iPageNr = Integer.parseInt(sVal);
	            iOffset = (iPageNr-1)*iPageSize;
	            if(iOffset < 0) iOffset = 0;
            }
            catch(Exception e)
            {
            	log.debug("Blad, Brak paging");
            }
            try
            {
	            /* Check Export */
	            String exportType = new ParamEncoder("task").encodeParameterName("e");
	            log.debug("exportType:" + exportType);
	            String sVal = request.getParameter(exportType);
	            log.debug("sVal:" + sVal);
	            // Any value of the export parameter switches to export mode; its content is not
	            // examined.
	            if(sVal != null)
	            {
	            	bExport = true;
				}
            }
            catch(Exception e)
            {
            	log.debug("Blad, brak exportu");
            }
            try
            {
	            /* Check Sort */
	            String sOrder = new ParamEncoder("task").encodeParameterName("o");
	            String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");
	            log.debug("sOrder:" + sOrder);
	            String sOrderVal = request.getParameter(sOrder);
	            String sSortColumnNrVal = request.getParameter(sSortColumnNr);
	            log.debug("sOrderVal:" + sOrderVal);
	            Vector<String> vProcessDefVar = new Vector<String>();
	            // "Lp" fills index 0 so that the table's column numbers index this vector
	            // directly. The names that follow are added in display order, each only when its
	            // show flag equals "on" ignoring case. For example, with only type and name shown,
	            // column 2 resolves to "procname".
	            vProcessDefVar.add("Lp");
	            if(sOrderVal != null)
	            {
	            
	            	iSortOrderType = Integer.parseInt(sOrderVal);
            		// If the column parameter is missing, parseInt throws after iSortOrderType is
            		// already set. The catch below then leaves the column name empty.
            		iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
            		
            		//Prawidlowe nazwy kolumn musza odpowiadac nazwom pol w bazie danych
            		
            		if(procSearchBeanForm.getShow_procType() != null && procSearchBeanForm.getShow_procType().compareToIgnoreCase("on") == 0)
	    			{
            			vProcessDefVar.add("procDefId");
	    			}
            		if(procSearchBeanForm.getShow_procName() != null && procSearchBeanForm.getShow_procName().compareToIgnoreCase("on") == 0)
            		{
            			vProcessDefVar.add("procname");
	    			}
            		if(procSearchBeanForm.getShow_procDescr() != null && procSearchBeanForm.getShow_procDescr().compareToIgnoreCase("on") == 0)
            		{
            			vProcessDefVar.add("description");
	    			}
	    			if(procSearchBeanForm.getShow_procInitiator() != null && procSearchBeanForm.getShow_procInitiator().compareToIgnoreCase("on") == 0)
            		{
            			vProcessDefVar.add("resourcerequesterid");
	    			}
	    			if(procSearchBeanForm.getShow_procStatus() != null && procSearchBeanForm.getShow_procStatus().compareToIgnoreCase("on") == 0)
            		{
            			vProcessDefVar.add("statename");
	    			}
	    			if(procSearchBeanForm.getShow_realizationPercent() != null && procSearchBeanForm.getShow_realizationPercent().compareToIgnoreCase("on") == 0)
            		{
            			vProcessDefVar.add("realizationPercent");
	    			}
	    			if(procSearchBeanForm.getShow_procStart() != null && procSearchBeanForm.getShow_procStart().compareToIgnoreCase("on") == 0)
            		{
            			vProcessDefVar.add("created");
            			
	    			}
	    			if(procSearchBeanForm.getShow_procFinish() != null && procSearchBeanForm.getShow_procFinish().compareToIgnoreCase("on") == 0)
            		{
            			vProcessDefVar.add("laststatetime");
	    			}
	    			// A column number past the shown columns throws an index exception, which is
	    			// caught, so sSortColumnName stays "".
	    			sSortColumnName = vProcessDefVar.get(iSortColumnNr);
	            }
            }
            catch(Exception e)
            {
            	log.debug("Blad, brak sort");
            }
            log.debug("iPageNr:"+iPageNr+", iOffset"+iOffset);
            if(bDirectDBQuerry)
            {
            	// The count query takes the same nine criteria as the page query, so the total
            	// matches the rows the pager can reach.
            	iMaxPageSize = SearchProcessVariable.getSizeSearchProcessesByQuerry(procSearchBeanForm.getProcType(),procSearchBeanForm.getProcName(), 
                    procSearchBeanForm.getProcDescr(),  procSearchBeanForm.getProcInitiator(), procSearchBeanForm.getProcStatus(),
                    procSearchBeanForm.getProcStart(), procSearchBeanForm.getProcFinish(),procSearchBeanForm.getProcStart2(), procSearchBeanForm.getProcFinish2());
            	
            	//Jesli export, nie dziel na strony
            	if(bExport)
            	{
            		// For export, offset 0 with the total as page size makes the single query
            		// return every match unpaged.
            		iOffset = 0;
            		iPageSize = iMaxPageSize; 
            	}
            	
            	// Fetches one page with the computed size, offset, sort direction and database
            	// column name; the request is passed along as well.
            	arList = SearchProcessVariable.SearchProcessesByQuerry(request, procSearchBeanForm.getProcType(),procSearchBeanForm.getProcName(), 
                        procSearchBeanForm.getProcDescr(),  procSearchBeanForm.getProcInitiator(), procSearchBeanForm.getProcStatus(),
                        procSearchBeanForm.getProcStart(), procSearchBeanForm.getProcFinish(),procSearchBeanForm.getProcStart2(), procSearchBeanForm.getProcFinish2()
                        ,  iPageSize,  iOffset,  iSortOrderType, sSortColumnName);
            }
            else
            {
            	// The array from get_next_n_sequence(0) is treated as the full list of process
            	// managers below.
            	WfProcessMgrIterator im = SharkUtils.getExecutionAdministration().get_iterator_processmgr();
                WfProcessMgr[] mgr = im.get_next_n_sequence(0);
                SearchProcessVariable[][] searchProcessesArray = new SearchProcessVariable[mgr.length][];
                ProcessIteratorExpressionBuilder peb = Shark.getInstance().getExpressionBuilderManager().getProcessIteratorExpressionBuilder();
                arList = new ArrayList<SearchProcessVariable>();
                // bCanAnd inserts and() only between conditions, never before the first one.
                // bEmpty stays true when every criterion is the empty string.
                boolean bCanAnd = false;
                boolean bEmpty = true;
                
                // Each criterion applies only when it is not the empty string; the getters are
                // dereferenced directly, so a null criterion throws here.
                if(procSearchBeanForm.getProcName().compareTo("") != 0)
                {
                	String sProcName = procSearchBeanForm.getProcName();
                	 log.debug("nie null1");
                	 bCanAnd = true;
                	 bEmpty = false;
                	 // '*' acts as a wildcard. It is turned into SQL '%', and single quotes are
                	 // doubled so the value stays inside the quoted literal of the raw SQL
                	 // expression. For example, ab* becomes Name LIKE 'ab%'. Without '*', an exact
                	 // equality condition is used.
                	 if(sProcName.indexOf("*") != -1)
	                 {
	                 	sProcName = sProcName.replace('*', '%').replace("'", "''");
	                 	String sQ = "/*sql Name LIKE '" + sProcName + "' sql*/";
	                 	peb.addExpression(sQ);
	                 }
	                 else
	                 {
	                	 peb = peb.addNameEquals(procSearchBeanForm.getProcName());
	                 }
                }
                
                // Same wildcard handling as the name, applied to the Description column.
                if(procSearchBeanForm.getProcDescr().compareTo("") != 0)
                {
                	String sProcDescr = procSearchBeanForm.getProcDescr();
                	log.debug("nie null2");
                	bEmpty = false;
	                if(bCanAnd) peb = peb.and();
	                
	                bCanAnd = true;
	                if(sProcDescr.indexOf("*") != -1)
	                {
	                	sProcDescr = sProcDescr.replace('*', '%').replace("'", "''");
	                	String sQ = "/*sql Description LIKE '" + sProcDescr + "' sql*/";
	                	peb.addExpression(sQ);
	                }
	                else
	                {
	                	peb = peb.addDescriptionEquals(procSearchBeanForm.getProcDescr());
	                }
                }

                // Same wildcard handling, applied to ResourceRequesterId.
                if(procSearchBeanForm.getProcInitiator().compareTo("") != 0)
                {
                	String sProcUser = procSearchBeanForm.getProcInitiator();
                	bEmpty = false;
                	log.debug("nie null3");
	                if(bCanAnd) peb = peb.and();
	                bCanAnd = true;
	                if(sProcUser.indexOf("*") != -1)
	                {
	                	sProcUser = sProcUser.replace('*', '%').replace("'", "''");
	                	String sQ = "/*sql ResourceRequesterId LIKE '" + sProcUser + "' sql*/";
	                	peb.addExpression(sQ);
	                }
	                else
	                {
	                	peb = peb.addRequesterIdEquals(procSearchBeanForm.getProcInitiator());
	                }
                }
                
                
                if(procSearchBeanForm.getProcStatus().compareTo("") != 0)
                {
                	String sProcStatus = procSearchBeanForm.getProcStatus();
                    log.debug("nie null4");
                    bEmpty = false;
	                if(bCanAnd) peb = peb.and();
	                bCanAnd = true;
	                // For the state, every '*' is removed and the rest is matched as a prefix
	                // instead of through SQL LIKE. For example, open.* becomes a starts-with match
	                // on "open.".
	                if(sProcStatus.indexOf("*") != -1)
	                {
	                	sProcStatus = sProcStatus.replace("*", "");
	                	peb.addStateStartsWith(sProcStatus);
	                }
	                else
	                {
	                	peb = peb.addStateEquals(procSearchBeanForm.getProcStatus());
	                }
                }
                
                // The first start and finish fields bound the process start time, and the second
                // pair bounds the last state change time; each bound is added only when its field
                // is filled.
                if(procSearchBeanForm.getProcStart().compareTo("") != 0)
                {
                	String sProcStart = procSearchBeanForm.getProcStart();
                	log.debug("Start nie null");
                	bEmpty = false;
	                if(bCanAnd) peb = peb.and();
	                bCanAnd = true;
	                log.debug("sProcStart:"+sProcStart);
	                // Date.parse turns the date text into epoch milliseconds. Unparsable text
	                // throws IllegalArgumentException, which is not caught in this method.
	                long time = Date.parse(sProcStart);
	                peb = peb.addStartTimeAfter(time);
                }
                
                if(procSearchBeanForm.getProcStart2().compareTo("") != 0)
                {
                	String sProcStart = procSearchBeanForm.getProcStart2();
                	log.debug("Start2 nie null");
                	bEmpty = false;
	                if(bCanAnd) peb = peb.and();
	                bCanAnd = true;
	                log.debug("sProcStart:"+sProcStart);
	                long time = Date.parse(sProcStart);
	                peb = peb.addLastStateTimeAfter(time);
                }
                
                // The finish field becomes an upper bound on the start time, not on the end time.
                if(procSearchBeanForm.getProcFinish().compareTo("") != 0)
                {
                	String sProcEnd = procSearchBeanForm.getProcFinish();
                	 log.debug("End nie null");
                	 bEmpty = false;
	                if(bCanAnd) peb = peb.and();
	                bCanAnd = true;
	                log.debug("End:"+sProcEnd);
	                long time = Date.parse(sProcEnd);
	                peb = peb.addStartTimeBefore(time);

                }
                
                // The second finish field is an upper bound on the last state change time.
                if(procSearchBeanForm.getProcFinish2().compareTo("") != 0)
                {
                	String sProcEnd = procSearchBeanForm.getProcFinish2();
                	log.debug("End2 nie null");
                	bEmpty = false;
	                if(bCanAnd) peb = peb.and();
	                bCanAnd = true;
	                log.debug("End2:"+sProcEnd);
	                long time = Date.parse(sProcEnd);
	                peb = peb.addLastStateTimeBefore(time);

                }
                // With no criteria, the processes of every manager are listed unfiltered;
                // otherwise only mgr[0] is iterated, with the expression applied.
                int iMgrCount=0;
                if(bEmpty)
                {
	                iMgrCount = mgr.length;
                }
                else
                {
                	iMgrCount = 1;
                }

	            for (int m=0;m<iMgrCount;m++) {
	            	WfProcessIterator wpi = mgr[m].get_iterator_process();
	            	if(!bEmpty)
	            	{
	            		// The built expression is attached before fetching, so the filtering
	            		// happens in the iterator query rather than in this loop.
	            		wpi.set_query_expression(peb.toExpression());
	            		log.debug(peb.toSQL());
	            		log.debug(peb.toScript());
	            	}
	            	else
	            	{
	            		log.debug("empty");
	            	}
		            WfProcess[] processes = wpi.get_next_n_sequence(0);
		            // Converted processes are appended to arList in manager order, with no paging
		            // or sorting on this path.
		            searchProcessesArray[m] = SearchProcessVariable.convert(processes);
	            	for(int p =0; p < searchProcessesArray[m].length; p++)
	            	{
	            		  arList.add(searchProcessesArray[m][p]);
	            	}
	            }
            }
            /*
            *jesli sa uprawnienia do kasowania procesow ustaw flage 
             * canDelete dla jsp'a
            */
            
            if(Authorization.CheckRight("System.Workflow.Processes.delete", userName, false)==Authorization.FULL)
            {
            	// Only the FULL right level sets the flag; any other level leaves the attribute
            	// absent, and the view treats it as no delete permission.
            	request.setAttribute("canDelete","TRUE");
            }
            log.debug("iMaxPageSize:"+iMaxPageSize);
            // Saving the effective form is what lets later page and sort requests without a source
            // repeat this search.
            session.setAttribute("searchBeanVar", procSearchBeanForm);
            // The sizes are stored as strings for the view's pager; iPageSize holds the total here
            // when exporting.
            request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
            request.setAttribute("iPageSize", new Integer(iPageSize).toString());
            request.setAttribute("searchProcesses", arList);
            request.setAttribute("procSearchBeanForm",procSearchBeanForm);
           
            // The view reads "searchProcesses", the sizes, "canDelete" and the form from the
            // request.
            return mapping.findForward ("viewsearchedProcesses");
        } else {
            return mapping.findForward("welcome");
        }
		
	}

}
