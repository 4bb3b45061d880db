/*
 * Stores and removes rights conditions and per-resource settings through the Hibernate session of
 * the current Spring transaction. The read queries fetch the document class together with each
 * condition, so the lazy class reference is already loaded in the returned entities. The delete
 * methods keep both tables in step: they remove the settings with a bulk HQL delete, then load the
 * matching conditions and delete them one by one.
 */
package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentProtectionServiceImpl implements DocumentProtectionService {

	@Autowired
	private SessionFactory sessionFactory;

	private Session getSession() {
		// getCurrentSession needs a transaction bound to the thread, which the class-level
		// @Transactional opens for each public method.
		return sessionFactory.getCurrentSession();
	}

	@Override
	public List<DocumentProtection> getDocumentProtection(Long docClassId) {
		// Rows with no user name are left out, and ordering by id keeps the list stable between
		// calls.
		return getSession().createQuery("from DocumentProtection p left join fetch p.documentClass"
				+ " where p.documentClass.id = :docClassId and p.userId is not null order by p.id", DocumentProtection.class)
				.setParameter("docClassId", docClassId).list();
	}

	@Override
	public List<DocumentProtection> getDocumentProtectionForResource(String resourceName, Boolean isGroup, Long docClassId) {
		return getSession().createQuery("from DocumentProtection p left join fetch p.documentClass"
				+ " where p.documentClass.id = :docClassId and p.userId = :resource and p.isGroup = :isGroup order by p.id",
				DocumentProtection.class)
				.setParameter("docClassId", docClassId)
				.setParameter("resource", resourceName)
				.setParameter("isGroup", Boolean.TRUE.equals(isGroup))
				.list();
	}

	@Override
	public List<DocumentProtection> getDocumentProtectionForUser(String userName, boolean isGroup, Long docClassId) {
		// Identical to the resource lookup; the user name is used as the resource name.
		return getDocumentProtectionForResource(userName, isGroup, docClassId);
	}

	@Override
	public Long createDocumentProtection(DocumentProtection protection) {
		if (protection.getDocumentClass() != null && protection.getDocumentClass().getId() != null) {
			// Swaps the passed class for the session's reference to the same id, so the condition
			// is linked by id whatever state the passed object is in.
			protection.setDocumentClass(getSession().load(DocumentClass.class, protection.getDocumentClass().getId()));
		}
		// With IDENTITY generation, save inserts at once and returns the generated id.
		return (Long) getSession().save(protection);
	}

	@Override
	public void deleteDocumentProtection(Long protectionId) {
		// An unknown id is a no-op.
		DocumentProtection protection = getSession().get(DocumentProtection.class, protectionId);
		if (protection != null) {
			getSession().delete(protection);
		}
	}

	@Override
	public DocumentClassProtection getDocumentClassProtection(DocumentClassProtectionPk pk) {
		return getSession().get(DocumentClassProtection.class, pk);
	}

	@Override
	public void createDocumentClassProtection(DocumentClassProtection protection) {
		// Merge updates the stored settings with the same key or inserts new ones; the passed
		// object itself stays unmanaged.
		getSession().merge(protection);
	}

	@Override
	public void deleteDocumentClassProtection(DocumentClassProtectionPk pk) {
		deleteDocumentClassProtection(pk.getResourceId(), pk.isGroup(), pk.getDocClassId());
	}

	@Override
	public void deleteDocumentClassProtection(String resourceName, boolean isGroup, Long docClassId) {
		// The bulk delete runs directly in the database without loading the settings entities.
		getSession().createQuery("delete from DocumentClassProtection p where p.pk.docClassId = :docClassId"
				+ " and p.pk.resourceId = :resource and p.pk.group = :isGroup")
				.setParameter("docClassId", docClassId)
				.setParameter("resource", resourceName)
				.setParameter("isGroup", isGroup)
				.executeUpdate();
		// The conditions are loaded and deleted individually with the same resource, flag and
		// class filter.
		for (DocumentProtection protection : getDocumentProtectionForResource(resourceName, isGroup, docClassId)) {
			getSession().delete(protection);
		}
	}

	@Override
	public void deleteByResource(String resourceName, boolean isGroup) {
		// Same two steps as the per-class delete, but with no class filter, so every class of the
		// resource is cleared.
		getSession().createQuery("delete from DocumentClassProtection p where p.pk.resourceId = :resource and p.pk.group = :isGroup")
				.setParameter("resource", resourceName)
				.setParameter("isGroup", isGroup)
				.executeUpdate();
		List<DocumentProtection> protections = getSession().createQuery(
				"from DocumentProtection p where p.userId = :resource and p.isGroup = :isGroup", DocumentProtection.class)
				.setParameter("resource", resourceName)
				.setParameter("isGroup", isGroup)
				.list();
		for (DocumentProtection protection : protections) {
			getSession().delete(protection);
		}
	}
}
