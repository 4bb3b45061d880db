/*
 * Checks out a file version for the session user and then hands the request to another action to
 * build the response page. The version is loaded by its "fileId", and the user's rights on the
 * file's document class are checked. If the version is READY, or is already checked out by this
 * same user, it is checked out and its id is Base64-encoded into "fileToDownload". Otherwise a
 * message explains the refusal. The request goes to ShowDocumentsAction when "forward" is
 * "showDocuments" after a checkout, and to SearchDocClassesAction in all other cases.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CheckOutFileAction extends Action
{

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
    {
        //pobierz nazw uzytkownika z sesji
        String userName = (String) request.getSession().getAttribute("username");
        //pobierz id wersji 
        String sFileId = request.getParameter("fileId");
        // A missing or non-numeric "fileId" throws NumberFormatException before any service call.
        Long fileId = new Long(sFileId);
        
        // FileService comes from the Spring context on every request rather than being held in a
        // field.
        FileService fs = SpringContext.getBean(FileService.class);
        
        //pobierz informacje o pliku
        WfFileVersion fileVersion = fs.getVersionForFile(fileId);
        
        //sprawdz czy uzytkownik ma uprawnienia do modyfikowania plikow dla clasy dokumentu
        if (Authorization.hasRightsToModifyFile(
                UserContext.current().getUser().getUserName(), fileVersion.getFile().getDocumentClass().getId()))
        {

            //sprawdz czy plik jest w stanie edycji
            //sprawdz czy uzytkownik ktory probuje zrobic chceckOut jest wlasciciel checkOuta
            if (!fileVersion.getState().equals(WfFileVersion.State.STATE_READY.toString())
                    && !(userName.equals(fileVersion.getCheckOutUserName())))
            {
                // The user is refused only when both tests hold. For example, a version not in
                // READY state that is checked out by another user gets this message. The same user
                // repeating a checkout passes to the else branch.
                request.setAttribute("message", MessageHelper.getMessage("Plik_jest_w_trakcie_edycji_inny_uzytkownik",
                        new Object[] {fileVersion.getFile().getFileName()}));
            }
            else
            {
               //wykonaj checkOut
                fs.checkOut(fileId, userName);
                //ustawi id wersji do download
                request.setAttribute("fileToDownload", Tools.encodeStringBase64(sFileId));

                String forward = request.getParameter("forward");
                // The match ignores case, so "ShowDocuments" also takes this path; a null or other
                // value falls through to the search action.
                if (forward != null && forward.compareToIgnoreCase("showDocuments") == 0)
                {
                    //wywolaj akcje ShowDocumentsAction                                        
                    ShowDocumentsAction showDocumentsAction = new ShowDocumentsAction();
                    // The "simple" result list is set before delegating, so ShowDocumentsAction
                    // sees it together with "fileToDownload".
                    request.setAttribute("resultList", "simple");

                    // The same mapping, form, request and response are reused, so the delegated
                    // action chooses the final forward.
                    return showDocumentsAction.execute(mapping, form, request, response);
                }
            }
        }
        else
        {
            // The rights check uses the user name from UserContext, while the checkout itself uses
            // the session's "username".
            request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien_aby_modyfikowac_plik"));
        }

        //wywolaj akcje SearchDocClassesAction
        SearchDocClassesAction searchDocClassesAction = new SearchDocClassesAction();
        // The flag is set before execute so the search action runs in its internal mode.
        searchDocClassesAction.m_bInternalAction = true;

        // This is reached after a refusal, after missing rights, or after a checkout whose forward
        // is not "showDocuments".
        return searchDocClassesAction.execute(mapping, form, request, response);
    }
}
