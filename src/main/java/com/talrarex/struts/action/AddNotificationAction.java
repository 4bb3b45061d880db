/*
 * Validates and stores a new e-mail notification for one workflow process, then rebuilds
 * everything the "processEmailNotification" page needs. Form fields are checked one at a time in a
 * fixed order, and only the first problem found is reported. A valid notification is written as
 * three linked rows: a definition, a process/activity link and a first recipient, all tied
 * together by the definition's generated id. After a successful save the form is reset to its
 * defaults. Whether the save succeeded or not, the process's activities, variables and existing
 * notifications are loaded from the workflow engine and placed on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.NotificationForm;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class AddNotificationAction extends Action 
{
	public static Logger	log = Logger.getLogger(AddNotificationAction.class);
	
	public ActionForward execute(ActionMapping mapping, 
								 ActionForm form, 
								 HttpServletRequest request, 
								 HttpServletResponse response) 
	{
		try
		{
			I18N oMessage =  new I18N(request);
			I18Nxpdl xpdl = new I18Nxpdl(request);
			
			// getSession(false) does not create a session, so a request with no session or no
			// "username" attribute is sent to "disconnect" before any form data is read.
			HttpSession session = request.getSession(false);
			
			// admin session validation
			if(session == null || session.getAttribute("username") == null) 
			{
				return mapping.findForward("disconnect");
			}
			
			NotificationForm notificationForm = (NotificationForm) form;
			
			String name = notificationForm.getName();
			String subject = notificationForm.getSubject();
			String path = notificationForm.getPath();
			String condition = notificationForm.getCondition();
			String variable = notificationForm.getVariable();
			String value = notificationForm.getValue();
			String activity = notificationForm.getActivity();
			String recipientType = notificationForm.getRecipientType();
			String recipient = notificationForm.getRecipient();
			String process = notificationForm.getProcDefId();
			boolean bRecipientPerformer = notificationForm.getRecipientPerformer();
			boolean dontSendOnWeekends = notificationForm.getDontSendOnWeekends();
			boolean dontSendOnHolidaysAndDaysOff = notificationForm.getDontSendOnHolidaysAndDaysOff();
			String messageType = "success";
			String message = "";
			
			DBManagement dbManagement = new DBManagement();
			// This flag stays true only if every check below passes, and it alone decides whether
			// anything is written to the database.
			boolean bAddNotificationDef = true;
			
			//Sprawdzenie wypelnienia pola nazwa
			if(name == null || name.trim().compareToIgnoreCase("") == 0 )
			{
				messageType = "error";
				message = oMessage.getString("Prosze_uzupelnic_nastepujace_pole") + " : " + oMessage.getString("Nazwa");
				bAddNotificationDef = false;
			}
			else
			{
				//Sprawdzenie wypelnienia pola temat
				if(subject == null || subject.trim().compareToIgnoreCase("") == 0)
				{
					messageType = "error";
					message = oMessage.getString("Prosze_uzupelnic_nastepujace_pole") + " : " + oMessage.getString("Temat");
					bAddNotificationDef = false;
				}
				else
				{
					//Sprawdzenie wypelnienia pola sciezka szablonu
					if(path == null || path.trim().compareToIgnoreCase("") == 0)
					{
						messageType = "error";
						message = oMessage.getString("Prosze_uzupelnic_nastepujace_pole") + " : " + oMessage.getString("Sciezka_szablonu");
						bAddNotificationDef = false;
					}
					else
					{
						//Sprawdzenie wypelnienia pola warunku wyslania
						if(condition == null || condition.trim().compareToIgnoreCase("") == 0)
						{
							messageType = "error";
							message = oMessage.getString("Prosze_uzupelnic_nastepujace_pole") + " : " + oMessage.getString("Typ_warunku_wyslania");
							bAddNotificationDef = false;
						}
						else
						{							
							//Sprawdzenie wypelnienia typu odbiorcy
							if(recipientType == null || recipientType.trim().compareToIgnoreCase("") == 0 )
							{
								messageType = "error";
								message = oMessage.getString("Prosze_uzupelnic_nastepujace_pole") + " : " + oMessage.getString("Typ_odbiorcy");
								bAddNotificationDef = false;
							}
							else 
							{
								//Sprawdzenie wypelnienia procesu
								if(process == null || process.trim().compareToIgnoreCase("") == 0)
								{
									messageType = "error";
									message = oMessage.getString("Nieznany_blad");
									bAddNotificationDef = false;
								}
								else
								{
									//Sprawdzenie wypelnienia nazwy odbiorcy
									if(StringUtils.isBlank(recipient) && !recipientType.equals("participanthigherposition") && !recipientType.equals("participant"))
									{
										messageType = "error";
										message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Odbiorca");
										bAddNotificationDef = false;
									}
									//Sprawdzenie wartosci opóznienia powiadomienia
									else if(!StringUtils.isNumeric(value) && StringUtils.isNotBlank(value))
									{
										messageType = "error";
										message = MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole") + " : " + MessageHelper.getMessage("Opoznienie_powiadomienia");
										bAddNotificationDef = false;
									}
								}
							}
						}
					}
				}
			}
			
			if(bAddNotificationDef)
			{			
			
				NotificationDefTable notificationDefTable = new NotificationDefTable();
			
				notificationDefTable.setName(name);
				notificationDefTable.setSubject(subject);
				notificationDefTable.setTemplatePath(path);
				notificationDefTable.setConditionType(condition);
				notificationDefTable.setConditionVarName(variable);
				notificationDefTable.setConditionVal(value);
				notificationDefTable.setRecipientPerformer(bRecipientPerformer);
				notificationDefTable.setDontSendOnWeekends(dontSendOnWeekends);
				notificationDefTable.setDontSendOnHolidaysAndDaysOff(dontSendOnHolidaysAndDaysOff);
				
				// The definition must be inserted first because its generated id, converted to a
				// string, is the foreign key used by the process/activity link and by the
				// recipient row below.
				String notificationDefId = String.valueOf(dbManagement.addNotificationDef(notificationDefTable));
				
				NotificationProcActTable notificationProcActTable = new NotificationProcActTable();
				
				notificationProcActTable.setActivityDefId(activity);
				notificationProcActTable.setProcessDefId(process);
				notificationProcActTable.setNotificationDefId(notificationDefId);
				
				dbManagement.addNotificationProcAct(notificationProcActTable);
				
				// The first recipient is always stored as not excluded ("false"). Exclusions can
				// only be added through the separate recipient action.
				NotificationRecipientTable notificationRecipientTable = new NotificationRecipientTable(notificationDefId,
																									   recipientType,
																									   recipient,
																									   "false");
				
				dbManagement.addNotificationRecipient(notificationRecipientTable);
				
				message = MessageHelper.getMessage("Powiadomienie_zostalo_dodane");
				request.setAttribute("auditSuccess", true);
				
				//Czyszczenie formularza
				notificationForm.setName("");
				notificationForm.setSubject("");
				notificationForm.setPath("");
				notificationForm.setCondition("create");
				notificationForm.setVariable(null);
				notificationForm.setValue("");
				notificationForm.setActivity("");
				notificationForm.setRecipientType("user");
				notificationForm.setRecipient("");
				notificationForm.setRecipientPerformer(false);
				notificationForm.setDontSendOnWeekends(true);
				notificationForm.setDontSendOnHolidaysAndDaysOff(true);
			}
			
			// From here on the page data is rebuilt for both outcomes, keyed on the process
			// definition id taken from the form.
			String procTypeId = process;
			String processPackageId = request.getParameter("processPackageId");
			
			// If the request carries no package id, it is looked up from the process definition id
			// so that the XPDL keys below can be built.
			if (StringUtils.isBlank(processPackageId)) {
				processPackageId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(procTypeId);
			}
			WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId, processPackageId);
			Activities activities = wp.getActivities();
			Activity activityTMP;
			ArrayList<String[]> alActi = new ArrayList<String[]>();
			String key;
			
			// Each entry is a two-element array of the activity id and its localized name. The
			// name is resolved through an XpdlKey built from package, process and activity id.
			for(int i=0; i<activities.size(); i++)
			{
				activityTMP = (Activity) activities.get(i);
				key = XpdlKey.forPackage(processPackageId).forProcess(procTypeId).forActivity(activityTMP.getId()).getKey();
				alActi.add(new String[]{activityTMP.getId(), xpdl.getString(key)});
			}
			
			ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
			
			ArrayList<ActivityVariable> alVars = processVariableHelper.getVariablesForProcess(procTypeId);
			
			// The existing notifications for this process are loaded with the shared helper from
			// ProcessEmailNotificatonAction, so the list includes the one just added.
			ArrayList<NotificationInfo> alNotificationInfo = ProcessEmailNotificatonAction.getNotificationInfo(processPackageId, procTypeId, wp);
					
			request.setAttribute("alNotificationInfo", alNotificationInfo);
			request.setAttribute("procTypeId", procTypeId);
			request.setAttribute("activities", alActi);
			request.setAttribute("variables", alVars);
			request.setAttribute("message", message);
			request.setAttribute("messageType", messageType);
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			request.setAttribute("message", MessageHelper.getMessage("Nieznany_blad"));
			request.setAttribute("messageType", "error");
		}
			
		return mapping.findForward("processEmailNotification");
	}		
}
