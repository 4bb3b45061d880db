/*
 * Prepares the detail view for a configured action: it reads the action's parameters, sorts the
 * action type into a definition category, and resolves which process definition applies. For
 * process-related types it also loads the index and variable lists that link the document class to
 * that process. Everything is then stored as request attributes before forwarding. The private
 * helper decides when the requested process id is replaced by the first available process type.
 */
package com.talrarex.struts.action;

import com.talrarex.database.IndexTable;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.IdxVarConnection;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowActionDetailAction extends Action{

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String actionDefinitionType = "";
		// Read from a request attribute set earlier in the request, not from a parameter; when
		// null or empty it falls back to "showActionDetails".
		String forwardPath = (String)request.getAttribute("forwardPath");
		String docclassId = request.getParameter("docclassId");
		String actionSource = request.getParameter("actionSource");
		String actionType = request.getParameter("actionType");
		String actionProcess = request.getParameter("actionProcess");
		
		List<ProcesType> alProcTypes = (List<ProcesType>)SearchProcessVariable.SearchProcessesTypes(request);
				
		ArrayList<IndexTable> alIndecies = new ArrayList<IndexTable>();
		ArrayList<ActivityVariable> alVariables = new ArrayList<ActivityVariable>();
		
		if(Tools.isNullOrEmpty(forwardPath))
			forwardPath = "showActionDetails";
		if(actionType == null)
			actionType = "";
		
		// Any non-empty actionSource forces actionType to "createNewProcess", whatever the
		// actionType parameter held, so such requests always take the process branch.
		if(!Tools.isNullOrEmpty(actionSource))
		{
			if(actionSource.equalsIgnoreCase("changeProcessData"))
				actionType = "createNewProcess";
			else
				actionType = "createNewProcess";
		}		
		
		// Case-sensitive comparisons; actionType cannot be null here because null was turned into
		// an empty string above.
		if(actionType.compareTo("createNewProcess") == 0 || actionType.compareTo("addDocToProcess") == 0
           || actionType.compareTo("rewriteIdxFromProcessToDoc") == 0 || actionType.compareTo("rewriteIdxFromDocToProcess") == 0)
		{
			actionDefinitionType="process";
			// With an empty actionProcess and process types [A, B], actionProcess becomes A's id.
			if(shouldUseFirstProcessDefId(actionProcess, alProcTypes)) {
				actionProcess = alProcTypes.get(0).getSProcTypeId();
			}
			IdxVarConnection idxVarConn = new IdxVarConnection(docclassId, actionProcess);				
			alIndecies.addAll(idxVarConn.getAlIndecies());
			alVariables.addAll(idxVarConn.getAlVariables());
		}
		else
		{
			if(actionType.compareTo("runScript") == 0)
			{
				actionDefinitionType="classpath";
			}
			else if(actionType.equals("deleteDocument")) {
				actionDefinitionType="onlyProcess";
				if(shouldUseFirstProcessDefId(actionProcess, alProcTypes)) {
					actionProcess = alProcTypes.get(0).getSProcTypeId();
				}
			}
			else
			{			
				actionDefinitionType="";
			}
		}
		
		request.setAttribute("actionSource", actionSource);
		// The "actionType" attribute holds the derived category ("process", "classpath",
		// "onlyProcess" or empty), not the raw actionType parameter.
		request.setAttribute("actionType", actionDefinitionType);
		request.setAttribute("actionProcess", actionProcess);
		request.setAttribute("procTypes", alProcTypes);
		request.setAttribute("alIndecies", alIndecies);
		request.setAttribute("alVariables", alVariables);
		request.setAttribute("docclassId", docclassId);
		return mapping.findForward(forwardPath);
	}

	/**
	 * Returns false when there are no process types, so the caller keeps actionProcess unchanged.
	 * Returns true when actionProcess is empty, and otherwise only when the Shark package manager
	 * finds no package for that process definition id.
	 */
	private boolean shouldUseFirstProcessDefId(String actionProcess, List<ProcesType> alProcTypes) {
		if(CollectionUtils.isEmpty(alProcTypes)) {
			return false;			
		}
		if(Tools.isNullOrEmpty(actionProcess)) {
			return true;
		}
		
		final org.enhydra.shark.xpdl.elements.Package packageByProcessDefinitionId = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(actionProcess);
		return packageByProcessDefinitionId == null;
	}
}
