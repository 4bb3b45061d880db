/*
 * Loads a document's current index values and prepares its edit page. After a login check, the
 * document and its class are read through DBManagement. The document's indexes are turned into a
 * map keyed by index id and into a URL-encoded id=value string stored in the form. Each index
 * definition of the class then takes the document's value as its default, with booleans shown as
 * on/off, and a translated name. The list and the translated class name go to the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.struts.form.DocumentForm;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

/**
 * Edytuje dokument. <br>
 * 
 */
public class EditDocumentAction extends Action {

	public static Logger log = Logger.getLogger(EditDocumentAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		
		/* Sprawdzenie czy uzytkownik jest zalogowany*/
		HttpSession session = request.getSession(false);
		// getSession(false) avoids creating a session; with no session or no username the user is
		// sent to disconnect before anything is loaded.
		if (session == null || session.getAttribute("username") == null  ){
			return (mapping.findForward("disconnect"));
		}
		String sUserName = (String)session.getAttribute("username");
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		
		DocumentForm documentForm = (DocumentForm) form;
		/*Pobieranie z requesta id dokumentu oraz klasy dokumentu*/
		String documentId = request.getParameter("documentId");
		String docClassId = request.getParameter("docClassId");
		
		String source = request.getParameter("source");
		request.setAttribute("source", source);

		String sValues = "";
		ArrayList alIndecies = null;
		
		/*przypisanie pobranych wartosci do formatki*/
		documentForm.setDocclassId(docClassId);
		documentForm.setDocumentId(documentId);
		
		DBManagement dbm = new DBManagement();
		
		DocumentData document = dbm.GetDocument(docClassId, documentId);
		DocClassTable docClassTable = DBManagement.getDocClass(docClassId);
			
		// With a null or empty class id the view is shown without the index list or the class
		// name.
		if (docClassId == null || (docClassId.compareToIgnoreCase("") == 0)) {
			return (mapping.findForward("showChangeDocument"));
		}
		
		alIndecies = dbm.GetAllIndecies(docClassId);
		
		/* Utworzenie tablicy haszujacej indeksow */
		HashMap<String, IndexData> hmIndecies = new HashMap<String, IndexData>();

		try {
			/* przeksztalcenie arraylisty do wygodniejszej formy */
			for (int i = 0; i < document.getAlIndecies().size(); i++) {
				IndexData index = document.getAlIndecies().get(i);
				// Keys are the id as a string, matching the "" + id lookup in the loop below.
				hmIndecies.put("" + index.getId(), index);

				/* przygotowanie ciagu indeksow wejsciowych do pobrannia dokumentu */
				if (i != 0){
					// Only the separators are encoded while ids and values are appended raw: ids 3
					// and 5 with values a and b give 3%3Da%265%3Db.
					sValues += URLEncoder.encode("&", "UTF-8");
				}
				sValues += index.getId() + URLEncoder.encode("=", "UTF-8") + index.getValue();
			}
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}

		/* przekazanie indeksow do formatki */
		documentForm.setValues(sValues);

		for (int z = 0; z < alIndecies.size(); z++) {
			IndexTable index = (IndexTable) alIndecies.get(z);
			IndexData index2 = hmIndecies.get("" + index.getId());
			
			// For boolean indexes a stored "true" (any case) becomes "on" and every other value
			// "off", as checkbox values.
			if (index.getIndexType().equalsIgnoreCase("boolean")){
				index.setIndexDefaultValue(index2.getValue().equalsIgnoreCase("true") ? "on" : "off");
			}
			else{			
				index.setIndexDefaultValue(index2.getValue());
			}

			// The stored index name is overwritten with its translation for display only.
			index.setIndexName(documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME));
		}
		
		request.setAttribute("docClassName", documentClassService.getDocumentClassTranslation(docClassTable.getId(), TranslatedFieldType.NAME));
		request.setAttribute("alIndecies", alIndecies);

		return (mapping.findForward("showChangeDocument"));
	}
}
