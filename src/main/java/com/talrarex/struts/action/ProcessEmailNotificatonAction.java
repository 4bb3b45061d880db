/*
 * Builds the data for a page that lists a process definition's e-mail notifications. For each
 * notification definition stored for the process, getNotificationInfo turns the database rows into
 * display strings: a localized condition type, the condition variable's name, the recipients and
 * the linked activities each joined with commas, and yes/no labels for three flags. execute first
 * checks for a logged-in session and resolves the workflow process. It then builds the activity
 * id/label pairs and the variable list, and calls getNotificationInfo with the package id.
 * Everything goes into request attributes before it forwards to the notification view.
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
import com.talrarex.util.NotificationInfo;
import com.talrarex.util.ProcessVariableHelper;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

public class ProcessEmailNotificatonAction extends Action{

    public static Logger log = Logger.getLogger(ProcessEmailNotificatonAction.class);

    /**
     * Shared by every request and by both static methods; its getString turns message keys into
     * the labels shown on the page.
     */
    private static I18N oMessage = new I18N();

    /**
     * Passes a null package id, so activity labels come from the activity names in wp rather than
     * from package-scoped translation keys.
     */
    public static ArrayList<NotificationInfo> getNotificationInfo(String procTypeId,WorkflowProcess wp)
    {
        return getNotificationInfo(null, procTypeId, wp);
    }
    
    /**
     * Returns one NotificationInfo per notification definition of procTypeId, in the order the
     * database returns them. Any exception is logged and ends the loop, and the caller gets the
     * entries completed so far rather than an error. Such exceptions include a null wp or a
     * definition with a null condition type. No definitions yields an empty list.
     */
    public static ArrayList<NotificationInfo> getNotificationInfo(String pacakgeId,String procTypeId,WorkflowProcess wp)
    {
        log.info("****************************** ProcessEmailNotificatonAction.getNotificationInfo *********************************");

        // The locale comes from Spring's thread-bound locale context and is used only for
        // translated activity names when a package id is given.
        I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        ArrayList<NotificationInfo> alNotificationInfo = new ArrayList<NotificationInfo>();

        try
        {
            DBManagement dbManager = new DBManagement();
            ArrayList<NotificationDefTable> alNotificationDef = dbManager.getNotificationDefByProcessDefId(procTypeId);

            // A null result from the database is treated the same as no definitions.
            if(alNotificationDef != null)
            {
                for(int i = 0; i < alNotificationDef.size(); i++)
                {
                    NotificationDefTable notificationDefTable = alNotificationDef.get(i);

                    NotificationInfo notificationInfo = new NotificationInfo();
                    notificationInfo.setM_sNotificationDefId(notificationDefTable.getId().toString());

                    // Each stored condition code maps to one localized label; a code not listed
                    // here leaves the condition type unset on the NotificationInfo.
                    String conditionType = notificationDefTable.getConditionType();
                    if(conditionType.compareTo("create") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Utworzenie"));
                    else if(conditionType.compareTo("deadline") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Przekroczenie_terminu"));
                    else if(conditionType.compareTo("end") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zakonczenie"));
                    else if(conditionType.compareTo("equal") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zmienna_rowna"));
                    else if(conditionType.compareTo("greater") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zmienna_wieksza"));
                    else if(conditionType.compareTo("greaterorequal") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zmienna_wieksza_lub_rowna"));
                    else if(conditionType.compareTo("less") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zmienna_mniejsza"));
                    else if(conditionType.compareTo("lessorequal") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zmienna_mniejsza_lub_rowna"));
                    else if(conditionType.compareTo("like") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zmienna_podobna"));
                    else if(conditionType.compareTo("notequal") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Zmienna_rozna"));
                    else if(conditionType.compareTo("start") == 0)
                        notificationInfo.setM_sNotificationDefConditionType(oMessage.getString("Rozpoczecie"));

                    // The condition variable is looked up by its stored name among all of the
                    // process's variables; when no DataField matches, the n_a label is shown
                    // instead.
                    Map allVariablesMap = wp.getAllVariables();
                    DataField dataField = (DataField) allVariablesMap.get(notificationDefTable.getConditionVarName());
                    if(dataField != null)
                        notificationInfo.setM_sNotificationDefConditionVarName(dataField.getName());
                    else
                        notificationInfo.setM_sNotificationDefConditionVarName(oMessage.getString("n_a"));

                    // Value, name, subject and template path are copied from the row unchanged.
                    notificationInfo.setM_sNotificationDefConditionVal(notificationDefTable.getConditionVal());
                    notificationInfo.setM_sNotificationDefName(notificationDefTable.getName());
                    notificationInfo.setM_sNotificationDefSubject(notificationDefTable.getSubject());
                    notificationInfo.setM_sNotificationDefTemplatePath(notificationDefTable.getTemplatePath());

                    //zbierz odbiorc√≥w
                    ArrayList<NotificationRecipientTable> alNotificationRecipient = dbManager.getNotificationRecipientByNotificationDefId(notificationDefTable.getId().toString());
                    // Each recipient adds a localized type label, its stored value where the type
                    // has one, and a trailing ", "; recipient types not listed below add nothing.
                    String notificationDefRecipients = "";
                    
                    for(int z = 0; z < alNotificationRecipient.size(); z++)
                    {
                        NotificationRecipientTable notificationRecipientTable = alNotificationRecipient.get(z);

                        String type = notificationRecipientTable.getRecipientType();
                        if(type.compareTo("user") == 0)
                        {
                            notificationDefRecipients += oMessage.getString("Uzytkownik") + ": " + notificationRecipientTable.getRecipientVal() +", ";
                        }
                        else if(type.compareTo("userVariable") == 0)
                        {
                            notificationDefRecipients += oMessage.getString("Uzytkownik") + " (" + oMessage.getString("Zmienna") + "): " + notificationRecipientTable.getRecipientVal() +", ";
                        }
                        else if(type.compareTo("group") == 0)
                        {
                            notificationDefRecipients += oMessage.getString("Grupa") +": " + notificationRecipientTable.getRecipientVal() +", ";
                        }
                        else if(type.compareTo("participant") == 0)
                        {
                            // Performer-based recipient types carry no value, so only the label is
                            // appended.
                            notificationDefRecipients += oMessage.getString("Wykonawca") + ", ";
                        }
                        else if(type.compareTo("allparticipants") == 0)
                        {
                            notificationDefRecipients += oMessage.getString("Wykonawcy") + ", ";
                        }
                        else if(type.compareTo("position") == 0)
                        {
                            notificationDefRecipients += oMessage.getString("Stanowisko") + ": " + notificationRecipientTable.getRecipientVal() +", ";
                        }
                        else if(type.compareTo("participanthigherposition") == 0)
                        {
                            notificationDefRecipients += oMessage.getString("Przelozony") + ", ";
                        }
                    }

                    // Removes the last separator: "A: x, B: y, " trims to "A: x, B: y," and then
                    // loses its final comma. With no recipients the string stays empty, unlike the
                    // activity list below, which falls back to the n_a label.
                    if(notificationDefRecipients.trim().endsWith(","))
                        notificationDefRecipients = notificationDefRecipients.trim().substring(0, notificationDefRecipients.trim().length()-1); 


                    notificationInfo.setM_sNotificationDefRecipients(notificationDefRecipients);

            //Pobierz aktywnosci

                        ArrayList<NotificationProcActTable> alNotificationProcAct = dbManager.getNotificationProcActByNotificationDefId(notificationDefTable.getId().toString());
                        // Activity definitions linked to the notification are joined the same way
                        // as the recipients.
                        String notificationDefActivityDefIds = "";

                        for(int x = 0; x < alNotificationProcAct.size(); x++)
                        {
                            NotificationProcActTable notificationProcActTable = alNotificationProcAct.get(x);
                            String actDefId = notificationProcActTable.getActivityDefId();

                            // Blank activity ids are skipped and add no separator.
                            if(StringUtils.hasText(actDefId))
                            {
                                // With a package id the label is the translation for the
                                // package/process/activity key; without one it is the activity's
                                // name from wp, and ids that wp does not contain are skipped.
                                if(pacakgeId != null)
                                {
                                    String i18nKey = XpdlKey.forPackage(pacakgeId)
                                                            .forProcess(procTypeId)
                                                            .forActivity(actDefId)
                                                            .getKey();
                                    notificationDefActivityDefIds += xpdl.getString(i18nKey) + ", ";
                                }
                                else
                                {
                                    Activity activity = wp.getActivity(actDefId);
                                    if(activity != null)
                                        notificationDefActivityDefIds += activity.getName() + ", ";
                                }

                            }

                        }

                        // Drops the trailing comma as above; an empty or all-blank result becomes
                        // the n_a label.
                        if(notificationDefActivityDefIds.trim().endsWith(","))
                            notificationDefActivityDefIds = notificationDefActivityDefIds.trim().substring(0, notificationDefActivityDefIds.trim().length()-1);
                        else if(notificationDefActivityDefIds.trim().length() <= 0)
                            notificationDefActivityDefIds = oMessage.getString("n_a");

                        notificationInfo.setM_sNotificationDefActivityDefIds(notificationDefActivityDefIds);

                        String yes = oMessage.getString("Tak");
                        String no = oMessage.getString("Nie");

                        // BooleanUtils.isTrue treats null as false, so an unset flag shows the
                        // "no" label; the same holds for the two flags below.
                        if (BooleanUtils.isTrue(notificationDefTable.getRecipientPerformer())) {
                            notificationInfo.setM_sNotificationDefRecipientPerformer(yes);
                        }
                        else
                        {
                            notificationInfo.setM_sNotificationDefRecipientPerformer(no);
                        }

                        if (BooleanUtils.isTrue(notificationDefTable.getDontSendOnWeekends())) {
                            notificationInfo.setM_sNotificationDefDontSendOnWeekends(yes);
                        }
                        else
                        {
                            notificationInfo.setM_sNotificationDefDontSendOnWeekends(no);
                        }

                        if (BooleanUtils.isTrue(notificationDefTable.getDontSendOnHolidaysAndDaysOff())) {
                            notificationInfo.setM_sNotificationDefDontSendOnHolidaysAndDaysOff(yes);
                        }
                        else
                        {
                            notificationInfo.setM_sNotificationDefDontSendOnHolidaysAndDaysOff(no);
                        }


            //koniec pobierz aktywnosci

                    alNotificationInfo.add(notificationInfo);
                }//alNotificationDef

            }


        }
        catch(Exception ex)
        {
            log.error(ex.getMessage(),ex);
        }

        return alNotificationInfo;
    }


    /**
     * Requires a session holding a username attribute; otherwise it forwards to disconnect.
     * Exceptions inside are logged and the page is still forwarded to
     * showProcessEmailNotification, without the request attributes that would have been set after
     * the failure.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
      
        // Activity translations here use the request's locale.
        I18Nxpdl xpdl = new I18Nxpdl(request);
        
        log.info("****************************** ProcessEmailNotificatonAction *********************************");
        try{
            HttpSession session = request.getSession(false);
            if (session != null && session.getAttribute("username") != null){
                String procTypeId = request.getParameter("procTypeId");
                String processPackageId = request.getParameter("processPackageId");

                // Looks up the process definition within the given package first, then by
                // definition id alone when that returns null. If both fail, wp.getActivities
                // throws and the catch below handles it.
                WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId, processPackageId);
                if (wp == null){
                    wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
                }

                Activities activities = wp.getActivities();
                ArrayList<String[]> alActi = new ArrayList<String[]>();
                for(int i = 0; i < activities.size(); i ++){
                    Activity activity = (Activity)activities.get(i);
                    
                    // Each entry is a two-element array of the activity id and its translated
                    // label.
                    alActi.add(new String[]{activity.getId() , xpdl.getString(XpdlKey.forPackage(processPackageId)
                                                                    .forProcess(procTypeId)
                                                                    .forActivity(activity.getId())
                                                                    .getKey())
                    });
                }

                ProcessVariableHelper processVariableHelper = new ProcessVariableHelper();
                // Process variables are read through ProcessVariableHelper by definition id, not
                // taken from wp.
                ArrayList<ActivityVariable> alVars = processVariableHelper.getVariablesForProcess(procTypeId);


                // Passing the package id makes the activity names in each NotificationInfo
                // translations rather than raw names from wp.
                ArrayList<NotificationInfo> alNotificationInfo = getNotificationInfo(processPackageId, procTypeId, wp);

                // These attribute names form the whole data set handed to the
                // showProcessEmailNotification forward.
                request.setAttribute("alNotificationInfo", alNotificationInfo);
                request.setAttribute("procTypeId", procTypeId);
                request.setAttribute("processPackageId", processPackageId);
                request.setAttribute("activities", alActi);
                request.setAttribute("variables", alVars);
            }
            else{
                return mapping.findForward("disconnect");
            }
            
        }catch(Exception ex){
            log.error(ex.getMessage(),ex);
        }

        return mapping.findForward("showProcessEmailNotification");
    }
}
