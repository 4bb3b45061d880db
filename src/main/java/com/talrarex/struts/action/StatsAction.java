/*
 * Builds workflow statistics for a Struts request. It first checks the session and the stats
 * right, then runs one branch of SQL aggregate queries over the activity and process tables,
 * chosen by the stat type in StatForm. Each grouped row's millisecond durations and counts become
 * a StatsVariable. The per-period branches derive a date range from the data, narrow it by the
 * form dates and by today, then walk it window by window through getTimeLimit. Several branches
 * run successive queries and merge later rows into HashMaps filled by earlier ones, and all result
 * lists end up in the session before forwarding to a stats view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.StatForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.StatsVariable;
import com.talrarex.util.TaskList;
import com.talrarex.util.TasksList;
import com.talrarex.util.UsersManagement;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Holds no instance fields besides the static logger; all per-request state lives in locals of
 * execute.
 */
public class StatsAction extends Action
{
   // Logger
  public static Logger log = Logger.getLogger(StatsAction.class);

  /**
   * Window sizes for the period-split branches, picked from the form's userStatDayType and turned
   * into window ends by getTimeLimit.
   */
  private enum Period
  {
    DAY,
    WEEK,
    MONTH,
    YEAR
  }


  /**
   * Returns the welcome, showStatsForm or showFullStats forward. Each stat-type branch catches its
   * own exceptions, logs them and keeps whatever rows it had collected, so a failed query still
   * ends in a normal forward. Only failures outside the branch try blocks reach the outer catch.
   */
  public ActionForward execute(
		ActionMapping mapping
       ,ActionForm form
       ,HttpServletRequest request
       ,HttpServletResponse response) throws Exception
  {

    log.info("******************************StatsAction********************");

	  // Localized names of processes and activities
    I18Nxpdl  xpdl = new I18Nxpdl(request);


	//Obtain current session
    HttpSession session = request.getSession(false);
    // getSession(false) does not create a session, so a request without one goes to welcome before
    // any right check or query.
    if (session == null)
      return mapping.findForward("welcome");
    // May be null at this point; the explicit username check comes later, after the right check
    // has already used this value.
    String loggedUserName = (String)session.getAttribute("username");

    try
    {
      // Asks for the right at the system, workflow, processes, stats node of the right tree for
      // the logged user. The result is compared with Authorization.FULL, and any other level
      // returns to welcome without computing anything.
      int rights = Authorization.checkRight(RightTreeBuilder.builder()
                                         .system()
                                             .workflow()
                                                .processes()
                                                   .stats()
                                                .build(),
    		                                 loggedUserName,
    		                                 false,
    		                                 false);
      // 0 means the user has access to the statistics
      if(rights != Authorization.FULL)
      {
        log.info("Nie może otworzyć statystyk z powodu braku uprawnień".replace("może", "można"));
        return mapping.findForward("welcome");
      }

      //Force to set activeTab variable. This activeTab tells us that
      //Stats tab is active.
      request.setAttribute("activeTab","StatsForm.do");


      // One connection variable is shared by every branch and by every pass inside a branch. Each
      // pass opens a new connection into it and closes it in its own finally block, so no
      // connection outlives its pass.
      Connection con=null;

      // The session cannot be null after the earlier check, so the test that matters here is a
      // session lacking the username attribute.
      if (session == null || session.getAttribute("username") == null)
        return mapping.findForward("welcome");

      // One result list per kind of view. Each branch fills only the list or lists it owns, and
      // all of them are published to the session at the end, empty or not.
      ArrayList aUserViewList = new ArrayList();
      ArrayList aProcUserViewList = new ArrayList();
      ArrayList aProcViewList = new ArrayList();
      ArrayList aProcTaskViewList = new ArrayList();
      // Filled only by the fullStat branch, with one TasksList per process definition; it stays
      // null for every other stat type.
      TasksList[] aProcTaskUserList = null;

//------------------------------------------------------------------------------
      StatForm statForm = ( StatForm ) form;
      log.info("Dane z formularza");
      log.info("StartDate: "+statForm.getStartDate());
      log.info("EndDate:   "+statForm.getEndDate());
      log.info("ProcName:  "+statForm.getProcessName());
      log.info("UserName:  "+statForm.getUserName());
      log.info("StatType:  "+statForm.getStatType());

      // Stored before any query runs, so these attributes are set even when the chosen branch
      // fails.
      session.setAttribute("StatType", statForm.getStatType());
      session.setAttribute("periodType", statForm.getUserStatDayType());
      String sUserName = (String) session.getAttribute("username");
      new DBManagement();
      // Per-user page size for the result tables, exposed to the view as a request attribute.
      int iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);
      request.setAttribute("iPageSize", iPageSize);
//------------------------------------------------------------------------------
      log.info("Odczytuje pakietu xpdl");

//-----------------------------------------------

//-- Statystyka uzytkowników
      if(statForm.getStatType().compareToIgnoreCase("userStatDay") == 0 )
      {
        // userStatDay gives per-user completion statistics split into consecutive day, week, month
        // or year windows. The range starts from the data, is narrowed by the form and clipped to
        // today, then each window is queried on its own, giving one row per user and window.
        log.info("Statystyka dzienna uzytkowników");
        log.info("Rodzaj statystyki: "+statForm.getUserStatDayType());
        long timeLimit;
        String StatDayType = statForm.getUserStatDayType();
        Period period = Period.DAY;

        // Values other than day, week, month or year (compared ignoring case) leave the default
        // DAY. A null type throws before this branch's try and is handled by the outer catch.
        if (StatDayType.compareToIgnoreCase("day") == 0 )
          period = Period.DAY;
        else if (StatDayType.compareToIgnoreCase("week") == 0 )
          period = Period.WEEK;
        else if (StatDayType.compareToIgnoreCase("month") == 0 )
          period = Period.MONTH;
        else if (StatDayType.compareToIgnoreCase("year") == 0 )
          period = Period.YEAR;

        Statement st =null;
        long startDate = 0 ;
        long max,min,sum,count,avg;
        ResultSet rs = null;
        long firstActivityDate = 0;
        long lastActivityDate =0;
        Calendar calendar = null;
        try
        {
          // If the returned connection is already closed, the whole branch is skipped and the list
          // stays empty; the finally block still calls CloseConnection.
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            // Aggregate query, so it yields exactly one row: the earliest activation and the
            // latest acceptance over completed activities. With no completed activity both columns
            // are SQL NULL and getLong returns 0, which puts the range at the days around the
            // epoch before the form and today adjustments.
            String testQuerry = "select min(activities.activated) as startdate, max(activities.accepted) as enddate from activities, activitystates where activitystates.name = 'closed.completed' and state = activitystates."+NativeDatabase.getSharkObjectIdColumnName();
            rs = st.executeQuery(testQuerry);
            calendar = Calendar.getInstance();
              //Naliczamy zakres statystyk
            while (rs.next())
            {
                 // rejestrujemy date pierwszej aktywności
              firstActivityDate = rs.getLong("startdate");
              // Truncating to local midnight makes the first window start on a day boundary, which
              // getTimeLimit needs to produce whole-day, whole-week or whole-month windows.
              calendar.setTimeInMillis(firstActivityDate);
              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);
              firstActivityDate = calendar.getTimeInMillis();
                log.info("DataPierwszejAktywnosci: "+SimpleDateFormat.getInstance().format(new Date(firstActivityDate)));

                  //rejestrujemy date ostatniej aktywności
              lastActivityDate = rs.getLong("enddate");
              calendar.setTimeInMillis(lastActivityDate);
              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);
              // The end moves to the following midnight because the window query uses a strict
              // upper bound. An activity accepted at 15:30 on day D gives an end of day D+1 at
              // 00:00, so day D is still covered.
              calendar.add(Calendar.DATE, 1);
              lastActivityDate = calendar.getTimeInMillis();
                log.info("DataOstatniejAktywnosci: "+SimpleDateFormat.getInstance().format(new Date(lastActivityDate)));
            }


              //Sprawdzamy czy ograniczono wyszukiwanie statystyk w polach formularza
            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              // Date.parse reads the form text in local time unless a zone is given. It throws
              // IllegalArgumentException for text it cannot read, which sends the branch to its
              // catch with an empty list.
              long startStatisticDate = Date.parse(statForm.getStartDate());
              calendar.setTimeInMillis(startStatisticDate);

              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);

