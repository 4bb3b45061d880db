/*
 * Prepares the data for the page that adds a document. It checks the session, loads the user's
 * document classes, and, when a class is chosen, loads its index fields with translated names. For
 * a task source it resolves the process definition id through Shark. It then scans the class's
 * actions, and those bound to that definition can fill index defaults from encoded "id=value"
 * pairs. Every result is passed to the view as a request attribute, and each request that passes
 * the session check forwards to "showIndeciesForAddDocument".
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;

/**
 * Prepares the index fields for adding a document to a chosen class. Defaults can come from a
 * "rewriteIdxFromProcessToDoc" action for the current process.
 */
public class ShowIndeciesForAddDocumentAction extends Action {

    public static Logger log = Logger.getLogger( ShowIndeciesForAddDocumentAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        String docclassId = request.getParameter("docclassId");
        String processId = request.getParameter("processId");
        String activityId = request.getParameter("activityId");
        String source = request.getParameter("source");
        String disableIndecies = request.getParameter("disableIndecies");
        String syncIndecies = request.getParameter("syncIndecies");
        // activityId becomes empty when absent, so the view gets a non-null value for it. The
        // other parameters are passed on as they are and may be null.
        if (activityId == null) activityId = "";

        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();

        DBManagement dbManagement = new DBManagement();

        // getSession(false) never creates a session, so session can be null here. The check below
        // handles that before any attribute is read.
        HttpSession session = request.getSession(false);
        // Without a logged-in session the user is sent to the disconnect view.
        if(session==null || session.getAttribute("username") == null)
            return mapping.findForward("disconnect");
        String sUserName = (String) session.getAttribute("username");

        DocClassesAction docClassesAction = new DocClassesAction();
        // The classes are loaded on every path, so the view can always list them, even when no
        // class is chosen yet.
        List<DocumentClass> alDocClasses = docClassesAction.GetDocClasses(request,sUserName);

        List<IndexTable> alIndecies;
        // processDefId stays empty unless the process lookup below succeeds, and it goes to the
        // view in either case.
        String processDefId = "";

        if (docclassId != null && docclassId.compareToIgnoreCase("") != 0) {
            // get all indecies
            alIndecies = dbManagement.GetAllIndecies(docclassId);

            // Index names shown are replaced by their translations.
            for (IndexTable indexTable : alIndecies) {
                indexTable.setIndexName(documentClassService.getDocumentClassIndexTranslation(
                        indexTable.getId(), TranslatedFieldType.NAME));
            }

            // Defaults are filled only when adding from a task.
            if (source != null && source.compareToIgnoreCase("task") == 0 && processId != null && !processId.equals("")) {
                // Pobranie ProcessDefId
                try {
                    // The definition id takes two steps: the process gives its manager's name, and
                    // the admin interface maps that name to a process definition id. Any exception
                    // is logged and leaves processDefId unchanged.
                    WfProcess wp = SharkUtils.getExecutionAdministration().getProcess( processId );

                    String sProcMgrName = wp.manager().name();

                    AdminMisc am = Shark.getInstance().getAdminInterface().getAdminMisc();
                    processDefId = am.getProcessMgrProcDefId(sProcMgrName);
                } catch (Exception e) {
                    log.error( e.getMessage(), e );
                }

                boolean bCanNoveIndecis = true;

                // The list is untyped, so each element is cast to ActionTable.
                ArrayList alActions  = dbManagement.GetAllActions(docclassId);
                for(int i=0;i<alActions.size();i++) {
                    ActionTable action = (ActionTable) alActions.get(i);
                    // Only actions whose value equals the definition id exactly, with case
                    // counted, take part in the attach check and the rewrite below.
                    if(action.getActionValue() != null && action.getActionValue().compareTo(processDefId) == 0) {
                        // Actions are scanned in list order. An "attachDocument" action for this
                        // process stops only the rewrite actions that follow it.
                        if(action.getActionSource().compareTo("attachDocument") == 0) {
                            bCanNoveIndecis = false;
                        }

                        if(action.getActionType().compareTo("rewriteIdxFromProcessToDoc") == 0 &&
                                bCanNoveIndecis) {
                            String sValues = action.getActionValue2();
                            // actionValue2 holds the encoded pairs. An empty value leaves the
                            // defaults untouched for this action.
                            if(sValues.compareTo("") != 0) {
                                try {
                                    // pary "id indeksu=wartość" rozdzielone zakodowanym znakiem '&'
                                    String[] sSets = sValues.split(URLEncoder.encode("&","UTF-8"));
                                    HashMap hmMapping = new HashMap();
                                    for(int j=0;j<sSets.length;j++)
                                    {
                                        String[] sSet = sSets[j].split(URLEncoder.encode("=","UTF-8"));
                                        // A pair without a value is skipped.
                                        if(sSet.length > 1)
                                        {
                                            // Parts after a second encoded "=" are dropped, and an
                                            // id given twice keeps its last value.
                                            hmMapping.put(sSet[0], sSet[1]);
                                        }
                                    }

                                    // Every index gets a default, and null where the mapping has
                                    // no entry. A later matching action replaces the defaults of
                                    // an earlier one.
                                    for(int z=0;z<alIndecies.size();z++) {
                                        IndexTable index = alIndecies.get(z);
                                        // Map keys are strings, so the numeric id is converted to
                                        // text before the lookup.
                                        String sDefValue = (String) hmMapping.get(index.getId().toString());
                                        index.setIndexDefaultValue(sDefValue);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    log.error( e.getMessage(), e );
                                }
                            }
                        }

                    }
                }
            }
        }
        else {
            // With no class chosen there are no indexes; the view offers the classes to choose from.
            alIndecies = null;
        }

        // The flag goes to the view as the text "false" when absent. syncIndecies gets no default
        // and may be null.
        if(disableIndecies == null)
            disableIndecies = "false";

        request.setAttribute("alDocClasses",alDocClasses);
        request.setAttribute("alIndecies",alIndecies);
        request.setAttribute("docclassId",docclassId);
        request.setAttribute("processId",processId);
        request.setAttribute("activityId",activityId);
        request.setAttribute("disableIndecies",disableIndecies);
        request.setAttribute("syncIndecies",syncIndecies);
        request.setAttribute("processDefId",processDefId);
        return mapping.findForward("showIndeciesForAddDocument");
    }

}
