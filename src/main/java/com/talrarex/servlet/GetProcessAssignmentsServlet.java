/*
 * Returns, as JSON for an ExtJS store, the open assignments of one workflow process, with one
 * record per activity. doPost reads the processId parameter and passes it to getJsonRecords.
 * getJsonRecords works in a read-only Shark transaction and fetches the assignments grouped by
 * activity id, covering running, suspended and not-started states. For each activity it builds a
 * string map holding a sequential id, the localized activity name, the last state time, the
 * accepted flag and the assignees' real names. getAssigneesRealNames looks up those names in a
 * separate user transaction. Any failure while building the records gives an empty list, while a
 * failure in doPost gives a 500 if the response is still uncommitted.
 */
package com.talrarex.servlet;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

public class GetProcessAssignmentsServlet extends HttpServlet
{
    private static final Logger LOG = Logger.getLogger(GetProcessAssignmentsServlet.class);
	private static final long serialVersionUID = -5810595335443215306L;

	/**
	 * Reads each assignee key through the caller's Shark transaction, but resolves real names in
	 * its own user transaction, which is committed on success or rolled back and rethrown on
	 * failure. It joins the names with ", " and trims the trailing separator: "Ann" and "Bob" give
	 * "Ann, Bob, " (length 10), and deleting characters 8 to 10 leaves "Ann, Bob". An empty array
	 * returns "".
	 */
	private static String getAssigneesRealNames(final SharkTransaction sharkTransaction, final WfAssignment[] wfAssignments)
            throws BaseException, TransactionException
    {
        final UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        StringBuilder assignees = new StringBuilder(0);
        UserTransaction userTransaction = null;
        try
        {
            // Created inside the try so that the catch blocks and finally see null if creation
            // fails, and the helper methods skip null.
            userTransaction = Shark.getInstance().createUserTransaction();
            for(WfAssignment wfAssignment : wfAssignments)
            {
                final String userName = wfAssignment.assignee(sharkTransaction).resource_key(sharkTransaction);
                assignees.append(userGroupAdministration.getUserRealName(userTransaction, userName));
                assignees.append(", ");
            }
            // Commit comes before the trim below, so the string is only returned after the lookups
            // have been committed.
            userTransaction.commit();
        }
        catch (TransactionException te)
        {
            rollbackUserTransaction(userTransaction);
            throw te;
        }
        catch (BaseException be)
        {
            rollbackUserTransaction(userTransaction);
            throw be;
        }
        finally
        {
            // Runs on both success and failure paths, after commit or rollback, so the user
            // transaction is always released.
            releaseUserTransaction(userTransaction);
        }
        // Each name adds at least the two separator characters, so any non-empty result can lose
        // its last two characters safely.
        if(assignees.length() > 1)
        {
            assignees = assignees.delete(assignees.length()-2, assignees.length());
        }
        return assignees.toString();
    }

