/*
 * Prepares one page of the current user's archive links for the "showArchiveLinks" view, and sends
 * requests without a logged-in session to "welcome". It loads the user's full link list and page
 * size, then reads the requested page number from the display tag parameter of table "group2".
 * That number becomes a zero-based offset, clamped to the pages that exist. The list, the user's
 * real name, the total count, the page size and the offset are stored as request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.archive.Link;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;

/**
 * Klasa obslugująca akcje dotyczaca archiwum - lista linków
 */
public class ShowArchiveLinksAction extends Action {

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        //pobranie sesji, specjalnie bez tworzenia nowej, gdyz jesli sesja jest nowa - znaczy ze operator wylogowal sie
        HttpSession session = request.getSession(false);
        // The username attribute marks a logged-in operator; a missing session or attribute skips
        // all the work below.
        if (session != null && session.getAttribute("username") != null) {
            //pobranie nazwy usera
            String sUserName = (String) session.getAttribute("username");

            int iPageSize = 5;
            int iOffset = 0;
            int iMaxPageSize = 0;
            int iPageNr = 1;
            int lastPageNr = 1;


            List<Link> alLinks;
            //pobranie ustawienia rozmiaru pojedynczej strony
            iPageSize = UsersManagement.getUserDefinedPageSize(sUserName);



            alLinks = (new LinksAction()).getLinks(sUserName);
            String sValName;
            String sVal;
            try {
                ParamEncoder paramEncoder = new ParamEncoder("group2");
                // The page number is read under the parameter name that display tag encodes from
                // table id "group2" and the name "p".
                sValName = paramEncoder.encodeParameterName("p");

                sVal = request.getParameter(sValName);
                if (sVal == null) {
                    iPageNr = 1;
                } else {
                    iPageNr = Integer.valueOf(sVal).intValue();
                }
                // Page 3 with page size 5 gives offset 10, while a zero or negative page gives a
                // negative offset, which is clamped to 0.
                iOffset = (iPageNr - 1) * iPageSize;
                if (iOffset < 0) {
                    iOffset = 0;
                }
            } catch (Exception e) {
                // A non-numeric page value throws from Integer.valueOf and falls back to the first
                // page.
                iPageNr = 1;
                iOffset = 0;
            }
            //pobranie calkowitej liczby linkow

            iMaxPageSize = alLinks.size();

            // Pages are rounded up, so 12 links at 5 per page give 3 pages, and an empty list
            // still counts as one page.
            lastPageNr = (int) Math.ceil((double) iMaxPageSize / (double) iPageSize);

            lastPageNr = lastPageNr > 0 ? lastPageNr : 1;

            // A page past the end is pulled back to the last one, so page 7 of 3 becomes page 3
            // with offset 10.
            if (iPageNr > lastPageNr) {
                iPageNr = lastPageNr;
                iOffset = (iPageNr - 1) * iPageSize;
            }

            //pobranie real name usera
            String sRealName = Shark.getInstance().getAdminInterface().
                    getUserGroupAdministration().getUserRealName(sUserName);

            request.setAttribute("alLinks", alLinks);
            request.setAttribute("realusername", sRealName);
            request.setAttribute("iMaxPageSize", new Integer(iMaxPageSize).toString());
            request.setAttribute("iPageSize", new Integer(iPageSize).toString());
            // The offset is stored as an Integer, while the two counts above are stored as
            // strings.
            request.setAttribute("iOffset", iOffset);
            return mapping.findForward("showArchiveLinks");
        }
        return mapping.findForward("welcome");
    }
}
