/*
 * Opens the administration page for users with FULL or PARTIAL system admin rights, or whose user
 * name equals "admin" in any letter case; everyone else goes to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AdminAction extends Action {
    
    public static final String ADMINISTRATION_TABMENU_SECTION = "system.administration.tabmenu";
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws SQLException {
        // getSession() creates a session when none exists, in which case the user name is null and
        // the name comparison below is false.
        String username = (String) request.getSession().getAttribute("username");

        int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), username, false, false);

        if (rights == Authorization.PARTIAL || rights == Authorization.FULL || "admin".equalsIgnoreCase(username)) {
            // Marks the administration tab as active for the shared menu.
            request.setAttribute("activeTab", "Admin.do");
            return mapping.findForward("showAdmin");
        } else {
            return mapping.findForward("welcome");
        }
    }
}
