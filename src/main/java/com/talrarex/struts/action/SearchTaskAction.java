/*
 * Handles a Struts request that searches task history and forwards the matching rows to the
 * "viewsearchedTasksHistory" view. The search criteria come from the submitted form, from the
 * criteria kept in the session by an earlier request, or, when the session's external-search flag
 * is set, from a session map of named view variables. A calendar request can overwrite parts of
 * them. The displaytag parameters for the table "task" then give the page, export and sort
 * settings, and HistoryVariable.SearchTasksByQuerry runs the query. The criteria are saved in the
 * session so paging and sorting requests repeat the same search.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.TaskBeanForm;
import com.talrarex.util.HistorySearchResult;
import com.talrarex.util.HistoryVariable;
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
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessMgr;
import org.enhydra.shark.api.client.wfservice.WfProcessMgrIterator;
import org.enhydra.shark.api.common.ActivityIteratorExpressionBuilder;

public class SearchTaskAction extends Action{
	public static Logger log = Logger.getLogger(SearchTaskAction.class);
    public boolean m_bExternalSearch = false;
    public HashMap<String, UserViewVariable> hmUserSearchVariables = null;
	
	/**
	 * Returns the "welcome" forward without searching when no user is logged in. Otherwise it
	 * always returns "viewsearchedTasksHistory" and leaves the results, the total count and the
	 * page size as request attributes.
	 */
	public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception{
		log.debug("******************************SearchTaskAction********************");
		// getSession(false) does not create a session, so a new visitor gets null here and is sent
		// to "welcome", as is a session without a "username" attribute.
		HttpSession session = request.getSession(false);
		if(session==null || ((String) session.getAttribute("username"))==null){
			return mapping.findForward("welcome");
		}
    	String userName = (String) session.getAttribute("username");
		TaskBeanForm taskSearchBeanForm;
        boolean bDirectDBQuerry = true;
        int iMaxPageSize = 0;
        int iOffset = 0;
        int iPageNr = 0;
        int iSortColumnNr = 0;
        int iSortOrderType = 0;
        String sSortColumnName = "";
        new DBManagement();
        // The user's own page size drives both the offset computed from the page number and the
        // row limit passed to the query.
        int iPageSize = UsersManagement.getUserDefinedPageSize(userName);
        boolean bExport = false;
        String processTaskType = request.getParameter("procTaskType");
        String source = request.getParameter("source");
        
        taskSearchBeanForm = (TaskBeanForm)form;
        ArrayList arList = null;
        
        // A flag saved in the session by an earlier external search overrides the default, so paging
        // and sorting requests stay in external mode.
        boolean m_bExternalSearch = false;
        HashMap<String, UserViewVariable> hmUserSearchVariables = null;
        Boolean bExternal=(Boolean)session.getAttribute("m_bExternalSearch");
        if(bExternal!=null){
        	m_bExternalSearch = bExternal;
        }
        
        // A "source" value of "search" in any letter case marks a submit from the search form. It
        // turns external mode off and removes the session flag, so later paging requests use the
        // form's criteria again.
        if(source!=null && source.compareToIgnoreCase("search")==0){
        	//źródło formularz
        	m_bExternalSearch = false;
        	session.removeAttribute("m_bExternalSearch");
        }
        // In form mode the submitted form is used only on a search submit. Paging, sorting and
        // export links restore the criteria saved under "searchBeanVar" at the end of this method,
        // and the bound form is the fallback when nothing is saved yet.
        if(!m_bExternalSearch){
        	if(source!=null && source.compareToIgnoreCase("search")==0){
	            taskSearchBeanForm=(TaskBeanForm)form;
	        }else{
	           taskSearchBeanForm=(TaskBeanForm)session.getAttribute("searchBeanVar");
	           if(taskSearchBeanForm==null){
	              taskSearchBeanForm=(TaskBeanForm)form;
	           }
	        }
        }else{
        	//źródło zmienna
        	if(hmUserSearchVariables==null){
        		// External mode is on only when the session already holds m_bExternalSearch as
        		// true, because this method never sets it to true itself. The variable map must
        		// then be in the session too, since every lookup below dereferences it.
        		hmUserSearchVariables = (HashMap)session.getAttribute("hmUserSearchVariables");
        	}
        }
        //**********************
        String processName = request.getParameter("procName");
        log.debug("procName:"+processName);
        String sDate = request.getParameter("date");
        log.debug("date:"+sDate);
        // A "procName" of "procname" in any letter case marks a request from the calendar. The
        // "date" parameter must be a number of milliseconds: a missing or non-numeric value makes
        // the Long constructor throw, and the exception leaves execute.
        if(processName!=null && processName.compareToIgnoreCase("procname")==0){
        	//wczytujemy dane z kalendaria
        	long iDate = new Long(sDate);
        	Date date = new Date(iDate);
        	// The deprecated Date getters give the year minus 1900 and a zero-based month, hence
        	// the +1900 and +1. Nothing is zero-padded, so a day of 5 in month index 2 prints as
        	// "/3/5 00:00". The day is read in the server's default time zone.
        	String sStartDate = (1900+date.getYear())+"/"+(1+date.getMonth())+"/"+(date.getDate())+" 00:00";
        	String sEndDate = (1900+date.getYear())+"/"+(1+date.getMonth())+"/"+(date.getDate())+" 23:59";
        	String calendarUsername = request.getParameter("calendarUsername");
        	//ustawiamy przedzia³ dat zakoñczenia
        	taskSearchBeanForm.setTaskStart2(sStartDate);
        	taskSearchBeanForm.setTaskFinish2(sEndDate);
        	taskSearchBeanForm.setTaskUser(calendarUsername);
        	String processKey = request.getParameter("processKey");
        	String actNames = request.getParameter("actNames");
        	// Only the first colon-separated activity name becomes the task name, so "A:B"
        	// searches for task "A".
        	String[] activityName = actNames.split(":");
        	if(activityName.length>0){
        		taskSearchBeanForm.setTaskName(activityName[0]);
        	}
        	
        	// The calendar path searches completed tasks of the given process type on that one day
        	// and turns on the name, process, start and finish columns. In external mode the form
        	// is replaced just below, so these values are discarded there.
        	taskSearchBeanForm.setProcType(processKey);
        	//	ustawiamy zakoñczone zadania
        	taskSearchBeanForm.setTaskStatus("closed.completed");
        	//	u¿yj dancyh procesu w zapytaniu
        	taskSearchBeanForm.setUseProcessValues("true");
        	
        	//	ustawiamy pokazywane kolumny
        	taskSearchBeanForm.setShow_taskName("on");
        	taskSearchBeanForm.setShow_procName("on");
        	taskSearchBeanForm.setShow_taskStart("on");
        	taskSearchBeanForm.setShow_taskFinish("on");
        	   
        }
		//**********************
        
        if(m_bExternalSearch){
        	//Ustawiamy wartoœci szukania dla daotów procesu i zadania
        	//dane z zadañ
        	taskSearchBeanForm = new TaskBeanForm();
        	// Every key looked up here except "onlyLoggedUserTask" must be present in the map. A
        	// missing entry gives a null UserViewVariable and a NullPointerException on the
        	// getter.
        	UserViewVariable userViewVariable = hmUserSearchVariables.get("procTypeId");
        	String procId = userViewVariable.getSVariableValue();
        	taskSearchBeanForm.setProcType(procId);
        	// Id procesy
        	//procStartId
        	taskSearchBeanForm.setShow_procType(userViewVariable.getSVariableShow());
        	userViewVariable = hmUserSearchVariables.get("procStart_c1");
        	String sDateStart = userViewVariable.getSVariableValue();
        	String show_procStart = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setProcStart(sDateStart);
        	taskSearchBeanForm.setShow_procStart(show_procStart);
        	//procFinishId
        	userViewVariable = hmUserSearchVariables.get("procFinish_c2");
        	String sDateFinish = userViewVariable.getSVariableValue();
        	String show_procFinish = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setProcFinish(sDateFinish);
        	taskSearchBeanForm.setShow_procFinish(show_procFinish);
        	//procStartId2
        	userViewVariable = hmUserSearchVariables.get("procStart_c3");
        	String sDateStart2 = userViewVariable.getSVariableValue();
        	taskSearchBeanForm.setProcStart2(sDateStart2);
        	//procFinishId2
        	userViewVariable = hmUserSearchVariables.get("procFinish_c4");
        	String sDateFinish2 = userViewVariable.getSVariableValue();
        	taskSearchBeanForm.setProcFinish2(sDateFinish2);
        	//procNameId
        	userViewVariable = hmUserSearchVariables.get("procNameId");
        	String sProcName = userViewVariable.getSVariableValue();
        	String show_procName = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setProcName(sProcName);
        	taskSearchBeanForm.setShow_procName(show_procName);
        	//procStateSelect
        	userViewVariable = hmUserSearchVariables.get("procStateSelect");
        	String sProcStatus = userViewVariable.getSVariableValue();
        	String show_procStatus = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setProcStatus(sProcStatus);
        	taskSearchBeanForm.setShow_procStatus(show_procStatus);
        	//procDescrId
        	userViewVariable = hmUserSearchVariables.get("procDescrId");
        	String sProcDescr = userViewVariable.getSVariableValue();
        	String show_procDescr = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setProcDescr(sProcDescr);
        	taskSearchBeanForm.setShow_procDescr(show_procDescr);
        	//procInitiatorId
        	userViewVariable = hmUserSearchVariables.get("procInitiatorId");
        	String sProcInitiator = userViewVariable.getSVariableValue();
        	String show_procInitiator = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setProcInitiator(sProcInitiator);
        	taskSearchBeanForm.setShow_procInitiator(show_procInitiator);
        	//useProcessValues
        	userViewVariable = hmUserSearchVariables.get("taskProcessValuesId");
        	String sUseProcessValues = userViewVariable.getSVariableValue();
        	taskSearchBeanForm.setUseProcessValues(sUseProcessValues);
        	//taskNameId
        	userViewVariable = hmUserSearchVariables.get("taskNameId");
        	String taskName = userViewVariable.getSVariableValue();
        	String show_taskName = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setTaskName(taskName);
        	taskSearchBeanForm.setShow_taskName(show_taskName);
        	//taskStateSelect
        	userViewVariable = hmUserSearchVariables.get("taskStateSelect");
        	String taskStatus = userViewVariable.getSVariableValue();
        	String show_taskStatus = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setTaskStatus(taskStatus);
        	taskSearchBeanForm.setShow_taskStatus(show_taskStatus);
        	//taskUser
        	userViewVariable = hmUserSearchVariables.get("taskUser");
        	String taskUser = userViewVariable.getSVariableValue();
        	String show_taskUser = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setTaskUser(taskUser);
        	taskSearchBeanForm.setShow_taskUser(show_taskUser);
        	//taskStartId
        	userViewVariable = hmUserSearchVariables.get("procStart_c5");
        	String taskStart = userViewVariable.getSVariableValue();
        	String show_taskStart = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setTaskStart(taskStart);
        	taskSearchBeanForm.setShow_taskStart(show_taskStart);
        	//taskFinishId
        	userViewVariable = hmUserSearchVariables.get("procFinish_c6");
        	String taskFinish = userViewVariable.getSVariableValue();
        	String show_taskFinish = userViewVariable.getSVariableShow();
        	taskSearchBeanForm.setTaskFinish(taskFinish);
        	taskSearchBeanForm.setShow_taskFinish(show_taskFinish);
        	//taskStartId2
        	userViewVariable = hmUserSearchVariables.get("procStart_c7");
        	String taskStart2 = userViewVariable.getSVariableValue();
        	taskSearchBeanForm.setTaskStart2(taskStart2);
        	//taskFinishId2
        	userViewVariable = hmUserSearchVariables.get("procFinish_c8");
        	String taskFinish2 = userViewVariable.getSVariableValue();
        	taskSearchBeanForm.setTaskFinish2(taskFinish2);
        	
        	userViewVariable = hmUserSearchVariables.get("onlyActiveTask");
        	String sOnlyActiveTask = userViewVariable.getSVariableValue();
        	taskSearchBeanForm.setOnlyActiveTask(sOnlyActiveTask);
        	
        	// "onlyLoggedUserTask" alone is optional and defaults to "false" when the map has no
        	// entry for it.
        	String sOnlyLoggedUserTask = "false";
        	userViewVariable = hmUserSearchVariables.get("onlyLoggedUserTask");
	        if(userViewVariable!=null){
	        	sOnlyLoggedUserTask = userViewVariable.getSVariableValue();
	        }
	        taskSearchBeanForm.setOnlyLoggedUserTask(sOnlyLoggedUserTask);
          
        	// Writing the flag and the map back keeps later paging, sorting and export requests in
        	// external mode until a request arrives with source "search".
        	session.setAttribute("m_bExternalSearch", new Boolean(m_bExternalSearch));
        	session.setAttribute("hmUserSearchVariables", hmUserSearchVariables);
        }
        
        
		
		// A null or empty value becomes "false". Only the exact text "true", ignoring case, adds
		// the process columns to the sort column list below.
		if(taskSearchBeanForm.getUseProcessValues()==null ||  taskSearchBeanForm.getUseProcessValues().compareToIgnoreCase("")==0){
			taskSearchBeanForm.setUseProcessValues("false");
		}
		
		log.debug("Dane z formularza\n");
		log.debug(taskSearchBeanForm.getTaskName());
		log.debug(taskSearchBeanForm.getTaskStatus());
		log.debug(taskSearchBeanForm.getTaskUser());
		log.debug(taskSearchBeanForm.getTaskStart());
		log.debug(taskSearchBeanForm.getTaskDadline());
		log.debug(taskSearchBeanForm.getUseProcessValues());
		log.debug("Formularz procesu");
		log.debug(taskSearchBeanForm.getProcType());
		log.debug(taskSearchBeanForm.getProcName());
		log.debug(taskSearchBeanForm.getProcDescr());
		log.debug(taskSearchBeanForm.getProcInitiator());
		log.debug(taskSearchBeanForm.getProcStatus());
        //***********************************************
        try{
	        // ParamEncoder builds displaytag's encoded request parameter names for the table id
	        // "task": "p" for the page, "e" for export, "o" for sort order and "s" for the sort
	        // column.
	        String pageNr = new ParamEncoder("task").encodeParameterName("p");
	        log.debug("pageNr:"+pageNr);
	        String sVal = request.getParameter(pageNr);
	        log.debug("sVal:"+sVal);
	        // Page numbers start at 1, so page 3 with a page size of 20 gives offset 40. Without
	        // the parameter, parseInt(null) throws, the catch below logs it, and the page and
	        // offset stay 0.
	        iPageNr = Integer.parseInt(sVal);
	        iOffset = (iPageNr-1)*iPageSize;
	        // A page number of 0 or less would give a negative offset, so the offset is clamped to
	        // 0, the first row.
	        if(iOffset<0){
	        	iOffset = 0;
	        }
        }catch(Exception e){
        	log.debug("Blad, Brak paging");
        }
        //***********************************************
        try{
	        String exportType = new ParamEncoder("task").encodeParameterName("e");
	        log.debug("exportType:"+exportType);
	        String sVal = request.getParameter(exportType);
	        log.debug("sVal:"+sVal);
	        // Only the presence of the export parameter matters: any value turns on export mode.
	        if(sVal!=null){
	        	bExport = true;
	        }
        }catch(Exception e){
        	log.debug("Blad, brak exportu");
        }
      //**************************************************
        try{
	        String sOrder = new ParamEncoder("task").encodeParameterName("o");
	        String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");
	        log.debug("sOrder:"+sOrder);
	        String sOrderVal = request.getParameter(sOrder);
	        String sSortColumnNrVal = request.getParameter(sSortColumnNr);
	        log.debug("sOrderVal:"+sOrderVal);
	        // The sort column index selects a key by its position in this list, so the order of
	        // the additions fixes which key each index means. Index 0 is "Lp". With process values
	        // off and only the task name and task user shown, the list is "Lp", "activityname",
	        // "activityuser", and index 2 sorts by "activityuser".
	        Vector<String> vProcessDefVar = new Vector<String>();
	        vProcessDefVar.add("Lp");
	        if(sOrderVal!=null){
	            //mamy poprawny sort
	            iSortOrderType = Integer.parseInt(sOrderVal);
	            iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
	            //nazwa kolumny
				if(taskSearchBeanForm.getUseProcessValues()!=null && taskSearchBeanForm.getUseProcessValues().compareToIgnoreCase("true")==0){
					//typ procesu
					if(taskSearchBeanForm.getShow_procType()!=null && taskSearchBeanForm.getShow_procType().compareToIgnoreCase("on")==0){
						vProcessDefVar.add("processDefinition");
					}
					//nazwa procesu
					if(taskSearchBeanForm.getShow_procName()!=null && taskSearchBeanForm.getShow_procName().compareToIgnoreCase("on")==0){
						vProcessDefVar.add("processname");
					}
				    //opis procesu
					if(taskSearchBeanForm.getShow_procDescr()!=null && taskSearchBeanForm.getShow_procDescr().compareToIgnoreCase("on")==0){
						vProcessDefVar.add("processDescription");
					}
					//inicjator procesu
					if(taskSearchBeanForm.getShow_procInitiator()!=null && taskSearchBeanForm.getShow_procInitiator().compareToIgnoreCase("on")==0){
						vProcessDefVar.add("processRequester");
					}
					//status procesu
					if(taskSearchBeanForm.getShow_procStatus()!=null && taskSearchBeanForm.getShow_procStatus().compareToIgnoreCase("on")==0){
						vProcessDefVar.add("processState");
					}
					//procent realizacji
					if(taskSearchBeanForm.getShow_realizationPercent()!=null && taskSearchBeanForm.getShow_realizationPercent().compareToIgnoreCase("on")==0){
						vProcessDefVar.add("realizationPercent");
					}
				}
				//nazwa zadania
				if(taskSearchBeanForm.getShow_taskName()!=null && taskSearchBeanForm.getShow_taskName().compareToIgnoreCase("on")==0){
					vProcessDefVar.add("activityname");
				}
				//u¿ytkownik zadania
				if(taskSearchBeanForm.getShow_taskUser()!=null && taskSearchBeanForm.getShow_taskUser().compareToIgnoreCase("on")==0){
					vProcessDefVar.add("activityuser");
				}
				//status zadania
				if(taskSearchBeanForm.getShow_taskStatus()!=null && taskSearchBeanForm.getShow_taskStatus().compareToIgnoreCase("on")==0){
					vProcessDefVar.add("activitystate");
				}
		        //data rozpoczêcia zadania
				if(taskSearchBeanForm.getShow_taskStart()!=null && taskSearchBeanForm.getShow_taskStart().compareToIgnoreCase("on")==0){
					vProcessDefVar.add("activityActivated");
				}
				//data wyslania zadania
				if(taskSearchBeanForm.getShow_taskFinish()!=null && taskSearchBeanForm.getShow_taskFinish().compareToIgnoreCase("on")==0){
					vProcessDefVar.add("activityLastStateTime");
				}
				//termin zadania
				if(taskSearchBeanForm.getShow_taskDeadline()!=null && taskSearchBeanForm.getShow_taskDeadline().compareToIgnoreCase("on")==0){
					vProcessDefVar.add("deadline");
				}
	            // Vector.get throws for an index outside the list, and the catch below absorbs it.
	            sSortColumnName = vProcessDefVar.get(iSortColumnNr);
	        }
        }catch(Exception e){
        	log.debug("Blad, brak sort");
        }
        //***********************************************
        
        log.debug("iPageNr:"+iPageNr+", iOffset"+iOffset);

        //**************************************************
        if(bDirectDBQuerry){
        	// The optional "activityId" parameter and "procTaskType" go to the query next to the
        	// form criteria, without changes.
        	String activityDefId = request.getParameter("activityId");
        	
        	// An export asks for every row, so the offset and the page size both become 0. That 0
        	// page size is also what the request attribute carries back to the view.
        	if(bExport){
        		//mamy eksport, robimy u¿ytkowi wszytskie dane.
        		iOffset = 0;
        		iPageSize = 0;
        	}
        	// bvCount is an output parameter. The count is read from its first element after the
        	// call, so a call that leaves it empty makes get(0) throw.
        	Vector<Integer> bvCount = new Vector<Integer>();
        	        		
        	// The query receives every criterion as a string, in this fixed order, along with the
        	// row limit, the offset, the sort order type and the sort column key chosen above.
        	// With no sort parameter, the order type is 0 and the key is "".
        	HistorySearchResult hsr = HistoryVariable.SearchTasksByQuerry(request,activityDefId, processTaskType,
        			taskSearchBeanForm.getTaskName(), 
        			taskSearchBeanForm.getTaskStatus(), 
        			taskSearchBeanForm.getTaskUser(), 
        			taskSearchBeanForm.getTaskStart(), 
        			taskSearchBeanForm.getTaskFinish(),
        			taskSearchBeanForm.getTaskStart2(), 
        			taskSearchBeanForm.getTaskFinish2(), 
        			taskSearchBeanForm.getTaskDadline(),
        			taskSearchBeanForm.getUseProcessValues(),
        			taskSearchBeanForm.getProcType(),
        			taskSearchBeanForm.getProcName(),
        			taskSearchBeanForm.getProcStatus(),
        			taskSearchBeanForm.getProcDescr(),
        			taskSearchBeanForm.getProcInitiator(),
        			taskSearchBeanForm.getOnlyActiveTask(),
        			taskSearchBeanForm.getOnlyLoggedUserTask(),
        			iPageSize,
        			iOffset,
        			iSortOrderType,
        			sSortColumnName,
        			bvCount);    	
        	
        	
        	arList = hsr.getResults();
        	
        	// iMaxPageSize holds the total number of matches reported through bvCount, not the
        	// number of rows returned for this page.
        	iMaxPageSize = bvCount.get(0).intValue();
        	        	
        }else{
            
            WfProcessMgrIterator im = SharkUtils.getExecutionAdministration().get_iterator_processmgr();
            WfProcessMgr mgr[] = im.get_next_n_sequence(0);
            HistoryVariable allActivitiesHistory[][][] = new HistoryVariable[mgr.length][][];
            ActivityIteratorExpressionBuilder acteb = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
            boolean bCanAnd = false; //we mog¹ wyst¹piæ 'and'
            boolean bStar = false; //wystêpuje *
            String sQuerry = "";
            int iProcLen = 0;
            if(taskSearchBeanForm.getTaskName().compareTo("")!=0){
                String sTaskName = taskSearchBeanForm.getTaskName();
                log.debug("nie null1");
                bCanAnd=true; //mog¹ wyst¹piæ and-y
                if(sTaskName.indexOf("*")!=-1){
                  //wystepuje *
                  sTaskName = sTaskName.replace('*','%').replace("'","''");
                  String sQ = "Name LIKE '"+sTaskName+"'";
                  sQuerry = sQ;
                  bStar = true;
                }else{
					ActivityIteratorExpressionBuilder actebTemp = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
					ActivityIteratorExpressionBuilder actebTemp1 = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
                	acteb=acteb.addNameEquals(taskSearchBeanForm.getTaskName());
                	actebTemp=actebTemp.addNameEquals(taskSearchBeanForm.getTaskName());
                	actebTemp1.addExpression(actebTemp.toSQL());
                	sQuerry = actebTemp1.toScript();
                	
                }
            }
            if(taskSearchBeanForm.getTaskStatus().compareTo("")!=0){
               String sTaskStatus = taskSearchBeanForm.getTaskStatus();
               log.debug("nie null2");
               if(bCanAnd){
                 acteb=acteb.and();
                 sQuerry+=" AND ";
               }
               bCanAnd = true; //mogom si¹ w póŸniejszym czasie pokazaæ and-y
               if(sTaskStatus.indexOf("*")!=-1){
                  ActivityIteratorExpressionBuilder actebTemp = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
                  ActivityIteratorExpressionBuilder actebTemp1 = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
                 //wystepuje "*"
                 sTaskStatus = sTaskStatus.replace("*","");
                 acteb.addStateStartsWith(sTaskStatus);
                 bStar = true;
                 actebTemp=actebTemp.addStateStartsWith(sTaskStatus);
                 actebTemp1.addExpression(actebTemp.toSQL());
                 sQuerry += actebTemp1.toScript();
                 
               }else{
               	   ActivityIteratorExpressionBuilder actebTemp = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               	   ActivityIteratorExpressionBuilder actebTemp1 = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               	   acteb=acteb.addStateEquals(taskSearchBeanForm.getTaskStatus());
               	   actebTemp=actebTemp.addStateEquals(taskSearchBeanForm.getTaskStatus());
               	   actebTemp1.addExpression(actebTemp.toSQL());
               	   sQuerry += actebTemp1.toScript();
               }

            }
            if(taskSearchBeanForm.getTaskUser().compareTo("")!=0){
               String sTaskUser = taskSearchBeanForm.getTaskUser();
               log.debug("nie null3");
               if(bCanAnd){
                 acteb=acteb.and();
                 sQuerry+=" AND ";
               }
               bCanAnd = true;
               sTaskUser = sTaskUser.replace('*','%').replace("'","''");
               String sQ = "ResourceId LIKE '"+sTaskUser+"'";
               bStar = true;
               sQuerry += sQ;
               
            }
            if(taskSearchBeanForm.getTaskStart().compareTo("")!=0){
               String sTaskStartDate = taskSearchBeanForm.getTaskStart();
               log.debug("nie null3");
               if(bCanAnd){
                 acteb=acteb.and();
                 sQuerry+=" AND ";
               }
               
               long lTime = Date.parse(sTaskStartDate);
               bCanAnd = true;
               
               bStar = true;
               ActivityIteratorExpressionBuilder actebTemp = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               ActivityIteratorExpressionBuilder actebTemp1 = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               acteb=acteb.addActivatedTimeBefore(lTime);
               actebTemp=actebTemp.addActivatedTimeBefore(lTime);
               actebTemp1.addExpression(actebTemp.toSQL());
               sQuerry += actebTemp1.toScript();
               
            }
            if(taskSearchBeanForm.getTaskFinish().compareTo("")!=0){
               String sTaskFinishDate = taskSearchBeanForm.getTaskFinish();
               log.debug("nie null3");
               if(bCanAnd){
                 acteb=acteb.and();
                 sQuerry+=" AND ";
               }
               
               long lTime = Date.parse(sTaskFinishDate);
               bCanAnd = true;
               
               bStar = true;
               ActivityIteratorExpressionBuilder actebTemp = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               ActivityIteratorExpressionBuilder actebTemp1 = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               acteb=acteb.addActivatedTimeAfter(lTime);
               actebTemp=actebTemp.addActivatedTimeAfter(lTime);
               actebTemp1.addExpression(actebTemp.toSQL());
               sQuerry += actebTemp1.toScript();               
            }
            if(taskSearchBeanForm.getTaskStart2().compareTo("")!=0){
               String sTaskStartDate2 = taskSearchBeanForm.getTaskStart2();
               log.debug("nie null3");
               if(bCanAnd){
                 acteb=acteb.and();
                 sQuerry+=" AND ";
               }
               
               long lTime = Date.parse(sTaskStartDate2);
               bCanAnd = true;
               
               bStar = true;
               ActivityIteratorExpressionBuilder actebTemp = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               ActivityIteratorExpressionBuilder actebTemp1 = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               acteb=acteb.addAcceptedTimeBefore(lTime);
               actebTemp=actebTemp.addAcceptedTimeBefore(lTime);
               actebTemp1.addExpression(actebTemp.toSQL());
               sQuerry += actebTemp1.toScript();
            }
            if(taskSearchBeanForm.getTaskFinish2().compareTo("")!=0){
               String sTaskFinishDate2 = taskSearchBeanForm.getTaskFinish2();
               log.debug("nie null3");
               if(bCanAnd){
                 acteb=acteb.and();
                 sQuerry+=" AND ";
               }
               
               long lTime = Date.parse(sTaskFinishDate2);
               bCanAnd = true;
               
               bStar = true;
               ActivityIteratorExpressionBuilder actebTemp = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               ActivityIteratorExpressionBuilder actebTemp1 = Shark.getInstance().getExpressionBuilderManager().getActivityIteratorExpressionBuilder();
               acteb=acteb.addAcceptedTimeAfter(lTime);
               actebTemp=actebTemp.addAcceptedTimeAfter(lTime);
               actebTemp1.addExpression(actebTemp.toSQL());
               sQuerry += actebTemp1.toScript();
            }
            
            int m; //processes managers
            int p; //processes
            String sTempQuerry = sQuerry;
            arList = new ArrayList();
            for(m = 0; m < mgr.length; m++){
              WfProcess processes[] = mgr[m].get_sequence_process(0);
              //busquedas prosta
              if(bStar==true){
                iProcLen = 1;
                sQuerry = "/*sql " + sTempQuerry + " sql*/";
                log.debug("Zapytanie: "+sQuerry);
              }else{
                iProcLen = processes.length;
              }
              log.debug("Ilosc proc: "+iProcLen);
              
              allActivitiesHistory[m] = new HistoryVariable[processes.length][];
              for(p = 0; p < iProcLen; p++){
            	  log.debug("Ok00");
            	  log.debug(acteb.toScript());
                WfProcess proc = processes[p];
                WfActivityIterator actIter = proc.get_iterator_step();
                if(bStar==true){
                    actIter.set_query_expression(sQuerry);
                }else{
                  actIter.set_query_expression(acteb.toScript());
                  log.debug(acteb.toScript());
                }
                WfActivity activities[] = actIter.get_next_n_sequence(0);
                log.debug("Ok0: "+activities.length);
                HistoryVariable activitiesHistory[] = HistoryVariable.convert(activities);
                log.debug("Ok1:"+activitiesHistory.length);
                allActivitiesHistory[m][p] = activitiesHistory;
                for(int z=0;z<allActivitiesHistory[m][p].length;z++){
                	arList.add(allActivitiesHistory[m][p][z]);
                }
                log.debug("Ok2");
              }
            }
        }
        //**********************************************************
        log.debug("iMaxPageSize:"+iMaxPageSize);
        // The form, built from the request, the session or the external variables, is saved so the
        // next request without source "search" can restore it and repeat this search with another
        // page, sort or export.
        session.setAttribute("searchBeanVar",taskSearchBeanForm);
        // The count and the page size go to the view as strings, not Integers, next to the form
        // used for the search and the result list.
        request.setAttribute("iMaxPageSize",new Integer(iMaxPageSize).toString());
        request.setAttribute("iPageSize",new Integer(iPageSize).toString());
        request.setAttribute("taskSearchBeanForm",taskSearchBeanForm);
        request.setAttribute("searchTasks",arList);
        
        // Every logged-in request ends on the same view, whatever source the criteria came from
        // and whether it is an export.
        return(mapping.findForward("viewsearchedTasksHistory"));
	}
}
