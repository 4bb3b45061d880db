/*
 * Builds the flat list of operation-panel entries for the logged-in user, stores it on the request
 * and forwards to showOperationPanelElementsCombo. Entries are appended in a fixed order: task
 * box, process creation with one child per allowed process type, archive, document classes and
 * each class, document sets and each set, the user's views, then reports. Each entry receives the
 * current list size as its first argument, so it equals the entry's position, and names its parent
 * id so the flat list can be read as a tree. Rights come from Authorization, with database
 * connections opened and closed around each block.
 */
package com.talrarex.struts.action.operationPanel;

import static com.talrarex.database.authorization.RightTreeBuilder.builder;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.action.DocClassesAction;
import com.talrarex.struts.action.LinksAction;
import com.talrarex.util.Authorization;
import com.talrarex.util.ProcesType;
import com.talrarex.util.SearchProcessVariable;
import com.talrarex.util.UserViewData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jfree.util.Log;

public class GetOperationPanelElementsAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        I18N oMessage = new I18N(request);

        // Passing false means no session is created, so an anonymous request with no session is
        // sent to welcome rather than getting an empty one.
        HttpSession session = request.getSession(false);

        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }

        I18NCustom customi18n = new I18NCustom(request);

        String sUserName = (String) session.getAttribute("username");

        ArrayList<UserViewData> alUserViewItems = new ArrayList<UserViewData>();
        UserViewData userViewData = null;

        DBManagement dbm = new DBManagement();

        // One result variable is reused by every right check below; each branch reads it right
        // after its own check.
        int iRes = -1;

        Connection con1 = null;
        try {
            con1 = DBManagement.ConnectToDB();

            // The task box is added for every user and always lands at index 0.
            userViewData = new UserViewData(alUserViewItems.size(), "task", "main",
                    oMessage.getString("Skrzynka_zadan"), 0, "");
            userViewData.setSViewTypeName(oMessage.getString("Skrzynka_zadan"));
            alUserViewItems.add(userViewData);

            // PARTIAL or FULL on the general process-creation right shows the Nowy_proces header;
            // children below need FULL on their own type.
            iRes = Authorization.CheckRight(builder().system().workflow().processes().create().build(), sUserName, false,
                    con1);

            if (iRes == Authorization.PARTIAL || iRes == Authorization.FULL) {

                userViewData = new UserViewData(alUserViewItems.size(), "createprocess", "main",
                        oMessage.getString("Nowy_proces"), 0, "");
                alUserViewItems.add(userViewData);
                userViewData.setSViewTypeName(oMessage.getString("Nowy_proces"));

                // The connection is closed before SearchProcessesTypes, which works from the
                // request, and reopened afterwards; the new one serves the later checks and is
                // closed in finally.
                DBManagement.CloseConnection(con1);
                List<ProcesType> alProcTypes = SearchProcessVariable.SearchProcessesTypes(request);
                con1 = DBManagement.ConnectToDB();
                for (int i = 0; i < alProcTypes.size(); i++) {

                    ProcesType procType = alProcTypes.get(i);

                    String rightType = builder().system().workflow().processes().create()
                            .custom(procType.getSProcTypeId()).build();
                    iRes = Authorization.CheckRight(rightType, sUserName, false, con1);
                    // Only FULL adds a child, so a PARTIAL result on a type hides it. For a type
                    // id of 7 the entry id is "process|7" under parent "createprocess".
                    if (iRes == Authorization.FULL) {

                        userViewData = new UserViewData(alUserViewItems.size(), "process|" + procType.getSProcTypeId(),
                                "createprocess", procType.getSProcTypeName(), 1, "pages/images/arrow.png");
                        userViewData.setSViewTypeName(oMessage.getString("Nowy_proces"));
                        alUserViewItems.add(userViewData);
                    }
                }
            }

            // Uses whichever connection con1 holds now, the original one or the one reopened
            // inside the process branch.
            iRes = Authorization.CheckRight(builder().system().archive().build(), sUserName, false, con1);

            if (iRes == Authorization.PARTIAL || iRes == Authorization.FULL) {

                userViewData = new UserViewData(alUserViewItems.size(), "archive", "main",
                        oMessage.getString("Archiwum_dokumentow"), 0, "");
                userViewData.setSViewTypeName(oMessage.getString("Archiwum_dokumentow"));
                alUserViewItems.add(userViewData);
            }

            iRes = Authorization.CheckRight(builder().system().archive().docClasses().build(), sUserName, false, con1);

            if (iRes == Authorization.PARTIAL || iRes == Authorization.FULL) {

                userViewData = new UserViewData(alUserViewItems.size(), "docclasses", "main",
                        oMessage.getString("Klasy_dokumentow"), 1, "pages/images/arrow.png");
                userViewData.setSViewTypeName(oMessage.getString("Klasy_dokumentow"));
                alUserViewItems.add(userViewData);
            }

        } finally {
            DBManagement.CloseConnection(con1);
        }

        // Document class entries are added from GetDocClasses whatever the docclasses right check
        // above returned, so visibility of each class depends on what that method returns for the
        // user.
        DocClassesAction docClassesAction = new DocClassesAction();

        List<DocumentClass> alDocClasses = docClassesAction.GetDocClasses(request, sUserName);

        for (DocumentClass dc : alDocClasses) {
            userViewData = new UserViewData(alUserViewItems.size(), "docclass|" + dc.getId(), "docclass",
                    dc.getName(), 2, "pages/images/arrow.png");
            userViewData.setSViewTypeName(oMessage.getString("Klasy_dokumentow"));
            alUserViewItems.add(userViewData);
        }

        // A separate short-lived connection serves only the links right; iRes keeps its value
        // after finally for the test below.
        Connection con2 = null;
        try {
            con2 = DBManagement.ConnectToDB();

            iRes = Authorization.CheckRight(builder().system().archive().links().build(), sUserName, false, con2);
        } finally {
            DBManagement.CloseConnection(con2);
        }

        if (iRes == Authorization.PARTIAL || iRes == Authorization.FULL) {

            userViewData = new UserViewData(alUserViewItems.size(), "links", "main",
                    oMessage.getString("Zestawy_dokumentow"), 1, "pages/images/arrow.png");
            userViewData.setSViewTypeName(oMessage.getString("Zestawy_dokumentow"));
            alUserViewItems.add(userViewData);
        }

        // Link entries come from getLinks for the user and are appended whether or not the links
        // header was added.
        LinksAction linksAction = new LinksAction();
        List<Link> links = null;
        links = linksAction.getLinks(sUserName);
        Link link;
        for (int i = 0; i < links.size(); i++) {
            link = links.get(i);

            userViewData = new UserViewData(alUserViewItems.size(), "link|" + link.getId(), "links", link.getName(), 2,
                    "pages/images/arrow.png");
            userViewData.setSViewTypeName(oMessage.getString("Zestawy_dokumentow"));
            alUserViewItems.add(userViewData);
        }

        // The list for the user and the list typed "public" are merged, so one view can appear in
        // both.
        ArrayList alUserViews = dbm.GetAllUserSearchViewsForUser(sUserName);
        ArrayList alUserViews2 = dbm.GetAllUserSearchViewsForUserWithType(sUserName, "public");
        alUserViews.addAll(alUserViews2);

        // The Moje_widoki header is added only when the merged list has at least one view.
        if (alUserViews.size() > 0) {
            UserSearchViewTable userView;
            userViewData = new UserViewData(alUserViewItems.size(), "myviews", "main",
                    oMessage.getString("Moje_widoki"), 0, "");
            userViewData.setSViewTypeName(oMessage.getString("Moje_widoki"));
            alUserViewItems.add(userViewData);
            // private and public views may overlap
            Set<UserSearchViewTable> uniqueUserViews = new HashSet<UserSearchViewTable>();
            for (int i = 0; i < alUserViews.size(); i++) {
                userView = (UserSearchViewTable) alUserViews.get(i);
                uniqueUserViews.add(userView);
            }
            // Duplicates are dropped by UserSearchViewTable's equals and hashCode, and HashSet
            // iteration order is unspecified, so children may not follow the order the queries
            // returned.
            for (UserSearchViewTable usviewtable : uniqueUserViews) {
                userViewData = new UserViewData(alUserViewItems.size(), "myview|" + usviewtable.getId(), "myviews",
                        customi18n.getString(usviewtable.getViewName()), 2, "pages/images/arrow.png");
                userViewData.setSViewTypeName(oMessage.getString("Moje_widoki"));
                alUserViewItems.add(userViewData);
            }
        }

        try {
            // Resetting to -1 means an SQLException leaves -1 instead of the links result, so the
            // right alone cannot open the reports block after a failure.
            iRes = -1;
            iRes = Authorization.checkRight(builder().system().archive().reports().build(), sUserName, false,
                    false);
        } catch (SQLException e) {
            Log.error(e.getLocalizedMessage(), e);
        }

        ArrayList alUserReports = dbm.GetAllReportsForUserWithType(sUserName, "private");
        ArrayList alUserReportsPublic = dbm.GetAllReportsForUserWithType(sUserName, "public");

        // The outer test passes on a result of 0 or any report, but the inner size check means the
        // header is added only when at least one report exists; with a result of 0 and both lists
        // empty nothing is added.
        if (0 == iRes || alUserReports.size() > 0 || alUserReportsPublic.size() > 0) {

            // Public reports are appended after the private ones with no duplicate removal, unlike
            // the views above.
            alUserReports.addAll(alUserReportsPublic);

            if (alUserReports.size() > 0) {

                ReportsTable reportTtable;
                userViewData = new UserViewData(alUserViewItems.size(), "reports", "main",
                        oMessage.getString("Raporty"), 0, "");
                userViewData.setSViewTypeName(oMessage.getString("Raporty"));
                alUserViewItems.add(userViewData);

                for (int i = 0; i < alUserReports.size(); i++) {
                    reportTtable = (ReportsTable) alUserReports.get(i);
                    userViewData = new UserViewData(alUserViewItems.size(), "report|" + reportTtable.getId(), "reports",
                            customi18n.getString(reportTtable.getReportName()), 2, "pages/images/arrow.png");
                    userViewData.setSViewTypeName(oMessage.getString("Raporty"));
                    alUserViewItems.add(userViewData);
                }
            }
        }

        // The finished list, in insertion order, is what the forwarded view reads under
        // alUserViewItems.
        request.setAttribute("alUserViewItems", alUserViewItems);

        return mapping.findForward("showOperationPanelElementsCombo");
    }
}