              startStatisticDate = calendar.getTimeInMillis();

              // The form date can only narrow the data range: a start earlier than the first
              // activity is ignored.
              if (startStatisticDate > firstActivityDate)
                firstActivityDate = startStatisticDate;
            }
            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long stopStatisticDate = Date.parse(statForm.getEndDate());
              calendar.setTimeInMillis(stopStatisticDate);

              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);

              // The form end date is inclusive: its day is kept by moving the bound to the next
              // midnight, and it too can only narrow the range.
              calendar.add(Calendar.DATE, 1);
              stopStatisticDate = calendar.getTimeInMillis();

              if (stopStatisticDate < lastActivityDate)
                lastActivityDate = stopStatisticDate;
            }

            //przycinamy do dzisiejszego dnia
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);

            if(firstActivityDate > calendar.getTimeInMillis())
              firstActivityDate = calendar.getTimeInMillis();

            if(lastActivityDate > calendar.getTimeInMillis())
            {
              // The same calendar, still set to today's midnight, is advanced to tomorrow's.
              calendar.add(Calendar.DATE, 1);
              lastActivityDate = calendar.getTimeInMillis();
            }

            log.info("StartStatystyk: "+SimpleDateFormat.getInstance().format(firstActivityDate));
            log.info("StopStatystyk: "+SimpleDateFormat.getInstance().format(lastActivityDate));
            // The range result set is closed before the same Statement runs the window queries.
            rs.close();

            startDate = firstActivityDate;


            // Windows are half-open steps from startDate to timeLimit. startDate is always a
            // midnight here, and getTimeLimit returns a later boundary capped at lastActivityDate,
            // so each pass advances and the loop stops exactly at the range end. With WEEK, a
            // range from a Wednesday to the Saturday of the next week gives Wednesday to Monday,
            // then Monday to that Saturday.
            while (startDate < lastActivityDate)
            {

              timeLimit = getTimeLimit(startDate,lastActivityDate,period);

              // Per resource, takes the max, min, sum and count of laststatetime minus the
              // activation time recorded in pm_activatedtimes. Only completed activities accepted
              // strictly inside the window are included. Window bounds enter the SQL as quoted
              // millisecond literals, and the state join column name comes from NativeDatabase.
              String sQuerry = "select resourceid, activitystates.name as activitystate, max(laststatetime-pm_activatedtimes.activatedtime) as max, min(laststatetime-pm_activatedtimes.activatedtime) as min, sum(laststatetime-pm_activatedtimes.activatedtime) as sum, count(*) as count from activities, activitystates, pm_activatedtimes where pm_activatedtimes.activityid = activities.id and state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name = 'closed.completed' and accepted > '"+String.valueOf(startDate)+"' and accepted < '"+String.valueOf(timeLimit)+"' group by resourceid,activitystates.name order by resourceid";
              rs = st.executeQuery(sQuerry);
              while (rs.next())
              {
                String user = rs.getString("resourceid");
                // Rows with no resource are labelled with an HTML italic system marker instead of
                // a user name.
                if (user == null || user.compareToIgnoreCase("") == 0)
                  user = "<i>system</i>";

                max = rs.getLong("max");
                min = rs.getLong("min");
                sum = rs.getLong("sum");
                count = rs.getLong("count");
                // Integer division. Each group has at least one row, so count is at least 1; a sum
                // of 9000 ms over 4 activities gives 2250, and any remainder is dropped.
                avg = sum / count;
                StatsVariable asStats = new StatsVariable ();

                // Every row of one window is dated with the window's start, not with the activity
                // time; the calendar is only reused here as a converter.
                calendar.setTimeInMillis(startDate);

                Date date = calendar.getTime();

                asStats.setM_dDate(date);
                asStats.setM_sUserName(user);
                asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
                asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
                asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
                asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
                // The long count is narrowed to int, as are all counts set on StatsVariable in
                // this class.
                asStats.setM_iCloseCnt((int)count);

                aUserViewList.add(asStats);
              }

              // The next window begins exactly where this one ended.
              startDate = timeLimit;
            }
          }
        }catch(Exception e)
        {
    	  // Any failure here, including an unreadable form date, is logged and the branch keeps
    	  // the rows gathered so far; the action still forwards normally.
    	  log.error(e.getMessage(),e);
        }finally
        {
          // Under JDBC, closing the Statement also closes its current ResultSet. The connection is
          // released through DBManagement even when closing the statement fails.
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);

            }
          DBManagement.CloseConnection(con);
        }
        log.info("Statystyka dzienna uzytkowników zakończona pomyślnie");
      }
