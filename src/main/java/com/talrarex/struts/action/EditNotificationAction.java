/*
 * Prepares the page for editing one e-mail notification definition. execute takes the definition
 * id from the request parameter, or from the session when the parameter is blank. It finds the
 * owning process through the first process/activity link row of that definition and fills a
 * NotificationInfo from the stored definition and the process variables. It then calls the two
 * static helpers, which turn the recipient rows and the activity link rows of the same definition
 * into display rows with translated labels, and stores everything as request attributes. The
 * forward is chosen from two request flags after the try block, so a page is returned even when
 * loading failed.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationActivityInfo;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.NotificationRecipientInfo;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class EditNotificationAction extends Action
{
	/**
	 * Shared class-wide logger; each method logs a banner on entry and logs any caught exception
	 * with its stack trace.
	 */
	public static Logger log = Logger.getLogger(EditNotificationAction.class);
	/**
	 * Message bundle for the fixed labels used by getNotificationRecipientInfo and execute.
	 * getNotificationActivityInfo declares a local variable with the same name that hides this
	 * field.
	 */
	private static I18N oMessage = new I18N();
	
	/************************************************************************
	 * Metoda getNotificationActivityInfo pobiera informacje o zadaniach dla 
	 * powiadomienia e-mailowego.
	 * @param sNotificationDefId - identyfikator definicji powiadomienia.
	 * @param session - sesja u¿ytkownika.
	 * @return ArrayList<NotificationActivityInfo> - ArrayList z 
	 * informacjami o zadaniach.
	 ************************************************************************/
	public static ArrayList<NotificationActivityInfo> getNotificationActivityInfo(String sNotificationDefId, HttpSession session)
	{
		log.info("****************************** EditNotificationAction.getNotificationActivityInfo *********************************");
                
                try {
                    // This local hides the static field, so activity names are looked up in the
                    // XPDL message bundle for the current locale and not in the fixed-label
                    // bundle.
                    I18Nxpdl oMessage = new I18Nxpdl(LocaleContextHolder.getLocale());
                    DBManagement oDBManagement = new DBManagement();
                    /* Pobieram ID processu do jakiego nale¿y powiadomienie */
                    String sProcTypeId = oDBManagement.getNotificationProcActByNotificationDefId(sNotificationDefId).get(0).getProcessDefId();

                    // The process id used here comes from the first link row only. If the
                    // definition has no link rows, get(0) throws and the catch below returns null.
                    WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcTypeId);
                      // The package id is needed only to build the translation key for each
                      // activity name.
                      String sPackageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(sProcTypeId);
                      // Each link row yields at most one output entry, in the same order as the
                      // rows.
                      ArrayList<NotificationProcActTable> alNotificationProcAct = oDBManagement.getNotificationProcActByNotificationDefId(sNotificationDefId);
                      ArrayList<NotificationActivityInfo> alNotificationActivityInfo = new ArrayList<NotificationActivityInfo>();
                      for(int x=0; x < alNotificationProcAct.size(); x++)
                      {
                              NotificationActivityInfo oNotificationActivityInfo = new NotificationActivityInfo();
                              oNotificationActivityInfo.setM_sNotificationDefId(sNotificationDefId);

                              NotificationProcActTable oNotificationProcActTable = alNotificationProcAct.get(x);
                              oNotificationActivityInfo.setM_sNotificationProcActDefId(oNotificationProcActTable.getId().toString());
                              // A row whose activity id is not found in the process is skipped.
                              // The result can therefore be shorter than the row list.
                              Activity oActivity = wp.getActivity(oNotificationProcActTable.getActivityDefId());
                              if(oActivity != null)
                              {
                            	  // The key combines package, process and activity ids and is
                            	  // resolved in the locale bundle. The activity name stored for
                            	  // display is the translation, while the id stays raw.
                            	  String key = XpdlKey.forPackage(sPackageId).forProcess(sProcTypeId).forActivity(oActivity.getId()).getKey();
                            	  oNotificationActivityInfo.setM_sNotificationActivityId(oActivity.getId());
                            	  oNotificationActivityInfo.setM_sNotificationActivityName(oMessage.getString(key));
                            	  alNotificationActivityInfo.add(oNotificationActivityInfo);
                              }
                      }

                      return alNotificationActivityInfo;
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                    return null;
                }
	}
	
	/************************************************************************
	 * Metoda getNotificationRecipientInfo pobiera informacje o u¿ytkowniku
	 * lub grupie dla powiadomienia e-mailowego.
	 * @param sNotificationDefId - identyfikator definicji powiadomienia.
	 * @return ArrayList<NotificationRecipientInfo> - ArrayList z 
	 * informacjami o u¿yktownikach lub grupach.
	 ************************************************************************/
	public static ArrayList<NotificationRecipientInfo> getNotificationRecipientInfo(String sNotificationDefId)
	{
		log.info("****************************** EditNotificationAction.getNotificationRecipientInfo *********************************");
                try {
                    DBManagement oDBManagement = new DBManagement();
                    // One output row is built per recipient row, kept in database order.
                    ArrayList<NotificationRecipientTable> alNotificationRecipient = oDBManagement.getNotificationRecipientByNotificationDefId(sNotificationDefId);
                    ArrayList<NotificationRecipientInfo> alNotificationRecipientInfo = new ArrayList<NotificationRecipientInfo>();  

                    for(int z=0; z < alNotificationRecipient.size(); z++)
                    {
                            NotificationRecipientTable oNotificationRecipientTable = alNotificationRecipient.get(z);
                            NotificationRecipientInfo oNotificationRecipientInfo = new NotificationRecipientInfo();
                            oNotificationRecipientInfo.setM_sNotificationRecipientId(oNotificationRecipientTable.getId().toString());
                            oNotificationRecipientInfo.setM_sNotificationDefId(sNotificationDefId);
                            // A null or empty type becomes "" so the comparisons below cannot
                            // throw. A type that matches no branch leaves the type label unset.
                            String sType = Tools.isNullOrEmpty(oNotificationRecipientTable.getRecipientType()) ? "" : oNotificationRecipientTable.getRecipientType();
                            // Matching is exact and case-sensitive. For example, "userVariable"
                            // gives the Uzytkownik label followed by " (" + Zmienna label + ")".
                            if(sType.compareTo("user") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Uzytkownik"));
                            else if(sType.compareTo("userVariable") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Uzytkownik")+
                                                    " ("+oMessage.getString("Zmienna")+")");
                            else if(sType.compareTo("group") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Grupa"));
                            else if(sType.compareTo("participant") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Wykonawca"));
                            else if(sType.compareTo("allparticipants") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Wykonawcy"));
                            else if(sType.compareTo("position") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Stanowisko"));
                            else if(sType.compareTo("participanthigherposition") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientType(oMessage.getString("Przelozony")); 

                            // The recipient value is copied as stored and is not translated.
                            oNotificationRecipientInfo.setM_sNotificationRecipient(oNotificationRecipientTable.getRecipientVal());

                            // Only the text "true", in any letter case, gives the Tak label. Null,
                            // empty or any other text gives Nie.
                            if( !Tools.isNullOrEmpty(oNotificationRecipientTable.getRecipientExcluded())
                                    && oNotificationRecipientTable.getRecipientExcluded().compareToIgnoreCase("true") == 0)
                                    oNotificationRecipientInfo.setM_sNotificationRecipientExcluded(oMessage.getString("Tak"));
                            else
                                    oNotificationRecipientInfo.setM_sNotificationRecipientExcluded(oMessage.getString("Nie"));

                            alNotificationRecipientInfo.add(oNotificationRecipientInfo);
                    }

                    return alNotificationRecipientInfo;
                } catch (Exception ex) {
                    // As in the activity helper, an exception gives null rather than an empty
                    // list.
                    log.error(ex.getMessage(), ex);
                    return null;
                }
	}
	
	/************************************************************************
	 * Metoda execute() wyœwietla stronê umo¿liwiaj¹c¹ edycjê powiadomienia 
	 * e-mailowego.
	 * @param mapping - obiekt klasy ActionMapping.
	 * @param form - obiekt klasy ActionForm.
	 * @param request - obiekt klasy HttpServletRequest.
	 * @param response - obiekt klasy HttpServletResponse.
	 ************************************************************************/
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		log.info("****************************** EditNotificationAction *********************************");
		try
		{
			// getSession(false) does not create a session. A missing session or a missing username
			// sends the user to "disconnect".
			HttpSession session = request.getSession(false);
			if(session == null || session.getAttribute("username") == null)
				return mapping.findForward("disconnect");

			String sNotificationDefId = request.getParameter("notificationDefId");
			// A blank or whitespace-only parameter falls back to the id kept in the session. A
			// non-blank one is saved there, so later requests without the parameter reuse it.
			if(sNotificationDefId == null || sNotificationDefId.trim().compareToIgnoreCase("") == 0)
			{
				sNotificationDefId = (String)session.getAttribute("notificationDefId");
			}
			else
				session.setAttribute("notificationDefId", sNotificationDefId);

			DBManagement oDBManagement = new DBManagement();
			/* Pobieram ID procesu do jakiego nale¿y powiadomienie */
			String sProcTypeId = oDBManagement.getNotificationProcActByNotificationDefId(sNotificationDefId).get(0).getProcessDefId();
			XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(sProcTypeId);
			// The process is needed to resolve the condition variable stored in the definition.
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcTypeId);
			NotificationDefTable oNotificationDef = oDBManagement.getNotificationDefById(sNotificationDefId);

			// When no definition is found, no attributes are set, but a forward is still returned
			// below.
			if (oNotificationDef != null) {
				NotificationInfo oNotificationInfo = new NotificationInfo();
				oNotificationInfo.setM_sNotificationDefId(oNotificationDef.getId().toString());
							
				String sConditionType = oNotificationDef.getConditionType();
				oNotificationInfo.setM_sNotificationDefConditionType(sConditionType);
				
				// The stored condition variable name is used as a key into the process variables.
				// A hit shows that field's name; a miss shows the n_a label.
				Map oAllVariables = wp.getAllVariables();
				DataField oDataField = (DataField)oAllVariables.get(oNotificationDef.getConditionVarName());
				if(oDataField != null) {
					oNotificationInfo.setM_sNotificationDefConditionVarName(oDataField.getName());
				}
				else {
					oNotificationInfo.setM_sNotificationDefConditionVarName(oMessage.getString("n_a"));
				}
				
				oNotificationInfo.setM_sNotificationDefConditionVal(oNotificationDef.getConditionVal());
				oNotificationInfo.setM_sNotificationDefName(oNotificationDef.getName());
				oNotificationInfo.setM_sNotificationDefSubject(oNotificationDef.getSubject());
				oNotificationInfo.setM_sNotificationDefTemplatePath(oNotificationDef.getTemplatePath());
				
				// Each Boolean flag becomes the text "true" or "false" for the checkbox, with null
				// treated as "false".
				oNotificationInfo.setM_sNotificationDefRecipientPerformer(getCheckBoxValue(oNotificationDef.getRecipientPerformer()));
				
				oNotificationInfo.setM_sNotificationDefDontSendOnWeekends(getCheckBoxValue(oNotificationDef.getDontSendOnWeekends()));
				
				oNotificationInfo.setM_sNotificationDefDontSendOnHolidaysAndDaysOff(getCheckBoxValue(oNotificationDef.getDontSendOnHolidaysAndDaysOff()));
				
				ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
				// These are the process variables offered on the page, looked up by the same
				// process id.
				ArrayList<ActivityVariable> alVars= processVariableHelper.getVariablesForProcess(sProcTypeId);
				
				request.setAttribute("notificationInfo", oNotificationInfo);
				// Both helpers query the database again on their own and may return null, which is
				// stored as the attribute value.
				request.setAttribute("alNotificationRecipientInfo", getNotificationRecipientInfo(sNotificationDefId));
				request.setAttribute("alNotificationActivityInfo", getNotificationActivityInfo(sNotificationDefId, session));
				request.setAttribute("procTypeId", sProcTypeId);
				request.setAttribute("variables",alVars);
			}
		}
		catch(Exception ex)
		{
			// The exception is only logged. Control still reaches forward selection, so the page
			// renders with whatever attributes were set before the failure.
			log.error(ex.getMessage(), ex);
		}

		// The notificationActivities flag is checked first and wins when both flags are "true" (in
		// any letter case).
		String sRequest = request.getParameter("notificationActivities");
		if(sRequest != null && sRequest.compareToIgnoreCase("true") == 0)
		{
			return mapping.findForward("showNewNotificationActivity");
		}

		sRequest = request.getParameter("notificationRecipients");
		if(sRequest != null && sRequest.compareToIgnoreCase("true") == 0)
		{
			return mapping.findForward("showNewNotificationRecipient");
		}
	
		// Without either flag, the edit page itself is shown.
		return mapping.findForward("showEditNotification");
	}
	
	/**
	 * Boolean.TRUE gives "true"; Boolean.FALSE and null both give "false".
	 */
	private String getCheckBoxValue(Boolean o_checkBoxValue){
		if(o_checkBoxValue != null){
			return o_checkBoxValue.toString();
		}else{
			return "false";
		}
	}
	

}
