/*
 * Runs a Struts search for workflow tasks, filtered by process and task criteria and by the values
 * of one process definition's variables, and puts one page of results in the request for the
 * viewSearchedTaskVariables forward. The criteria come from one of three places: the submitted
 * DynaActionForm, the SearchTaskProcessesBean saved in the session by an earlier run, or a map of
 * UserViewVariable entries handed in through a field or kept in the session. The session
 * attributes m_bExternalSearch, m_bFilterSearch, hmUserSearchVariables, searchBeanVar and
 * searchTaskProcessesBean carry state between requests. Because of that, a later request with no
 * source parameter repeats the previous search with new paging, sorting or export parameters. When
 * no process definition is chosen, the request is handed to SearchProcAction instead.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.TaskBeanForm;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SearchTaskProcessesBean;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.UserViewVariable;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.VariableListComp;

import java.util.ArrayList;
import java.util.Collections;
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
import org.apache.struts.action.DynaActionForm;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Struts 1 action whose single execute method does all the work; it treats slot 0 of the variable
 * list as the process definition and the following slots as variable criteria.
 */
public class SearchTaskByVariableAction extends Action
{
	public static Logger log = Logger.getLogger(SearchTaskByVariableAction.class);
	
	/**
	 * Default for external-search mode; on each call, a Boolean stored under the session key
	 * m_bExternalSearch overrides it. Struts 1 normally reuses one Action instance for all
	 * requests, so this field and hmUserSearchVariables are seen by every request.
	 */
	public boolean m_bExternalSearch = false;
	/**
	 * Externally supplied criteria, keyed by field id (such as procStart_c1 or taskNameId) or by
	 * process variable name. Once execute has built a search from it, the map is moved into the
	 * session and this field is set back to null, so later pages of the same search read the map
	 * from the session.
	 */
	public HashMap<String, UserViewVariable> hmUserSearchVariables = null;
	/**
	 * Resolves the criteria source and builds the variable list and the column list used for
	 * sorting. It then counts the matches, fetches one page (or every row for export) through
	 * SearchProcessVariable, and saves the criteria to the session for the next request. Returns
	 * welcome when no user is logged in or when the external process id names no workflow process;
	 * returns viewSearchedTaskVariables otherwise, unless the work is delegated to
	 * SearchProcAction.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		log.debug("******************************SearchTaskByVariableAction********************");
		
		// Both names start as the submitted form. varForm may later be swapped for the form saved
		// in the session, but varOrgForm is never reassigned, so the filter branch can still read
		// the user's freshly submitted values from it.
		DynaActionForm varForm = (DynaActionForm) form;
		DynaActionForm varOrgForm = (DynaActionForm) form;
		
		String sDateStart = null, sDateFinish = null;
		String sDateStart2 = null, sDateFinish2 = null;
		String sProcName = null, sProcStatus = null, sProcDescr = null, sProcInitiator = null, useProcessValues = null;
		String taskName = null, taskStatus = null, taskUser = null, taskStart = null, taskFinish = null;
		String taskStart2 = null, taskFinish2 = null, taskDadline = null, useTaskValues = null, sOnlyActiveTask = null, sOnlyLoggedUserTask = null;
		String taskDeadlineName = null;
		
		String show_procDescr = null;
		String show_procFinish = null;
		String show_procInitiator = null;
		String show_procName = null;
		String show_procStart = null;
		String show_procStatus = null;
		String show_procType = null;
		String show_realizationPercent = null;
		String show_taskDeadline = null;
		String show_taskFinish = null;
		String show_taskName = null;
		String show_taskStart = null;
		String show_taskStatus = null;
		String show_taskUser = null;
		String show_taskDeadlineName = null;
		
		 
		// getSession(false) does not create a session, so an anonymous first request gets null
		// here and is sent to welcome.
		HttpSession session = request.getSession(false);
		
		
		if (session == null || session.getAttribute("username") == null)
			return mapping.findForward("welcome");
		else
		{
			
			String userName = (String) session.getAttribute("username");
			String source = request.getParameter("source");
			// The locals copy the shared fields so the branches below can change the mode and the
			// map for this request only.
			boolean bExternalSearch = m_bExternalSearch;
			HashMap<String, UserViewVariable> hmUserSearchVariables = this.hmUserSearchVariables;
			VariableListForm  variableListForm[] = null;
			VariableListForm  variableListOrgForm[] = null;
			
			if(varOrgForm != null)
				variableListOrgForm = (VariableListForm[]) varOrgForm.get("lines"); 
				
			String setNr = request.getParameter("set");
			request.getParameter("archive");
			
			// A flag stored by an earlier external search wins over the field, so pagination and
			// sort links that carry only table parameters keep using the external criteria.
			Boolean bExternal = (Boolean)session.getAttribute("m_bExternalSearch");
			log.debug("SearchByTaskVariable_pl: bExternal:"+bExternal);
			log.debug("SearchByTaskVariable_pl: source:"+source);
			log.debug("SearchByTaskVariable_pl: m_bExternalSearch:"+bExternalSearch);
			if(bExternal != null)
				bExternalSearch = bExternal;
			// An explicit search or filter from the page always leaves external mode and clears
			// its session flag. A new search also drops all filter state, while filter keeps it
			// because it refines the last results.
			if( source != null && (source.compareToIgnoreCase("search") == 0 || source.compareToIgnoreCase("filter") == 0) )
			{
				bExternalSearch = false;
				session.setAttribute("m_bExternalSearch", null);
				if( source.compareToIgnoreCase("search") == 0 )
				{
					//W przypadku klasycznego i nowego wyszukania - zerujemy zmienne
					session.setAttribute("m_bFilterSearch",null);
					session.setAttribute("filterVariableListForm",null);
				}
			}
			// Picks the criteria source. In form mode, search and filter use the submitted form,
			// and filter also turns filter mode on; any other request reuses the form saved under
			// searchBeanVar by the last run, falling back to the submitted form when there is
			// none. In external mode, the map comes from the session unless a fresh one was handed
			// in through the field, and a fresh map turns filter mode off.
			if(bExternalSearch == false)
			{
				log.debug("SearchByTaskVariable_pl: m_bExternalSearch2"+bExternalSearch);
				if( source != null && source.compareToIgnoreCase("search") == 0)
				{
					log.debug("SearchByTaskVariable_pl: search from form");
					varForm = (DynaActionForm) form;
				}else if(source != null && source.compareToIgnoreCase("filter") == 0)
				{
					varForm = (DynaActionForm) form;
					session.setAttribute("m_bFilterSearch", true);
				}else
				{
					varForm = (DynaActionForm) session.getAttribute("searchBeanVar");
					log.debug("SearchByTaskVariable_pl: search from bean");
					if(varForm == null)
					{
						varForm = (DynaActionForm) form;
					}	
				}						
			}else if(hmUserSearchVariables == null){
				log.debug("SearchByTaskVariable_pl: search from session hmUserSearchVariables");
				hmUserSearchVariables = (HashMap)session.getAttribute("hmUserSearchVariables");
			}else{
				log.debug("SearchByTaskVariable_pl: search from external hmUserSearchVariables");
				session.setAttribute("m_bFilterSearch",null);
			}
			
			// In filter mode, the base criteria are those saved by the previous run in
			// searchTaskProcessesBean, so the session must already hold that bean. For
			// source=filter, most of them are then overwritten from the submitted form further
			// down, while useTaskValues, onlyActiveTask, onlyLoggedUserTask and every show flag
			// stay as saved.
			Boolean bFilterSearch = (Boolean)session.getAttribute("m_bFilterSearch");
			log.debug("bFilterSearch: " + bFilterSearch);
			if(bFilterSearch != null && bFilterSearch == true)
			{
				log.debug("filterVariableListForm: search from filter session filterVariableListForm");
				
				SearchTaskProcessesBean searchTaskProcessesBean = (SearchTaskProcessesBean)session.getAttribute("searchTaskProcessesBean");
				
				variableListForm =  searchTaskProcessesBean.getVariableListForm();
				sDateStart = searchTaskProcessesBean.getSDateStart(); 
				sDateFinish = searchTaskProcessesBean.getSDateFinish();
				sDateStart2 = searchTaskProcessesBean.getSDateStart2();
				sDateFinish2 = searchTaskProcessesBean.getSDateFinish2();
				sProcName = searchTaskProcessesBean.getSProcName();
				sProcStatus = searchTaskProcessesBean.getSProcStatus();
				sProcDescr = searchTaskProcessesBean.getSProcDescr();
				sProcInitiator = searchTaskProcessesBean.getSProcInitiator();
				useProcessValues = searchTaskProcessesBean.getUseProcessValues();
				taskName = searchTaskProcessesBean.getTaskName();
				taskStatus = searchTaskProcessesBean.getTaskStatus();
				taskUser = searchTaskProcessesBean.getTaskUser();
				taskStart = searchTaskProcessesBean.getTaskStart();
				taskFinish = searchTaskProcessesBean.getTaskFinish();
				taskStart2 = searchTaskProcessesBean.getTaskStart2();
				taskFinish2 = searchTaskProcessesBean.getTaskFinish2();
				taskDadline = searchTaskProcessesBean.getTaskDadline();
				useTaskValues = searchTaskProcessesBean.getUseTaskValues();
				sOnlyActiveTask = searchTaskProcessesBean.getSOnlyActiveTask();
				sOnlyLoggedUserTask = searchTaskProcessesBean.getSOnlyLoggedUserTask();
				taskDeadlineName = searchTaskProcessesBean.getTaskDeadlineName();
				
				show_procDescr = searchTaskProcessesBean.getShow_procDescr();
				show_procFinish = searchTaskProcessesBean.getShow_procFinish();
				show_procInitiator = searchTaskProcessesBean.getShow_procInitiator();
				show_procName = searchTaskProcessesBean.getShow_procName();
				show_procStart = searchTaskProcessesBean.getShow_procStart();
				show_procStatus = searchTaskProcessesBean.getShow_procStatus();
				show_procType = searchTaskProcessesBean.getShow_procType();
				show_realizationPercent = searchTaskProcessesBean.getShow_realizationPercent();
				show_taskDeadline = searchTaskProcessesBean.getShow_taskDeadline();
				show_taskFinish = searchTaskProcessesBean.getShow_taskFinish();
				show_taskName = searchTaskProcessesBean.getShow_taskName();
				show_taskStart = searchTaskProcessesBean.getShow_taskStart();
				show_taskStatus = searchTaskProcessesBean.getShow_taskStatus();
				show_taskUser = searchTaskProcessesBean.getShow_taskUser();
				show_taskDeadlineName = searchTaskProcessesBean.getShow_taskDeadlineName();	
			}else{
				
				log.debug("m_bExternalSearch: " +bExternalSearch);			
				
				// Form mode: each criterion is read by property name straight from the chosen
				// form. The show_ values are the column check boxes, which the column list below
				// compares with on.
				if(bExternalSearch == false)
				{		
					variableListForm =  (VariableListForm[]) varForm.get("lines");
					 
					sDateStart = (String) varForm.get("procStart");
					sDateFinish = (String) varForm.get("procFinish");
					
					sDateStart2 = (String) varForm.get("procStart2");
					sDateFinish2 = (String) varForm.get("procFinish2");
					sProcName = (String) varForm.get("procName");			
					sProcStatus = (String) varForm.get("procStatus");
					sProcDescr = (String) varForm.get("procDescr");
					sProcInitiator = (String) varForm.get("procInitiator");
					useProcessValues = (String) varForm.get("useProcessValues");
	
					taskName = (String) varForm.get("taskName");
					taskStatus = (String) varForm.get("taskStatus");
					taskUser = (String) varForm.get("taskUser");
					taskStart = (String) varForm.get("taskStart");
					taskFinish = (String) varForm.get("taskFinish");
					
					taskStart2 = (String) varForm.get("taskStart2");
					taskFinish2 = (String) varForm.get("taskFinish2");
					taskDadline = (String) varForm.get("taskDadline");
					useTaskValues = (String) varForm.get("useTaskValues");
					sOnlyActiveTask = (String) varForm.get("onlyActiveTask");
					sOnlyLoggedUserTask = (String) varForm.get("onlyLoggedUserTask");			
					taskDeadlineName = (String) varForm.get("taskDeadlineName");
					
					show_procDescr = (String) varForm.get("show_procDescr");
					show_procFinish = (String) varForm.get("show_procFinish");
					show_procInitiator = (String) varForm.get("show_procInitiator");
					show_procName = (String) varForm.get("show_procName");
					show_procStart = (String) varForm.get("show_procStart");
					show_procStatus = (String) varForm.get("show_procStatus");
					
					show_procType = (String) varForm.get("show_procType");
					
					show_realizationPercent = (String) varForm.get("show_realizationPercent");
					show_taskDeadline = (String) varForm.get("show_taskDeadline");
					show_taskFinish = (String) varForm.get("show_taskFinish");
					
					show_taskName = (String) varForm.get("show_taskName");
					show_taskStart = (String) varForm.get("show_taskStart");
					show_taskStatus = (String) varForm.get("show_taskStatus");
					show_taskUser = (String) varForm.get("show_taskUser");
					show_taskDeadlineName = (String) varForm.get("show_taskDeadlineName");
				}else{
					
					// External mode: the variable list is rebuilt from the map with
					// CONST_INT_ADVANCE_FORM_SIZE slots, and each fixed criterion is read by its
					// field id. The suffixes _c1 to _c4 hold the two process date ranges and _c5
					// to _c8 the two task date ranges. Every key read here without a null check
					// must be present in the map.
					variableListForm =  new VariableListForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];
					
					UserViewVariable userViewVariable = hmUserSearchVariables.get("procStart_c1");//date
					sDateStart = userViewVariable.getSVariableValue();
					show_procStart = userViewVariable.getSVariableShow();					
					
					userViewVariable = hmUserSearchVariables.get("procFinish_c2");//date				
					sDateFinish = userViewVariable.getSVariableValue();
					show_procFinish = userViewVariable.getSVariableShow();					
								
					userViewVariable = hmUserSearchVariables.get("procStart_c3");//date					
					sDateStart2 = userViewVariable.getSVariableValue();					
								
					userViewVariable = hmUserSearchVariables.get("procFinish_c4");//date

					sDateFinish2 = userViewVariable.getSVariableValue();
						
					userViewVariable = hmUserSearchVariables.get("procNameId");//string					
					sProcName = userViewVariable.getSVariableValue();
					show_procName = userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procStateSelect");//string
					sProcStatus = userViewVariable.getSVariableValue();
					show_procStatus = userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procDescrId");//string					
					sProcDescr = userViewVariable.getSVariableValue();
					show_procDescr = userViewVariable.getSVariableShow();
						
					userViewVariable = hmUserSearchVariables.get("procInitiatorId");//string
					sProcInitiator = userViewVariable.getSVariableValue();
					show_procInitiator = userViewVariable.getSVariableShow();


					// Boolean switches may be absent; a missing one becomes the string false, so
					// the comparisons with true further down always see a definite value.
					userViewVariable = hmUserSearchVariables.get("varProcessValuesId");//bool
					if(userViewVariable != null)		
						useProcessValues = userViewVariable.getSVariableValue();
					else
						useProcessValues = "false";
					userViewVariable = hmUserSearchVariables.get("taskNameId");//string
					taskName = userViewVariable.getSVariableValue();
					show_taskName = userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("taskStateSelect");//string
					taskStatus = userViewVariable.getSVariableValue();
					show_taskStatus = userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("taskUser");
					taskUser = userViewVariable.getSVariableValue();
					show_taskUser = userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procStart_c5");//date

					taskStart = userViewVariable.getSVariableValue();
					show_taskStart = userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procFinish_c6");//date
					
					taskFinish = userViewVariable.getSVariableValue();
					show_taskFinish = userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procStart_c7");//date
					
					taskStart2 = userViewVariable.getSVariableValue();
					
					
					userViewVariable = hmUserSearchVariables.get("procFinish_c8");
					taskFinish2 = userViewVariable.getSVariableValue();
					
					userViewVariable = hmUserSearchVariables.get("varTaskValuesId");//bool
					if(userViewVariable != null)
						useTaskValues = userViewVariable.getSVariableValue();
					else
						useTaskValues = "false";
					
					userViewVariable = hmUserSearchVariables.get("onlyActiveTask");//bool-check box
					if(userViewVariable != null)
						sOnlyActiveTask = userViewVariable.getSVariableValue();
					else
						sOnlyActiveTask = "false";
						
					userViewVariable = hmUserSearchVariables.get("onlyLoggedUserTask");//bool -check box
					if(userViewVariable != null)
						sOnlyLoggedUserTask = userViewVariable.getSVariableValue();
					else
						sOnlyLoggedUserTask = "false";
						
					// procId is the process definition id. Without it there is nothing to search,
					// and the view is shown with no result attributes set; an id that matches no
					// workflow process sends the user to welcome instead.
					userViewVariable = hmUserSearchVariables.get("procId");//string
					String procId = userViewVariable.getSVariableValue();
					
					log.debug("Process:"+procId);
					String sName = "";
					if(procId == null || procId.compareTo("") == 0)
					{
						return  mapping.findForward("viewSearchedTaskVariables");   
					}	
					WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procId);
					log.debug("OK2");
					if(wp == null)
					{
						return  mapping.findForward("welcome");
					}
					sName = wp.getName();
					
					// Slot 0 carries the process definition id under the name ProcessName; the
					// code after this branch reads slot 0's value to decide whether a process was
					// chosen.
					variableListForm[0] = new VariableListForm();
					variableListForm[0].setVarValue(procId);
					variableListForm[0].setVarName("ProcessName");
					
					// Process variables are walked in the key-set order of getAllVariables. Only
					// those that have a DataField and also appear in the map take a slot, and iCnt
					// advances only then, so slots 1 to n are filled without gaps and the rest
					// stay null. The logging and column loops below stop at the first null slot,
					// which relies on this packing, and n + 1 must not exceed the array size.
					int iVarSetLength = wp.getAllVariables().size();					 
					new ArrayList<VariableListForm>();
					
					int iCnt=1;
					for(int y=0;y<iVarSetLength;y++)
					{ 
						String sVariableName = (String)wp.getAllVariables().keySet().toArray()[y];
						DataField dataField   =  wp.getDataField( sVariableName );
						if(dataField != null) 
						{
							DataType dtType =  dataField.getDataType();
							
							// sType is the XPDL basic type name, and sSubType is the value of the
							// first SUBTYPE extended attribute, or empty when the variable has
							// none. Both travel with the value in the VariableListForm.
							String sType = dtType.getDataTypes().getBasicType().getType().toString();
							String sSubType = "";
							
							ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
							if(variableExtendedAttributes.containsElement("SUBTYPE"))
							{
								ExtendedAttribute ea = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
								sSubType = ea.getVValue();
								
							}	
								
							userViewVariable = hmUserSearchVariables.get(sVariableName);
							
							variableListForm[iCnt] = new VariableListForm();
								
							if(userViewVariable != null)
							{
								variableListForm[iCnt].setVarValue(userViewVariable.getSVariableValue());
								variableListForm[iCnt].setVarType(sType);
								variableListForm[iCnt].setVarSubType(sSubType);
								variableListForm[iCnt].setVarName(sVariableName);
								variableListForm[iCnt].setVarShow(userViewVariable.getSVariableShow());
								
								variableListForm[iCnt].setVarOperator(userViewVariable.getSVariableOperator());	
								
								iCnt++;
							}
								
						}
					}
					// Saving the flag and the map lets follow-up requests without a source (page,
					// sort or export links) reach the session-map branch above. Clearing the
					// shared field stops the same map from being treated as a fresh external
					// request, which would reset filter mode.
					session.setAttribute("m_bExternalSearch", new Boolean(bExternalSearch));
					session.setAttribute("hmUserSearchVariables", hmUserSearchVariables);
					log.debug("set hmUserSearchVariables to null");
					this.hmUserSearchVariables = null;
				}				
			}
			
			// Filter refines the previous search. Fixed criteria come from the submitted form, and
			// each stored variable takes the value and operator of the submitted line with the
			// same name, compared without case, because the two arrays need not list a variable at
			// the same position.
			if(source != null && (source.compareToIgnoreCase("filter") == 0) )
			{				
				
				variableListOrgForm =  (VariableListForm[]) varOrgForm.get("lines");			
				sDateStart = (String) varOrgForm.get("procStart");
				sDateFinish = (String) varOrgForm.get("procFinish");
				
				sDateStart2 = (String) varOrgForm.get("procStart2");
				sDateFinish2 = (String) varOrgForm.get("procFinish2");
				sProcName = (String) varOrgForm.get("procName");				
				sProcStatus = (String) varOrgForm.get("procStatus");
				sProcDescr = (String) varOrgForm.get("procDescr");
				sProcInitiator = (String) varOrgForm.get("procInitiator");
				useProcessValues = (String) varOrgForm.get("useProcessValues");

				taskName = (String) varOrgForm.get("taskName");
				taskStatus = (String) varOrgForm.get("taskStatus");
				taskUser = (String) varOrgForm.get("taskUser");
				taskStart = (String) varOrgForm.get("taskStart");
				taskFinish = (String) varOrgForm.get("taskFinish");
				
				taskStart2 = (String) varOrgForm.get("taskStart2");
				taskFinish2 = (String) varOrgForm.get("taskFinish2");
				taskDadline = (String) varOrgForm.get("taskDadline");
				taskDeadlineName = (String) varOrgForm.get("taskDeadlineName");
				
			for(int i=0; i<variableListForm.length; i++)
			{
				if(variableListForm[i] != null)
				{			 
					String name = variableListForm[i].getVarName();			 		 
			 		if(name != null)
					{ 
						///szukamy w form po name - czy nie: tcb_11 a w org tcb_2
						for(int j=0; j<variableListOrgForm.length; j++)
						{
							if(variableListOrgForm[j] != null)
							{
								String orgName = variableListOrgForm[j].getVarName();
								String orgValue = variableListOrgForm[j].getVarValue();
								String orgOpr = variableListOrgForm[j].getVarOperator();
								if(orgName != null && name.compareToIgnoreCase(orgName) == 0)
								{
									variableListForm[i].setVarValue(orgValue);
									variableListForm[i].setVarOperator(orgOpr);
									break;
								}
							}
						}
					}else
						break;
				}
			}
				// Turns filter mode on so later page, sort and export requests read the refined
				// criteria back from the session bean saved below.
				session.setAttribute("m_bFilterSearch",true);
			}	
						
			// Carries the use and show flags to the results view; the same flags decide which
			// optional columns enter the sort column list.
			TaskBeanForm taskBeanForm= new TaskBeanForm();

			taskBeanForm.setUseProcessValues(useProcessValues);
			taskBeanForm.setUseTaskValues(useTaskValues);

			taskBeanForm.setShow_procDescr(show_procDescr);
			taskBeanForm.setShow_procFinish(show_procFinish);
			taskBeanForm.setShow_procInitiator(show_procInitiator);
			taskBeanForm.setShow_procName(show_procName);
			taskBeanForm.setShow_procStart(show_procStart);
			taskBeanForm.setShow_procStatus(show_procStatus);
			taskBeanForm.setShow_procType(show_procType);
			taskBeanForm.setShow_realizationPercent(show_realizationPercent);
			taskBeanForm.setShow_taskDeadline(show_taskDeadline);
			taskBeanForm.setShow_taskFinish(show_taskFinish);
			taskBeanForm.setShow_taskName(show_taskName);
			taskBeanForm.setShow_taskStart(show_taskStart);
			taskBeanForm.setShow_taskStatus(show_taskStatus);
			taskBeanForm.setShow_taskUser(show_taskUser);
			taskBeanForm.setShow_taskDeadlineName(show_taskDeadlineName);
			
			log.debug("sDateStart:"+sDateStart);
			log.debug("sDateFinish:"+sDateFinish);
			
			// Defaults used when the request has no paging, export or sort parameters: first page
			// at offset 0, no sort column name, and order type 0.
			boolean bExport = false;
			int iMaxPageSize=0;
			int iOffset =0;
			int iPageNr =0;
			int iSortColumnNr =0;
			int iSortOrderType =0;
			String sSortColumnName = "";
			
			new DBManagement();			
			int iPageSize = UsersManagement.getUserDefinedPageSize(userName);			
			log.debug("length: "+variableListForm.length);
			// Slot 0's value is the process definition id. When it is null or empty there is no
			// process to search in, so the whole request, with the same mapping and form, is
			// handled by SearchProcAction.
			String name = variableListForm[0].getVarName();
			String sProcesType = variableListForm[0].getVarValue();
			String type = variableListForm[0].getVarType();
			
			log.debug("Name: "+name+" sProcesType: "+sProcesType+"\n");
			
			if(sProcesType == null || sProcesType.compareTo("") == 0)
			{
				SearchProcAction searchProcAction = new SearchProcAction();
				return searchProcAction.execute(mapping, form, request, response);
			}else{
				
				// This loop only logs the variable slots up to the first null one.
				if( name != null )
				{
					log.debug("OK4");
					for(int i=0; i<variableListForm.length; i++)
					{
						if(variableListForm[i] == null)
							break;
						
				 		name = variableListForm[i].getVarName();
				 		String value = variableListForm[i].getVarValue();
				 		type = variableListForm[i].getVarType();
				 		log.debug("Name: "+name+" Value: "+value+"\n");
					}
				}
		
				try{
					
					// ParamEncoder turns the table id task and a short key into the parameter name
					// that a displaytag table with id task uses in its page, export and sort
					// links.
					String pageNr = new ParamEncoder("task").encodeParameterName("p");
					log.debug("pageNr:"+pageNr);
					String sVal = request.getParameter(pageNr);
					log.debug("sVal:"+sVal);
					// Pages are counted from 1. Page 3 with a page size of 20 gives offset 40,
					// while page 0 gives -20 and is clamped to 0. A missing or non-numeric page
					// parameter makes parseInt throw; the exception is caught, which leaves page 0
					// and offset 0.
					iPageNr = Integer.parseInt(sVal);					 
					iOffset = (iPageNr -1) * iPageSize;
					if (iOffset < 0)
						iOffset =0;
						
				}catch(Exception e)
				{
					log.debug("Blad, Brak paging");
				}
				try{
					String exportType = new ParamEncoder("task").encodeParameterName("e");
					log.debug("exportType:"+exportType);					 
					String sVal = request.getParameter(exportType);
					log.debug("sVal:"+sVal);
					// Any value of the export parameter means export; the fetch below then asks
					// for every matching row.
					if(sVal != null)					 
						bExport = true;		
				}catch(Exception e)
				{
					log.debug("Blad, brak exportu");
				} 
				try{
					String sOrder = new ParamEncoder("task").encodeParameterName("o");
					String sSortColumnNr = new ParamEncoder("task").encodeParameterName("s");
					
					log.debug("sOrder:"+sOrder);					 
					String sOrderVal = request.getParameter(sOrder);
					String sSortColumnNrVal = request.getParameter(sSortColumnNr);
					log.debug("sOrderVal:"+sOrderVal);
					
					// Builds the column names in the same order as the displayed table, so the
					// numeric sort column from the request can be turned into a name. The order is
					// three fixed leading columns, then process columns when useProcessValues is
					// true and their show flag is on, then task columns under the same rule with
					// useTaskValues, then the shown variables.
					Vector<String> vProcessDefVar = new Vector<String>();
					// p - page number e - export o - order type s - sort column
					vProcessDefVar.add("Lp");
					vProcessDefVar.add("HiddenLink");
					vProcessDefVar.add("InfoLinkLink");
					
					// Sorting is set up only when an order parameter is present. The sort column
					// parameter must then be numeric too; otherwise the exception is caught and
					// logged and sSortColumnName stays empty.
					if(sOrderVal != null)					 
					{
						iSortOrderType = Integer.parseInt(sOrderVal);
						iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
						
						if(taskBeanForm.getUseProcessValues() != null && taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_procType()!= null && taskBeanForm.getShow_procType().compareToIgnoreCase("on") == 0 )
							vProcessDefVar.add("procDefId");
						if(taskBeanForm.getUseProcessValues() != null && taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_procName()!=null && taskBeanForm.getShow_procName().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("procname");
						if(taskBeanForm.getUseProcessValues() != null && taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_procDescr()!=null && taskBeanForm.getShow_procDescr().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("procdescription");
						if(taskBeanForm.getUseProcessValues() != null && taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_procInitiator()!=null && taskBeanForm.getShow_procInitiator().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("resourcerequesterid");
						if(taskBeanForm.getUseProcessValues() != null && taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_procStatus()!=null && taskBeanForm.getShow_procStatus().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("statename");
						if(taskBeanForm.getUseProcessValues() != null && taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_realizationPercent()!=null && taskBeanForm.getShow_realizationPercent().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("realizationPercent");
						
						if(taskBeanForm.getUseTaskValues() != null && taskBeanForm.getUseTaskValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_taskName()!=null && taskBeanForm.getShow_taskName().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("activityname");				
						if(taskBeanForm.getUseTaskValues() != null && taskBeanForm.getUseTaskValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_taskUser()!=null && taskBeanForm.getShow_taskUser().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("activityuser");
						if(taskBeanForm.getUseTaskValues() != null && taskBeanForm.getUseTaskValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_taskStatus()!=null && taskBeanForm.getShow_taskStatus().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("activitystate");
						if(taskBeanForm.getUseTaskValues() != null && taskBeanForm.getUseTaskValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_taskStart()!=null && taskBeanForm.getShow_taskStart().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("activityActivated");
						if(taskBeanForm.getUseTaskValues() != null && taskBeanForm.getUseTaskValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_taskFinish()!=null && taskBeanForm.getShow_taskFinish().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("activityLastStateTime");
						if(taskBeanForm.getUseTaskValues() != null && taskBeanForm.getUseTaskValues().compareToIgnoreCase("true") == 0 && taskBeanForm.getShow_taskDeadline()!=null && taskBeanForm.getShow_taskDeadline().compareToIgnoreCase("on") == 0)
							vProcessDefVar.add("deadline");

						
						// Only variables whose show flag is on become columns, and they are
						// ordered by VariableListComp, so this order has to match the order of
						// those columns in the displayed table.
						ArrayList<VariableListForm> alVariableList = new ArrayList<VariableListForm>();
						for(int i=0; i<variableListForm.length; i++)
						{
							if(variableListForm[i] == null)
								break;
							
					 		name = variableListForm[i].getVarName();
					 		variableListForm[i].getVarValue();					 		
					 		type = variableListForm[i].getVarType();
					 		String sShow = variableListForm[i].getVarShow();
					 		if(sShow != null && sShow.compareToIgnoreCase("on") == 0)
					 		{
					 			log.debug("add column:" +name);					 	
								alVariableList.add(variableListForm[i]);					
					 		}
						}

						VariableListComp avc = new VariableListComp(); 
						Collections.sort(alVariableList, avc);
						log.debug("sorting:"+alVariableList);
						
						for(int i=0; i<alVariableList.size(); i++)
						{
							VariableListForm shownVariable =  alVariableList.get(i);
							vProcessDefVar.add(shownVariable.getVarName());
						}
						
						// Example: with useProcessValues true and only the process type and name
						// shown, the list starts Lp, HiddenLink, InfoLinkLink, procDefId,
						// procname, so sort column 4 selects procname. An index past the end
						// throws and is caught like a parse error.
						sSortColumnName = vProcessDefVar.get(iSortColumnNr);			
						log.debug("sort by column:" +sSortColumnName);	
						log.debug("sort by iSortColumnNr:" +iSortColumnNr);
						
						log.debug("sort: " +vProcessDefVar.toString());
					}
				}catch(Exception e)
				{
					log.debug("Blad, brak sort");
				}
				
				log.debug("iPageNr:"+iPageNr+", iOffset"+iOffset);
				

				// The total count uses the same criteria as the page fetch and lets the view size
				// its pager.
				iMaxPageSize = SearchProcessVariable.getSizeSearchTaskVariablesByQuerry(request, variableListForm, sProcName, sProcDescr, sProcInitiator, sProcStatus, sDateStart, sDateFinish, sDateStart2, sDateFinish2,taskName, taskStatus, taskUser, taskStart,taskFinish, taskStart2, taskFinish2, taskDadline, useTaskValues, useProcessValues, sOnlyActiveTask, sOnlyLoggedUserTask, taskDeadlineName);
				
				// For export the offset drops to 0 and the page size becomes the total count, so
				// one fetch returns every matching row.
				if(bExport)
				{
					iOffset = 0;
					iPageSize = iMaxPageSize;					
				}
				ArrayList alSearchTaskVariables = SearchProcessVariable.SearchTaskVariablesByQuerry(request, variableListForm, sProcName, sProcDescr, sProcInitiator, sProcStatus, sDateStart, sDateFinish, sDateStart2, sDateFinish2,taskName, taskStatus, taskUser, taskStart,taskFinish, taskStart2, taskFinish2, taskDadline, useTaskValues, useProcessValues, sOnlyActiveTask, sOnlyLoggedUserTask,  taskDeadlineName,iPageSize,iOffset,iSortOrderType,sSortColumnName); 				
	 
				// The criteria and show flags are saved so filter mode can restore them on the
				// next request; session.putValue is the older servlet name for setAttribute.
				SearchTaskProcessesBean searchTaskProcessesBean = new SearchTaskProcessesBean(variableListForm, sDateStart,  sDateFinish,  sDateStart2,  sDateFinish2, sProcName,  sProcStatus,  sProcDescr,  sProcInitiator,  useProcessValues, taskName,  taskStatus,  taskUser,  taskStart,  taskFinish, taskStart2,  taskFinish2, taskDadline, useTaskValues, sOnlyActiveTask, sOnlyLoggedUserTask,  taskDeadlineName, show_procDescr,  show_procFinish,  show_procInitiator,  show_procName,  show_procStart,  show_procStatus,  show_procType,  show_realizationPercent,  show_taskDeadline,  show_taskFinish,  show_taskName,  show_taskStart,  show_taskStatus,  show_taskUser, show_taskDeadlineName);
				session.putValue("searchTaskProcessesBean", searchTaskProcessesBean);

				log.debug("iMaxPageSize :" + iMaxPageSize);
				// Sizes and offset go to the view as strings; iTest holds the offset of the
				// current page.
				request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
				request.setAttribute("iPageSize", new Integer(iPageSize).toString());
				request.setAttribute("iTest", new Integer(iOffset).toString());
				
				request.setAttribute("alSearchTaskVariables", alSearchTaskVariables);
				// Storing the form used for this search lets a later request without a source
				// repeat it through the searchBeanVar branch.
				session.setAttribute("searchBeanVar",varForm);				
				request.setAttribute("set",setNr);				 

				request.setAttribute("taskSearchBeanForm",taskBeanForm);
				//sProcesType --> procDefId
				request.setAttribute("sProcesType",sProcesType);
				
				return  mapping.findForward("viewSearchedTaskVariables"); 
			}
			
		}
	}

}