//---------------------------------------------------------------------------------
      if(statForm.getStatType().compareToIgnoreCase("userStatDayPerProc") == 0 )
      {
        // Same period selection as userStatDay, also evaluated before the branch's try.
        String StatDayType = statForm.getUserStatDayType();
        Period period = Period.DAY;
        
        if (StatDayType.compareToIgnoreCase("day") == 0 )
          period = Period.DAY;
        else if (StatDayType.compareToIgnoreCase("week") == 0 )
          period = Period.WEEK;
        else if (StatDayType.compareToIgnoreCase("month") == 0 )
          period = Period.MONTH;
        else if (StatDayType.compareToIgnoreCase("year") == 0 )
          period = Period.YEAR;

        // userStatDayPerProc works like userStatDay, but each window's rows are grouped by
        // package, process definition, activity and user. Process and activity names are
        // localized, and all rows go into aProcUserViewList.
        log.info("Statystyka dzienna użytkowników w podziele na procesy i zadania");
        Statement st =null;
        long startDate = 0 ;
        long endDate = 0 ;
        long timeLimit;
        ResultSet rs = null;
        Calendar calendar = null;
        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            // Same data-range query as userStatDay, followed by the same midnight, form-date and
            // today adjustments, kept here in startDate and endDate.
            String testQuerry = "select min(activities.activated) as startdate, max(activities.accepted) as enddate from activities, activitystates where activitystates.name = 'closed.completed' and state = activitystates."+NativeDatabase.getSharkObjectIdColumnName();
            rs = st.executeQuery(testQuerry);

            calendar = Calendar.getInstance();
            while (rs.next())
            {
              startDate = rs.getLong("startdate");
              calendar.setTimeInMillis(startDate);
              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);
              startDate = calendar.getTimeInMillis();

              endDate = rs.getLong("enddate");
              calendar.setTimeInMillis(endDate);
              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);
              calendar.add(Calendar.DATE, 1);
              endDate = calendar.getTimeInMillis();
            }

            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate2 = Date.parse(statForm.getStartDate());
              calendar.setTimeInMillis(startDate2);

              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);

              startDate2 = calendar.getTimeInMillis();

              if (startDate2 > startDate)
                startDate = startDate2;
            }
            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate2 = Date.parse(statForm.getEndDate());
              calendar.setTimeInMillis(endDate2);

              calendar.set(Calendar.HOUR_OF_DAY,0);
              calendar.set(Calendar.MINUTE,0);
              calendar.set(Calendar.SECOND,0);
              calendar.set(Calendar.MILLISECOND,0);

              calendar.add(Calendar.DATE, 1);
              endDate2 = calendar.getTimeInMillis();
              if (endDate2 < endDate)
                endDate = endDate2;
            }

            // Clipping to today as in userStatDay: the start is pulled back to today's midnight
            // and the end to tomorrow's.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);

            if(startDate > calendar.getTimeInMillis())
              startDate = calendar.getTimeInMillis();

            if(endDate > calendar.getTimeInMillis())
            {
              calendar.add(Calendar.DATE, 1);
              endDate = calendar.getTimeInMillis();
            }
            rs.close();

            // Each pass queries one window from getTimeLimit and then moves startDate to that
            // window's end.
            while (startDate < endDate)
            {
              timeLimit = getTimeLimit(startDate,endDate,period);

              long max,min,sum,count,avg;

              // Joins processdefinitions on process definition name to obtain the package id. It
              // also groups by activity definition and activity name, so one user gets one row per
              // activity per window.
              String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, resourceid, activitystates.name as activitystate, activities.activitydefinitionid as activitydefinitionid, activities.name as name, max(laststatetime-pm_activatedtimes.activatedtime) as max, min(laststatetime-pm_activatedtimes.activatedtime) as min, sum(laststatetime-pm_activatedtimes.activatedtime) as sum, count(*) as count from activities, activitystates,processdefinitions, pm_activatedtimes where pm_activatedtimes.activityid = activities.id  and pdefname=processdefinitions.name and activities.state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name = 'closed.completed' and accepted > '"+String.valueOf(startDate)+"' and accepted < '"+String.valueOf(timeLimit)+"' group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid, activities.name, resourceid, activitystates.name order by processdefinitionid, name ";

              rs = st.executeQuery(sQuerry);

              while (rs.next())
              {
                String packageId = rs.getString("packageid");
                String processDefinition = rs.getString("processdefinitionid");
                // Rows whose process definition SharkFunctions cannot resolve are dropped and
                // appear in no total.
                WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefinition);
                if (wp == null)
                  continue;

                // Localized process name, looked up by a key built from the package and process
                // definition ids.
                String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                             .forProcess(processDefinition).getKey());

                String user = rs.getString("resourceid");
                if (user == null || user.compareToIgnoreCase("") == 0)
                      user = "<i>system</i>";

                rs.getString("activitystate");

                // Localized activity name, keyed by package, process and activity definition ids.
                String activityname = xpdl.getString(XpdlKey.forPackage(packageId)
                                           .forProcess(processDefinition)
                                           .forActivity(rs.getString("activitydefinitionid")).getKey());

                max = rs.getLong("max");
                min = rs.getLong("min");
                sum = rs.getLong("sum");
                count = rs.getLong("count");
                avg = sum / count;
                StatsVariable asStats = new StatsVariable ();

                // As in the per-user branch, each row carries the window start as its date.
                calendar.setTimeInMillis(startDate);
                Date date = calendar.getTime();

                asStats.setM_sTaskName(activityname);
                asStats.setM_dDate(date);
                asStats.setM_sUserName(user);
                asStats.setM_sProcessName(sProcDefName);
                asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
                asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
                asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
                asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
                asStats.setM_iCloseCnt((int)count);

                aProcUserViewList.add(asStats);

              }

              startDate = timeLimit;
            }

          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
          try
          {
            st.close();
          }
          catch (SQLException sqle)
          {
            log.error(sqle.getMessage(),sqle);
          }
          DBManagement.CloseConnection(con);
        }
        log.info("Statystyka dzienna użytkowników w podziele na procesy i zadania zakończona pomyślnie");
      }
