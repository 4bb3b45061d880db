/*
 * Writes posted form variables into the context of a Shark process and activity, and replies with
 * an XML item "status" of "ok" or "error". A parameter counts as a variable only if its first
 * value splits on "<;>" into at least four parts: value, then type, local flag and subtype, each
 * as key=value. For VARIABLE_SET variables that are not local, the value comes from the variable
 * set table. Local ones with subtype DATE are converted to the system date form. The session user
 * must hold the assignment for the process and activity. An activity not yet accepted is moved to
 * open.running, and update, hidden and variable-set values are then put into both context maps and
 * committed.
 */
package com.talrarex.servlet;

import com.talrarex.database.variableSet.VariableSetManager;
import com.talrarex.database.variableSet.VariableSetPrimaryKey;
import com.talrarex.database.variableSet.VariableSetTable;
import com.talrarex.struts.action.ShowWorkListAction;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.json.extjs.CustomUtils;
import com.valdador.pwfl.util.SharkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class SaveProcessVariables extends HttpServlet {

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(SaveProcessVariables.class);
   
    public SaveProcessVariables(){}
    
    public void destroy() 
    {    
		super.destroy();
    }
    
    /***
     * Metoda obslugujaca zadanie typu GET
     * @param request wychodzaca wiadomosc z klienta bedaca porcja HTTP
     * @param response wiadomosc wysylana do klienta bedaca porcja HTTP
     * @throws ServletException w przypadku wystepienia bledu w servletcie
     * @throws IOException w przypadku wystepienia bledu we/wy
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        // GET is handled exactly like POST.
        doPost(request, response);    	
    }
    
    /**
     * Metoda obslugujaca zadanie typu POST
     * @param request wychodzaca wiadomosc z klienta bedaca porcja HTTP
     * @param response wiadomosc wysylana do klienta bedaca porcja HTTP
     * @throws ServletException w przypadku wystepienia bledu w servletcie
     * @throws IOException w przypadku wystepienia bledu we/wy
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
    {
        // Becomes "error" when saveVariable returns null or throws. An empty list keeps "ok" even
        // though nothing was saved.
        String status = "ok";
        PrintWriter out = null;
        AjaxXmlBuilder ajaxXmlBuilder = null;
    	try
    	{
    		ajaxXmlBuilder = new AjaxXmlBuilder();
    		out = response.getWriter();
    		if (saveVariable(request) == null)
    		{
    			status = "error";
    		}
    	}
    	catch(Exception e)
    	{
    		status = "error";
            log.error(e.getMessage(), e);
    	}
		finally
		{
			try
			{
				// Inside its own try because the builder or the writer may still be null if an
				// earlier step threw.
				ajaxXmlBuilder.addItem("status", status);
				String sAjaxResponse = ajaxXmlBuilder.toString();
				out.print(sAjaxResponse);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			if (out != null)
			{
				out.close();
				out = null;
			}
		}
    }


    /**
     * Returns null when the session or username is missing, when the user has no assignment, or on
     * any failure. Returns an empty list when no parameter has the variable format, and otherwise
     * returns the list of parsed variables after commit.
     */
    private List<VariableListForm> saveVariable(HttpServletRequest request)
    {
        log.trace("************************* saveVariable(HttpServletRequest) ********************");
        Map<String, String[]> variables = request.getParameterMap();
        @SuppressWarnings("unchecked")
        Set<String> keys = variables.keySet();
        List<VariableListForm> variableListForms = null;
        String username = null ; 
        SharkTransaction sharkTransaction = null;
        
        WfAssignment currentAssignment = null;
		try
		{
			variableListForms = new ArrayList<VariableListForm>();

			// The capitalized parameter names are tried first, then the lower-case ones.
			String activityId = request.getParameter("ActivityId");
			String processKey = request.getParameter("ProccessId");
			
			if(activityId == null)
			{
				activityId = request.getParameter("activityId");
			}
			if(processKey == null)
			{
				processKey = request.getParameter("processId");
			}

			for(String key : keys)
			{
				
				// Only the first value of each parameter is used. For example
				// "abc<;>t=VariableToProcess_UPDATE<;>l=false<;>s=TEXT" gives value "abc", type
				// "VariableToProcess_UPDATE", local "false" and subtype "TEXT". A part without
				// text after "=" makes index 1 fail, and the whole save ends with null.
				String []parts = variables.get(key)[0].split("<;>");
				
				// Parameters with fewer parts, such as the id parameters, are skipped.
				if (parts.length >= 4)
				{
					String[] varType 		= parts[1].split("=");
					String[] varLocal 		= parts[2].split("=");
					String[] varSubType 	= parts[3].split("=");

					// The variable name is the parameter name itself.
					String variableName = key; 
					String variableValue = parts[0];
					String variableType = varType[1];
					String variableLocal = varLocal[1];
					String variableSubType = varSubType[1];

					// This comparison is case-sensitive, unlike the later type check, so only
					// exact "VARIABLE_SET" gets the lookup or the date conversion.
					if(variableType.compareTo("VARIABLE_SET") == 0)
					{
						// pobieram zmienna lokalna tylko gdy nie jest ustawiona zmienna lokalna
						if(Tools.isNullOrEmpty(variableLocal) || variableLocal.compareToIgnoreCase("false") == 0)
						{
							// jezeli zmienna nie jest lokalna to trzeba pobrac z var_table
							// tam zapisywana jest wartosc zmiennnej lokalnej dla calego procesu
							
							VariableSetPrimaryKey variableSetPrimaryKey= new VariableSetPrimaryKey();
							// The key is activity, process and variable name. The posted value is
							// replaced by the stored one, or by "" when no row exists.
							variableSetPrimaryKey.setSActivityId(activityId);
							variableSetPrimaryKey.setSProcessId(processKey);
							variableSetPrimaryKey.setSVariableId(variableName);
							VariableSetTable setTable = VariableSetManager.getVariableSetValue(variableSetPrimaryKey);

							if(setTable!=null)
							{
								variableValue = setTable.getSVariableValue();
							}
							else
							{
								variableValue = "";
							}
						}
						else
						{
							//Przygotowanie daty do zapisania
							if("DATE".equalsIgnoreCase(variableSubType))
							{
								CustomUtils customUtils = new CustomUtils();
								variableValue = customUtils.convertDateToSystem(variableValue);
							}
						}
					}
					
					// Every parsed parameter is collected here, and filtering by type happens only
					// when the context is written.
					VariableListForm variableListForm = new VariableListForm();
	
					variableListForm.setVarName(variableName);
					variableListForm.setVarValue(variableValue);
					variableListForm.setVarType(variableType);
					
					variableListForms.add(variableListForm);
				}
			}

			// Returns before any session check or transaction, so no Shark work is done.
			if(variableListForms == null || variableListForms.isEmpty())
			{
				return variableListForms;
			}
			// false means no session is created, so a request without one returns null.
			HttpSession session = request.getSession(false);
			if(session == null || session.getAttribute("username") == null)
			{
				return null;
			}
		
			log.info("activityId: " + activityId + " processKey: " + processKey);
			log.info("username: " + (String)session.getAttribute("username") +"\n");			
			String domain = (String)session.getAttribute("domain");

			// Created only after validation, so the earlier returns need no transaction cleanup.
			sharkTransaction = Shark.getInstance().createTransaction();

			ExecutionAdministration ea = SharkUtils.getExecutionAdministration();
			currentAssignment = ea.getAssignment(sharkTransaction,processKey, activityId, (String)session.getAttribute("username"));

			// The session user does not hold this assignment. Returning null gives "error", and
			// the transaction is released in finally without a commit.
			if (null == currentAssignment){
				new ShowWorkListAction();
				return null;
			}			
			WfProcess curentProcess = SharkFunctions.GetWfProcess(sharkTransaction,ea, processKey);
			WfActivity currentActivity = SharkFunctions.GetWfActivity(sharkTransaction,ea, processKey, activityId);	
			
			// An activity whose assignment is not yet accepted is started before its context is
			// written.
			if (!currentAssignment.get_accepted_status(sharkTransaction)) {
				log.info("zmieniam stan na OPEN");
				currentActivity.change_state(sharkTransaction,"open.running");
			}
			
			log.info("Ustawiamy zmienne z formularza");
			// Both maps are read, changed in the loop and written back below, which keeps the
			// process and activity values the same.
			Map processContextMap = curentProcess.process_context(sharkTransaction);
			Map activityContextMap = currentActivity.process_context(sharkTransaction);
			for (Iterator iter = variableListForms.iterator(); iter.hasNext();) {
			    VariableListForm variableListForm = (VariableListForm)iter.next();
			    String name = variableListForm.getVarName();
			    String value = variableListForm.getVarValue();
			    String type = variableListForm.getVarType();
				log.info("Name: " + name + " Value: " + value +" Type: " + type);
				if(name != null)
				{
					// Compared without regard to case. Variables of any other type are collected
					// but never stored.
					if((type.compareToIgnoreCase("VariableToProcess_UPDATE") == 0)
						||(type.compareToIgnoreCase("VariableToProcess_HIDDEN") == 0)
						|| (type.compareToIgnoreCase("VARIABLE_SET") == 0))
					{
						log.info("Zmienna jest typu VariableToProcess_UPDATE/VARIABLE_SET");
						Tools.putContextValue(processContextMap,name,value);
						Tools.putContextValue(activityContextMap,name,value);
					}
				}
				else
				{
					log.info("B\u0142\u0105d w trakcie zapisu prze zmiennej :" + name);
				}
			}
			log.info("Set context");
			// Both contexts are set inside the one transaction, so a failure in either leaves
			// nothing committed.
			curentProcess.set_process_context(sharkTransaction, processContextMap);			
			currentActivity.set_process_context(sharkTransaction, activityContextMap);			
			sharkTransaction.commit();
			return variableListForms;
		} catch (Throwable throwable){
			log.error(throwable.getMessage(), throwable);
			try
			{
				Shark.getInstance().emptyCaches(sharkTransaction);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			try
			{
				sharkTransaction.rollback();
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			return null;
		}
		finally
		{
			// Null when the method returned or failed before the transaction was created.
			if (sharkTransaction != null)
			{
				try
				{
					Shark.getInstance().unlockProcesses(sharkTransaction);
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
				try
				{
					sharkTransaction.release();
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}
    }

}
