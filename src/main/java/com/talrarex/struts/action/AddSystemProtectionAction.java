/*
 * Grants a system-module right to a user, a group or the wildcard name "*", for administrators
 * only, then redisplays the flat list of system rights. The form supplies the target name, the
 * module and the group flag. The name is checked against the Shark user and group administration
 * before the right is written inside a Spring TransactionTemplate. Whatever the outcome, the
 * result text, the right list from RightsAdminAction and three feature flags from SystemProperties
 * go on the request, and the "showNewSystemProtections" page is shown.
 */
package com.talrarex.struts.action;

import com.talrarex.database.SessionAwareTransactionCallbackWithoutResult;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.SystemProtectionForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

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
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Session;
import org.springframework.transaction.support.TransactionTemplate;

public class AddSystemProtectionAction extends Action {

    public static final Logger LOG = Logger.getLogger(AddSystemProtectionAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        String message = "";
        String messageType = "";
        I18N oMessage = new I18N(request);

        LOG.trace("******************** " + "AddSystemProtectionAction" + " ********************");

        SystemProtectionForm systemProtectionForm = (SystemProtectionForm) form;

        HttpSession session = request.getSession(false);
        // A missing session or login goes to "disconnect"; a logged-in non-administrator goes to
        // "welcome" before the form is read.
        if ((session == null) || (session.getAttribute("username") == null)) {
            return mapping.findForward("disconnect");
        }
        if (!Authorization.checkIsUserAdmin((String) session.getAttribute("username"))) {
            return mapping.findForward("welcome");
        }

        final boolean bGroup = systemProtectionForm.getIsGroup();
        final String username = systemProtectionForm.getUserName();
        final String systemModule = systemProtectionForm.getSystemModule();

        // The name is checked first, then the module; each missing value sets its own error
        // message and skips the grant.
        if (StringUtils.isNotBlank(username)) {
            if (StringUtils.isNotBlank(systemModule)) {
                try {
                    UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                    // Because && binds tighter than ||, this accepts an existing user when the
                    // group flag is false, an existing group when it is true, or the literal name
                    // "*", which needs no lookup. If none holds, nothing is written and message
                    // and messageType stay empty strings.
                    if (false == bGroup && userGroupAdministration.doesUserExist(username) || true == bGroup && userGroupAdministration.doesGroupExist(username) || username.compareTo("*") == 0)
                    {
                        TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
                        // The grant and the optional deletion run in the same execute call of the
                        // template; the callback's Session parameter is the Hibernate session and
                        // hides the HttpSession variable of the same name inside this block.
                        tt.execute(new SessionAwareTransactionCallbackWithoutResult() {
                            @Override
                            public void doWithSession(Session session) {
                                Authorization.addRight(session, systemModule, username, bGroup);
                                // przy prawie do modułu klas dokumentów usuwa dotychczasowe uprawnienia zasobu do dokumentów
                                if ("system.archive.docclasses".contains(systemModule.toLowerCase())) {
                                    DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
                                    dps.deleteByResource(username, bGroup);
                                }
                            }
                        });

                        message = oMessage.getString("Dodano_uprawnienie");
                        messageType = "success";
                        // auditSuccess is set only after a successful grant.
                        request.setAttribute("auditSuccess", true);

                    }
                } catch (BaseException be) {
                    // A BaseException from the Shark lookups is logged, and its own text becomes
                    // the error message shown on the page.
                    LOG.error(be.getMessage(), be);
                    message = be.getMessage();
                    messageType = "error";
                }
            } else {
                message = oMessage.getString("Nie_podano_modulu_systemu");
                messageType = "error";
            }
        } else {
            message = oMessage.getString("Nie_podano_nazwy_uzytkownika");
            messageType = "error";
        }

        // The right list and flags are loaded on every path, errors included, so the page can
        // always be redrawn.
        RightsAdminAction rightsAdminAction = new RightsAdminAction();
        ArrayList alSystemProtection = rightsAdminAction.GetFlatSystemRightList();

        Boolean showViewRights = SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT);
        request.setAttribute("showViewRights", showViewRights);

        Boolean showUserAccountRights = SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT);
        request.setAttribute("showUserAccountRights", showUserAccountRights);

        Boolean showCalendarRight   = SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART);
        request.setAttribute("showCalendarRight", showCalendarRight);

        request.setAttribute("messageType", messageType);
        request.setAttribute("message", message);
        // showMessage is always true, even when message is empty because the target was not found.
        request.setAttribute("showMessage", true);

        request.setAttribute("alSystemProtection", alSystemProtection);
        // continueAdd is passed through unchanged from the request parameter.
        request.setAttribute("continueAdd", request.getParameter("continueAdd"));
        
        return mapping.findForward("showNewSystemProtections");
    }
}
