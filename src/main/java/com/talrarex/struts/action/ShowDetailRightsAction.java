/*
 * For a logged-in user, builds a one-row list of detailed rights and forwards to
 * "showDetailRights" with the "rights" tab selected. The row always holds fixed values: id 0, user
 * "demo_user", both dates at the epoch, false, and the translated "Wszystko" text in both label
 * slots. Any other request goes to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.util.DetailRightsTable;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Class ShowDetailRightsAction - wyswietlanie szczegolowych uprawnien
 */
public class ShowDetailRightsAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws BaseException {
        //wywolanie konstruktora pliku tlumaczen
        I18N oMessage = new I18N(request);


        HttpSession session = request.getSession(false);
        // Login is judged only by a "username" attribute in an existing session; getSession(false)
        // never creates one.
        if (session != null && session.getAttribute("username") != null) {
            ArrayList alDetailRightsList = new ArrayList();
            // new Date(0) is the epoch instant, used for both date fields.
            DetailRightsTable detailRightsTable =
                    new DetailRightsTable(
                    0,
                    "demo_user",
                    new Date(0),
                    new Date(0),
                    oMessage.getString("Wszystko"),
                    false,
                    oMessage.getString("Wszystko"));
            alDetailRightsList.add(detailRightsTable);
            request.setAttribute("defaultTab", "rights");
            request.setAttribute("detailRights", alDetailRightsList);
            return mapping.findForward("showDetailRights");
        } else {
            return mapping.findForward("welcome");
        }
    }
}
