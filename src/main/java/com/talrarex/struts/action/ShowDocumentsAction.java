/*
 * Builds the document list for one workflow activity and decides which document controls its page
 * may show. It reads the comma-separated "DocIds" variable from the activity's process context and
 * looks up those documents. It sorts them, checks the user's release and document-class rights,
 * and collects the documents whose class has a rewrite-index handler for removal from the process.
 * Every result goes into request attributes, even when the Shark lookup fails, and a request
 * attribute chooses between two forwards.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.util.ActivityVariable;
import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;
import com.valdador.pwfl.util.SharkUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfmodel.WfActivity;

public class ShowDocumentsAction extends Action {

	/* Deklaracja Loggera */
	static private Logger log = Logger.getLogger( ShowDocumentsAction.class);

	public ActionForward execute( ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		log.info("******************************ShowDocumentsAction********************");
		HttpSession session = request.getSession(false);
		// Without an existing session or a logged-in user name nothing is looked up; the user is
		// sent to the "disconnect" forward.
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}

		/* Pobieranie identyfikatora użytkownika */
		String sUserName = (String) session.getAttribute("username");

		/* Pobieranie identyfikatora aktywności */
		String activityId = request.getParameter("activityId");

		/* Pobieranie identyfikatora procesu */
		String processId = request.getParameter("processId");
        boolean bRewriteIdxFromDocToProcess = false;
        String rewriteIdxDocIds = "";
		String message = request.getParameter("message");
		request.setAttribute("message", message);
		log.info("processId:"+processId+" activityId:"+activityId+" message:"+message);
		// Starts empty so the page still gets a list when the activity or the "DocIds" variable is
		// missing or any step below throws.
		List<ActivityVariable> alFiles = new ArrayList<ActivityVariable>();
		try {
			/* Nawiązywanie połączenia z serwerem Shark */
			WfActivity currentActivity = SharkFunctions.GetWfActivity(SharkUtils
					.createExecutionAdministration(sUserName),
					processId, activityId);
			if (currentActivity != null) {
				/* Pobieranie zmiennej zawierającej identyfikatory dokumentów */
				Map<?, ?> processContext = currentActivity.process_context();
				String sName = "DocIds";
				log.info("Odczytuje wartosc dla zmiennej: " + sName);
				if (!processContext.containsKey(sName)) {
					log.warn("Brak zmiennej " + sName);
				} else {
					// wartosc zmiennej
					Object objDocValue = processContext.get(sName);
					// A null variable is treated as an empty id list, so the search and split
					// below get "" instead of failing.
					if (objDocValue == null)
						objDocValue = "";
					String varDocValue = objDocValue.toString();
					log.info("Odczytana wartosc:" + varDocValue);
					DBManagement dbm = new DBManagement();
					List<DocClassTable> alDocClasses = dbm.GetAllDocClasses();
					// The full class list is loaded once here and reused for the rights loop and
					// for each per-document class lookup below.
					alFiles = DocumentSearch.findDocumentsForProcess(varDocValue, processId, activityId, sUserName, alDocClasses);

					// Sorts newest first. A document without a date goes after all dated ones: if
					// o1 has no date and o2 has one, the result is 1 - 0 = 1, so o1 comes later.
					// Two undated documents compare equal.
					Collections.sort(alFiles, new Comparator<ActivityVariable>() {
						@Override
						public int compare(ActivityVariable o1, ActivityVariable o2) {
							if(o1.getExtendedDocumentData().getDate() == null || o2.getExtendedDocumentData().getDate() == null) {
								return (o1.getExtendedDocumentData().getDate() == null ? 1 : 0) - (o2.getExtendedDocumentData().getDate() == null ? 1 : 0);
							}
							return o2.getExtendedDocumentData().getDate().compareTo(o1.getExtendedDocumentData().getDate());
						}
					});

					String sProcessDefId = SharkFunctions.getProcessDefId(processId);
					ArrayList testTemplates = dbm.GetAllDocumentTemplates(sProcessDefId);
					if (testTemplates == null || testTemplates.size() <= 0)
					{
						request.setAttribute("Templates", "false");
					}
					request.setAttribute("DocClasses", "false");
					int iRight = 0;
					Connection connection = null;
					try
					{
						// Release and Templates start as "false" and become "true" only for the
						// first document class whose release right the user holds; Templates
						// also needs at least one document template.
						connection = DBManagement.ConnectToDB();				
						request.setAttribute("Release", "false");
						request.setAttribute("Templates", "false");
						for (int i = 0; i < alDocClasses.size(); i++)
						{
							DocClassTable docClass = alDocClasses.get(i);
							String docclassId = docClass.getId().toString();
							log.info("ChechRight");
							String rightType = RightTreeBuilder.builder().system().archive().docClasses().custom(docclassId).release().process().build();
							iRight = Authorization.CheckRight( rightType, sUserName, false, connection);
							if (iRight == Authorization.FULL || iRight == Authorization.PARTIAL)
							{
								log.info("Sa uprawnienia do dodawania dokumentow.");

								request.setAttribute("Release", "true");
								if (testTemplates != null && testTemplates.size() > 0)
									request.setAttribute("Templates", "true");
								break;
							}
						}
						// Overwrites iRight with the general document-class right, so the check
						// below depends only on this call and not on the release loop.
						iRight = Authorization.CheckRight( RightTreeBuilder.builder().system().archive().docClasses().build(), sUserName, false, connection);
					}
					finally
					{
						// Runs even when a rights check throws, so the connection opened above is
						// always released.
						DBManagement.CloseConnection(connection);
					}

					if (iRight == Authorization.FULL || iRight == Authorization.PARTIAL)
					{
						
						request.setAttribute("DocClasses", "true");
					}
					List<ActionTable> atList = new ArrayList<ActionTable>();
					// For "12,,15" the split gives "12", "" and "15"; the empty entry is skipped
					// below.
					String [] arrFiles = varDocValue.split(",");
					for(String fileId : arrFiles) {
						if(fileId.equals("")) {
		                    continue;                        
		                }
						String sCurrentDocClassId = GetDocClassIdForDocument(alDocClasses, fileId);
						// The list is reused for each document, so it is cleared before that
						// document's delete-from-process actions are loaded.
						atList.clear();
						atList.addAll(DBManagement.GetActionsByType(sCurrentDocClassId, DocumentEventTypes.DELETE_DOCUMENT_FROM_PROCESS));
	                    for(ActionTable at : atList) {
	                    	try {
								// One matching handler is enough to record the document; break
								// stops it from being added twice.
								if(at.getHandlerType().compareTo(DocumentHandlerTypes.REWRITE_IDX_FROM_DOC_TO_PROCESS) == 0) {
									rewriteIdxDocIds += fileId+",";
									bRewriteIdxFromDocToProcess = true;
									break;
								}
	                    	} catch(Exception e) {
	                    		log.error(e.getMessage(), e);
	                    	}
						}
					}
					// Drops the trailing separator, so matches for 12 and 15 give "12,15" rather
					// than "12,15,".
					if(rewriteIdxDocIds.endsWith(",")) {
						rewriteIdxDocIds = rewriteIdxDocIds.substring(0, rewriteIdxDocIds.length()-1);
					}
				}
			}
		} catch (Exception ex) {
			log.info("Brak zmiennej DocIds w liscie zmiennych...");
			log.error( ex.getMessage(), ex);
		}
		request.setAttribute("activityId", activityId);
		request.setAttribute("processId", processId);
		request.setAttribute("ShowDoc", "TRUE");
		request.setAttribute("alFiles", alFiles);
		request.setAttribute("bRewriteIdxFromDocToProcess", bRewriteIdxFromDocToProcess);
		request.setAttribute("rewriteIdxDocIds", rewriteIdxDocIds);
		
		// This is read from a request attribute set before this action runs, not from a request
		// parameter; the comparison ignores case.
		String resultList = (String)request.getAttribute("resultList");
		if (resultList != null && resultList.compareToIgnoreCase("simple") == 0)
		{
			return mapping.findForward("showNewDocumentsInTask");
		}
		else
			return mapping.findForward("showDocuments");
	}
	
	/**
	 * Returns the id of the first class in which the newest version of the file, looked up as
	 * "admin", reports that same class id. It returns "" when no class matches, when the list is
	 * null or empty, or when the id is not a number (the NumberFormatException is logged).
	 */
	private static String GetDocClassIdForDocument(List<DocClassTable> docClasses, String sFileId)
	{
		String sDocClassId = "";
		FileVersionsManager fvm = null;
		try
		{
			fvm = new FileVersionsManager();
			if (docClasses != null && docClasses.size() > 0)
			{
				for (DocClassTable docClass : docClasses)
				{
					if (docClass == null)
						continue;
					Long lDocClassId = docClass.getId();
					if(lDocClassId == null) {
						continue;
					}
					ExtendedDocumentData edd = fvm.findNewestVersion(Long.valueOf(sFileId), "admin", lDocClassId.toString());
					if (edd == null)
						continue;
					
					long thisDocClassId = edd.getLDocClassId();
					// The Long is unboxed here, so this compares values, not references.
					if (thisDocClassId != lDocClassId)
						continue;
					
					sDocClassId = lDocClassId.toString();
					break;
				}
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}
		return sDocClassId;
	}
}
