/*
 * Lists the associations in which a document class is the parent. execute parses the docclassId
 * parameter and calls getAllAssociations, which loads those associations and maps each one inside
 * a single Hibernate transaction. Each association becomes a DocumentClassesAssociationTable row
 * containing the translated child class name, the comma-joined translated names of the displayed
 * child indexes, and an HTML table that pairs parent and child indexes. The class name, id and
 * rows go into request attributes. The "internal" parameter chooses between the table-only forward
 * and the full page.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.archive.AssociatedIndexes;
import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.archive.DocumentClassesAssociationTable;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


public class AssociatedClassesAction extends Action {
	private static final Logger log = LoggerFactory.getLogger(AssociatedClassesAction.class);

	/**
	 * Supplies the translated class and index names used by every mapping helper.
	 */
	private DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		log.info("************************************AssociatedClassesAction**************************");

		I18NCustom customi18n = new I18NCustom(request);
		String docclassId = request.getParameter("docclassId");
		// A missing or non-numeric parameter throws NumberFormatException, which is not caught in
		// this action.
		Long docClassId = Long.valueOf(docclassId);

		List<DocumentClassesAssociationTable> alAssociations = getAllAssociations(docClassId, customi18n);

		// The header uses the class's stored name, while the rows use translations.
		DocumentClass dc=ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
		request.setAttribute("docClassName", dc.getName());
		request.setAttribute("docclassId", docclassId);
		request.setAttribute("alAssociations", alAssociations);
		// True only when the parameter is "true" in any case; absent or any other value selects
		// the full page.
		boolean internal = Boolean.valueOf(request.getParameter("internal"));
		if(internal)
		{
			return mapping.findForward("showAssociatedClassesTable");
		}
		else
		{
			return mapping.findForward("showAssociatedClasses");
		}
	}
	
	/**
	 * Finds every association whose parent class has the given id. The 0 to Integer.MAX_VALUE
	 * range returns all matches without paging, and "indexes" is passed through to the finder.
	 */
	private List<DocumentClassAssociation> getDocumentClassAssociations(Long docClassId) {
        DocumentClassAssociationService documentClassAssociationService = SpringContext.getBean(DocumentClassAssociationService.class);
        return documentClassAssociationService.findByProperty("parentClass.id", docClassId, 0, Integer.MAX_VALUE, new String[]{"indexes"});
	}
	
	/**
	 * Builds one display row. Both class names are translated through the NAME field. The
	 * displayed child indexes are resolved through the index finder and translated, and the parent
	 * and child names also head the paired index table.
	 */
	private DocumentClassesAssociationTable mapDocumentClassAssociationToTable(DocumentClassAssociation docClassAssociation, I18NCustom customi18n) {
		String childClassName = documentClassService.getDocumentClassTranslation(docClassAssociation.getChildClass()
				.getId(), TranslatedFieldType.NAME);
		String parentClassName = documentClassService.getDocumentClassTranslation(docClassAssociation.getParentClass()
				.getId(), TranslatedFieldType.NAME);

		DocumentClassIndexFinder documentClassIndexFinder = FinderFactory.getDocumentClassIndexFinder();
		DocumentClassesAssociationTable documentClassesAssociationTable = new DocumentClassesAssociationTable();
		documentClassesAssociationTable.setId(docClassAssociation.getId().toString());
		documentClassesAssociationTable.setChildClassName(childClassName);
		documentClassesAssociationTable.setSeparator(docClassAssociation.getSeparator());

		List<String> displayedIndexes = docClassAssociation.getDisplayedChildIndexes()
				.stream().map(displayedIndex -> {

			// The index is looked up through the finder by the displayed entry's index id, and
			// that result's id is what gets translated.
			Long indexId = documentClassIndexFinder.get(displayedIndex.getIndex().getId()).getId();
			return documentClassService.getDocumentClassIndexTranslation(indexId, TranslatedFieldType.NAME);
		}).collect(Collectors.toList());

		// Joined without spaces, for example two indexes give "Date,Number"; no displayed indexes
		// give an empty string.
		documentClassesAssociationTable.setDisplayedIndexes(String.join(",", displayedIndexes));

		documentClassesAssociationTable.setAssociatedIndexesTable(generateAssociatedIndexesTableProperty(
				docClassAssociation.getAssociatedIndexes(), parentClassName, childClassName, customi18n));
		return documentClassesAssociationTable;
	}
	
	/**
	 * Produces an HTML table with a header row of parent and child class names, then one row per
	 * AssociatedIndexes entry with the translated parent index name on the left and the child
	 * index name on the right. An empty list yields a table that has only the header row.
	 */
	private String generateAssociatedIndexesTableProperty(List<AssociatedIndexes> associatedIndexes, String parentClassName, String childClassName, I18NCustom customi18n) {
		StringBuilder builder = new StringBuilder();
		builder.append("<table id=\"displaytag_small2\" style=\"width:100%;\">");
		builder.append("<tr><td id=\"displaytag_small2\" style=\"width:50%;\"><b>");
		builder.append(parentClassName);
		builder.append("</b></td><td id=\"displaytag_small2\" style=\"width:50%;\"><b>");
		builder.append(childClassName);
		builder.append("</b></td></tr>");
		associatedIndexes.forEach( (association) -> {
			builder.append("<tr><td id=\"displaytag_small2\">");
			builder.append(documentClassService.getDocumentClassIndexTranslation(
					association.getParentIndex().getId(), TranslatedFieldType.NAME));
			builder.append("</td><td id=\"displaytag_small2\">");
			builder.append(documentClassService.getDocumentClassIndexTranslation(
					association.getChildIndex().getId(), TranslatedFieldType.NAME));
			builder.append("</td></tr>");
		});
		builder.append("</table>");
		return builder.toString();
	}
	
	/**
	 * The query and the mapping of every association run in the same doInHibernateTransaction
	 * callback, so all lookups made while building the rows happen within that one transaction.
	 * The callback's result is returned as the list.
	 */
	public List<DocumentClassesAssociationTable> getAllAssociations(long docClassId, I18NCustom customi18n) {
		return TransactionWrapper.get().doInHibernateTransaction((org.hibernate.Session session) -> {

			List<DocumentClassAssociation> docClassAssociations = getDocumentClassAssociations(docClassId);
			return docClassAssociations.stream()
					.map((docClassAssociation) -> mapDocumentClassAssociationToTable(docClassAssociation, customi18n))
					.collect(Collectors.toList());
		});
	}
}