//---------------------------------------------------------------------------------
      if(statForm.getStatType().compareToIgnoreCase("userStat") == 0 )
      {
        // userStat runs one query per user over the whole period, with no windows. Unlike the
        // period branches, the parsed form dates are used as exact instants, without midnight
        // truncation or the extra day on the end bound.
        log.info("Statystyka uzytkowników");
        Statement st =null;

        String sQuerry = "";
        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry");
            long max,min,sum,count,avg;
            // The base text ends with a space so the optional conditions can be appended directly.
            sQuerry = "select resourceid, activitystates.name as activitystate, max(laststatetime-pm_activatedtimes.activatedtime) as max, min(laststatetime-pm_activatedtimes.activatedtime) as min, sum(laststatetime-pm_activatedtimes.activatedtime) as sum, count(*) as count from activities, activitystates, pm_activatedtimes where pm_activatedtimes.activityid = activities.id and state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name = 'closed.completed' ";
            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              // Each bound is added only when its form field is non-empty; with both empty, all
              // completed activities are counted.
              long startDate = Date.parse(statForm.getStartDate());
              sQuerry = sQuerry+ " and accepted > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and accepted < '"+ endDate +"'";
            }

            sQuerry = sQuerry + " group by resourceid,activitystates.name order by resourceid";

            log.info("Starting querry:"+sQuerry);
            rs = st.executeQuery(sQuerry);
            log.info(sQuerry);

            while (rs.next())
            {
              String user = rs.getString("resourceid");
              log.info("user:"+user);
              if (user == null || user.compareToIgnoreCase("") == 0)
                {
                  user = "<i>system</i>";
                  log.info("set user:"+user);
                }

               rs.getString("activitystate");
               max = rs.getLong("max");
               min = rs.getLong("min");
               sum = rs.getLong("sum");
               count = rs.getLong("count");
               // Same truncating integer average as the period branches; count is at least 1 for
               // any group.
               avg = sum / count;

               log.info(user);
               StatsVariable asStats = new StatsVariable ();
               asStats.setM_sUserName(user);

               asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
               asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
               asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
               asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
               asStats.setM_iCloseCnt((int)count);

               aUserViewList.add(asStats);
            }

          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);
            }
            DBManagement.CloseConnection(con);
            
        }
        log.info("Statystyka uzytkowników zakończona pomyślnie");

      }
//---------------------------------------------------------------------------------
      if(statForm.getStatType().compareToIgnoreCase("userStatPerProcess") == 0 )
      {
        // userStatPerProcess gives totals per process definition and user within the optional form
        // bounds, with localized process names. Rows for process definitions that cannot be
        // resolved are skipped.
        log.info("Statystyka użytkowników w podziele na procesy");
        Statement st =null;

      
        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry");
            long max,min,sum,count,avg;
            String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, resourceid, activitystates.name as activitystate, max(laststatetime-pm_activatedtimes.activatedtime) as max, min(laststatetime-pm_activatedtimes.activatedtime) as min, sum(laststatetime-pm_activatedtimes.activatedtime) as sum, count(*) as count from activities, activitystates,processdefinitions, pm_activatedtimes where pm_activatedtimes.activityid = activities.id  and pdefname=processdefinitions.name and activities.state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name = 'closed.completed' ";

            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate = Date.parse(statForm.getStartDate());
              sQuerry = sQuerry+ " and accepted > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and accepted < '"+ endDate +"'";
            }

            // Grouped by package, process and user, so each user gets one row per process
            // definition, ordered by process definition id.
            sQuerry = sQuerry + " group by processdefinitions.packageid, processdefinitionid, resourceid,activitystates.name order by processdefinitionid ";

            rs = st.executeQuery(sQuerry);
            log.info(sQuerry);


            while (rs.next())
            {
              String processDefinition = rs.getString("processdefinitionid");
              WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefinition);
              if (wp == null)
                continue;
              
              String sProcDefName = xpdl.getString(XpdlKey.forPackage(rs.getString("packageid"))
                                                          .forProcess(processDefinition).getKey());

              String user = rs.getString("resourceid");
              if (user == null || user.compareToIgnoreCase("") == 0)
                      user = "<i>system</i>";

              rs.getString("activitystate");

               max = rs.getLong("max");
               min = rs.getLong("min");
               sum = rs.getLong("sum");
               count = rs.getLong("count");
               avg = sum / count;

               StatsVariable asStats = new StatsVariable ();
               asStats.setM_sUserName(user);
               asStats.setM_sProcessName(sProcDefName);
               asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
               asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
               asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
               asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
               asStats.setM_iCloseCnt((int)count);

               aProcUserViewList.add(asStats);

            }

          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);

            }
          DBManagement.CloseConnection(con);
        }
        log.info("Statystyka użytkowników w podziele na procesy zakończona pomyślnie");
      }
