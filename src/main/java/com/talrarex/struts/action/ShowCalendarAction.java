/*
 * Serves the calendar page. It checks that a user is logged in and holds a PARTIAL or FULL
 * calendar right, then stores the chosen task types and the calendar owner in the session. It
 * gathers whose calendars the user may open: the user, plus owners who share with the user or with
 * the user's groups. It builds a colour legend for process types the user may fully view and
 * decides whether the future-tasks option is offered. Results go to request and session attributes
 * before the "showCalendar" forward; a missing right or any exception ends at "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.CalendarShareTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.CalendarForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.CalendarLegend;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.ServiceFactory;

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
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Akcja prowadzi do widoku z kalendarzem.
 */
public class ShowCalendarAction extends Action {

    public static Logger log = Logger.getLogger(ShowCalendarAction.class);

    public ShowCalendarAction() {
    }

    /**
     * Everything after the login check runs inside one try, so a failure from the right check,
     * Shark or the database is logged and lands on the final "welcome" forward, as for a user
     * without the right.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
      log.info("******************************ShowCalendarAction********************");
      try {
       I18Nxpdl xpdl = new I18Nxpdl(request);
       CalendarForm calendarForm = null;
       // A form of another type makes the cast fail; the empty catch leaves calendarForm null,
       // which takes the default-mask branch below.
       try {
         calendarForm = (CalendarForm)form;
         
       } catch (Exception e) {         
       
       }
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null) {
          return mapping.findForward("welcome");
        }
        String sUserName = (String) session.getAttribute("username");
        String sActRight = RightTreeBuilder.builder().system().workflow().calendar().build();
        // Any result other than PARTIAL or FULL skips the block and reaches the final "welcome"
        // forward.
        int rights = Authorization.checkRight(sActRight,sUserName,false,false);

        if (rights == Authorization.PARTIAL || rights == Authorization.FULL) {
          //Inicjalizacja tablicy kolorów toków
          ArrayList procColorList = new ArrayList();
          log.info("OK1");
          // With a form, its user name is stored as CalendarUser even when null or empty, and the
          // fallback below then picks the operator; without a form, the value from an earlier
          // request stays in the session.
          if (calendarForm != null) {
            log.info(calendarForm.getUserName());
            log.info(calendarForm.getOpenTask());
            log.info(calendarForm.getCloseTask());
            log.info(calendarForm.getDeadline());
            log.info(calendarForm.getFutureTask());
            //Ustawienie w sesji kalendarzowego uzytkownika
            session.setAttribute("CalendarUser", calendarForm.getUserName());
            //Inicjalizacja maski typow zadan kalendarza
            int iTaskMask = 0;
            // Each checked box ("on") adds its own bit: open 1, closed 2, deadline 4, future 8.
            // For example, open and deadline give 1 + 4 = 5 and no boxes give 0; without a form
            // the mask is 1, open tasks only.
            if (calendarForm.getOpenTask() != null && calendarForm.getOpenTask().compareTo("on") == 0)
              iTaskMask = 1;
            if (calendarForm.getCloseTask() != null && calendarForm.getCloseTask().compareTo("on") == 0)
              iTaskMask += 2;
            if (calendarForm.getDeadline() != null && calendarForm.getDeadline().compareTo("on") == 0)
              iTaskMask += 4;
            if (calendarForm.getFutureTask() != null && calendarForm.getFutureTask().compareTo("on") == 0)
              iTaskMask += 8;
            session.setAttribute("TaskMask", new Integer(iTaskMask));
          }
          else
            session.setAttribute("TaskMask", new Integer(1));
          log.info("OK2");
          String sCalendarUser = (String)session.getAttribute("CalendarUser");
          log.info("sCalendarUser:" + sCalendarUser);
          if (sCalendarUser == null || sCalendarUser.compareTo("") == 0)
          //Domyslnie kalendarz jest kalendarzem operatora
            sCalendarUser = sUserName;
          log.info("sCalendarUser:" + sCalendarUser);
          //pobranie real name usera
          String sRealName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().
              getUserRealName(sCalendarUser);
          String showFutureTasksOption = "false";
          //Ustawienie kalendarza z uprawnieniami - w linkach wyswietlania kalendarza usera
          List list = new ArrayList();
          // The operator comes first, then owners sharing directly and through each group. Nothing
          // is removed, so an owner sharing by two routes appears twice, and the sort orders the
          // names alphabetically.
          list.add(sUserName);
          DBManagement dbm = new DBManagement();
          ArrayList alUserList = dbm.GetUserSharedCalendars(sUserName);
          for (int i = 0; i < alUserList.size(); i++)
          {
            CalendarShareTable calendarShareTable = (CalendarShareTable)alUserList.get(i);
            list.add(calendarShareTable.getOwnerId());
          }
          List<UserGroup> alGroupList = new ArrayList<>(ServiceFactory.getUserService().getUser(sUserName, "groups").getGroups());
          for (int i = 0; i < alGroupList.size(); i++)
          {
            UserGroup groupsInfo = alGroupList.get(i);
            ArrayList alGroupUserList = dbm.GetUserSharedCalendars(groupsInfo.getName());
            for (int j = 0; j < alGroupUserList.size(); j++)
            {
              CalendarShareTable calendarShareTable = (CalendarShareTable)alGroupUserList.get(j);
              list.add(calendarShareTable.getOwnerId());
            }
          }
          Collections.sort(list);
          //Sprawdzenie, czy istnieją procesy, po których filtrowanie ma działać
          List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
          // The future-tasks check sits outside the right check, so process types the user cannot
          // fully view still affect the option.
          for (int i=0; i < alProcTypes.size(); i++) {
            ProcesType procType = alProcTypes.get(i);

            String rightType = RightTreeBuilder.builder().system().workflow().processes().view().custom(procType.getSProcTypeId()).build();
            // A legend entry needs a FULL view right on the process type and a process definition
            // that is found.
            if (Authorization.CheckRight(rightType, sUserName, false) == Authorization.FULL) {
              WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procType.getSProcTypeId(),procType.getSPackageId());
              if (wp != null) {
               String sProcDefName = xpdl.getString(XpdlKey.forPackage(procType.getSPackageId()).forProcess(procType.getSProcTypeId()).getKey());
               String sColor = "";
               // The colour is the process definition's PROCESS_COLOR extended attribute; without
               // it a fixed semi-transparent CSS colour is used.
               if (wp != null && wp.getExtendedAttributes().containsElement("PROCESS_COLOR")){
                 ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
                 sColor = ea.getVValue();
               }
               else {
                 sColor = "rgba(60, 90, 152, 0.3)";
               }

               CalendarLegend calLegend = new CalendarLegend(sColor, sProcDefName);
               procColorList.add(calLegend);
             }
            }

            //sprawdzenie, czy dla procesu wlaczona jest opcja zadan przyszlych
            String sFutureTasks = dbm.GetProcessData(procType.getSProcTypeId(),"","futureTasks");
            // The option turns on if any process type has the futureTasks setting empty or "true"
            // in any case; with no process types it stays "false".
            if (Tools.isNullOrEmpty(sFutureTasks) || sFutureTasks.equalsIgnoreCase("true"))
              showFutureTasksOption = "true";
          }

          request.setAttribute("procColorList", procColorList);
          request.setAttribute("userName", sRealName);
          // Case matters in attribute names, so "calendarUser" is a separate session key from the
          // "CalendarUser" set above.
          session.setAttribute("calendarUser", sCalendarUser);
          session.setAttribute("userList", list);
          session.setAttribute("showFutureTasksOption", showFutureTasksOption);


          request.setAttribute("activeTab", "ShowCalendar.do");

          return mapping.findForward("showCalendar");
        }
      } catch (Exception e) {
         log.error(e.getMessage(), e);
      }
      return mapping.findForward("welcome");
    }
}
