/*
 * Loads a saved user search view by the id in m_sViewId and parses its stored
 * "name=value&name=value" string into a map of UserViewVariable objects keyed by name. It then
 * dispatches on the "searchResult" entry. Variable searches go to a new SearchTaskByVariableAction
 * or SearchByVariableAction, with the map injected and the external flag set. Process and task
 * searches redirect to SearchForm.do. The two session search attributes are cleared before any
 * early return, and any exception is logged and rethrown.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.UserViewVariable;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchUserViewsActionAction extends Action
{
    /** Initialize logging category */
    static public Logger     log = org.apache.log4j.Logger.getLogger(SearchUserViewsActionAction.class);
    /**
     * Must be set before execute runs; when it is null, execute returns a null forward after
     * clearing the session attributes.
     */
    public String            m_sViewId = null;
    
    @Override
	public ActionForward execute(ActionMapping mapping, 
	        ActionForm form,
            HttpServletRequest request, 
            HttpServletResponse response) throws Exception
    {
        try
        {
            // With false no session is created, so an existing session is required; a null session
            // fails on the next line and is logged and rethrown.
            HttpSession session = request.getSession(false);
            session.setAttribute("m_bExternalSearch", null);
            session.setAttribute("hmUserSearchVariables", null);

            if (m_sViewId == null)
                return null;

            DBManagement dbm = new DBManagement();
            
            UserSearchViewTable userSearchViewTable = dbm.getUserSearchView(m_sViewId);

            if (userSearchViewTable == null)
                return null;

            HashMap<String,UserViewVariable> hmUserSearchVariables = new HashMap<String, UserViewVariable>();
            
            // Each pair is split at its first '=' and must contain one, e.g.
            // "searchResult=processes" gives key searchResult and value processes.
            String sValues[] = userSearchViewTable.getValues().split("&");
            for (int i=0; i < sValues.length; i++)
            {
                int iPos = sValues[i].indexOf("=");
                String sValue[] = new String[2];
                sValue[0] = sValues[i].substring(0, iPos);
                sValue[1] = sValues[i].substring(iPos+1);

                if (sValue.length > 1)
                {
                    // Bracketed form "[value;operator;show]": the first and last characters are
                    // stripped, the rest is split on ';' and needs at least three parts. For
                    // example "amount=[100;>;TRUE]" yields UserViewVariable(amount, 100, >, on),
                    // since "true" is matched in any case.
                    if (sValue[1].startsWith("["))
                    {
                        sValue[1] = sValue[1].substring(1);
                        sValue[1] = sValue[1].substring(0, sValue[1].length() - 1);
                        String sSubValue[] = sValue[1].split(";");
                        
                        String sShow;
                        
                        if (sSubValue[2].compareToIgnoreCase("true") == 0)
                            sShow = "on";
                        else
                            sShow = "off";
                        
                        UserViewVariable userViewVariable = new UserViewVariable(sValue[0], sSubValue[0], sSubValue[1], sShow);
                        hmUserSearchVariables.put(sValue[0], userViewVariable);
                    }
                    else
                    {
	                    // Plain values get operator "=" and an empty show flag; a repeated key
	                    // overwrites the earlier entry in the map.
	                    UserViewVariable userViewVariable = new UserViewVariable(sValue[0], sValue[1], "=", "");
	                    hmUserSearchVariables.put(sValue[0], userViewVariable);
                    }
                }
            }
            
            // The view must contain a searchResult pair, otherwise get returns null and this call
            // throws.
            String searchType = hmUserSearchVariables.get("searchResult").getSVariableValue();
            
            if (searchType.compareTo("variableTask") == 0)
            { // wyszukaj zadania po zmiennych
                // The delegate reuses this mapping with a null form, since its input comes from
                // the injected map, and its forward is returned unchanged.
                SearchTaskByVariableAction searchTaskByVariableAction = new SearchTaskByVariableAction();
                searchTaskByVariableAction.m_bExternalSearch = true;
                searchTaskByVariableAction.hmUserSearchVariables = hmUserSearchVariables;
                return searchTaskByVariableAction.execute(mapping, null, request, response);
            }
            else
            if (searchType.compareTo("variableProcess") == 0)
            {
                SearchByVariableAction searchByVariableAction = new SearchByVariableAction();
                searchByVariableAction.m_bExternalSearch = true;
                searchByVariableAction.hmUserSearchVariables = hmUserSearchVariables;
                return searchByVariableAction.execute(mapping, null, request, response);
            }
            else
            if (searchType.compareTo("processes") == 0)
            { // usatw to wyszukaj procesy
                // Both processes and task searches land on the same form; the null forward tells
                // Struts the response is already committed by the redirect.
                response.sendRedirect("SearchForm.do");
                return null;
            }
            else if (searchType.compareTo("task") == 0)
            { // usatw to wyszukaj zadania
                response.sendRedirect("SearchForm.do");
                return null;
            }
            else
            {
                // An unrecognised search type ends with a null forward and nothing written to the
                // response.
                return null;
            }
        }
        catch (Exception e)
        {
			log.error(e.getMessage(), e);
            throw e;
        }
    }
}