//---------------------------------------------------------------------------------
      if(statForm.getStatType().compareToIgnoreCase("procStat") == 0 )
      {
        // procStat runs two passes over separate connections. The first aggregates closed
        // processes per definition into this map; the second counts all processes per definition
        // and merges, so the open count is derived as all minus closed.
        HashMap hmProcesses = new HashMap();

        log.info("Statystyka procesów");
        Statement st =null;


        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry");
            long max,min,sum,count,avg;
            // A process's duration is laststatetime minus created, and any state whose name starts
            // with closed counts. The start bound filters on created and the end bound on
            // laststatetime.
            String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, max(laststatetime-created) as max, min(laststatetime-created) as min, sum(laststatetime-created) as sum, count(*) as count  from processes, processdefinitions , processstates where processes.pdefname=processdefinitions.name and processstates."+NativeDatabase.getSharkObjectIdColumnName()+" = processes.state and processstates.name LIKE 'closed%'";
            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate = Date.parse(statForm.getStartDate());
              sQuerry = sQuerry+ " and created > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and laststatetime < '"+ endDate +"'";
            }

            sQuerry = sQuerry + " group by processdefinitions.packageid, processdefinitionid order by processdefinitionid ";

            rs = st.executeQuery(sQuerry);
            log.info(sQuerry);

            while (rs.next())
            {
              String processDefinition = rs.getString("processdefinitionid");
              String sProcDefName = xpdl.getString(XpdlKey.forPackage(rs.getString("packageid"))
                                                          .forProcess(processDefinition).getKey());
               max = rs.getLong("max");
               min = rs.getLong("min");
               sum = rs.getLong("sum");
               count = rs.getLong("count");
               avg = sum / count;

               StatsVariable asStats = new StatsVariable ();
               asStats.setM_sProcessName(sProcDefName);
               asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
               asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
               asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
               asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
               asStats.setM_iCloseCnt((int)count);

               // Keyed by process definition id alone, so if one id is grouped under two packages
               // the later row replaces the earlier one.
               hmProcesses.put(processDefinition,asStats);

            }

          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);
            }
          DBManagement.CloseConnection(con);
        }

        // Reset so the second pass's finally closes only a statement that this pass created.
        st =null;


        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry");
            
            // Counts every process of each definition whatever its state, with the same two bounds
            // as the first pass, so the closed counts from that pass are part of these totals.
            String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, count(*) as count  from processes, processdefinitions where pdefname=processdefinitions.name";
            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate = Date.parse(statForm.getStartDate());
              sQuerry = sQuerry+ " and created > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and laststatetime < '"+ endDate +"'";
            }

            sQuerry = sQuerry + " group by processdefinitions.packageid, processdefinitionid order by processdefinitionid";

            rs = st.executeQuery(sQuerry);
            log.info(sQuerry);


            while (rs.next())
            {
              StatsVariable asStats = null;
              String processDefinition = rs.getString("processdefinitionid");
              long count = rs.getLong("count");

              // Definitions with closed processes take their totals from this pass: 10 processes
              // with 7 closed gives all 10 and open 3.
              if (hmProcesses.containsKey(processDefinition))
              {
                asStats = (StatsVariable)hmProcesses.get(processDefinition);
                int iClose = asStats.getM_iCloseCnt();
                asStats.setM_iAllCnt((int) count);
                asStats.setM_iOpenCnt((int)count - iClose);
              }
              else
              {
                // Definitions without any closed process get n/a durations, and every process is
                // counted as open.
                String sProcDefName = xpdl.getString(XpdlKey.forPackage(rs.getString("packageid"))
                                                     .forProcess(processDefinition).getKey());

                asStats = new StatsVariable ();
                asStats.setM_sProcessName(sProcDefName);
                asStats.setM_sMinTime("n/a");
                asStats.setM_sMaxTime("n/a");
                asStats.setM_sAvgTime("n/a");
                asStats.setM_sTotalTime("n/a");
                asStats.setM_iCloseCnt(0);
                asStats.setM_iAllCnt((int)count);
                asStats.setM_iOpenCnt((int)count);

              }
              // Only this pass fills aProcViewList, so a definition appears only if this count
              // query returns it, in process definition id order.
              aProcViewList.add(asStats);

            }

          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);
            }
          DBManagement.CloseConnection(con);
        }
        log.info("Statystyka procesów zakończona pomyślnie");
      }
//---------------------------------------------------------------------------------
      if(statForm.getStatType().compareToIgnoreCase("procStatPerTask") == 0 )
      {
        log.info("Statystyka procesów i zadań");
        // procStatPerTask builds one entry per process activity from several queries, merged
        // through a key of process id plus localized activity name. The first connection gathers
        // closed activities timed through pm_activatedtimes. A second connection then collects
        // open counts, closed activities timed from activated, and the list of all activities.
        HashMap hmProcessesTasks = new HashMap();

        Statement st =null;

        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry");
            long max,min,sum,count,avg;
            // This inner join with pm_activatedtimes leaves out closed activities without a
            // recorded activation time; those can only come from the system-closed query. LIKE
            // close% covers every closed state, not only completed.
            String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, activities.activitydefinitionid as activitydefinitionid, max(laststatetime-pm_activatedtimes.activatedtime) as max, min(laststatetime-pm_activatedtimes.activatedtime) as min, sum(laststatetime-pm_activatedtimes.activatedtime) as sum, count(*) as count from activities, processdefinitions , activitystates, pm_activatedtimes where pm_activatedtimes.activityid = activities.id and pdefname=processdefinitions.name and activities.state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name LIKE 'close%'";

            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate = Date.parse(statForm.getStartDate());
              sQuerry = sQuerry+ " and accepted > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and accepted < '"+ endDate +"'";
            }

            sQuerry = sQuerry + " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";
            log.info(sQuerry);


            rs = st.executeQuery(sQuerry);

            while (rs.next())
            {
              String packageId = rs.getString("packageid");
              String processDefinition = rs.getString("processdefinitionid");
              String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition).getKey());

              String activityDefId = rs.getString("activitydefinitionid");
              String activityName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition)
                                                          .forActivity(activityDefId).getKey());
               max = rs.getLong("max");
               min = rs.getLong("min");
               sum = rs.getLong("sum");
               count = rs.getLong("count");
               avg = sum / count;

               StatsVariable asStats = new StatsVariable ();
               asStats.setM_sProcessName(sProcDefName);
               asStats.setM_sTaskName(activityName);
               asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
               asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
               asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
               asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
               asStats.setM_iCloseCnt((int)count);

               // The key joins the process definition id with the localized activity name, and
               // every map in this branch uses the same form so their entries line up. Two
               // activities with the same localized name in one process share a key, and the later
               // row wins.
               String sKey = processDefinition+"_"+activityName;
               log.info(sKey);

               hmProcessesTasks.put(sKey,asStats);

            }

          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);

            }
          DBManagement.CloseConnection(con);
        }

        st =null;
        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            ResultSet rs_all_open = null;
            ResultSet rs_system_closed = null;

            // Maps each process_activity key to its number of open activities, stored as Long.
            HashMap hmAllOpenTasks = new HashMap();
//-------------------------------------------------------------------------------------
//--- Naliczamy ilosc otwartych zadan
//-------------------------------------------------------------------------------------
            String sQuerryAllOpen ="select processdefinitions.packageid as packageid, processdefinitionid, activities.activitydefinitionid as activitydefinitionid, count(*) as count  from activities, processdefinitions, activitystates  where pdefname=processdefinitions.name and activities.state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name LIKE 'open%'" ;
            
            // Open activities take only the end bound, applied to activation time; a start date
            // does not limit how many are counted as open.
            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerryAllOpen = sQuerryAllOpen + " and activated < '"+ endDate +"'";
            }

            sQuerryAllOpen = sQuerryAllOpen + " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";
            log.info(sQuerryAllOpen);

            rs_all_open = st.executeQuery(sQuerryAllOpen);
            while (rs_all_open.next())
            {
              String processDefinition = rs_all_open.getString("processdefinitionid");
              String activityName = xpdl.getString(XpdlKey.forPackage(rs_all_open.getString("packageid"))
                                                          .forProcess(processDefinition)
                                                          .forActivity(rs_all_open.getString("activitydefinitionid")).getKey());
              long count = rs_all_open.getLong("count");

              String sKey = processDefinition+"_"+activityName;
              log.info(sKey);

              hmAllOpenTasks.put(sKey,Long.valueOf(count));

            }
            // Closed before the same Statement runs the next query.
            rs_all_open.close();
