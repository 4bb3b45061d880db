/*
 * Prepares a page that maps link indices to document-class indices. It loads every document class
 * for a dropdown, the indices of the selected class, and the indices of the given link. The names
 * and descriptions of both index lists are replaced with their translations. The ids come back in
 * the request to keep the page's selection, and requests without a logged-in session go to
 * "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/***
 * <p>Akcja pobiera dokument klas dla listy rozwijajacej 
 * oraz indexy dla wybranego dokument klasy i indexy polaczenia</p>
 */
public class ShowIndeciesForDocClassAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		  // false avoids creating a session, so a missing login is detected.
		  HttpSession session = request.getSession(false);
		  DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		  LinkService linkService = ServiceFactory.getLinkService();

		  if (session == null || session.getAttribute("username") == null) {
			    return mapping.findForward("welcome");
		  }
		  else {
			  
			    String linkId = request.getParameter("linkId");
			    String docclassId = request.getParameter("docclassId");
			    List<IndexTable> alDocClassIndecies = null;

			    DBManagement dbm = new DBManagement();		    
			    // Loaded on every request so the dropdown is always filled, with or without a
			    // selection.
			    List<DocClassTable> alDocClasses = dbm.GetAllDocClasses();

			    // With no class selected, alDocClassIndecies stays null and the page gets no class
			    // indices.
			    if (docclassId != null && docclassId.compareToIgnoreCase("") != 0) {
			    	alDocClassIndecies = DBManagement.GetAllIndecies(docclassId);
			    	// Get translation for indexes 
			    	for(IndexTable indexTable : alDocClassIndecies) {
			    		// The stored name and description are overwritten by translations, looked
			    		// up separately per index and field.
			    		indexTable.setIndexName(documentClassService.getDocumentClassIndexTranslation(indexTable.getId(), TranslatedFieldType.NAME));
			    		indexTable.setIndexDescription(documentClassService.getDocumentClassIndexTranslation( indexTable.getId(), TranslatedFieldType.DESCRIPTION));
			    	}
			    	
			    }
			    
			    // linkId must be a numeric request parameter; Long.valueOf throws on a missing or
			    // non-numeric value.
			    Link link = linkService.getLink(Long.valueOf(linkId), new String[0]);
			    List<LinkIndex> linkIndices = linkService.getLinkIndicesForLink(Long.valueOf(linkId));
			    for(LinkIndex linkIndex : linkIndices) {
			    	linkIndex.setName(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME));
			    	linkIndex.setDescription(linkService.getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.DESCRIPTION));
			    	// Each link index gets its parent link, so the page can read link data from an
			    	// index.
			    	linkIndex.setLink(link);
			    }

			    request.setAttribute("alDocClasses", alDocClasses);

				request.setAttribute("alIndecies", linkIndices);
				request.setAttribute("alDocClassIndecies", alDocClassIndecies);
				
				// Echoed back so the page keeps the selected class and link after the reload.
				request.setAttribute("docclassId", docclassId);
				request.setAttribute("linkId", linkId);

				return mapping.findForward("showIndeciesForDocclassInLinkConnection"); 
		  }
	}
}
