/*
 * Reads, pages, adds, updates and deletes document templates of process definitions through the
 * current Hibernate session. Both add and update go through validate before they write anything.
 * Update and delete first load the stored template by id and work on that managed copy rather than
 * the object passed in.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentTemplateServiceImpl implements DocumentTemplateService {

	/**
	 * sortBy is joined into the HQL text, so only these property names reach it; any other value,
	 * null included, sorts by templateName.
	 */
	private static final List<String> SORTABLE = Arrays.asList("id", "templateName", "templatePath", "processId");

	@Autowired
	private SessionFactory sessionFactory;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	public DocumentTemplateTable get(Long id) {
		// A null id returns null without calling Session.get.
		return id == null ? null : getSession().get(DocumentTemplateTable.class, id);
	}

	@Override
	public List<DocumentTemplateTable> getDocumentTemplatesForProcess(String processId, Integer start, Integer limit, String sortBy,
			SortDirection sortDirection) {
		String order = SORTABLE.contains(sortBy) ? sortBy : "templateName";
		// Any direction other than DESC, null included, sorts ascending.
		String direction = sortDirection == SortDirection.DESC ? "desc" : "asc";
		org.hibernate.query.Query<DocumentTemplateTable> query = getSession().createQuery("from DocumentTemplateTable t"
				+ " where t.processId = :processId order by t." + order + " " + direction + ", t.id", DocumentTemplateTable.class)
				.setParameter("processId", processId);
		// A null or non-positive start means no offset, and a null or non-positive limit means no
		// cap; start 0 with limit 0 returns every template of the process.
		if (start != null && start > 0) {
			query.setFirstResult(start);
		}
		if (limit != null && limit > 0) {
			query.setMaxResults(limit);
		}
		return query.list();
	}

	@Override
	public long getDocumentTemplatesCountForProcess(String processId) {
		// A count query always returns one row, so the Long result can be unboxed.
		return getSession().createQuery("select count(t) from DocumentTemplateTable t where t.processId = :processId", Long.class)
				.setParameter("processId", processId).uniqueResult();
	}

	@Override
	public DocumentTemplateTable getByNameAndProcess(String templateName, String processId) {
		// If names repeat, the lowest id is taken and uniqueResult doesn't throw; no match gives
		// null.
		return getSession().createQuery("from DocumentTemplateTable t where t.templateName = :name and t.processId = :processId"
				+ " order by t.id", DocumentTemplateTable.class)
				.setParameter("name", templateName)
				.setParameter("processId", processId)
				.setMaxResults(1)
				.uniqueResult();
	}

	@Override
	public Long addDocumentTemplate(DocumentTemplateTable template) {
		// A new template is checked against its own process id.
		validate(template, template.getProcessId());
		return (Long) getSession().save(template);
	}

	@Override
	public void updateDocumentTemplate(DocumentTemplateTable template) {
		DocumentTemplateTable stored = get(template.getId());
		if (stored == null) {
			throw new ServiceException(MessageHelper.getMessage("Szablon_nie_istnieje"));
		}
		// The name is checked against the stored process id, so a process id in the passed
		// template is ignored and never changed.
		validate(template, stored.getProcessId());
		// The stored entity is managed, so these changes are written when the session flushes; no
		// save call is needed.
		stored.setTemplateName(template.getTemplateName());
		stored.setTemplatePath(template.getTemplatePath());
	}

	// Name and path are required and the name is unique within the process definition.
	private void validate(DocumentTemplateTable template, String processId) {
		if (StringUtils.isBlank(template.getTemplateName()) || StringUtils.isBlank(template.getTemplatePath())) {
			// Missing name or path throws IllegalArgumentException, while a clash throws
			// ServiceException.
			throw new IllegalArgumentException("Nazwa i ścieżka szablonu są wymagane");
		}
		DocumentTemplateTable other = getByNameAndProcess(template.getTemplateName(), processId);
		// A match with the same id is the template itself, so keeping its own name passes; a new
		// template has a null id, so any match counts as a clash.
		if (other != null && !other.getId().equals(template.getId())) {
			throw new ServiceException(MessageHelper.getMessage("Szablon_o_podanej_nazwie_już_istnieje"));
		}
	}

	@Override
	public void delete(DocumentTemplateTable template) {
		// A null template or an unknown id throws; otherwise the stored copy is the one deleted.
		DocumentTemplateTable stored = template == null ? null : get(template.getId());
		if (stored == null) {
			throw new ServiceException(MessageHelper.getMessage("Szablon_nie_istnieje"));
		}
		getSession().delete(stored);
	}
}