//-------------------------------------------------------------------------------------
//--- Naliczamy zadania zamkniete, rowniez przez system
//-------------------------------------------------------------------------------------
            HashMap hmSystemClosedTasks = new HashMap();

            long max,min,sum,count,avg;
            // Closed activities timed from the activities table's own activated column, without
            // pm_activatedtimes, so activities lacking an activation row are still counted. These
            // entries are used only for keys missing from the first pass.
            String sQuerrySystemClosed ="select processdefinitions.packageid as packageid, processdefinitionid, activities.activitydefinitionid as activitydefinitionid, max(laststatetime-activated) as max, min(laststatetime-activated) as min, sum(laststatetime-activated) as sum, count(*) as count from activities, processdefinitions , activitystates where pdefname=processdefinitions.name and activities.state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name LIKE 'close%'";
            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate = Date.parse(statForm.getStartDate());
              sQuerrySystemClosed = sQuerrySystemClosed+ " and activated > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerrySystemClosed = sQuerrySystemClosed + " and laststatetime < '"+ endDate +"'";
            }

            sQuerrySystemClosed = sQuerrySystemClosed + " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";
            log.info(sQuerrySystemClosed);

            rs_system_closed = st.executeQuery(sQuerrySystemClosed);
            while (rs_system_closed.next())
            {
               String processDefinition = rs_system_closed.getString("processdefinitionid");
               String activityName = xpdl.getString(XpdlKey.forPackage(rs_system_closed.getString("packageid"))
                                                          .forProcess(processDefinition)
                                                          .forActivity(rs_system_closed.getString("activitydefinitionid")).getKey());
               max = rs_system_closed.getLong("max");
               min = rs_system_closed.getLong("min");
               sum = rs_system_closed.getLong("sum");
               count = rs_system_closed.getLong("count");
               avg = sum / count;

               StatsVariable asStats = new StatsVariable ();

               asStats.setM_sTaskName(activityName);
               asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min));
               asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max));
               asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
               asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum));
               asStats.setM_iCloseCnt((int)count);

               String sKey = processDefinition+"_"+activityName;
               log.info(sKey);

               hmSystemClosedTasks.put(sKey,asStats);

            }
            rs_system_closed.close();

//--------------------------------------------------------------------------------------



            log.info("Start querry");
            // Each row supplies the key of an activity that exists up to the end bound, in process
            // and activity definition order. The open and closed figures for that key come from
            // the maps built above.
            String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, activities.activitydefinitionid as activitydefinitionid, count(*) as count  from activities, processdefinitions  where pdefname=processdefinitions.name" ;
            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and activated < '"+ endDate +"'";
            }

            sQuerry = sQuerry + " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid  order by processdefinitionid, activitydefinitionid ";
            log.info(sQuerry);

            rs = st.executeQuery(sQuerry);
            while (rs.next())
            {
              StatsVariable asStats = null;
              String packageId = rs.getString("packageid");
              String processDefinition = rs.getString("processdefinitionid");
              String activityName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition)
                                                          .forActivity(rs.getString("activitydefinitionid")).getKey());

              // count is shared with the earlier loop, so it is reset; a key with no open
              // activities then gets 0 open.
              count = 0;
              String sKey = processDefinition+"_"+activityName;
              log.info(sKey);
              if(hmAllOpenTasks.containsKey(sKey))
              {
                Long temp = (Long) hmAllOpenTasks.get(sKey);
                count = temp.longValue();
              }

              // Precedence is first-pass statistics, then system-closed statistics, then an n/a
              // entry. In every case all equals open plus closed: 2 open and 5 closed gives all 7
              // and open 2.
              if (hmProcessesTasks.containsKey(sKey))
              {
                asStats = (StatsVariable)hmProcessesTasks.get(sKey);
                int iClose = asStats.getM_iCloseCnt();
                asStats.setM_iAllCnt((int) count+iClose);
                asStats.setM_iOpenCnt((int)count);
              }
              else
              {
                if (hmSystemClosedTasks.containsKey(sKey))
                {
                  String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition).getKey());

                  asStats = (StatsVariable) hmSystemClosedTasks.get(sKey);
                  // System-closed entries were built without a process name, so it is filled in
                  // here.
                  asStats.setM_sProcessName(sProcDefName);
                  asStats.setM_iAllCnt((int)count + asStats.getM_iCloseCnt());
                  asStats.setM_iOpenCnt((int)count);
                }
                else
                {
                  String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition).getKey());

                  asStats = new StatsVariable ();
                  asStats.setM_sProcessName(sProcDefName);
                  asStats.setM_sTaskName(activityName);
                  asStats.setM_sMinTime("n/a");
                  asStats.setM_sMaxTime("n/a");
                  asStats.setM_sAvgTime("n/a");
                  asStats.setM_sTotalTime("n/a");
                  asStats.setM_iCloseCnt(0);
                  asStats.setM_iAllCnt((int)count);
                  asStats.setM_iOpenCnt((int)count);



                }
              }

              // One list entry per row of this query, in process and activity definition id order.
              aProcTaskViewList.add(asStats);
            }
          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);
            }
          DBManagement.CloseConnection(con);
        }
        log.info("Statystyka procesów i zadań zakończona pomyślnie");
      }
