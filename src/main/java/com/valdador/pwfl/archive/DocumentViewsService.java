/*
 * Reads and writes document views through the Hibernate session of the current Spring transaction.
 * The single-view methods work by id, and the list queries filter by process definition or user
 * and order by id.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Document views of processes (DocumentViewsTable).
 */
@Service
@Transactional
public class DocumentViewsService {

	@Autowired
	private SessionFactory sessionFactory;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	public long addDocumentView(DocumentViewsTable view) {
		// Save returns the generated id, which is unboxed here.
		return (Long) getSession().save(view);
	}

	public void changeDocumentView(DocumentViewsTable view) {
		// Merge updates the stored view of the same id or inserts it; the passed object itself
		// stays unmanaged.
		getSession().merge(view);
	}

	public DocumentViewsTable get(Long id) {
		// A null id returns null without querying.
		return id == null ? null : getSession().get(DocumentViewsTable.class, id);
	}

	public void deleteDocumentViewById(Long id) {
		// An unknown id is a no-op.
		DocumentViewsTable view = get(id);
		if (view != null) {
			getSession().delete(view);
		}
	}

	/** Deletes the view only when it belongs to the process. */
	public void deleteDocumentViewById(Long id, String procDefId) {
		// A view of another process matches nothing, so nothing is deleted and no error is raised;
		// the affected count is not used.
		getSession().createQuery("delete from DocumentViewsTable where id = :id and proc_def_id = :procDefId")
				.setParameter("id", id)
				.setParameter("procDefId", procDefId)
				.executeUpdate();
	}

	public List<DocumentViewsTable> getDocumentViewsByProcessDefId(String procDefId) {
		// Ordered by id so the list comes back in a stable order.
		return getSession().createQuery("from DocumentViewsTable where proc_def_id = :procDefId order by id", DocumentViewsTable.class)
				.setParameter("procDefId", procDefId)
				.list();
	}

	public List<DocumentViewsTable> getDocumentViewsByUsername(String userName) {
		return getSession().createQuery("from DocumentViewsTable where user_id = :userName order by id", DocumentViewsTable.class)
				.setParameter("userName", userName)
				.list();
	}

	/** The views equal to the example in each of its non-null fields. */
	@SuppressWarnings({"unchecked", "deprecation"})
	public List<DocumentViewsTable> getDocumentViewsByExample(DocumentViewsTable example) {
		// Example matching skips the example's null properties, so an example with only one
		// property set filters by that property alone.
		return getSession().createCriteria(DocumentViewsTable.class)
				.add(org.hibernate.criterion.Example.create(example))
				.addOrder(org.hibernate.criterion.Order.asc("id"))
				.list();
	}
}