    /**
     * Returns the record list, or an empty list when any Throwable occurs, after logging it and
     * undoing the transaction.
     */
    private static List<Map<String, String>> getJsonRecords(final String processId)
    {
        SharkTransaction sharkTransaction = null;
        try
        {
            sharkTransaction = Shark.getInstance().createTransaction();
            // The transaction only reads, and it is still committed and released below.
            sharkTransaction.setReadOnly(true);
            // The map is keyed by activity id, and each value holds that activity's assignments in
            // one of the three listed open states.
            final Map<String, WfAssignment[]> wfAssignmentsMap = SharkFunctions.getWfAssignments(sharkTransaction, processId,
                                                                        new String[]{
                                                                                     "open.running",
                                                                                     "open.not_running.suspended",
                                                                                     "open.not_running.not_started"
                                                                                     });

            final String processDefId = SharkFunctions.getProcessDefId(sharkTransaction, processId);
            // The package id comes from the requested process. The activity keys below use the
            // definition of each activity's container process, which is looked up separately.
            final String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
            final I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
            final List<Map<String, String>> result = new ArrayList<Map<String, String>>(wfAssignmentsMap.size());
            // Zero-based counter, so record ids follow the map's key iteration order: 0, 1, 2 and
            // so on.
            int id = 0;
            for(String activityId : wfAssignmentsMap.keySet())
            {
                final WfAssignment[] wfAssignments = wfAssignmentsMap.get(activityId);
                // Activity, state time and accepted status are taken from the first assignment
                // only. An empty array would throw here and end in the empty-list result.
                final WfActivity wfActivity = wfAssignments[0].activity(sharkTransaction);
                final String realProcessId = wfActivity.container(sharkTransaction).key(sharkTransaction);
                final String realProcessDefId = SharkFunctions.getProcessDefId(sharkTransaction, realProcessId);
                final String activityDefId = SharkFunctions.getActivityDefId(sharkTransaction, realProcessId, activityId);
                final Map<String, String> jsonRecord = new HashMap<String, String>();
                jsonRecord.put("id", String.valueOf(id++));
                jsonRecord.put("activityId", activityId);
                jsonRecord.put("activityName", xpdl.getString(
                                                            XpdlKey.forPackage(packageId).forProcess(realProcessDefId).forActivity(activityDefId).getKey()
                        ));
                // Epoch milliseconds as a decimal string.
                jsonRecord.put("assignDate", String.valueOf(wfActivity.last_state_time(sharkTransaction).getTime()));
                // "true" or "false", taken from the first assignment.
                jsonRecord.put("assigned", String.valueOf(wfAssignments[0].get_accepted_status(sharkTransaction)));
                jsonRecord.put("assignees", getAssigneesRealNames(sharkTransaction, wfAssignments));
                result.add(jsonRecord);
            }
            sharkTransaction.commit();
            return result;
        }
        catch (Throwable throwable)
        {
            // If createTransaction itself failed, sharkTransaction is null. The calls below are
            // each wrapped so that a resulting exception is only logged.
            LOG.error(throwable.getMessage(), throwable);
            try
            {
                Shark.getInstance().emptyCaches(sharkTransaction);
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
            try
            {
                sharkTransaction.rollback();
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
        finally
        {
            try
            {
                // Unlock and release run on every path, each in its own try so that one failure
                // does not skip the other.
                Shark.getInstance().unlockProcesses(sharkTransaction);
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
            try
            {
                sharkTransaction.release();
            }
            catch (Exception e)
            {
                LOG.error(e.getMessage(), e);
            }
        }
        // Reached only after the catch block has run.
        return Collections.emptyList();
    }

    private static void releaseUserTransaction(final UserTransaction userTransaction)
    {
        try
        {
            if (userTransaction != null)
            {
                userTransaction.release();
            }
        }
        catch (TransactionException te)
        {
            LOG.error(te.getMessage(), te);
        }
    }

    private static void rollbackUserTransaction(final UserTransaction userTransaction)
    {
        try
        {
            if (userTransaction != null)
            {
                userTransaction.rollback();
            }
        }
        catch (TransactionException te)
        {
            LOG.error(te.getMessage(), te);
        }
    }

	/**
	 * GET is not served here, because the base class's default doGet responds with an error.
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
        LOG.trace("****************************** GetActivityStatusesHistoryServlet.doGet ******************************");
		super.doGet(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
        LOG.trace("****************************** GetActivityStatusesHistoryServlet.doPost ******************************");
        PrintWriter printWriter = null;
        try
		{
            // Passed on unchecked, so a missing parameter reaches the Shark lookups as null.
            final String processId = req.getParameter("processId");
			final JsonStore jsonStore = new JsonStore();
			jsonStore.setRecords(getJsonRecords(processId));
			final GsonCustomUtils  gsonCustomUtils = new GsonCustomUtils();
			final String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
			resp.setContentType("application/json");			
			resp.setCharacterEncoding("UTF-8");	
			printWriter = resp.getWriter();
			printWriter.print(sJsonData);
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
			// sendError is only allowed before the response is committed.
			if (!resp.isCommitted())
			{
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
        }
        finally
        {
		    if (printWriter != null)
		    {
                // Closed only if getWriter succeeded.
                printWriter.close();
		    }
        }
	}
}