//---------------------------------------------------------------------------------
//--- Na poczatek liczymy ile bedzie procesów
//---------------------------------------------------------------------------------

      if(statForm.getStatType().compareToIgnoreCase("fullStat") == 0 )
      {
        // fullStat builds one TasksList per process definition, each holding one TaskList per
        // activity with one StatsVariable per user. It needs three passes in order: count process
        // definitions to size the array, gather closed statistics per process, activity and user,
        // then walk all activities and nest them.
        HashMap hmProcessesTasksUser = new HashMap();
        int iProcCnt = 0;
        int iTaskCnt = 0;
        log.info("Pełna statystyka procesów i zadań");
        Statement st =null;

        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry - Liczymy ilosc procesów");
            // Counts distinct process definition ids across all definitions. The result sizes
            // aProcTaskUserList, which the last pass fills one slot per distinct definition it
            // meets.
            String sQuerry = "select distinct(processdefinitionid) from processdefinitions" ;
            log.info(sQuerry);

            rs = st.executeQuery(sQuerry);

            String sOldProcName = "";
            String sOldProcTaskName = "";

            while (rs.next())
            {
               String processDefinition = rs.getString("processdefinitionid");
               iProcCnt = iProcCnt +1;
               log.info("processDefinition:"+processDefinition);

            }
          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);
            }
          DBManagement.CloseConnection(con);
        }

        log.info("Pełna statystyka procesów i zadań");

        st =null;

        try
        {
          con = DBManagement.ConnectToDB();
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry");
             // Closed activities timed from accepted to laststatetime and grouped down to the
             // user. The optional start bound applies to activated and the end bound to
             // laststatetime.
             String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, activities.activitydefinitionid as activitydefinitionid, resourceid, max(laststatetime-accepted) as max, min(laststatetime-accepted) as min, sum(laststatetime-accepted) as sum, count(*) as count from activities, processdefinitions , activitystates where pdefname=processdefinitions.name and activities.state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" and activitystates.name LIKE 'close%'";
            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate = Date.parse(statForm.getStartDate());
              sQuerry = sQuerry+ " and activated > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and laststatetime < '"+ endDate +"'";
            }

             sQuerry = sQuerry + " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid, resourceid  order by processdefinitionid, activitydefinitionid ";
             log.info(sQuerry);

            rs = st.executeQuery(sQuerry);

            String sOldProcName = "";
            String sOldProcTaskName = "";

            while (rs.next())
            {
              String packageId = rs.getString("packageid");
              String processDefinition = rs.getString("processdefinitionid");
              String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition).getKey());

              String activityName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition)
                                                          .forActivity(rs.getString("activitydefinitionid")).getKey());

              String userName = rs.getString("resourceid");
              if (sOldProcName.compareToIgnoreCase(processDefinition) != 0)
                      sOldProcName = processDefinition;
               String sTaskKey = processDefinition+"_"+activityName;
               if (sOldProcTaskName.compareToIgnoreCase(sTaskKey) != 0)
               {
                 sOldProcTaskName = sTaskKey;
                 iTaskCnt = iTaskCnt +1;
               }
               // Aggregates are read as BigDecimal, and any negative value is raised to zero
               // before conversion; a sum of -500 becomes 0, and so does its average.
               BigDecimal max = rs.getBigDecimal("max");
               BigDecimal min = rs.getBigDecimal("min");
               BigDecimal sum = rs.getBigDecimal("sum");
               long count = rs.getLong("count");

               if (max.compareTo(new BigDecimal(0)) < 0)
                 max = new BigDecimal(0);
               if (min.compareTo(new BigDecimal(0)) < 0)
                 min = new BigDecimal(0);
               if (sum.compareTo(new BigDecimal(0)) < 0)
                 sum = new BigDecimal(0);
               // The average comes from the clamped sum, truncated to whole milliseconds.
               long avg = sum.longValue() / count;

               StatsVariable asStats = new StatsVariable ();
               asStats.setM_sProcessName(sProcDefName);
               asStats.setM_sTaskName(activityName);

               if ((userName == null) || (userName.compareToIgnoreCase("") == 0))
                 asStats.setM_sUserName("<I>system</i>");
               else
                 asStats.setM_sUserName(userName);
               asStats.setM_sMinTime(SearchProcessVariable.convertTimeToString(min.longValue()));
               asStats.setM_sMaxTime(SearchProcessVariable.convertTimeToString(max.longValue()));
               asStats.setM_sAvgTime(SearchProcessVariable.convertTimeToString(avg));
               asStats.setM_sTotalTime(SearchProcessVariable.convertTimeToString(sum.longValue()));
               asStats.setM_iCloseCnt((int)count);

               // A null resource id is concatenated as the text null. The last pass builds its key
               // the same way, so such rows still match.
               String sKey = processDefinition+"_"+activityName+"_"+userName;
               log.info(sKey);


               hmProcessesTasksUser.put(sKey,asStats);

            }

          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);
            }
          DBManagement.CloseConnection(con);
        }


        st =null;
        int i=0;

        try
        {
          con = DBManagement.ConnectToDB();
          log.info("ProcCnt ="+iProcCnt);
          log.info("TaskCnt ="+iTaskCnt);

          // Allocated before the closed-connection check, with the count from the first pass. If
          // that pass found no definitions the array is empty, and storing the first process
          // throws into the catch below.
          aProcTaskUserList = new TasksList[iProcCnt];
          if(!con.isClosed())
          {
            st = con.createStatement();
            ResultSet rs = null;
            log.info("Start querry");

            // No state filter beyond the join, so activities in every state are counted per
            // process, activity and user, with the same bounds as the closed pass.
            String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid, activities.activitydefinitionid as activitydefinitionid, resourceid, count(*) as count from activities, processdefinitions , activitystates where pdefname=processdefinitions.name and activities.state = activitystates."+NativeDatabase.getSharkObjectIdColumnName()+" ";

            if(statForm.getStartDate().compareToIgnoreCase("") != 0)
            {
              long startDate = Date.parse(statForm.getStartDate());
              sQuerry = sQuerry+ " and activated > '"+startDate+"'";
            }

            if(statForm.getEndDate().compareToIgnoreCase("") != 0)
            {
              long endDate = Date.parse(statForm.getEndDate());
              sQuerry = sQuerry + " and laststatetime < '"+ endDate +"'";
            }

            sQuerry = sQuerry + " group by processdefinitions.packageid, processdefinitionid, activities.activitydefinitionid, resourceid  order by processdefinitionid, activitydefinitionid ";

            rs = st.executeQuery(sQuerry);

            log.info(sQuerry);

            String sOldProcName = "";
            String sOldProcTaskName = "";

            TaskList aTaskList = null;
            int iCurrentProc = 0;
            int iCurrentTask = 0;
            i=0;
            boolean bAdd = false;

            while (rs.next())
            {
              StatsVariable asStats = null;
              String packageId = rs.getString("packageid");
              String processDefinition = rs.getString("processdefinitionid");
              String activityName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition)
                                                          .forActivity(rs.getString("activitydefinitionid")).getKey());
              String userName = rs.getString("resourceid");
               long count = rs.getLong("count");

               String sKey = processDefinition+"_"+activityName+"_"+userName;
               log.info("i:"+i++);

               // When closed statistics exist, all is this row's count and open is all minus
               // closed: 9 activities with 6 closed gives open 3.
               if (hmProcessesTasksUser.containsKey(sKey))
               {
                 asStats = (StatsVariable)hmProcessesTasksUser.get(sKey);
                 int iClose = asStats.getM_iCloseCnt();
                 asStats.setM_iAllCnt((int) count);
                 asStats.setM_iOpenCnt((int)count - iClose);
               }
               else
               {
                  // No closed activity for this user: durations are n/a and every activity counts
                  // as open.
                  String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId)
                                                          .forProcess(processDefinition).getKey());

                  asStats = new StatsVariable ();
                  asStats.setM_sProcessName(sProcDefName);
                  asStats.setM_sTaskName(activityName);
                  if ((userName == null) || (userName.compareToIgnoreCase("") == 0))
                    asStats.setM_sUserName("<I>system</i>");
                  else
                    asStats.setM_sUserName(userName);
                  asStats.setM_sMinTime("n/a");
                  asStats.setM_sMaxTime("n/a");
                  asStats.setM_sAvgTime("n/a");
                  asStats.setM_sTotalTime("n/a");
                  asStats.setM_iCloseCnt(0);
                  asStats.setM_iAllCnt((int)count);
                  asStats.setM_iOpenCnt((int)count);
               }

               // Rows arrive ordered by process and activity definition id, so a change of process
               // definition closes the current process. The pending TaskList is appended to the
               // current TasksList, and a new TasksList starts in the next slot. Clearing
               // sOldProcTaskName forces a new TaskList for the first activity of the new process.
               if (sOldProcName.compareToIgnoreCase(processDefinition) != 0)
               {
                 log.info("Nowy proces:"+processDefinition+" iCurrentProc:"+iCurrentProc);

                 if (sOldProcName.compareToIgnoreCase("") == 0)
                 {
                   log.info("Pierwszy proces");
                   aProcTaskUserList[iCurrentProc] = new TasksList();
                 }
                 else
                 {
                   log.info("Dodaje zadanie do procesu i tworze proces:");
                   aProcTaskUserList[iCurrentProc].add(aTaskList);
                   iCurrentProc = iCurrentProc +1;
                   aProcTaskUserList[iCurrentProc] = new TasksList();
                   bAdd = true;
                 }
                 sOldProcName = processDefinition;
                 sOldProcTaskName = "";
              }

              String sTaskKey = processDefinition+"_"+activityName;
              // A change of the process_activity key starts a new TaskList; further rows with the
              // same key keep adding user entries to the current one.
              if (sOldProcTaskName.compareToIgnoreCase(sTaskKey) != 0)
              {
                log.info("Nowe zadanie:"+activityName);
                // For the first activity of a process, the previous TaskList was already appended
                // when the process changed, so only a new one is created.
                if (sOldProcTaskName.compareTo("") == 0)
                {
                  iCurrentTask = iCurrentTask +1;
                  aTaskList = new TaskList(activityName);
                }
                else
                {
                  log.info("Dodaje zadanie do procesu i tworze zadanie:");
                  aProcTaskUserList[iCurrentProc].add(aTaskList);
                  iCurrentTask = iCurrentTask +1;
                  aTaskList = new TaskList(activityName);
                }
                sOldProcTaskName = sTaskKey;
              }
              log.info("Dodaje statystyke:"+sKey);
              // Each row becomes one user entry in the current activity.
              aTaskList.AddUserStat(asStats);
              bAdd = false;
            }
            // The TaskList in progress when the rows run out has not been appended yet, so it is
            // added here; with no rows aTaskList stays null and nothing is added.
            if (aTaskList != null)
              aProcTaskUserList[iCurrentProc].add(aTaskList);
          }
        }catch(Exception e)
        {
          log.error(e.getMessage(),e);
        }finally
        {
          if (st != null)
            try
            {
              st.close();
            }
            catch (SQLException sqle)
            {
              log.error(sqle.getMessage(),sqle);
            }
            DBManagement.CloseConnection(con);

        }
        log.info("Statystyka procesów i zadań zakończona pomyślnie");
      }
