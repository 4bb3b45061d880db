/*
 * Lists the active columns of a saved search view, each with a display label, for the
 * "showViewVariableList" page. Built-in search fields get localized labels from a fixed key map.
 * Other names are treated as process variables and named from the variable map of the process
 * definition, taken from the view's procDefId row. Any exception is logged and sends the request
 * to "disconnect".
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Tools;
import com.talrarex.util.workflowData.ProcessData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetViewVariableListAction extends Action
{

	public static Logger log = Logger.getLogger(GetViewVariableListAction.class);
	
    /**
     * Get and display all view's variables
     */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		I18N oMessage = new I18N(request);
		log.info("******************************GetViewVariableListAction********************"); 

		try
		{			

			// The view id from the request is passed on unchanged, so a missing parameter reaches
			// the queries as null.
			String sViewId = request.getParameter("viewId"); 
			
			
			// Keys are built-in search field names mapped to localized labels. procStart and
			// taskStart share one label, as do procFinish and taskFinish.
			HashMap<String, String> hmNameProcVar = new HashMap<String, String>();
			hmNameProcVar.put("procDefId", oMessage.getString("n_a"));
			hmNameProcVar.put("processType", oMessage.getString("Typ_procesu"));
			hmNameProcVar.put("procName", oMessage.getString("Nazwa_procesu"));
			hmNameProcVar.put("procDescr", oMessage.getString("Opis_procesu"));
			hmNameProcVar.put("procInitiator", oMessage.getString("Inicjator"));
			hmNameProcVar.put("procStateSelect", oMessage.getString("Status_procesu"));
			hmNameProcVar.put("realizationPercent", oMessage.getString("Procent_realizacji"));
			hmNameProcVar.put("procStart", oMessage.getString("Data_rozpoczecia"));
			hmNameProcVar.put("procFinish", oMessage.getString("Data_zakonczenia"));
			hmNameProcVar.put("processDeadline", oMessage.getString("Przekroczenie_terminu_w_dn"));
			hmNameProcVar.put("taskName", oMessage.getString("Nazwa_zadania"));
			hmNameProcVar.put("taskStateSelect", oMessage.getString("Status_zadania"));
			hmNameProcVar.put("taskUser", oMessage.getString("Wykonawca"));
			hmNameProcVar.put("taskStart", oMessage.getString("Data_rozpoczecia"));
			hmNameProcVar.put("taskFinish", oMessage.getString("Data_zakonczenia"));
			hmNameProcVar.put("taskDeadline", oMessage.getString("Przekroczenie_terminu_zadania_w_dn"));
			hmNameProcVar.put("onlyActiveTask", oMessage.getString("Tylko_zadania_do_wykonania"));
			hmNameProcVar.put("onlyLoggedUserTask", oMessage.getString("Tylko_moje_zadania"));
			hmNameProcVar.put("taskDeadlineName", oMessage.getString("Nazwa_terminu_ostatecznego"));
			hmNameProcVar.put("resultsInOneRow", oMessage.getString("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu"));
			

			ArrayList<VariableDistinguishTable> alViewVariableList = new ArrayList<VariableDistinguishTable>();
			
			//get all variables for process type stored in DB
			DBManagement dbm = new DBManagement();
			//get this view
                        dbm.getUserSearchView(sViewId);
			
			

			AdvanceVariableForm[] searchVariable = null;
			ArrayList<AdvanceSearchVariableTable> alAdvVariables = dbm.GetAllAdvanceSearchVariableInView(sViewId);
			
			
                        // Both keep their values across iterations: once a procDefId row with a
                        // value is seen, its variable map serves every later row.
                        String sProcessDefId = "";
                        Map<String, Object> mapProcessVariable = null;
                        for(int i=0; i<alAdvVariables.size(); i++) 
                        {
                        	AdvanceSearchVariableTable advSearchVariable = alAdvVariables.get(i);
                            
                        	// Rows flagged extra are skipped entirely, even when active.
                        	if(advSearchVariable.isExtra())
                        		continue; 
				

                        	String sVariableId = advSearchVariable.getName();
                        	// The name is matched ignoring case. A procDefId row with an empty
                        	// value leaves the previous map in place, which is null at the start.
                        	if(advSearchVariable.getName().compareToIgnoreCase("procDefId")==0) 
				{
					ProcessData procData = new ProcessData();
					sProcessDefId = advSearchVariable.getValue();
					
					if(!Tools.isNullOrEmpty(sProcessDefId))
						mapProcessVariable = procData.getProcessVariableIdNameMap(sProcessDefId);
				}
				
			    	// Only rows whose active value is "on", in any case, are listed. An active
			    	// procDefId row is itself listed with the "n_a" label.
			    	if(advSearchVariable.getActive()!=null && advSearchVariable.getActive().compareToIgnoreCase("on")==0) {
			    	// Example: an active row "amount" after a procDefId row whose map holds it
			    	// gets that map's name. Before any map is loaded, it takes the else branch,
			    	// where get returns null for a key not in the fixed map. A name missing from a
			    	// loaded map also yields null.
			    	if(!hmNameProcVar.containsKey(sVariableId) && mapProcessVariable!=null) 
			    	{
			    		String sVariableName = (String) mapProcessVariable.get(sVariableId);
			   

			    		// Only the view id, the variable id and the label are set; the other
			    		// fields stay null.
			    		VariableDistinguishTable variable = new VariableDistinguishTable(sViewId, null, sVariableId, sVariableName, null, null, null, null, null);
						alViewVariableList.add(variable);
			    	}else {
			    		String value = hmNameProcVar.get(sVariableId);
			    			    			
			    		VariableDistinguishTable variable = new VariableDistinguishTable(sViewId, null, sVariableId, value, null, null, null, null, null);
				    	alViewVariableList.add(variable);
			    	}	    	
			    }		    		
			}

                	
			request.setAttribute("viewVariableList", alViewVariableList);
			
			return mapping.findForward("showViewVariableList");
	    		

	    }catch (Exception e) {
	    	// The full stack trace is logged before the generic "disconnect" forward.
	    	log.error(e.getMessage(),e);
	    	return mapping.findForward("disconnect");
	    }
	}
}
