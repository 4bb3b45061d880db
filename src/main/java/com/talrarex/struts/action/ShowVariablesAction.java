/*
 * Handles a Struts request for a logged-in session. It reads the data fields of the workflow
 * process definition named by the procId parameter, turns each into an ActivityVariable carrying
 * its type, subtype, value list and numeric ID, and sorts them with ActivityVariableComp. It then
 * stores the list in the session and the count in the request. A missing session or username
 * forwards to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.SearchMode;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.ActivityVariableComp;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Pobiera zmienne dla procesu o ID przekazanym w zapytaniu 
 * i zapisuje ich listę w sesji.
 */

public class ShowVariablesAction extends Action
{
	public static Logger log = Logger.getLogger(ShowVariablesAction.class);
	
	/**
	 * Passes isNewSearch as false, so this public entry point never sets a RANGE search mode on
	 * the returned variables.
	 */
	public ArrayList GetVarablesForProcess(String sProcDefId)
	{
		return GetVarablesForProcess(sProcDefId,false);
	}//getVariablesForProcess
	
	private ArrayList GetVarablesForProcess(String sProcDefId, boolean isNewSearch)
	{
		String sName="";
		log.debug("Ok1");
		WorkflowProcess wp =
				SharkFunctions.getWorkflowProcessByDefId(sProcDefId);
		
		log.debug("OK2");
		
		if (wp != null)
		{
			sName=wp.getName();
			int iVarSetLength = wp.getAllVariables().size();
			List list = new ArrayList();
			for (int y = 0; y < iVarSetLength; y++)
			{
				// The key set is turned into an array on every pass to pick key y, so the order
				// follows the map's key set iteration before the final sort.
				String sVariableName = (String) wp.getAllVariables()
						.keySet().toArray()[y];
				DataField dataField = wp.getDataField(sVariableName);
				// Variables with no matching DataField are skipped silently, so the result may
				// hold fewer entries than the map.
				if (dataField != null)
				{
					ExtendedAttributes variableExtendedAttributes = dataField
							.getExtendedAttributes();
					DataType dtType = dataField.getDataType();
					String sType = dtType.getDataTypes().getBasicType().getType().toString();
					
					ActivityVariable actVar = new ActivityVariable(
							sVariableName, dataField.getName(),"");
					actVar.m_sVariableType = sType;
					// Only new searches on numeric basic types get RANGE mode; the SUBTYPE check
					// below can also set it when the basic type itself is not numeric.
					if ( isNewSearch && ("INTEGER".equals(sType) || "FLOAT".equals(sType)) ) {
						actVar.m_sVariableSearchMode = SearchMode.RANGE.name();
					}
					if (variableExtendedAttributes.containsElement("SUBTYPE"))
					{
						ExtendedAttribute ea = variableExtendedAttributes
								.getFirstExtendedAttributeForName("SUBTYPE");
						String sValues = ea.getVValue();
						actVar.m_sSubType = sValues;
						if ( isNewSearch && ("INTEGER".equals(sValues) || "FLOAT".equals(sValues)) ) {
							actVar.m_sVariableSearchMode = SearchMode.RANGE.name();
						}
					}

					if (variableExtendedAttributes.containsElement("VALUES"))
					{
						ExtendedAttribute ea = variableExtendedAttributes
								.getFirstExtendedAttributeForName("VALUES");
						String sValues = ea.getVValue();
						// Single quotes are backslash-escaped and the text is split on newlines,
						// so "a'b\nc" becomes the two entries a\'b and c.
						String sVal[] = sValues.replaceAll("'", "\\\\'")
								.split("\n");
						actVar.m_sValueList = sVal;
						actVar.m_bIsList=true;
						
						// A value such as "<x>", whose first '<' is at index 0 and whose first '>'
						// is the last character, is not treated as a list, and its subtype is
						// cleared.
						if(sValues.indexOf('<')==0 &&  sValues.indexOf('>')==sValues.length()-1)
						{
							actVar.m_bIsList=false;
							actVar.m_sSubType="";
						}
					}
					
					if (variableExtendedAttributes.containsElement("ID"))
					{
						ExtendedAttribute ea = variableExtendedAttributes
								.getFirstExtendedAttributeForName("ID");
						String sValue = ea.getVValue();
						// A non-numeric ID throws NumberFormatException out of the method.
						actVar.iID = new Integer(sValue);
					}
					
					actVar.setProcDefId(sProcDefId);
					list.add(actVar);
				}
			}
			ActivityVariableComp avc = new ActivityVariableComp();
			Collections.sort(list, avc);
			// The cast holds because list was created as an ArrayList.
			return (ArrayList) list;
		}
		// An unknown definition ID yields an empty list rather than null.
		return new ArrayList();
	}//GetVariablesForProcess
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{		
		new I18Nxpdl(request);
		
		log.debug("******************************ShowVariablesAction********************");
		HttpSession session = request.getSession(false);
		// sprawdzenie czy użytkownik jest zalogowany
		if ((session != null) && (session.getAttribute("username") != null))
		{
			String procId = request.getParameter("procId");
			log.debug("Process:"+procId);
			// Returning null gives Struts no forward, so nothing is rendered for a missing or
			// empty procId.
			if (procId == null || procId.compareTo("") == 0)
				return null; 
			
			ArrayList<ActivityVariable> list = GetVarablesForProcess(procId,true);
			int iVarSetLength = list.size();
			log.debug("OK3");
			
			for(ActivityVariable variable : list) 
			{
				// Each variable gets its own I18Nxpdl built from this request.
				variable.setXpdl(new I18Nxpdl(request));
			}
			// The list lives in the session and outlasts this request, while the count is set only
			// on the request.
			session.setAttribute("variableList", list);			
			request.setAttribute("VariableCount", iVarSetLength);
			return mapping.findForward("showVariables");
			
		} else
		{
			return mapping.findForward("welcome");
		}
	}
	
}
