/*
 * Shows the system-level rights, either as a hierarchical table or as a flat list built per user.
 * Both list builders walk the same fixed sequence of right nodes inside one Hibernate transaction
 * and hand each node, with a translated label, to Tools. The sequence covers system,
 * administration, archive, workflow, reports and modules, plus nodes switched on by system
 * parameters. execute picks the builder and view from the type and internal request parameters. It
 * marks items for export when the displaytag export parameter is present, then stores the list as
 * the request attribute alSystemProtection.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SystemProtection;
import com.talrarex.util.SystemProtectionFlat;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class RightsAdminAction extends Action {

    public static Logger log = Logger.getLogger(RightsAdminAction.class);
    /**
     * The I18N instance is created without a request and is used only for the section labels
     * passed to Tools.
     */
    private I18N oMessage = new I18N();

    /**
     * Each Tools call returns the accumulated list, which becomes the input to the next call, so
     * sections appear in call order. The four optional sections depend on SHOW_STATISTICS,
     * SHOW_CALENDAR_CART, OPTIONAL_USER_ACCOUNT_RIGHT and OPTIONAL_VIEWS_RIGHT. This sequence must
     * stay in step with GetFlatSystemRightList and with the flags execute puts on the request.
     */
    public ArrayList GetSystemRightList() {

        ArrayList alSystemProtection = new ArrayList();

        Transaction transaction = null;
        try{
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            
        //GLOBALNE
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().build(), oMessage.getString("System"), alSystemProtection);

        //ADMIN
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().admin().build(), oMessage.getString("Administracja"), alSystemProtection);

        //ARCHIWUM
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().archive().build(), oMessage.getString("Archiwum"), alSystemProtection);
        // Document classes and document sets are children of the archive node and are added after
        // the archive node itself.
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().archive().docClasses().build(), oMessage.getString("Klasy_dokumentow"), alSystemProtection);
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().archive().links().build(), oMessage.getString("Zestawy_dokumentow"), alSystemProtection);

        //WORKFLOW
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().workflow().build(), oMessage.getString("Obieg_dokumentow"), alSystemProtection);

        // The process rights are added in the order create, view, statistics (when enabled),
        // history, followed by the calendar right.
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().workflow().processes().create().build(), oMessage.getString("Tworzenie_procesow"), alSystemProtection);
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().workflow().processes().view().build(), oMessage.getString("Wyszukiwanie_procesow"), alSystemProtection);
        // The same flag is exposed to the view as showStatisticsRight, so the column and the rows
        // appear together.
        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
            alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().workflow().processes().stats().build(), oMessage.getString("Statystyki_procesow"), alSystemProtection);
        }
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().workflow().processes().history().build(), oMessage.getString("History"), alSystemProtection);
        // The calendar right is listed only when SHOW_CALENDAR_CART is on, matching the
        // showCalendarRight request attribute.
        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
            alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().workflow().calendar().build(), oMessage.getString("Kalendarz"), alSystemProtection);
        }

        //RAPORTY
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().reports().build(), oMessage.getString("Raporty"), alSystemProtection);

        //KONTO UZYTKOWNIKA
        if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
            // The user account right is included only when OPTIONAL_USER_ACCOUNT_RIGHT is on,
            // matching showUserAccountRights.
            alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().userAccount().build(), oMessage.getString("Konto_uzytkownika"), alSystemProtection);
        }

        //MODUŁY
        alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().plugins().build(), oMessage.getString("Moduly"), alSystemProtection);
        //WIDOKI
        if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
            // The views right is included only when OPTIONAL_VIEWS_RIGHT is on, matching
            // showViewRights.
            alSystemProtection = Tools.AddRightsToSystemRights(session, RightTreeBuilder.builder().system().views().build(), oMessage.getString("Widoki"), alSystemProtection);
        }
            // The commit happens only after every node has been added, so a failure part way rolls
            // back the whole read.
            transaction.commit();
        }catch(HibernateException he){
            // Only HibernateException triggers a rollback. A failure during rollback is only
            // logged, and the original exception is rethrown to the caller.
            try{
                if (transaction != null) transaction.rollback();
            }catch(HibernateException he1){
                log.error(he1.getMessage(),he1);
            }
            throw he;
        }
        
        return alSystemProtection;
    }

    /**
     * Walks the same node sequence as GetSystemRightList but accumulates into a map whose values
     * are SystemProtectionFlat rows, then returns those rows as a list. One row is built per key,
     * and the keys are read as user names.
     */
    public ArrayList GetFlatSystemRightList() {

        ArrayList alSystemProtection = new ArrayList();
        // Each Tools call receives the map and returns the map to use for the next call.
        HashMap hmUsers = new HashMap();
        Transaction transaction = null;
        try{
            Session session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

        //GLOBALNE
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().build(), oMessage.getString("System"), hmUsers);

        //ADMIN
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().admin().build(), oMessage.getString("Administracja"), hmUsers);

        //ARCHIWUM
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().archive().build(), oMessage.getString("Archiwum"), hmUsers);
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().archive().docClasses().build(), oMessage.getString("Klasy_dokumentow"), hmUsers);
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().archive().links().build(), oMessage.getString("Zestawy_dokumentow"), hmUsers);

        //WORKFLOW
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().workflow().build(), oMessage.getString("Obieg_dokumentow"), hmUsers);

        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().workflow().processes().create().build(), oMessage.getString("Tworzenie_procesow"), hmUsers);
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().workflow().processes().view().build(), oMessage.getString("Wyszukiwanie_procesow"), hmUsers);
        // Optional sections use the same four system parameters as the table variant, so both
        // views list the same nodes.
        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
            hmUsers = Tools.AddRightsToFlatSystemRights(session,
                    RightTreeBuilder.builder().system().workflow().processes().stats().build(), oMessage.getString("Statystyki_procesow"), hmUsers);
        }
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().workflow().processes().history().build(), oMessage.getString("History"), hmUsers);
        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
            hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().workflow().calendar().build(), oMessage.getString("Kalendarz"), hmUsers);
        }
        //RAPORTY
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().reports().build(), oMessage.getString("Raporty"), hmUsers);

        //KONTO UZYTKOWNIKA
        if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
            hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().userAccount().build(), oMessage.getString("Konto_uzytkownika"), hmUsers);
        }

        //MODUŁY
        hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().plugins().build(), oMessage.getString("Moduly"), hmUsers);
        //WIDOKI
        if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
            hmUsers = Tools.AddRightsToFlatSystemRights(session, RightTreeBuilder.builder().system().views().build(), oMessage.getString("Widoki"), hmUsers);
        }
        // As in the table variant, only HibernateException rolls back, and the original exception
        // is rethrown.
        transaction.commit();

    }catch(HibernateException he){
            try{
                if (transaction != null) transaction.rollback();
            }catch(HibernateException he1){
                log.error(he1.getMessage(),he1);
            }
            throw he;
        }
        // Rows are copied in keySet order. HashMap gives no defined order, so the flat list order
        // is not guaranteed between calls.
        Object[] aObj = hmUsers.keySet().toArray();
        for (int y = 0; y < aObj.length; y++) {
            String sUserName = (String) aObj[y];
            SystemProtectionFlat systemProtectionFlat = (SystemProtectionFlat) hmUsers.get(sUserName);
            alSystemProtection.add(systemProtectionFlat);
        }
        return alSystemProtection;
    }

    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     * org.apache.struts.action.ActionForm,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws BaseException {
        log.info("******************************RightsAdminAction********************");
        // getSession(false) does not create a session; without one, or without a username, the
        // user is forwarded to disconnect.
        HttpSession session = request.getSession(false);

        if (null != session && session.getAttribute("username") != null) {

            // The four flags are placed on the request so the view can show exactly the columns
            // that the builders included.
            Boolean showUserAccountRights = SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT);
            request.setAttribute("showUserAccountRights", showUserAccountRights);

            Boolean showViewRights = SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT);
            request.setAttribute("showViewRights", showViewRights);

            Boolean showCalendarRight = SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART);
            request.setAttribute("showCalendarRight", showCalendarRight);

            Boolean showStatisticsRight = SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS);
            request.setAttribute("showStatisticsRight", showStatisticsRight);

            ArrayList alSystemProtection = null;

            String type = request.getParameter("type");

            // Boolean.valueOf returns true only for "true" in any letter case, so a missing or
            // other value means false.
            boolean internal = Boolean.valueOf(request.getParameter("internal"));

            boolean isExport = RightsAdminAction.isExport(request);

            // type "table" selects the hierarchical list and the showRightsTable view; any other
            // value, including none, builds the flat list.
            if (null != type && type.compareTo("table") == 0) {
                alSystemProtection = GetSystemRightList();
                if (isExport) {
                    boolean isExportAction = isExport;

                    // Items are marked in place, so the list stored on the request carries the
                    // export flag.
                    alSystemProtection.forEach(systemProtectionItem -> {
                        SystemProtection systemProtection = (SystemProtection) systemProtectionItem;
                        systemProtection.setIsExport(isExportAction);
                        systemProtectionItem = systemProtection;
                    });
                }
                request.setAttribute("alSystemProtection", alSystemProtection);
                return mapping.findForward("showRightsTable");
            } else {
                alSystemProtection = GetFlatSystemRightList();
                if (isExport) {
                    boolean isExportAction = isExport;

                    alSystemProtection.forEach(systemProtection -> {
                        SystemProtectionFlat systemProtectionFlat = (SystemProtectionFlat) systemProtection;
                        systemProtectionFlat.setIsExport(isExportAction);
                        systemProtection = systemProtectionFlat;
                    });

                    // Only the flat export also sets the isExport request attribute.
                    request.setAttribute("alSystemProtection", alSystemProtection);
                    request.setAttribute("isExport", true);
                } else {
                    request.setAttribute("alSystemProtection", alSystemProtection);
                }
                // The flat list goes to showRightsFlat when type is "flat" or internal is true,
                // and to showRights otherwise. For example, a request with no parameters gets the
                // flat list rendered by showRights.
                if ((null != type && type.compareTo("flat") == 0) || internal) {
                    return mapping.findForward("showRightsFlat");
                } else {
                    return mapping.findForward("showRights");
                }
            }
        } else {
            return mapping.findForward("disconnect");
        }
    }

    /**
     * displaytag encodes the parameter name "e" for the table id "group2". The presence of that
     * parameter, with any value including an empty one, marks the request as an export.
     */
    private static boolean isExport(HttpServletRequest request) {
        String v_sTableId = "group2";
        String v_sParamToValid = "e";
        String exportType = (new ParamEncoder(v_sTableId)).encodeParameterName(v_sParamToValid);
        String sVal = request.getParameter(exportType);
        if (sVal != null) {
            return true;
        }
        return false;
    }
}
