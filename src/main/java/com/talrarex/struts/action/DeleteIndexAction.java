/*
 * Handles an administrator's request to delete one index of a document class, and holds the check
 * that decides whether an index may be deleted or edited. execute checks the session user and
 * admin rights, calls canBeDeleteOrEdit with DELETE, and deletes through DBManagement only if that
 * returns true. Either way it reloads the class's index list for the showNewIndecies view.
 * canBeDeleteOrEdit runs four usage checks in a fixed order: actions, link connections, document
 * protections and class associations. Each later check runs only while no earlier one has blocked
 * the index, so at most one error message reaches the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.ActionTable;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.StringUtils;

public class DeleteIndexAction extends Action{
public static Logger log=Logger.getLogger(DeleteIndexAction.class);

	/**
	 * Both services are fetched once when the class loads and are shared by all requests.
	 */
	private static DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
	private static LinkService linkService = ServiceFactory.getLinkService();
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		log.info("******************************DeleteIndexAction********************");
		
		HttpSession oSession = request.getSession(false);		
		
		// A missing session, a missing user name or a non-admin user all go to the welcome forward
		// before any parameter is read.
		if (oSession == null || oSession.getAttribute("username") == null)
		{
			return mapping.findForward("welcome");
		}
		if (!Authorization.checkIsUserAdmin((String) oSession.getAttribute("username")))
		{
			return mapping.findForward("welcome");
		}
		
		String docClassId = request.getParameter("docclassId");
		String indexId = request.getParameter("indexId");		
		DBManagement dbm = new DBManagement();
		
		// When the check fails nothing is deleted, and the error message and messageType it set
		// stay on the request for the view.
		if(canBeDeleteOrEdit(IndexActionType.DELETE,request, docClassId, indexId, dbm)) {			
			dbm.deleteIndex(indexId);
			
			request.setAttribute("auditSuccess", true);
			request.setAttribute("message", MessageHelper.getMessage("Indeks_zostal_usuniety"));
			request.setAttribute("messageType", "success");
		}
		
		
		// The list is rebuilt whether or not the delete happened, so the page shows the current
		// indexes of docClassId.
		IndeciesAction indeciesAction = new IndeciesAction();
		ArrayList alIndecies = indeciesAction.GetIndecies(request, docClassId);
		request.setAttribute("alIndecies", alIndecies);	
		return mapping.findForward("showNewIndecies");
	
	}
	
	/**
	 * Returns true when the index is free to delete or edit. On false it has already put on the
	 * request a localized message naming the blocking item, plus messageType error. A non-numeric
	 * indexId or docClassId makes Long.valueOf throw NumberFormatException, which is not caught
	 * here.
	 */
	public static boolean canBeDeleteOrEdit(IndexActionType actionType, HttpServletRequest request, 
			String docClassId, String indexId, DBManagement dbm) {
		
		//czy indeks jest wykorzystywany w akcji
		boolean can = true;
		ArrayList<ActionTable> actions = DBManagement.GetAllActions(docClassId);
		for(ActionTable action : actions) {
			String indexMapping = action.getActionValue2();
			// Actions of type runScript and actions with no second value are skipped. Every other
			// action's second value is read as an index-to-value mapping.
			if(indexMapping == null || action.getActionType().equals("runScript")) {
				continue;
			}
			// The mapping is a list of id=value pairs joined by &. With indexId 13, the text
			// 12=a&13=b yields the pair 13=b, whose left part matches, so the index counts as
			// used. A pair such as 13= splits into one part and 13=b=c into three, so neither
			// counts.
			String[] indexValuePairs = indexMapping.split("&");
			for(String pair : indexValuePairs) {
				String[] parts = pair.split("=");
			    if (parts.length == 2) {           
			        if (parts[0].equals(indexId)) {
			            //indeks wystepuje w akcji, nie mozna go edytowac
			        	can = false;
			        	I18N i18n = new I18N(LocaleContextHolder.getLocale());
	        			if(actionType==IndexActionType.DELETE) {
	        				log.info(String.format("Indeks id:%s występuje w akcji o nazwie: %s. Nie można go usunąć.", indexId, action.getActionName()));
				        	request.setAttribute("message", i18n.getString("Nie_mozesz_usunac_tego_indeksu_gdyz_jest_on_wykorzystywany_w_akcji_{0}",action.getActionName()));
				        	
	        			}else if(actionType==IndexActionType.EDIT){
	        				log.info(String.format("Indeks id:%s występuje w akcji o nazwie: %s. Nie można go edytować.", indexId, action.getActionName()));
				        	request.setAttribute("message", i18n.getString("Nie_mozesz_edytowac_typu_tego_indeksu_gdyz_jest_on_wykorzystywany_w_akcji_{0}",action.getActionName()));
	        			}
			        	
			        	request.setAttribute("messageType", "error");
			        	// Stops at the first matching pair. The check after the inner loop then
			        	// ends the scan of further actions, so the message names the first action
			        	// found.
			        	break;
			        }
			    }
			}
			if(!can) {
				break;
			}
		}
		if(can) {
			// Only connections of kind link are requested. When any exist, the first connection's
			// link is loaded so its name can go into the message.
			List<LinkConnection> linkConnections = linkService.getLinkConnectionsForDocClassIndex(Long.valueOf(indexId), new String[] {"link"});
			if(linkConnections!=null && !linkConnections.isEmpty()) {
				LinkConnection linkConnection = linkConnections.get(0);
				Link link = linkService.getLink(linkConnection.getLink().getId());
				
	            //indeks wystepuje w polaczeniu, nie mozna go usunac
	        	can = false;
	        	if(actionType==IndexActionType.DELETE) {
	        		request.setAttribute("message", MessageHelper.getMessage("archive.docclass.index.usedinlinkconnection",link.getName()));
	        	}else if(actionType==IndexActionType.EDIT) {
	        		request.setAttribute("message", MessageHelper.getMessage("archive.docclass.index.usedinlinkconnectionCantEdit",link.getName()));
	        	}
	        	request.setAttribute("messageType", "error");
			}
		}
		
		if(can) {
			//sprawdzenie czy indeks jest uzyty jako podmiot w uprawnieniach do dokumentow (zakladka - kontrola dostepu do dokumentow)
			DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
			List<DocumentProtection> protections = dps.getDocumentProtection(Long.valueOf(docClassId));
			List<String> resourcesUsingIndex = getResourcesUsingIndex(protections, indexId);
			// The message lists the user ids of the matching protections, joined with commas.
			if(resourcesUsingIndex.size() > 0) {
				can = false;
				if(actionType == IndexActionType.DELETE) {
					request.setAttribute("message", MessageHelper.getMessage("documentclass.index.delete.protectionsUsageText", StringUtils.collectionToCommaDelimitedString(resourcesUsingIndex)));
				}else if(actionType == IndexActionType.EDIT){
					request.setAttribute("message", MessageHelper.getMessage("documentclass.index.edit.protectionsUsageText", StringUtils.collectionToCommaDelimitedString(resourcesUsingIndex)));
				}
				request.setAttribute("messageType", "error");
			}
		}		
		if(can) {
			//sprawdzenie czy indeks nie jest uzyty jako parent lub child w relacjach (przel powiazaniami dokumentów)	        	
			Object assciatedClassesIds = checkAssociatedIndex(indexId);
			if (assciatedClassesIds != null) {
				can = false;
				if(actionType == IndexActionType.DELETE) {
					request.setAttribute("message", MessageHelper.getMessage("documentclass.index.delete.associatedIndexesText", getAssociatedClassesMessagePart(assciatedClassesIds.toString())));
				}else if(actionType == IndexActionType.EDIT){
					request.setAttribute("message", MessageHelper.getMessage("documentclass.index.edit.associatedIndexesText", getAssociatedClassesMessagePart(assciatedClassesIds.toString())));
				}
				request.setAttribute("messageType", "error");
			}
		}
        
        return can;
	}
	
	/**
	 * Selects which message canBeDeleteOrEdit writes; the checks themselves are the same for both
	 * values.
	 */
	public enum IndexActionType {
		EDIT, DELETE
	}
	
	/**
	 * Scans all document class associations inside a Hibernate transaction. It finds the first
	 * association whose index pairs contain indexId as child or parent and returns that
	 * association's parent and child class ids joined by a semicolon, for example 4;9. It returns
	 * null when no association uses the index.
	 */
	private static Object checkAssociatedIndex(String indexId) {
		return TransactionWrapper.get().doInHibernateTransaction(new TransactionWrapper.HibernateCallable() {

			@Override
			public Object call(Session session) {
				String classIds = null;
				DocumentClassAssociationService documentClassAssociationService = SpringContext
						.getBean(DocumentClassAssociationService.class);

				Optional<String> result = documentClassAssociationService.getAll().stream()
						.filter(association -> association.getAssociatedIndexes().stream()
								.anyMatch(associatedIndexes -> associatedIndexes.getChildIndex().getId()
										.equals(Long.valueOf(indexId))
										|| associatedIndexes.getParentIndex().getId().equals(Long.valueOf(indexId))))
						.map(dca -> dca.getParentClass().getId() + ";" + dca.getChildClass().getId()).findFirst();

				if (result.isPresent()) {
					classIds = result.get();
				}

				return classIds;
			}
		});
	}
	
	/**
	 * Keeps protections whose condition either equals the column name built for indexId or yields
	 * indexId when parsed, and returns their user ids in list order. A null or empty condition
	 * never matches, and an empty result means no protection uses the index.
	 */
	private static List<String> getResourcesUsingIndex(List<DocumentProtection> protections, String indexId) {
		return protections.stream().filter(protection -> {
			if(StringUtils.isEmpty(protection.getCondition())) {
				return false;
			}else if(protection.getCondition().equals(AddDocClassProtectionAction.DocClassProtectionHelper.getIndexColumnName(indexId))) {
				return true;
			}else if(indexId.equals(AddDocClassProtectionAction.DocClassProtectionHelper.getIndexFromCondition(protection.getCondition()))) {
				return true;
			}
			return false;
		}).map(DocumentProtection::getUserId).collect(Collectors.toList());
	}
	
	
	/**
	 * For 4;9 it looks up the translated names of class 4 and class 9 and returns them as parent
	 * -> child.
	 */
	private static String getAssociatedClassesMessagePart(String assciatedClassesIds) {
		String[] associatedClassesIds = assciatedClassesIds.split(";");
		String parentClassName = documentClassService.getDocumentClassTranslation(Long.valueOf(associatedClassesIds[0]), TranslatedFieldType.NAME);
		String childClassName = documentClassService.getDocumentClassTranslation(Long.valueOf(associatedClassesIds[1]), TranslatedFieldType.NAME);
		return parentClassName+" -> "+childClassName;
	}

}
