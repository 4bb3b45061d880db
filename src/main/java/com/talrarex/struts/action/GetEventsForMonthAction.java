/*
 * Builds the list of workflow events shown for one month in a calendar, for the logged-in user or
 * another user chosen in the session. A session bitmask selects up to four kinds: open, closed,
 * deadline and future tasks. Each enabled kind runs its own query on its own connection and
 * appends every row to shared parallel lists and to per-day counting maps keyed by activity name
 * and process definition id. A final pass then decides per day: a day with fewer than five rows
 * lists each row, and a busier day gets one summary entry per activity and kind, labelled with its
 * count. The result goes into the request attribute eventList and is forwarded to getEvents;
 * without a logged-in session the request goes to badLogin.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.EventsData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/*
 * Akcja modułu kalendarza.
 * Pobiera zdarzenia z wybranego miesiąca dla użytkownika kalendarza
 * (domyślnie dla aktualnego zalogowanego użytkownika).
 * Przekazuje listę zdarzeń do widoku getEvents.
 */
public class GetEventsForMonthAction extends Action 
{
	/**
	 * Shared by all requests; execute logs each built SQL string and the ids of every fetched row
	 * through it at info level.
	 */
	public static Logger log = Logger.getLogger(GetEventsForMonthAction.class);
	
	/**
	 * Handles the whole request in one pass: it reads the filter and target user from the session,
	 * works out the month, runs one query block per enabled kind in a fixed order, then folds the
	 * collected rows into eventList. Each block opens and closes its own connection, so a failure
	 * in one kind is logged and the remaining kinds still run with the rows already collected.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
	{
		log.info("******************************GetEventsForMonthAction********************");
		I18Nxpdl xpdl = new I18Nxpdl(request);
		// Passing false means no session is created here; a missing session, or one without
		// username, goes to badLogin.
		HttpSession session = request.getSession(false);
		if(session != null && session.getAttribute("username") != null)
		{
			String sUserName = (String) session.getAttribute("username");
			boolean bOpenTask = false;
			boolean bCloseTask = false;
			boolean bDeadline = false;
			boolean bFutureTask = false;
			String sCalendarUser = (String) session.getAttribute("CalendarUser");
			// TaskMask must be an Integer in the session because it is unboxed straight to int.
			// Bits select kinds: 1 open, 2 closed, 4 deadline, 8 future, and a mask of 0 selects
			// open tasks only. Example: mask 6 enables closed and deadline but not open, while
			// mask 9 enables open and future.
			int iTaskMask = (Integer) session.getAttribute("TaskMask");
			if(iTaskMask == 0 || (iTaskMask & 1)  == 1)
				bOpenTask = true;
			if((iTaskMask & 2) == 2)
				bCloseTask = true;
			if((iTaskMask & 4) == 4)
				bDeadline = true;
			if((iTaskMask & 8) == 8)
				bFutureTask = true;
			
			log.info("bOpenTask:" + bOpenTask);
			log.info("bCloseTask:" + bCloseTask);
			log.info("bDeadline:" + bDeadline);
			log.info("bFutureTask:" + bFutureTask);
			// An absent or empty CalendarUser shows the logged-in user's own calendar; otherwise
			// every query below filters by this user, and the future-task query excludes them
			// instead.
			if(sCalendarUser == null || sCalendarUser.compareTo("") == 0 )
			{
				sCalendarUser = sUserName;
			}
			log.info("sCalendarUser:" + sCalendarUser);
			// date2 carries the month number and year the year; both are pasted into date strings
			// below, so the month is used exactly as sent.
			String sMonth = request.getParameter("date2");
			String sYear = request.getParameter("year");
			// When present, date is a millisecond timestamp that overrides date2 and year.
			String sCurDate = request.getParameter("date");
			log.info("sMonth:" + sMonth);
			log.info("sYear:" + sYear);
			log.info("sCurDate:" + sCurDate);
			
			//stworzenie struktur danych do przechowywania danych na temat wyswietlanych zdarzen
			ArrayList eventList = new ArrayList();
			// These lists are parallel: each fully processed row appends one element to every list
			// from taskType through procColor, so index z in the first output loop refers to the
			// same row in all of them.
			ArrayList taskType = new ArrayList();
			ArrayList procDefId = new ArrayList();
			ArrayList actDefId = new ArrayList();
			ArrayList procDefName = new ArrayList();
			ArrayList procColor = new ArrayList();
			ArrayList procIds = new ArrayList();
			ArrayList assgIds = new ArrayList();
			ArrayList procNames = new ArrayList();
			ArrayList procDescrs = new ArrayList();
			ArrayList actNames = new ArrayList();
			ArrayList actStartTimes = new ArrayList();
			ArrayList curDay = new ArrayList();
			// Per-day arrays are indexed by day of month, 1 to 31; index 0 is never filled because
			// getDate never returns 0. Each kind's count map maps the key
			// actname_processdefinitionid to a Long count, and the matching EventsData map keeps,
			// under the same key, the last row seen on that day as the template for a summary
			// entry.
			HashMap[] hmProcCntInDay = new HashMap[32];
			HashMap[] hmFutureTaskCntInDay = new HashMap[32];
			HashMap[] hmCloseTaskCntInDay = new HashMap[32];
			HashMap[] hmDeadlineTaskCntInDay = new HashMap[32];
			HashMap[] hmEventData = new HashMap[32];
			HashMap[] hmCloseEventData = new HashMap[32];
			HashMap[] hmFutureEventData = new HashMap[32];
			HashMap[] hmDeadlineEventData = new HashMap[32];
			// Total rows of all kinds per day; it decides which days the second output pass
			// summarises.
			int[] iProcCntInDay = new int[32];
			for (int i = 0; i < 32; i++) {
				hmProcCntInDay[i] = new HashMap();
				hmFutureTaskCntInDay[i] = new HashMap();
				hmCloseTaskCntInDay[i] = new HashMap();
				hmDeadlineTaskCntInDay[i] = new HashMap();
				hmEventData[i] = new HashMap();
				hmCloseEventData[i] = new HashMap();
				hmFutureEventData[i] = new HashMap();
				hmDeadlineEventData[i] = new HashMap();
				iProcCntInDay[i] = 0;
			}
			if(sCurDate != null)
			{
				// The value must be numeric for the Long constructor. Date.getMonth is zero-based
				// and getYear counts from 1900, hence the offsets: a timestamp in the month with
				// index 2 gives sMonth "3". Both getters use the JVM default time zone.
				long iDate = new Long(sCurDate).longValue();
				Date dtStart = new Date(iDate);
				sMonth=1+dtStart.getMonth()+"";
				sYear=1900+dtStart.getYear()+"";
			}
			log.info("sMonth:" + sMonth);
			log.info("sYear:" + sYear);
			// Open tasks are activities in either of the two listed state codes whose assignment
			// belongs to the calendar user and that were activated within the month.
			if(bOpenTask)
			{
				Connection con = null;
				PreparedStatement st=null;
				try
				{
				 // A null connection skips the query and leaves the lists as they are, with no
				 // error logged.
				 con = DBManagement.ConnectToDB();
					if(con !=null)
					{
						ResultSet rs = null;
						// The month bounds are built as text: day 1 at 00:00, then the last day
						// from getActualMaximum at 23:59. For month 4 the end uses day 30, and for
						// month 2 it uses 28 or 29 depending on the year. The SQL compares with
						// strict greater-than and less-than, so rows exactly at either bound
						// instant are left out.
						String sDate=sYear+"-"+sMonth+"-1 00:00";
				
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date dtStart = sdf.parse (sDate);
					    log.info("sDate:" + sDate);
						Calendar calMonth = Calendar.getInstance();
						calMonth.setTime(dtStart);
					    sDate=sYear+"-"+sMonth+"-"+calMonth.getActualMaximum(Calendar.DAY_OF_MONTH)+" 23:59";
						Date dtEnd = sdf.parse (sDate);
						log.info("sEndDate:" + sDate);					    	
						log.info("Start querry");
						// Only the user id goes through a bind parameter; both bounds are
						// concatenated into the SQL as millisecond numbers taken from the parsed
						// dates.
						String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid,activitydefinitionid, " +
								"processes.id as procid, processes.name as procname, processes.description as procdescr, " +
								"assignmentstable.activityid as activid, activities.name as actname, activities.activated as actstarttime " +
								",assignmentstable.activityprocessid, assignmentstable.resourceid, assignmentstable.isaccepted " +
								" from processes, assignmentstable, activities, processdefinitions " +
								" where processes.pdefname=processdefinitions.name and processes.id = assignmentstable.activityprocessid " +
								"and activities.id = assignmentstable.activityid " +
								"\tand activities.state in (1000001, 1000003) " +
								"and assignmentstable.resourceid = ?" + 
								" and activities.activated > " + dtStart.getTime() + 
								" and activities.activated < " + dtEnd.getTime();
						log.info(sQuerry);
						st = con.prepareStatement(sQuerry);
						st.setString(1, sCalendarUser);
						rs = st.executeQuery();
									
						while (rs.next())
						{
							String packageId = rs.getString("packageid");
							String processdefinitionid = rs.getString("processdefinitionid");
							String activitydefinitionid = rs.getString("activitydefinitionid");
							// Display names and the description come from the localized XPDL
							// resources, with keys built from the package, process and activity
							// definition ids; only procname is read from the row, through
							// Tools.getProcessName.
							String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKey());
							String assgid = rs.getString("activid");
							String procid = rs.getString("procid");
							String procname = Tools.getProcessName(rs.getString("procname"), processdefinitionid);
							String procdescr = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKeyDesc());
							String actname = xpdl.getString(
									XpdlKey.forPackage(packageId).forProcess(processdefinitionid).forActivity(activitydefinitionid).getKey());
							long actstarttime = rs.getLong("actstarttime");
							actDefId.add(activitydefinitionid);
							procIds.add(procid);
							assgIds.add(assgid);
							procNames.add(procname);
							procDescrs.add(procdescr);
							actNames.add(actname);
							actStartTimes.add(new Long(actstarttime));
							taskType.add("openTask");
							Date curDate = new Date(actstarttime);
							// getDate gives the day of month in the default time zone, 1 to 31,
							// and that day is the index into every per-day array.
							int iCurDay = curDate.getDate();
							curDay.add(new Long(iCurDay));
							int iCnt = 0;
							// The daily total counts every row, while the keyed map counts rows
							// per activity name and process definition, so two different
							// activities of one process on the same day get separate counters.
							// Counts are stored as Long and read back with intValue.
							iProcCntInDay[iCurDay]++;
							if(hmProcCntInDay[iCurDay].containsKey(actname + "_" + processdefinitionid))
							{
								iCnt = ((Long)hmProcCntInDay[iCurDay].get(actname + "_" + processdefinitionid)).intValue();
							}
							iCnt++;
							log.info("ProcName:" + actname + "_" + processdefinitionid + " CurDay =" + curDate.getDate() + " iCnt:" + iCnt);
							hmProcCntInDay[iCurDay].put(actname + "_" + processdefinitionid, new Long(iCnt));
							String sColor = "";
							// The color comes from the definition's PROCESS_COLOR extended
							// attribute; when the definition is not found or lacks that attribute,
							// a fixed translucent rgba value is used.
							WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);
							if(wp != null  && wp.getExtendedAttributes().containsElement("PROCESS_COLOR"))
							{
								ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
								sColor = ea.getVValue();
							}else{	
								sColor = "rgba(60, 90, 152, 0.3)";
							}
								
							procDefId.add(processdefinitionid);
							procDefName.add(sProcDefName);
							procColor.add(sColor);
							
							// put replaces any earlier entry with the same key on the same day, so
							// the map holds the last matching row, whose fields the summary pass
							// reuses.
							EventsData eventData = new EventsData("openTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr, actname, actstarttime, sColor);
							eventData.setCalendarUsername(sCalendarUser);
							hmEventData[iCurDay].put(actname + "_" + processdefinitionid, eventData);
							log.info("assgid:" + assgid + "    procid:" + procid);
						}	
					
					}//if con
				}//end try
				catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
				finally
				{
					// Closing the statement also closes its ResultSet under JDBC; CloseConnection
					// is called with con even when ConnectToDB returned null.
					if(st!=null)
					{
						try
						{st.close();}
						catch(SQLException sqle)
						{
							log.error(sqle.getMessage(),sqle);
						}
					}//if st!=null
					DBManagement.CloseConnection(con);
				}
			}//if bOpenTask
			
			// Closed tasks are activities in the single completed-state code for the calendar
			// user, placed on the day of their last state change rather than their activation.
			if(bCloseTask)
			{
				
				Connection con = null;
				PreparedStatement st=null;
				try
				{
				 con = DBManagement.ConnectToDB();
					if(con !=null)
					{
						ResultSet rs = null;
						String sDate=sYear+"-"+sMonth+"-1 00:00";
				
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date dtStart = sdf.parse (sDate);
					    log.info("sDate:" + sDate);
						Calendar calMonth = Calendar.getInstance();
						calMonth.setTime(dtStart);
					    sDate=sYear+"-"+sMonth+"-"+calMonth.getActualMaximum(Calendar.DAY_OF_MONTH)+" 23:59";
						Date dtEnd = sdf.parse (sDate);
						log.info("sEndDate:" + sDate);					    	
						log.info("Start querry");
						// No assignment table is joined here, and the activity's own id is read as
						// activid, matching what the open query stores in the assignment list.
						String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid,activitydefinitionid, " +
								"processid as procid,    processes.name as procname, processes.description as procdescr, " +
								"activities.id as activid, activities.name as actname, " +
								"activities.laststatetime as laststatetime from activities,processdefinitions,processes " +
								"where processes.id = processid and activities.pdefname=processdefinitions.name and " +
								"activities.state = 1000007" +
								"\t\tand resourceid = ?" +
								"\t\tand activities.laststatetime > " + dtStart.getTime() + 
								" and activities.laststatetime < " + dtEnd.getTime();
						log.info(sQuerry);
						st = con.prepareStatement(sQuerry);
						st.setString(1, sCalendarUser);
						rs = st.executeQuery();
									
						while (rs.next())
						{
							String packageId = rs.getString("packageid");
							String processdefinitionid = rs.getString("processdefinitionid");
							String activitydefinitionid = rs.getString("activitydefinitionid");
							String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKey());
							String assgid = rs.getString("activid");
							String procid = rs.getString("procid");
							String procname = Tools.getProcessName(rs.getString("procname"), processdefinitionid);
							String procdescr = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKeyDesc());
							String actname = xpdl.getString(
									XpdlKey.forPackage(packageId).forProcess(processdefinitionid).forActivity(activitydefinitionid).getKey());
							// laststatetime is read into actstarttime, so closed tasks carry their
							// last state change time in every list and in the summary entries.
							long actstarttime = rs.getLong("laststatetime");
							actDefId.add(activitydefinitionid);
							procIds.add(procid);
							assgIds.add(assgid);
							procNames.add(procname);
							procDescrs.add(procdescr);
							actNames.add(actname);
							actStartTimes.add(new Long(actstarttime));
							taskType.add("closeTask");
							Date curDate = new Date(actstarttime);
							int iCurDay = curDate.getDate();
							curDay.add(new Long(iCurDay));
							int iCnt = 0;
							iProcCntInDay[iCurDay]++;
							// Closed tasks use their own count map, so one activity can have an
							// open counter and a closed counter on the same day, and each produces
							// its own summary entry.
							if(hmCloseTaskCntInDay[iCurDay].containsKey(actname + "_" + processdefinitionid))
							{
								iCnt = ((Long)hmCloseTaskCntInDay[iCurDay].get(actname + "_" + processdefinitionid)).intValue();
							}
							iCnt++;
							log.info("ProcName:" + actname + "_" + processdefinitionid + " CurDay =" + curDate.getDate() + " iCnt:" + iCnt);
							hmCloseTaskCntInDay[iCurDay].put(actname + "_" + processdefinitionid, new Long(iCnt));
							String sColor = "";
							WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);
							if(wp != null  && wp.getExtendedAttributes().containsElement("PROCESS_COLOR"))
							{
								ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
								sColor = ea.getVValue();
							}else{	
								sColor = "rgba(60, 90, 152, 0.3)";
							}
								
							procDefId.add(processdefinitionid);
							procDefName.add(sProcDefName);
							procColor.add(sColor);
							
							EventsData eventData = new EventsData("closeTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr, actname, actstarttime, sColor);
							eventData.setCalendarUsername(sCalendarUser);
							hmCloseEventData[iCurDay].put(actname + "_" + processdefinitionid, eventData);
							log.info("assgid:" + assgid + "    procid:" + procid);
						}	
					
					}//if con
				}//end try
				catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
				finally
				{
					if(st!=null)
					{
						try
						{st.close();}
						catch(SQLException sqle)
						{
							log.error(sqle.getMessage(),sqle);
						}
					}//if st!=null
					DBManagement.CloseConnection(con);
				}
			}//if bCloseTask
			
			// Deadline tasks are the calendar user's assigned activities, activated within the
			// month, that are joined to a deadline row already past the comparison time.
			if(bDeadline)
			{
				Connection con = null;
				PreparedStatement st=null;
				try
				{
				 con = DBManagement.ConnectToDB();
					if(con !=null)
					{
						ResultSet rs = null;
						String sDate=sYear+"-"+sMonth+"-1 00:00";
				
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date dtStart = sdf.parse (sDate);
					    log.info("sDate:" + sDate);
						Calendar calMonth = Calendar.getInstance();
						calMonth.setTime(dtStart);
					    sDate=sYear+"-"+sMonth+"-"+calMonth.getActualMaximum(Calendar.DAY_OF_MONTH)+" 23:59";
						Date dtEnd = sdf.parse (sDate);
						log.info("sEndDate:" + sDate);					    	
						log.info("Start querry");
						// This query has no state filter; it requires a deadline row whose time
						// limit is before the requested date, or before now when only a month is asked.
						String sQuerry = "select processdefinitions.packageid as packageid, processdefinitionid,activitydefinitionid, processes.id as procid, " +
								"processes.name as procname, processes.description as procdescr, assignmentstable.activityid as activid, " +
								"activities.name as actname, activities.activated as actstarttime " +
								",assignmentstable.activityprocessid, assignmentstable.resourceid, assignmentstable.isaccepted " +
								" from processes, assignmentstable, activities, processdefinitions, " +
								"deadlines " +
								" where deadlines.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() +
								" and processes.pdefname=processdefinitions.name " +
								"and processes.id = assignmentstable.activityprocessid " +
								"and activities.id = assignmentstable.activityid " +
								"\t\tand assignmentstable.resourceid = ?" +
								"\t\tand activities.activated > " + dtStart.getTime() + 
								" and activities.activated < " + dtEnd.getTime() +
								" \t\tand " + (sCurDate != null ? String.valueOf(Long.parseLong(sCurDate)) : String.valueOf(System.currentTimeMillis())) + " > deadlines.timelimit";
						// Each matching combination of deadline row and assignment row comes back
						// as its own result row and is counted separately below.
						log.info(sQuerry);
						st = con.prepareStatement(sQuerry);
						st.setString(1, sCalendarUser);
						rs = st.executeQuery();
									
						while (rs.next())
						{
							String packageId = rs.getString("packageid");
							String processdefinitionid = rs.getString("processdefinitionid");
							String activitydefinitionid = rs.getString("activitydefinitionid");
							String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKey());
							String assgid = rs.getString("activid");
							String procid = rs.getString("procid");
							String procname = Tools.getProcessName(rs.getString("procname"), processdefinitionid);
							String procdescr = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKeyDesc());
							String actname = xpdl.getString(
									XpdlKey.forPackage(packageId).forProcess(processdefinitionid).forActivity(activitydefinitionid).getKey());
							long actstarttime = rs.getLong("actstarttime");
							actDefId.add(activitydefinitionid);
							procIds.add(procid);
							assgIds.add(assgid);
							procNames.add(procname);
							procDescrs.add(procdescr);
							actNames.add(actname);
							actStartTimes.add(new Long(actstarttime));
							taskType.add("deadlineTask");
							// The entry is dated by the activity's activation time, not by the
							// deadline's time limit, so it appears on the day the activity
							// started.
							Date curDate = new Date(actstarttime);
							int iCurDay = curDate.getDate();
							curDay.add(new Long(iCurDay));
							int iCnt = 0;
							iProcCntInDay[iCurDay]++;
							if(hmDeadlineTaskCntInDay[iCurDay].containsKey(actname +"_" + processdefinitionid))
							{
								iCnt = ((Long)hmDeadlineTaskCntInDay[iCurDay].get(actname + "_" + processdefinitionid)).intValue();
							}
							iCnt++;
							log.info("ProcName:" + actname + "_" + processdefinitionid + " CurDay =" + curDate.getDate() + " iCnt:" + iCnt);
							hmDeadlineTaskCntInDay[iCurDay].put(actname + "_" + processdefinitionid, new Long(iCnt));
							String sColor = "";
							WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);
							if(wp != null  && wp.getExtendedAttributes().containsElement("PROCESS_COLOR"))
							{
								ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
								sColor = ea.getVValue();
							}else{	
								sColor = "rgba(60, 90, 152, 0.3)";
							}
								
							procDefId.add(processdefinitionid);
							procDefName.add(sProcDefName);
							procColor.add(sColor);
							
							EventsData eventData = new EventsData("deadlineTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr, actname, actstarttime, sColor);
							eventData.setCalendarUsername(sCalendarUser);
							hmDeadlineEventData[iCurDay].put(actname + "_" + processdefinitionid, eventData);
							log.info("assgid:" + assgid + " procid:" + procid);
						}	
					
					}//if con
				}//end try
				catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
				finally
				{
					if(st!=null)
					{
						try
						{st.close();}
						catch(SQLException sqle)
						{
							log.error(sqle.getMessage(),sqle);
						}
					}//if st!=null
					DBManagement.CloseConnection(con);
				}
			}//if bDeadline
			
			// Future tasks are open activities of the process definitions listed for the calendar
			// user that are currently assigned to someone else, limited per definition by its
			// futureTasks setting.
			if(bFutureTask)
			{
				Connection con = null;
				PreparedStatement st=null;
				// This instance only reads per-definition settings; connections still come from
				// the static ConnectToDB.
				DBManagement dbm = new DBManagement();
				try
				{

					UsersManagement usersManagement = new UsersManagement();
					// When the user has no process definitions, the query is skipped entirely and
					// no future tasks are added.
					ArrayList alProcessDefinition = usersManagement.GetAllProcessDefinitionForUser(sCalendarUser);
					
					con = DBManagement.ConnectToDB();
					if (con != null && alProcessDefinition.size()>0)
					{
						
						ResultSet rs = null;
						String sDate=sYear+"-"+sMonth+"-1 00:00";
				
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						Date dtStart = sdf.parse (sDate);
					    log.info("sDate:" + sDate);
						Calendar calMonth = Calendar.getInstance();
						calMonth.setTime(dtStart);
					    sDate=sYear+"-"+sMonth+"-"+calMonth.getActualMaximum(Calendar.DAY_OF_MONTH)+" 23:59";
						Date dtEnd = sdf.parse (sDate);
						log.info("sEndDate:" + sDate);					    	
						log.info("Start querry");
						String orSql = " or ";
						// select distinct collapses the repeats that the assignment join would
						// otherwise produce for one activity, because no assignment column is
						// selected. State names and the process definition are joined through the
						// database-specific object id column.
						String sQuerry = "select distinct " +
								"processdefinitions.packageid as packageid," +
							" processdefinitions.processdefinitionid, " +
							"processes.name as procname, " +
							"processstates.name as processState, " +
							"processes.resourcerequesterid as processRequester, " +
							"activities.id as activid, " +
							"activities.processid as procid, " +
							"activities.activitydefinitionid, " +
							"activitystates.name as activitystate, " +
							"activities.resourceid as activityuser, " +
							"activities.activated as actstarttime, " +
							"activities.accepted as activityAccepted, " +
							"activities.laststatetime as activityLastStateTime, " +
							"activities.limittime as activityLimitTime " +
							" from activities, activitystates, processes, processstates, processdefinitions, " +
							"assignmentstable " +
							"where activitystates." + NativeDatabase.getSharkObjectIdColumnName() + " = activities.state " +
							"and processes.state = processstates." + NativeDatabase.getSharkObjectIdColumnName() +
							" and processes.id = activities.processid " +
							"and assignmentstable.activity = activities." + NativeDatabase.getSharkObjectIdColumnName() +
							" and processdefinition =  processdefinitions." + NativeDatabase.getSharkObjectIdColumnName();
						//filtrowanie zadan przyszlych z uwzglednieniem parametru futureTasks definicji procesu
						String processDefs = " and (" ;
						// The definition ids collected here are bound later in the same order as
						// their placeholders appear in the clause.
						ArrayList processDefParams = new ArrayList();
						for (int p = 0; p < alProcessDefinition.size(); p++)
						{
							String sProcessdefinitionid = (String)alProcessDefinition.get(p);
							String sFutureTasksActive = dbm.GetProcessData(sProcessdefinitionid, "", "futureTasks");
							// A missing or empty futureTasks value counts as enabled, and any
							// value other than true, ignoring case, excludes the definition.
							if (Tools.isNullOrEmpty(sFutureTasksActive) || sFutureTasksActive.equalsIgnoreCase("true")) {
								processDefs+=" processdefinitionid = ? ";
								processDefParams.add(sProcessdefinitionid);
								// The separator goes after every included definition except the
								// last one in the list, so if the last definition is excluded, a
								// trailing or is left behind and stripped below. Example: with A
								// and B enabled and C disabled, the clause ends with an or after B
								// before trimming.
								if (p < alProcessDefinition.size()-1) {
									processDefs+=  orSql;
								}
							}
						}
						if (processDefs.endsWith(orSql)) {
							processDefs = processDefs.substring(0,processDefs.length()-orSql.length());
						}
						processDefs+=" )";
						
						// If no definition was enabled, the clause is just an empty pair of
						// parentheses, so it is replaced by a comparison with the literal text
						// 'null'. That keeps the statement well-formed with no definition
						// placeholders.
						if(!processDefs.contains("processdefinitionid")){
							processDefs=" and processdefinitionid = 'null' ";
						}
						
						sQuerry += processDefs;
						
						sQuerry += " and activities.activated > " + dtStart.getTime() + " and activities.activated < " + dtEnd.getTime();
						sQuerry += " and (activitystates.name = 'open.running' or activitystates.name = 'open.not_running.not_started' or activitystates.name = 'open.not_running.suspended') ";
						// The inequality drops activities assigned to the calendar user; those are
						// picked up by the open-task query when that kind is enabled.
						sQuerry += " and assignmentstable.resourceid != ?";
							
						log.info(sQuerry);
						st = con.prepareStatement(sQuerry);
						// Placeholders are bound in text order, the definition ids first and the
						// user at the last index; with two enabled definitions the user goes to
						// index 3.
						int iParam = 1;
						for (int p = 0; p < processDefParams.size(); p++)
						{
							st.setString(iParam++, (String) processDefParams.get(p));
						}
						st.setString(iParam, sCalendarUser);
						rs = st.executeQuery();
									
						while (rs.next())
						{
							
							String packageId = rs.getString("packageid");
							String processdefinitionid = rs.getString("processdefinitionid");
							String activitydefinitionid = rs.getString("activitydefinitionid");
							String sProcDefName = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKey());
							String assgid = rs.getString("activid");
							String procid = rs.getString("procid");
							String procname = Tools.getProcessName(rs.getString("procname"), processdefinitionid);
							String procdescr = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processdefinitionid).getKeyDesc());
							String actname = xpdl.getString(
									XpdlKey.forPackage(packageId).forProcess(processdefinitionid).forActivity(activitydefinitionid).getKey());
							long actstarttime = rs.getLong("actstarttime");
							actDefId.add(activitydefinitionid);
							procIds.add(procid);
							assgIds.add(assgid);
							procNames.add(procname);
							procDescrs.add(procdescr);
							actNames.add(actname);
							actStartTimes.add(new Long(actstarttime));
							taskType.add("futureTask");
							Date curDate = new Date(actstarttime);
							int iCurDay = curDate.getDate();
							curDay.add(new Long(iCurDay));
							int iCnt = 0;
							iProcCntInDay[iCurDay]++;
							if(hmFutureTaskCntInDay[iCurDay].containsKey(actname +"_" + processdefinitionid))
							{
								iCnt = ((Long)hmFutureTaskCntInDay[iCurDay].get(actname +"_"  + processdefinitionid)).intValue();
							}
							iCnt++;
							log.info("ProcName:" + actname + "_" + processdefinitionid + " CurDay =" + curDate.getDate() + " iCnt:" + iCnt);
							hmFutureTaskCntInDay[iCurDay].put(actname +"_"  + processdefinitionid, new Long(iCnt));
							String sColor = "";
							WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processdefinitionid);
							if(wp != null  && wp.getExtendedAttributes().containsElement("PROCESS_COLOR"))
							{
								ExtendedAttribute ea = wp.getExtendedAttributes().getFirstExtendedAttributeForName("PROCESS_COLOR");
								sColor = ea.getVValue();
							}else{	
								sColor = "rgba(60, 90, 152, 0.3)";
							}
								
							procDefId.add(processdefinitionid);
							procDefName.add(sProcDefName);
							procColor.add(sColor);
							
							EventsData eventData = new EventsData("futureTask", processdefinitionid, activitydefinitionid, sProcDefName, procid, assgid, procname, procdescr, actname, actstarttime, sColor);
							eventData.setCalendarUsername(sCalendarUser);
							hmFutureEventData[iCurDay].put(actname +"_"  + processdefinitionid, eventData);
							log.info("assgid:" + assgid + "    procid:" + procid);
						}	
					
					}//if con
				}//end try
				catch(Exception e)
				{
					log.error(e.getMessage(),e);
				}
				finally
				{
					if(st!=null)
					{
						try
						{st.close();}
						catch(SQLException sqle)
						{
							log.error(sqle.getMessage(),sqle);
						}
					}//if st!=null
					DBManagement.CloseConnection(con);
				}
			}//if bFutureTask
			
			// First output pass: for each collected row, the sum over the day's four count maps
			// decides whether the row is listed on its own. That sum equals iProcCntInDay for the
			// day, since every row increments both once.
			for (int z = 0; z < assgIds.size(); z++)
			{
				String assgid = (String)assgIds.get(z);
				String procid = (String)procIds.get(z);
				String procname = (String)procNames.get(z);
				String procdescr = (String) procDescrs.get(z);
				String actname = (String) actNames.get(z);
				String sProcDefId =(String) procDefId.get(z);
				String sActDefId = (String) actDefId.get(z);
				String sProcDefName = (String) procDefName.get(z);
				String sColor = (String) procColor.get(z);
				String sTaskType = (String) taskType.get(z);
				long actstarttime = ((Long)actStartTimes.get(z)).longValue();
				int iCurDay = ((Long)curDay.get(z)).intValue();
				Set set = hmProcCntInDay[iCurDay].keySet();
				int iCurCnt = 0;
				for (int i = 0; i < set.size(); i++)
				{
					String sProcName = (String)set.toArray()[i];
					iCurCnt += ((Long) hmProcCntInDay[iCurDay].get(sProcName)).intValue();
				}
				set = hmCloseTaskCntInDay[iCurDay].keySet();
				for (int i = 0; i < set.size(); i++)
				{
					String sProcName = (String)set.toArray()[i];
					iCurCnt += ((Long) hmCloseTaskCntInDay[iCurDay].get(sProcName)).intValue();
				}
				set = hmDeadlineTaskCntInDay[iCurDay].keySet();
				for (int i = 0; i < set.size(); i++)
				{
					String sProcName = (String)set.toArray()[i];
					iCurCnt += ((Long) hmDeadlineTaskCntInDay[iCurDay].get(sProcName)).intValue();
				}
				set = hmFutureTaskCntInDay[iCurDay].keySet();
				for (int i = 0; i < set.size(); i++)
				{
					String sProcName = (String)set.toArray()[i];
					iCurCnt += ((Long) hmFutureTaskCntInDay[iCurDay].get(sProcName)).intValue();
				}
				// A day with fewer than five rows lists every row; for example, 4 rows on a day
				// give 4 entries here, while 5 give none here and are summarised in the next loop.
				if(iCurCnt < 5)
				{
					// A fresh EventsData is built from the parallel lists, because the per-day
					// maps hold only one row per key and would lose rows.
					EventsData eventData = new EventsData(sTaskType,sProcDefId,sActDefId,sProcDefName,procid,
							assgid,procname,procdescr,actname,actstarttime,sColor);
					eventData.setCalendarUsername(sCalendarUser);
					eventList.add(eventData);
				}
			}
			// Second output pass: every day with five or more rows gets one summary entry per key
			// in each of the four count maps, kinds in the order open, closed, deadline, future,
			// with keys in HashMap order. Example: a day with 3 open rows of activity X and 2
			// closed rows of Y yields an entry named X: 3 and one named Y: 2.
			for (int i = 0; i < 32; i++)
			{
				if(iProcCntInDay[i] >= 5)
				{
					Set set = hmProcCntInDay[i].keySet();
					int iCurCnt = 0;
					for (int j = 0; j < set.size(); j++) 
					{
						String sProcName = (String)set.toArray()[j];
						iCurCnt = ((Long) hmProcCntInDay[i].get(sProcName)).intValue();
						// The template is the last stored row for this key and day; the entry is
						// named after its activity plus the count, and its time is midnight of
						// that day.
						EventsData tempEventData = (EventsData) hmEventData[i].get(sProcName);
						String actname = tempEventData.getActNames() + ": " + iCurCnt;
						// The date is rebuilt from sYear, sMonth and the day index, so a
						// ParseException drops only this one summary entry after logging it.
						String sDate=sYear+"-"+sMonth+"-" +i + " 00:00";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						try
						{
							Date dtDate = sdf.parse (sDate);
							EventsData eventData = new EventsData(tempEventData.getTaskType(),tempEventData.getProcIds(), 
									tempEventData.getActDefName(),tempEventData.getProcDefName(),tempEventData.getProcDefId(),
									tempEventData.getActDefName(),"procname",tempEventData.getProcDescrs(),
									actname,dtDate.getTime(),tempEventData.getSColor());
							eventData.setCalendarUsername(sCalendarUser);
							eventList.add(eventData);
						}
						catch(ParseException e)
						{
							log.error(e.getMessage(),e);
						}
					}
					// iCurCnt is reset for each kind and reassigned for each key, so it always
					// holds a single key's count, not a running sum.
					set = hmCloseTaskCntInDay[i].keySet();
					iCurCnt = 0;
					for (int j = 0; j < set.size(); j++) 
					{
						String sProcName = (String)set.toArray()[j];
						iCurCnt = ((Long) hmCloseTaskCntInDay[i].get(sProcName)).intValue();
						EventsData tempEventData = (EventsData) hmCloseEventData[i].get(sProcName);
						String actname = tempEventData.getActNames() + ": " + iCurCnt;
						String sDate=sYear+"-"+sMonth+"-" +i + " 00:00";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						try
						{
							Date dtDate = sdf.parse (sDate);
							EventsData eventData = new EventsData(tempEventData.getTaskType(),tempEventData.getProcIds(), 
									tempEventData.getActDefName(),tempEventData.getProcDefName(),tempEventData.getProcDefId(),
									tempEventData.getActDefName(),"procname",tempEventData.getProcDescrs(),
									actname,dtDate.getTime(),tempEventData.getSColor());
							eventData.setCalendarUsername(sCalendarUser);
							eventList.add(eventData);
						}
						catch(ParseException e)
						{
							log.error(e.getMessage(),e);
						}
					}
					set = hmDeadlineTaskCntInDay[i].keySet();
					iCurCnt = 0;
					for (int j = 0; j < set.size(); j++) 
					{
						String sProcName = (String)set.toArray()[j];
						iCurCnt = ((Long) hmDeadlineTaskCntInDay[i].get(sProcName)).intValue();
						EventsData tempEventData = (EventsData) hmDeadlineEventData[i].get(sProcName);
						String actname = tempEventData.getActNames() + ": " + iCurCnt;
						String sDate=sYear+"-"+sMonth+"-" +i + " 00:00";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						try
						{
							Date dtDate = sdf.parse (sDate);
							EventsData eventData = new EventsData(tempEventData.getTaskType(),tempEventData.getProcIds(), 
									tempEventData.getActDefName(),tempEventData.getProcDefName(),tempEventData.getProcDefId(),
									tempEventData.getActDefName(),"procname",tempEventData.getProcDescrs(),
									actname,dtDate.getTime(),tempEventData.getSColor());
							eventData.setCalendarUsername(sCalendarUser);
							eventList.add(eventData);
						}
						catch(ParseException e)
						{
							log.error(e.getMessage(),e);
						}
					}
					set = hmFutureTaskCntInDay[i].keySet();
					iCurCnt = 0;
					for (int j = 0; j < set.size(); j++) 
					{
						String sProcName = (String)set.toArray()[j];
						iCurCnt = ((Long) hmFutureTaskCntInDay[i].get(sProcName)).intValue();
						EventsData tempEventData = (EventsData) hmFutureEventData[i].get(sProcName);
						String actname = tempEventData.getActNames() + ": " + iCurCnt;
						String sDate=sYear+"-"+sMonth+"-" +i + " 00:00";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						try
						{
							Date dtDate = sdf.parse (sDate);
							EventsData eventData = new EventsData(tempEventData.getTaskType(),tempEventData.getProcIds(), 
									tempEventData.getActDefName(),tempEventData.getProcDefName(),tempEventData.getProcDefId(),
									tempEventData.getActDefName(),"procname",tempEventData.getProcDescrs(),
									actname,dtDate.getTime(),tempEventData.getSColor());
							eventData.setCalendarUsername(sCalendarUser);
							eventList.add(eventData);
						}
						catch(ParseException e)
						{
							log.error(e.getMessage(),e);
						}
					}
				}
			}
			
			// Individual entries come first, in query order and kind order, followed by the
			// summaries grouped by day; the list is not sorted by date.
			request.setAttribute("eventList", eventList);
			return mapping.findForward("getEvents");
		}else{
			// Reached when there is no session or it has no username; no query runs.
			return mapping.findForward("badLogin");
		}
			

	}
}