//---------------------------------------------------------------------------------
      session.setAttribute("userViewList", aUserViewList);
      // All five lists are written on every request, so any earlier result under these names is
      // replaced, by an empty list for stat types that did not run. procTaskUserList is null
      // unless fullStat ran.
      session.setAttribute("procUserViewList", aProcUserViewList);
      session.setAttribute("procViewList", aProcViewList);
      session.setAttribute("procTaskViewList", aProcTaskViewList);
      session.setAttribute("procTaskUserList", aProcTaskUserList);
      // Set whenever the branches finished or caught their own errors.
      request.setAttribute("auditSuccess", true);
      // fullStat has its own view; every other stat type, including an unrecognised one, returns
      // to the form page.
      if (statForm.getStatType().compareToIgnoreCase("fullStat") == 0 )
        return mapping.findForward("showFullStats");
      else
        return mapping.findForward("showStatsForm");
    }
    catch(Exception e)
    {
      // Failures outside the branch try blocks, such as a null stat type, are only logged.
      log.error(e.getMessage(),e);
    }

    // Reached only after the outer catch, and it forwards to showFullStats whatever stat type was
    // requested.
    return mapping.findForward("showFullStats");
  }


  /**
   * Returns the end of the window that begins at startTime. startTime is truncated to local
   * midnight and moved to the next day, next Monday, first of next month or first of next year,
   * then capped at endTime. For a midnight start the uncapped result is always later than the
   * start, which lets the caller's loop progress.
   */
  private long getTimeLimit(long startTime, long endTime, Period period)
  {
    // Uses the default time zone, as the caller's calendars do, so the midnights computed on both
    // sides agree.
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startTime);
    calendar.set(Calendar.HOUR_OF_DAY,0);
    calendar.set(Calendar.MINUTE,0);
    calendar.set(Calendar.SECOND,0);
    calendar.set(Calendar.MILLISECOND,0);

    switch (period)
    {
      case DAY:
        calendar.add(Calendar.DATE, 1);
        break;
      
      // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so the added days land on the next Monday,
      // strictly later. Wednesday (4) adds 4 % 7 + 1 = 5 days, Monday (2) adds 7, and Sunday (1)
      // adds 1.
      case WEEK:
        //Poniedzialek to dzien 2
        calendar.add(Calendar.DATE, ((8 - calendar.get(Calendar.DAY_OF_WEEK)) % 7) + 1);
        break;

      // A Calendar from getInstance is lenient by default, so month 11 plus one rolls over to
      // January of the next year. Setting day 1 afterwards gives the first of the next month even
      // when starting from the 31st.
      case MONTH:
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        break;

      // Moves to the first of January of the following year.
      case YEAR:
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR)+1);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        break;

      default:
        break;
    }
    long timeLimit = calendar.getTimeInMillis();

    // Caps the window at the range end, so the last window may be shorter than a full period and
    // the caller reaches endTime exactly.
    if(timeLimit > endTime)
      timeLimit = endTime;

    return timeLimit;
  }
}
