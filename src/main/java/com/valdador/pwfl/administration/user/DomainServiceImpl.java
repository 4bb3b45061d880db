/*
 * Reads LDAP domain settings through Hibernate in read-only transactions. There are three lookups:
 * by id, by unique name, and the full list ordered by name.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("domainService")
@Transactional(readOnly = true)
public class DomainServiceImpl implements DomainService {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public Domain getDomain(Long id) {
		// A null id returns null without touching the session.
		return id == null ? null : sessionFactory.getCurrentSession().get(Domain.class, id);
	}

	@Override
	public Domain getByName(String domainName) {
		// setMaxResults(1) keeps uniqueResult to at most one row. The method returns null when no
		// domain has that name.
		return (Domain) sessionFactory.getCurrentSession().createCriteria(Domain.class)
				.add(Restrictions.eq("domainName", domainName))
				.setMaxResults(1)
				.uniqueResult();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<Domain> getDomainList() {
		// Domains are sorted by name in ascending order.
		return sessionFactory.getCurrentSession().createCriteria(Domain.class).addOrder(Order.asc("domainName")).list();
	}
}
