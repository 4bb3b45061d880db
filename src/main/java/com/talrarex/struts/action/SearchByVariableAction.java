/*
 * Searches workflow processes by the values of their variables and forwards to a result view.
 * Search criteria come from one of four places: the submitted form, the form saved in the session
 * by an earlier call, the SearchTaskProcessesBean saved when filter mode is on, or a map of
 * UserViewVariable entries for an external search. The session keys "m_bExternalSearch",
 * "m_bFilterSearch", "hmUserSearchVariables", "searchBeanVar" and "searchTaskProcessesBean" carry
 * the mode and criteria between requests. Paging, sorting and export links that omit "source"
 * therefore repeat the last search. The first list line holds the process type; without it the
 * request goes to SearchProcAction.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.struts.form.TaskBeanForm;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SearchTaskProcessesBean;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.UserViewVariable;
import com.talrarex.util.UsersManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * 
* Klasa odpowiedzialna za wyszukiwanie procesów po zmiennych  
 */
public class SearchByVariableAction extends Action
{
	//log4j logger
	public static Logger log = Logger.getLogger(DeleteDocumentFromProcessAction.class);
	
	/**
	 * These fields are set by a caller on a new instance for an external search; execute copies
	 * them into locals, so one request's mode does not carry over to the next call.
	 */
	public boolean m_bExternalSearch		= false; 
	/**
	 * When set, this map replaces the session copy. Its keys are fixed names such as
	 * "procStart_c1" or "procId", plus process variable names. After an external search, execute
	 * stores the map in the session and sets this field back to null.
	 */
	public HashMap<String, UserViewVariable> hmUserSearchVariables = null; 
	/**
	 * Returns "welcome" when there is no session or no "username" in it. Otherwise it fills the
	 * criteria, runs a count query and a page query, saves state for the next request, and picks
	 * one of three result forwards.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
								 HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		log.debug("******************************SearchByVariableAction********************");
		HttpSession session = request.getSession(false);
		if(session != null && session.getAttribute("username") != null)
		{
			// Exactly one of the branches below fills these criteria and the show_ flags, and the
			// filter branch can then overwrite the criteria.
			String sDateStart					= null;
			String sDateFinish					= null;
			String sDateStart2					= null;
			String sDateFinish2					= null;
			String sProcName					= null;
			String sProcStatus					= null;
			String sProcDescr					= null;
			String sProcInitiator				= null;
			// A process search always uses its process values, so its shown process columns
			// are in the sort list below.
			String sUseProcessValues			= "true";
			// A show flag means its column is displayed only when it equals "on", ignoring case.
			String show_procDescr 				= null;
			String show_procFinish 				= null;
			String show_procInitiator			= null;
			String show_procName				= null;
			String show_procStart				= null;
			String show_procStatus				= null;
			String show_procType				= null;
			String show_realizationPercent		= null;
			
			String userName 				= (String)session.getAttribute("username");
			// Both start as the submitted form. varForm may be replaced by the session form, while
			// varOrgForm always stays the submitted one so filter mode can overlay its values.
			DynaActionForm varForm			= (DynaActionForm)form;
			DynaActionForm varOrgForm		= (DynaActionForm)form;
			VariableListForm[] variableListForm      = null;
            VariableListForm[] variableListOrgForm      = null; 
			
			if(varOrgForm != null) { variableListOrgForm = (VariableListForm[])varOrgForm.get("lines");}
			// Pobranie i wybranie odpowiedniego formularza z atrybutu sesji.
		
			String setNr = request.getParameter("set");
			// The value "1" sends the result to "viewDocumentsList".
			String isArchive = request.getParameter("archive");
			// The sort defaults are order 0 and an empty column name; they stay that way unless
			// the table's sort parameters parse.
			int	iSortColumnNr = 0;
			int iSortOrderType = 0;
			
			String sSortColumnName = "";
			String source = request.getParameter("source");
			boolean m_bExternalSearch = this.m_bExternalSearch;
			HashMap<String, UserViewVariable> hmUserSearchVariables = this.hmUserSearchVariables;
			// The session flag overrides the field only when present.
			Boolean bExternal = (Boolean)session.getAttribute("m_bExternalSearch");
			if(bExternal!=null)
				m_bExternalSearch = bExternal;


			// An explicit search or filter from the page ends external mode, both locally and in
			// the session. A fresh "search" also clears filter mode so the stored bean is not
			// reused.
			if(source!=null && (source.compareToIgnoreCase("search")==0 || source.compareToIgnoreCase("filter")==0))
			{
				m_bExternalSearch=false;
				session.setAttribute("m_bExternalSearch", null);
				if(source.compareToIgnoreCase("search")==0)
				{
					session.setAttribute("m_bFilterSearch", null);
					session.setAttribute("filterVariableListForm", null);
				}
			}
			
			// In non-external mode this only chooses which form supplies the criteria; in external
			// mode it chooses which map does.
			if(m_bExternalSearch == false)
			{
				log.debug("SearchByTaskVariable_pl: m_bExternalSearch2"+m_bExternalSearch);
				if(source !=null && source.compareToIgnoreCase("search") == 0)
				{
					log.debug("SearchByTaskVariable_pl: search from form");
					varForm = (DynaActionForm)form;
				}
				else if(source !=null && source.compareToIgnoreCase("filter") == 0)
				{
					varForm 	= (DynaActionForm)form;
					session.setAttribute("m_bFilterSearch", true);
				}
				else
				{
					// Requests without a search or filter source, such as paging or sort links,
					// reuse the form saved under "searchBeanVar" at the end of the previous call.
					// The submitted form is the fallback.
					varForm = (DynaActionForm)session.getAttribute("searchBeanVar");
					log.debug("SearchByTaskVariable_pl: search from bean");
					if(varForm == null)
					{
						varForm = (DynaActionForm)form;
					}
				}
			}
			else
			{
				if(hmUserSearchVariables == null)
				{
					log.debug("SearchByTaskVariable_pl: search from session hmUserSearchVariables");
					// The map comes from the session copy written by an earlier external call.
					hmUserSearchVariables 	= (HashMap) session.getAttribute("hmUserSearchVariables");
				}
				else
				{
					log.debug("SearchByTaskVariable_pl: search from external hmUserSearchVariables");
					// A new external map ends filter mode so the stored bean does not replace its
					// criteria.
					session.setAttribute("m_bFilterSearch", null);
				}
			}

			// In filter mode the starting criteria and show flags come from the bean saved by the
			// previous call. The submitted values are laid over it further down.
			Boolean bFilterSearch = (Boolean)session.getAttribute("m_bFilterSearch");
			log.debug("bFilterSearch: "+bFilterSearch);
			if( bFilterSearch!=null &&
				bFilterSearch == true)
			{
				log.debug("filterVariableListForm: search from filter session filterVariableListForm");
				SearchTaskProcessesBean searchTaskProcessesBean = (SearchTaskProcessesBean)session.getAttribute("searchTaskProcessesBean");
				variableListForm  		= searchTaskProcessesBean.getVariableListForm();
	    
				sDateStart 				= searchTaskProcessesBean.getSDateStart();
				sDateFinish 			= searchTaskProcessesBean.getSDateFinish();
				sDateStart2 			= searchTaskProcessesBean.getSDateStart2();
				sDateFinish2 			= searchTaskProcessesBean.getSDateFinish2();
				sProcName 				= searchTaskProcessesBean.getSProcName();
				sProcStatus 			= searchTaskProcessesBean.getSProcStatus();
				sProcDescr 				= searchTaskProcessesBean.getSProcDescr();
				sProcInitiator			= searchTaskProcessesBean.getSProcInitiator();
				show_procDescr			= searchTaskProcessesBean.getShow_procDescr();
				show_procFinish			= searchTaskProcessesBean.getShow_procFinish();
				show_procInitiator		= searchTaskProcessesBean.getShow_procInitiator();
				show_procName			= searchTaskProcessesBean.getShow_procName();
				show_procStart			= searchTaskProcessesBean.getShow_procStart();
				show_procStatus			= searchTaskProcessesBean.getShow_procStatus();
				show_procType			= searchTaskProcessesBean.getShow_procType();
				show_realizationPercent	= searchTaskProcessesBean.getShow_realizationPercent();
	
			}
			else
			{
				log.debug("m_bExternalSearch: "+m_bExternalSearch);

				if(m_bExternalSearch==false)
				{
					// The list lines and criteria are read straight from the chosen form.
					variableListForm  		= (VariableListForm[])varForm.get("lines");
		    
					sDateStart 				= (String)varForm.get("procStart");
					sDateFinish 			= (String)varForm.get("procFinish");
					sDateStart2 			= (String)varForm.get("procStart2");
					sDateFinish2 			= (String)varForm.get("procFinish2");
					sProcName 				= (String)varForm.get("procName");
					sProcStatus 			= (String)varForm.get("procStatus");
					sProcDescr 				= (String)varForm.get("procDescr");
					sProcInitiator 			= (String)varForm.get("procInitiator");
					show_procDescr 			= (String)varForm.get("show_procDescr");
					show_procFinish 		= (String)varForm.get("show_procFinish");
					show_procInitiator 		= (String)varForm.get("show_procInitiator");
					show_procName	 		= (String)varForm.get("show_procName");
					show_procStart 			= (String)varForm.get("show_procStart");
					show_procStatus 		= (String)varForm.get("show_procStatus");
					show_procType 			= (String)varForm.get("show_procType");
					show_realizationPercent = (String)varForm.get("show_realizationPercent");
				}
				else
				{
					// Slot 0 gets the process definition id under the name "ProcessName". Slots
					// from 1 on get the process variables found in the map. Every fixed key read
					// below must be in the map, since its entry is used without a null check.
					variableListForm  		= new VariableListForm[AdvanceVariableForm.CONST_INT_ADVANCE_FORM_SIZE];	 
					UserViewVariable userViewVariable = hmUserSearchVariables.get("procStart_c1");
					sDateStart  			= userViewVariable.getSVariableValue();
					show_procStart 			= userViewVariable.getSVariableShow();
		    		
					userViewVariable = hmUserSearchVariables.get("procFinish_c2");
					sDateFinish  			= userViewVariable.getSVariableValue();
					show_procFinish 		= userViewVariable.getSVariableShow();
					
					// The second date range supplies only values; its show flags come from the
					// first pair.
					userViewVariable = hmUserSearchVariables.get("procStart_c3");
					sDateStart2  			= userViewVariable.getSVariableValue();
					
					userViewVariable = hmUserSearchVariables.get("procFinish_c4");
					sDateFinish2  			= userViewVariable.getSVariableValue();
					
					userViewVariable = hmUserSearchVariables.get("procNameId");
					sProcName  				= userViewVariable.getSVariableValue();
					show_procName  			= userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procStateSelect");
					sProcStatus  			= userViewVariable.getSVariableValue();
					show_procStatus  		= userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procDescrId");
					sProcDescr  			= userViewVariable.getSVariableValue();
					show_procDescr  		= userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procInitiatorId");
					sProcInitiator  		= userViewVariable.getSVariableValue();
					show_procInitiator  	= userViewVariable.getSVariableShow();
					
					userViewVariable = hmUserSearchVariables.get("procId");
					String procId		  	= userViewVariable.getSVariableValue();
					log.debug("Process:"+procId);
					String sName 			  = "";
					// Without a process definition id, no search runs and the request goes to
					// "viewSearchedTaskVariables".
					if( procId == null || procId.compareTo("") == 0)
						return mapping.findForward("viewSearchedTaskVariables");
					
					WorkflowProcess wp		  = SharkFunctions.getWorkflowProcessByDefId(procId);
					log.debug("OK2");
					// An id that matches no workflow definition sends the user to "welcome".
					if( wp == null)
						return mapping.findForward("welcome");
					
					sName 			  = wp.getName();
					variableListForm[0]		  = new VariableListForm();
		    
					variableListForm[0].setVarValue(procId);
					variableListForm[0].setVarName("ProcessName");
		    
					int iVarSetLength 		  = wp.getAllVariables().size();
		    
					List<String> vSearchedVariables = new ArrayList<String>();
					// iCnt starts at 1 because slot 0 is taken, and it advances only when the map
					// has the variable. For variables A (in map), B (not), C (in map): A fills
					// slot 1, B leaves a blank form in slot 2, and C overwrites it. A trailing
					// unmatched variable leaves a blank form whose name is null.
					int iCnt = 1;
					for(int y = 0; y < iVarSetLength  ; y++)
					{
						// The variable at index y is taken from the order of the map's key set.
						String sVariableName= (String)wp.getAllVariables().keySet().toArray()[y];
						DataField dataField = (DataField)wp.getDataField(sVariableName);
						// Names that are not data fields get no slot.
						if( dataField != null )
						{
							DataType dtType = dataField.getDataType();
							String sType = dtType.getDataTypes().getBasicType().getType().toString();
							String sSubType = "";
							ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
							// SUBTYPE is an optional extended attribute; without it the subtype
							// stays an empty string.
							if (variableExtendedAttributes.containsElement("SUBTYPE"))
							{
								ExtendedAttribute ea = (ExtendedAttribute)variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
								sSubType= ea.getVValue(); 
							}
							userViewVariable = hmUserSearchVariables.get(sVariableName);
							
							variableListForm[iCnt]	  = new VariableListForm();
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
		    		
					// Storing the mode and map lets the next request without a source rebuild the
					// same external search from the session.
					session.setAttribute("m_bExternalSearch", new Boolean(m_bExternalSearch));
					session.setAttribute("hmUserSearchVariables", hmUserSearchVariables);
		    		
					log.debug("set hmUserSearchVariables to null");
					this.hmUserSearchVariables = null;
				}
			}
	
			// Filter mode takes the process criteria from the submitted form. For variables, it
			// keeps the current list, including its show flags, and copies the value and operator
			// from the first submitted line with the same name, ignoring case.
			if(source !=null && source.compareToIgnoreCase("filter") == 0)
			{
				variableListOrgForm  	= (VariableListForm[])varOrgForm.get("lines");
		    
				sDateStart 				= (String)varOrgForm.get("procStart");
				sDateFinish 			= (String)varOrgForm.get("procFinish");
				sDateStart2 			= (String)varOrgForm.get("procStart2");
				sDateFinish2 			= (String)varOrgForm.get("procFinish2");
				sProcName 				= (String)varOrgForm.get("procName");
				sProcStatus 			= (String)varOrgForm.get("procStatus");
				sProcDescr 				= (String)varOrgForm.get("procDescr");
				sProcInitiator 			= (String)varOrgForm.get("procInitiator");
				
				for(int i=0; i<variableListForm.length; i++)
				{
					if(variableListForm[i]!=null)
					{
						String name = variableListForm[i].getVarName();
						// An entry with a null name, such as a blank trailing slot, ends the
						// overlay.
						if(name == null) break;
						for(int j=0; j<variableListOrgForm.length; j++)
						{
							if(variableListOrgForm[j]!=null)
							{
								String orgName = variableListOrgForm[j].getVarName();
								String orgValue= variableListOrgForm[j].getVarValue();
								String orgOpr= variableListOrgForm[j].getVarOperator();
						
								if(orgName!=null && name.compareToIgnoreCase(orgName) == 0)
								{
									variableListForm[i].setVarValue(orgValue);
									variableListForm[i].setVarOperator(orgOpr);
									break;
								}
							}
						}
					}
				}
				
				// Filter mode stays on, so the next request without a source reads the bean again.
				session.setAttribute("m_bFilterSearch", true);
			}

			// This bean carries the show flags to the view and drives the sort column list below.
			TaskBeanForm taskBeanForm = new TaskBeanForm();
			taskBeanForm.setUseProcessValues(sUseProcessValues);
			taskBeanForm.setShow_procDescr(show_procDescr);
			taskBeanForm.setShow_procFinish(show_procFinish);
			taskBeanForm.setShow_procInitiator(show_procInitiator);
			taskBeanForm.setShow_procName(show_procName);
			taskBeanForm.setShow_procStart(show_procStart);
			taskBeanForm.setShow_procStatus(show_procStatus);
			taskBeanForm.setShow_procType(show_procType);
			taskBeanForm.setShow_realizationPercent(show_realizationPercent);
			
			log.debug("sDateStart:"+sDateStart);
			log.debug("sDateFinish:"+sDateFinish);
			
			boolean bExport = false;
			int iMaxPageSize = 0;
			int iPageSize = 0;
			int iOffset = 0;
			int iPageNr = 0;
			// Each user's own page size sets how many rows one page holds.
			iPageSize = UsersManagement.getUserDefinedPageSize(userName);
	
			log.debug("length: "+variableListForm.length);
			// Slot 0 holds the process type, which is the definition id in external mode.
			String name = variableListForm[0].getVarName();
			String sProcesType = variableListForm[0].getVarValue();
			String type = variableListForm[0].getVarType();  
			log.debug("Name: "+name+" sProcesType: "+sProcesType+"\n");
			
			// Without a process type, SearchProcAction runs with the same arguments, and its
			// forward is returned; nothing below runs.
			if(sProcesType == null || sProcesType.compareTo("") == 0) 
			{
				// Bez typu procesu wyszukiwanie przejmuje SearchProcAction
				SearchProcAction searchProcAction = new SearchProcAction();
				return searchProcAction.execute(mapping, form, request, response);
			}
			// This loop only logs each line up to the first null slot.
			if(name != null)
			{
				log.debug("OK4");
				for(int i=0; i<variableListForm.length; i++)
				{
					if(variableListForm[i]==null) break;
					name = variableListForm[i].getVarName();
					String value = variableListForm[i].getVarValue();
					type = variableListForm[i].getVarType();
					log.debug("Name: "+name+" Value: "+value+"\n");
				}
			}
			try {
				// Obs³uga paging
				String pageNr = (new ParamEncoder("task")).encodeParameterName("p");
				log.debug("pageNr:"+pageNr);
				String sVal = request.getParameter(pageNr);
				log.debug("sVal:"+sVal);
				iPageNr = Integer.parseInt(sVal);
				// For page 3 with a page size of 20, the offset is (3-1)*20 = 40. Page 0 or less
				// gives a negative offset, which is clamped to 0.
				iOffset = (iPageNr - 1)*iPageSize;
				if( iOffset < 0 ) iOffset = 0;
			}
			catch(Exception e) { log.debug("Blad, Brak paging");}
				
			try {
				// Obs³uga exportu
				String exportType = (new ParamEncoder("task")).encodeParameterName("e");
				log.debug("exportType:"+exportType);
					
				String sVal = request.getParameter(exportType);
				log.debug("sVal:"+sVal);
				if(sVal != null)
				{	
					bExport = true;
				}
			}
			catch(Exception e) { log.debug("Blad, brak exportu");}
		
			try {	
				// Obs³uga sortowania
				String sOrder = (new ParamEncoder("task")).encodeParameterName("o");
				String sSortColumnNr = (new ParamEncoder("task")).encodeParameterName("s");
				log.debug("sOrder:"+sOrder);
					
				String sOrderVal = request.getParameter(sOrder);
				String sSortColumnNrVal = request.getParameter(sSortColumnNr);
				log.debug("sOrderVal:"+sOrderVal);
				
				// The list must match the table's column order: "Lp", "HiddenLink", then the shown
				// process columns in the fixed order below, then the shown variables in list
				// order.
				Vector<String> vProcessDefVar = new Vector<String>();
				vProcessDefVar.add("Lp");
				vProcessDefVar.add("HiddenLink");
				if(sOrderVal != null)
				{
					iSortOrderType = Integer.parseInt(sOrderVal);
					iSortColumnNr = Integer.parseInt(sSortColumnNrVal);
						
					if( taskBeanForm.getUseProcessValues() != null &&
						taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 &&
						taskBeanForm.getShow_procType() != null &&
						taskBeanForm.getShow_procType().compareToIgnoreCase("on") == 0)
					{ vProcessDefVar.add("procDefId"); }
					
					if( taskBeanForm.getUseProcessValues() != null &&
						taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 &&
						taskBeanForm.getShow_procName() != null &&
						taskBeanForm.getShow_procName().compareToIgnoreCase("on") == 0)
					{ vProcessDefVar.add("procname"); }
						
					if( taskBeanForm.getUseProcessValues() != null &&
						taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 &&
						taskBeanForm.getShow_procDescr() != null &&
						taskBeanForm.getShow_procDescr().compareToIgnoreCase("on") == 0)
					{ vProcessDefVar.add("procdescription"); }
						
					if( taskBeanForm.getUseProcessValues() != null &&
						taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 &&
						taskBeanForm.getShow_procInitiator() != null &&
						taskBeanForm.getShow_procInitiator().compareToIgnoreCase("on") == 0)
					{ vProcessDefVar.add("resourcerequesterid"); }
						
					if( taskBeanForm.getUseProcessValues() != null &&
						taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 &&
						taskBeanForm.getShow_procStatus() != null &&
						taskBeanForm.getShow_procStatus().compareToIgnoreCase("on") == 0)
					{ vProcessDefVar.add("statename"); }
	
					if( taskBeanForm.getUseProcessValues() != null &&
						taskBeanForm.getUseProcessValues().compareToIgnoreCase("true") == 0 &&
						taskBeanForm.getShow_realizationPercent() != null &&
						taskBeanForm.getShow_realizationPercent().compareToIgnoreCase("on") == 0)
					{ vProcessDefVar.add("realizationPercent"); }
	
					for(int i=0; i<variableListForm.length; i++)
					{
						if(variableListForm[i]==null) break;
						name = variableListForm[i].getVarName();
						String value = variableListForm[i].getVarValue();
						type = variableListForm[i].getVarType();
						String sShow = variableListForm[i].getVarShow();
						if(sShow != null && sShow.compareToIgnoreCase("on") == 0)
							vProcessDefVar.add(name);
					}
					
					// With type and name shown and variable "amount" shown, the list is Lp,
					// HiddenLink, procDefId, procname, amount, so s=3 gives "procname". An index
					// out of range throws and leaves the name empty, even though the order type is
					// already set.
					sSortColumnName = vProcessDefVar.get(iSortColumnNr);
				}
			}
			catch(Exception e) { log.debug("Blad, brak sort");}
			log.debug("iPageNr:"+ iPageNr+ ", iOffset" + iOffset);
			// The count uses the same criteria as the page query and becomes the total row count
			// for the view.
			iMaxPageSize = SearchProcessVariable.getSizeSearchProcessVariablesByQuerry( 
					request, variableListForm, sProcName, sProcDescr, 
					sProcInitiator, sProcStatus, sDateStart, sDateFinish, sDateStart2, sDateFinish2 );
			// Export fetches all matching rows as one page from offset 0.
			if(bExport == true )
			{
				iOffset = 0;
				iPageSize = iMaxPageSize;
			}
			
			ArrayList alSearchProcessVariables = SearchProcessVariable.SearchProcessVariablesByQuerry( 
					request, variableListForm, sProcName, sProcDescr, 
					sProcInitiator, sProcStatus, sDateStart, sDateFinish, sDateStart2, sDateFinish2, iPageSize, iOffset, iSortOrderType, sSortColumnName 
			);
			
			// The saved bean keeps the criteria and show flags for filter mode. The fields this
			// search does not use are passed as empty strings.
			SearchTaskProcessesBean searchTaskProcessesBean = new SearchTaskProcessesBean(variableListForm,
					sDateStart, sDateFinish, sDateStart2, sDateFinish2, sProcName, sProcStatus, sProcDescr,
					sProcInitiator, "", "", "", "", "", "",
					"", "", "", "", "", "", "", show_procDescr, show_procFinish, 
					show_procInitiator, show_procName, show_procStart, show_procStatus, 
					show_procType, show_realizationPercent, "", "", "", "", "", "", "");
			session.putValue("searchTaskProcessesBean", searchTaskProcessesBean);
		
			log.debug("iMaxPageSize :"+iMaxPageSize);
			// These values are passed as strings: the total row count, the page size, and the
			// offset under "iTest".
			request.setAttribute("iMaxPageSize", (new Integer(iMaxPageSize)).toString());
			
			request.setAttribute("iPageSize", (new Integer(iPageSize)).toString());
			request.setAttribute("iTest", (new Integer(iOffset)).toString());
			request.setAttribute("searchProcessVariables", alSearchProcessVariables);
			// The chosen form is saved so the next request without a source searches with it
			// again.
			session.setAttribute("searchBeanVar", varForm);
			request.setAttribute("set", setNr);
			request.setAttribute("taskSearchBeanForm", taskBeanForm);
			request.setAttribute("sProcesType", sProcesType);
			// The forward is chosen in this order: archive "1" first, then set "0", then the
			// default view.
			if(isArchive!= null && isArchive.compareTo("1")==0)
				return mapping.findForward("viewDocumentsList");
			if(setNr!= null && setNr.compareTo("0")==0)
				return mapping.findForward("viewAllSearchedColumns");				
			return mapping.findForward("viewSearchedProcessVariables");
		}
		else
			return mapping.findForward("welcome");
	}
}
