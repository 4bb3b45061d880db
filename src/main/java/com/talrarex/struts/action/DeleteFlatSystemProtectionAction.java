/*
 * Removes the system-level rights of one user or group, either all of them or all except the
 * branches where that resource holds only partial rights, and then redisplays the flat system
 * protection list. Only a session user with full system admin rights may do this; others go to
 * welcome, and a request with no logged-in session goes to disconnect. getExcludedRights opens its
 * own database connection to read the resource's current rights. It returns the codes to keep, or
 * null on a database error, which makes the deletion count as failed. On success the document
 * search cache is cleared and the dashboard cache is invalidated for that resource.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteFlatSystemProtectionAction extends Action
{
    
    private static Logger log = Logger.getLogger(DeleteFlatSystemProtectionAction.class);
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        HttpSession session = request.getSession(false);
        ArrayList alSystemProtection = null;
        boolean isSuccess;
        RightsAdminAction rightsAdminAction;
        
        if (session != null && session.getAttribute("username") != null)
        {
            final String userName = (String) session.getAttribute("username");
            
            String rightCode = RightTreeBuilder.builder().system().admin().build();
            // Only Authorization.FULL on the system admin right passes; any other result takes the
            // welcome branch.
            int rights = Authorization.checkRight(rightCode, userName, false, false);
            
            if (rights == Authorization.FULL)
            {
                String sDeletePartialRights = request.getParameter("deletePartialRights");
                // Boolean.valueOf is true only for a case-insensitive "true", so a blank, missing
                // or other value selects the branch that keeps partial rights.
                boolean deletePartialRights = StringUtils.isBlank(sDeletePartialRights) ? false : Boolean
                        .valueOf(sDeletePartialRights);
                String userId = request.getParameter("userId");
                // userId arrives encoded and is decoded here, before it is used in every delete
                // and cache call below.
                userId = Tools.decodeJavaUTF8String(userId);
                String isGroup = request.getParameter("isGroup");
                // A missing isGroup parameter gives false, so the id is treated as a user.
                boolean bGroup = new Boolean(isGroup);
                String[] excludedRights;
                if (deletePartialRights)
                {
                    // This mode deletes all system rights with no exclusions and also removes the
                    // resource's document class condition protections; isSuccess reflects only the
                    // deleteRight call.
                    isSuccess = Authorization.deleteRight("system", userId, bGroup);
                    DBManagement dbManagement = new DBManagement(request);
                    dbManagement.deleteDocClassConditionProtection(userId, bGroup);
                }
                else
                {
                    // Otherwise the deletion skips the codes from getExcludedRights. A null result
                    // short-circuits the &&, so nothing is deleted and isSuccess is false. An
                    // empty array, returned when no checked right is partial, still allows the
                    // deletion.
                    excludedRights = this.getExcludedRights(userId, bGroup);
                    isSuccess = excludedRights != null
                            && Authorization.deleteRight("system", userId, bGroup, excludedRights);
                }
                
                rightsAdminAction = new RightsAdminAction();
                // The list is read after the delete, so the view reflects its result.
                alSystemProtection = rightsAdminAction.GetFlatSystemRightList();
                
                Boolean showViewRights = SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT);
                request.setAttribute("showViewRights", showViewRights);
                
                Boolean showUserAccountRights = SystemProperties
                        .getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT);
                request.setAttribute("showUserAccountRights", showUserAccountRights);
                
                Boolean showCalendarRight = SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART);
                request.setAttribute("showCalendarRight", showCalendarRight);
                
                Boolean showStatisticsRight = SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS);
                request.setAttribute("showStatisticsRight", showStatisticsRight);
                
                // Caches are invalidated only after a successful delete: every document search
                // entry, but dashboard entries only for this user or group.
                if (isSuccess)
                {
                    DocumentSearchCache documentSearchCache = SpringContext
                            .getBean(DocumentSearchCache.class);
                    documentSearchCache.invalidateAll();
                    UserSystemDashboardCache userDashboardsCache = SpringContext
                            .getBean(UserSystemDashboardCache.class);
                    userDashboardsCache.invalidateForResource(userId, bGroup);
                    
                    request.setAttribute("message", MessageHelper.getMessage("Uprawnienie_zostalo_usuniete"));
                    request.setAttribute("messageType", "success");
                }
                else
                {
                    request.setAttribute("message",
                            MessageHelper.getMessage("Uprawnienie_nie_zostalo_usuniete", new Object[] { userId }));
                    request.setAttribute("messageType", "error");
                }
                request.setAttribute("alSystemProtection", alSystemProtection);
                // auditSuccess is true on both outcomes; message and messageType carry the actual
                // result.
                request.setAttribute("auditSuccess", true);
                return mapping.findForward("showFlatSystemProtection");
            }
            else
            {
                log.info("Nie można usuwać uprawnień z powodu braku uprawnień");
                return mapping.findForward("welcome");
            }
        }
        else
        {
            // A missing session or user name goes to disconnect, not to welcome as a failed rights
            // check does.
            return mapping.findForward("disconnect");
        }
    }
    
    /**
     * Builds the right codes to keep when the resource's system rights are deleted. Six rights are
     * read with the last checkRight flag set to true. Each right reported as PARTIAL is kept
     * together with its parent codes, while any other result adds nothing. Example: if only the
     * links right is partial, the result is [system, system.archive, system.archive.links%]. If
     * only the stats right is partial, it is [system, system.workflow, system.workflow.processes,
     * system.workflow.processes.stats%]. Returns an empty array when none is partial and null on
     * SQLException.
     */
    private String[] getExcludedRights(final String resourceName, final boolean isGroup)
    {
        final List<String> excludedRights = new ArrayList<>();
        Connection connection = null;
        try
        {
            connection = DBUtils.connectToDB();
            int dcRight = Authorization.checkRight(connection, "system.archive.docclasses", resourceName, isGroup, true);
            int linksRight = Authorization.checkRight(connection, "system.archive.links", resourceName, isGroup, true);
            int processesViewRight = Authorization.checkRight(connection, "system.workflow.processes.view",
                    resourceName, isGroup, true);
            int processesCreateRight = Authorization.checkRight(connection, "system.workflow.processes.create",
                    resourceName, isGroup, true);
            int processesDeleteRight = Authorization.checkRight(connection, "system.workflow.processes.delete",
                    resourceName, isGroup, true);
            int processesStatsRight = Authorization.checkRight(connection, "system.workflow.processes.stats",
                    resourceName, isGroup, true);
            
            // "system" is kept whenever any of the six rights is partial, because every checked
            // code lies under it.
            if (Authorization.PARTIAL == dcRight || Authorization.PARTIAL == linksRight || Authorization.PARTIAL == processesViewRight || Authorization.PARTIAL == processesCreateRight
                    || Authorization.PARTIAL == processesDeleteRight || Authorization.PARTIAL == processesStatsRight)
            {
                excludedRights.add("system");
                if (Authorization.PARTIAL == dcRight || Authorization.PARTIAL == linksRight)
                {
                    excludedRights.add("system.archive");
                    if (Authorization.PARTIAL == dcRight)
                    {
                        // Leaf entries carry a trailing % and parent entries do not; the strings
                        // are passed to deleteRight exactly as built here.
                        excludedRights.add("system.archive.docclasses%");
                    }
                    if (Authorization.PARTIAL == linksRight)
                    {
                        excludedRights.add("system.archive.links%");
                    }
                }
                if (Authorization.PARTIAL == processesViewRight || Authorization.PARTIAL == processesCreateRight || Authorization.PARTIAL == processesDeleteRight
                        || Authorization.PARTIAL == processesStatsRight)
                {
                    excludedRights.add("system.workflow");
                    // Both workflow levels are added together because all four process rights sit
                    // under system.workflow.processes.
                    excludedRights.add("system.workflow.processes");
                    if (Authorization.PARTIAL == processesViewRight)
                    {
                        excludedRights.add("system.workflow.processes.view%");
                    }
                    if (Authorization.PARTIAL == processesCreateRight)
                    {
                        excludedRights.add("system.workflow.processes.create%");
                    }
                    if (Authorization.PARTIAL == processesDeleteRight)
                    {
                        excludedRights.add("system.workflow.processes.delete%");
                    }
                    if (Authorization.PARTIAL == processesStatsRight)
                    {
                        excludedRights.add("system.workflow.processes.stats%");
                    }
                }
            }
        }
        catch (SQLException e)
        {
            log.error(e.getMessage(), e);
            // Null, unlike the empty array, makes execute skip the deletion and report failure.
            return null;
        }
        finally
        {
            // The connection is closed on both the normal and the SQLException path.
            DBUtils.closeConnection(connection);
        }
        return excludedRights.toArray(new String[excludedRights.size()]);
    }
}
