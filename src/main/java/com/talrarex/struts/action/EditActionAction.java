/*
 * Loads a stored action, named by the actionId parameter, into the shared AddActionForm and
 * forwards to the change-action page. A runScript action exposes its value as a URL. Any other
 * type treats the value as a process and loads the process types plus the index and variable lists
 * linking the document class to that process. It then seeds the index defaults from the action's
 * second value. Requests without a session username go to the diconnect forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.struts.form.AddActionForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.IdxVarConnection;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditActionAction extends Action {

	public static Logger log = Logger.getLogger(EditActionAction.class);
	
	public ActionForward execute(ActionMapping mapping,
		 ActionForm form,
		 HttpServletRequest request,
						 HttpServletResponse response)
	{
		log.info("******************************EditActionAction********************");
		AddActionForm addActionForm = (AddActionForm) form;
		HttpSession session = request.getSession(false);
		
		if(session != null)
		{
			if(session.getAttribute("username")!=null)
			{		
				String actionId = request.getParameter("actionId");
				String docclassId = request.getParameter("docclassId");
				
				DBManagement dbm = new DBManagement();
				ActionTable action = dbm.getAction(actionId);
			
				addActionForm.setActionName(action.getActionName());
				addActionForm.setActionSource(action.getActionSource());
				addActionForm.setActionType(action.getActionType());
				addActionForm.setActionId(actionId);
				addActionForm.setValues(action.getActionValue2());
				addActionForm.setInvokeForNewVersion(action.getInvokeForNewVersion().toString());
				
				// Type matching ignores case, so "RUNSCRIPT" also takes the URL branch.
				if(action.getActionType().compareToIgnoreCase("runScript")==0)
				{
					addActionForm.setActionURL(action.getActionValue());
					request.setAttribute("actionURL",action.getActionValue());
				}
				else
				{
					addActionForm.setActionProcess(action.getActionValue());
					List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
					IdxVarConnection idxVarCon = new IdxVarConnection(docclassId,action.getActionValue());
					ArrayList<IndexTable> alIndecies = idxVarCon.getAlIndecies();
					ArrayList<ActivityVariable> alVariables = idxVarCon.getAlVariables();
					
					String sValues = action.getActionValue2();
					// The second value holds pairs like "12=abc&15=x". Each pair is split on "="
					// and kept only when a value follows it. So "12=" or a bare "12" is dropped,
					// because split discards the trailing empty part.
					if(sValues != null && !sValues.isEmpty())
					{
						String[] sSets = sValues.split("&");
						String sSet[];
						HashMap hmMapping = new HashMap();
						for(int j =0;j<sSets.length;j++)
						{
							sSet = sSets[j].split("=");
							if(sSet.length >1)
								hmMapping.put(sSet[0], sSet[1]);
						}
						
						IndexTable index;
						// Every index has its default overwritten; an index whose id has no pair,
						// such as id 20 in the example above, gets null.
						for(int z =0;z<alIndecies.size();z++)
						{
							index = alIndecies.get(z);
							String sDefValue = (String)hmMapping.get(index.getId().toString());
							index.setIndexDefaultValue(sDefValue);
						}
						
					}
					
					request.setAttribute("alIndecies",alIndecies);
					request.setAttribute("alVariables", alVariables);
					request.setAttribute("procTypes", alProcTypes);
				}
				
				request.setAttribute("actionId",actionId);
				request.setAttribute("addActionForm",addActionForm);
				return mapping.findForward("showChangeAction");
			}
			else
				return mapping.findForward("diconnect");
		}
		else
			return mapping.findForward("diconnect");
	}
}
