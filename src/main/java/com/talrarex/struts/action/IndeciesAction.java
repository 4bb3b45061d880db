/*
 * Shows the indexes of one document class. execute takes docclassId, loads all indexes of that
 * class through DBManagement, replaces each name and description with its translation, and puts
 * the class name, the id and the list on the request. The internal parameter picks the table-only
 * forward when true, and the full page otherwise.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class IndeciesAction extends Action {
  /**
   * The request is not used; this delegates to DBManagement for the class id as given.
   */
  public ArrayList GetIndecies(HttpServletRequest request, String sDocId) {
    DBManagement dbm = new DBManagement();
    return dbm.GetAllIndecies(sDocId);
  }

  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) {
    String docclassId = request.getParameter("docclassId");

    List<IndexTable> alIndecies = GetIndecies(request, docclassId);
    DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    for (IndexTable indexTable : alIndecies) {
      indexTable.setIndexName(documentClassService.getDocumentClassIndexTranslation(indexTable.getId(), TranslatedFieldType.NAME));
      indexTable.setIndexDescription(documentClassService.getDocumentClassIndexTranslation(indexTable.getId(), TranslatedFieldType.DESCRIPTION));
    }

    // Long.valueOf throws NumberFormatException for a missing or non-numeric docclassId.
    DocumentClass documentClass = documentClassService.get(Long.valueOf(docclassId));
    request.setAttribute("docClassName", documentClass.getName());
    request.setAttribute("docclassId", docclassId);
    request.setAttribute("alIndecies", alIndecies);

    // Boolean.valueOf gives true only for "true" in any case; a missing or other value gives
    // false.
    boolean internal = Boolean.valueOf(request.getParameter("internal"));
    if (internal)
      return (mapping.findForward("showIndeciesTable"));
    return (mapping.findForward("showIndecies"));
  }
}
