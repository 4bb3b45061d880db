/*
 * Exposes GET endpoints under "rights" that answer whether the logged-in user holds a right on a
 * given document class, plus one endpoint that lists the document classes, links and processes a
 * user or group has rights on. Each boolean check builds a dotted right path with RightTreeBuilder
 * and passes it, with the session user name, to Authorization.checkRight. Any result other than
 * NONE counts as granted. The partial listing runs inside a Hibernate transaction. It reads right
 * hierarchies under fixed prefixes through RightsManager, then turns the ids inside the level
 * strings into names using the document class, link and process services.
 */
package com.valdador.pwfl.web.controller;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "rights")
public class RightsController {

	@Autowired
	DocumentClassService documentClassService;
	
	@Autowired 
	LinkService linkService;

	@Autowired
	ProcessService ps;
	
	/**
	 * Used both to open the transaction in checkPartialRights and to fetch the session bound to
	 * that transaction.
	 */
	@Autowired 
	HibernateTransactionManager htm;

	
	/**
	 * Checks the release/archive node of one document class; the path is system, archive,
	 * docClasses, the id, release, archive.
	 */
	@ResponseBody
    @RequestMapping(value = "documentclass/{documentClassId}/release/archive", method = RequestMethod.GET)
	public Boolean hasDocumentClass(@PathVariable Long documentClassId) throws SQLException {		
		try {			
			String userName = SessionUtils.getLoggedUserName();
			
			String rightLevel = RightTreeBuilder
					.builder()
					.system()
					.archive()
					.docClasses()
					.custom(documentClassId)
					.release()
					.archive()
					.build();
			
			int rights = Authorization.checkRight(
					rightLevel,
					userName,
					false, 
					false
			);
		            
			// Any level returned by checkRight other than NONE yields true, so the endpoint does
			// not tell levels apart.
			return rights != Authorization.NONE;
		} catch (Throwable ex) {
			// Rethrows the same throwable, so exceptions reach Spring unchanged.
			throw ex;
		}
	}
	
	
	/**
	 * Same check as hasDocumentClass, but against the modify node of the document class.
	 */
	@ResponseBody
	@RequestMapping(value = "documentclass/{documentClassId}/modify", method = RequestMethod.GET)
	public Boolean hasDocumentClassModifyRights(@PathVariable Long documentClassId) throws SQLException {
		try {
			String userName = SessionUtils.getLoggedUserName();

			String rightLevel = RightTreeBuilder
					.builder()
					.system()
					.archive()
					.docClasses()
					.custom(documentClassId)
					.modify()
					.build();

			int rights = Authorization.checkRight(
					rightLevel,
					userName,
					false,
					false
			);

			return rights != Authorization.NONE;
		} catch (Throwable ex) {
			throw ex;
		}
	}

	
	/**
	 * Same check, but against the delete node of the document class.
	 */
	@ResponseBody
	@RequestMapping(value = "documentclass/{documentClassId}/delete", method = RequestMethod.GET)
	public Boolean hasDocumentClassDeleteRights(@PathVariable Long documentClassId) throws SQLException {
		try {
			String userName = SessionUtils.getLoggedUserName();

			String rightLevel = RightTreeBuilder
					.builder()
					.system()
					.archive()
					.docClasses()
					.custom(documentClassId)
					.delete()
					.build();

			int rights = Authorization.checkRight(
					rightLevel,
					userName,
					false,
					false
			);

			return rights != Authorization.NONE;
		} catch (Throwable ex) {
			throw ex;
		}
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET, value = "partial")
	public List<PartialRightDto> checkPartialRights(@RequestParam final String resourceName, @RequestParam final Boolean isGroup) {
		// A new template is built on every request; the lambda runs inside a transaction it opens,
		// and that transaction is what makes getCurrentSession below usable.
		TransactionTemplate tt = new TransactionTemplate(htm);
		
		return tt.execute(status -> {
    		Session session = htm.getSessionFactory().getCurrentSession();
    		
    		List<Right> dcRights = RightsManager.getRightHierarchy(session, resourceName, isGroup.booleanValue(), "system.archive.docclasses.");
    		List<Right> linksRights = RightsManager.getRightHierarchy(session, resourceName, isGroup.booleanValue(), "system.archive.links.");
    		// Process rights from the create, view, delete and stats prefixes go into one list, so
    		// one process id can appear several times; getProcessesName collapses these repeats.
    		List<Right> processesRights = new ArrayList<Right>();
    		
    		processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup.booleanValue(), "system.workflow.processes.create."));
    		processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup.booleanValue(), "system.workflow.processes.view."));
    		processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup.booleanValue(), "system.workflow.processes.delete."));
    		processesRights.addAll(RightsManager.getRightHierarchy(session, resourceName, isGroup.booleanValue(), "system.workflow.processes.stats."));
    		
    		// A section is added only when its rights list is non-empty. The result therefore
    		// holds zero to three entries, always in the order docclasses, links, processes.
    		List<PartialRightDto> partialRights = new ArrayList<PartialRightDto>();
    		
    		if (CollectionUtils.isNotEmpty(dcRights)) {
	    		PartialRightDto partialRight = new PartialRightDto();
	    		partialRight.setSection("docclasses");
	    		partialRight.setDetails(getDocumentClassesName(dcRights));
	    		partialRights.add(partialRight);
    		}
    		
    		if (CollectionUtils.isNotEmpty(linksRights)) {
	    		PartialRightDto partialRight = new PartialRightDto();
	    		partialRight.setSection("links");
	    		partialRight.setDetails(getLinksName(linksRights));
	    		partialRights.add(partialRight);
    		}
    		
    		if (CollectionUtils.isNotEmpty(processesRights)) {
	    		PartialRightDto partialRight = new PartialRightDto();
	    		partialRight.setSection("processes");
	    		partialRight.setDetails(getProcessesName(processesRights));
	    		partialRights.add(partialRight);
    		}
    		
    		return partialRights;
		});
	}
	
	/**
	 * Keeps only levels with exactly four dot-separated parts and reads the fourth as a numeric
	 * id. For example, "system.archive.docclasses.42" gives id 42, while deeper levels such as
	 * ".42.modify" are skipped. A non-numeric fourth part makes Long.valueOf throw
	 * NumberFormatException. Ids with no stored class are left out, and repeated ids are not
	 * merged here.
	 */
	private List<String> getDocumentClassesName(final List<Right> docClassesRights) {
        List<String> dcNames = new ArrayList<String>();
        
        for (Right right: docClassesRights) {
            String level = right.getLevel();
            String[] parts = level.split("\\.");
            if (parts.length == 4) {
            	DocumentClass documentClass = documentClassService.get(Long.valueOf(parts[3]));
                if (documentClass != null) {
                	dcNames.add(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME));
                }
            }
        }
        
        return dcNames;
    }
	
	/**
	 * Same four-part parsing as getDocumentClassesName. For example, "system.archive.links.7"
	 * resolves link 7 to its translated name.
	 */
	private List<String> getLinksName(final List<Right> linksRights) {
        List<String> linkNames = new ArrayList<String>();
        
        for (Right right: linksRights) {
            String level = right.getLevel();
            String[] parts = level.split("\\.");
            if (parts.length == 4) {
            	Link link = linkService.get(Long.valueOf(parts[3]));
                if (link != null) {
                	linkNames.add(linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME));
                }
            }
        }
        
        return linkNames;
    }
	
	/**
	 * Keeps levels with exactly five parts and takes the fifth as the process definition id. For
	 * example, "system.workflow.processes.view.abc" gives "abc". Names are keyed by id, so each
	 * process is looked up once even when it shows up under several prefixes. The labels come from
	 * the XPDL bundle for the request locale, and the HashMap leaves the output order undefined.
	 */
	private List<String> getProcessesName(final List<Right> processesRights) {
        I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        Map<String, String> processes = new HashMap<String, String>();
        
        for (Right right: processesRights) {
            String level = right.getLevel();
            String[] parts = level.split("\\.");
            if (parts.length == 5) {
                final String processDefId = parts[4];
                
                if (!processes.containsKey(processDefId)) {
	            	ProcessDefinition pd = ps.getProcessDefinition(processDefId);
	            	processes.put(
            			processDefId, 
            			xpdl.getString(XpdlKey.forPackage(pd.getPackageId()).forProcess(processDefId).getKey())
    				);
                }
            }
        }
        
        return new ArrayList<String>(processes.values());
    }
	
	/**
	 * Holds one section name and the display names found for it; the getters supply the JSON
	 * fields of the response.
	 */
	class PartialRightDto {
		private String section;
		private List<String> details;
		
		public String getSection() {
			return section;
		}
		
		public List<String> getDetails() {
			return details;
		}
		
		public void setSection(final String section) {
			this.section = section;
		}
		
		public void setDetails(final List<String> details) {
			this.details = details;
		}
		
	}
}
