package com.valdador.pwfl.administration.configuration;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lists stored system parameters. The String arguments name associations to load with the result
 * (for example "systemParameters" of a category), since the result is used after the transaction.
 */
@Service
@Transactional(readOnly = true)
public class SystemParameterFinder {

	@Autowired
	private SessionFactory sessionFactory;

	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Category> getAllCategories(String... fetchedAssociations) {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Category.class);
		fetch(criteria, fetchedAssociations);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria.list();
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<SystemParameter> findByCategory(String categoryKey) {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(SystemParameter.class);
		criteria.createAlias("category", "category");
		criteria.add(Restrictions.eq("category.key", categoryKey));
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria.list();
	}

	/**
	 * Parameters that may be shown to every user (forms get them as JSON): not hidden and not
	 * passwords.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<SystemParameter> getPublicSystemParameters(String... fetchedAssociations) {
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(SystemParameter.class);
		fetch(criteria, fetchedAssociations);
		criteria.add(Restrictions.eq("hidden", false));
		criteria.add(Restrictions.ne("parameterType", ParameterType.PASSWORD));
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria.list();
	}

	private static void fetch(Criteria criteria, String... associations) {
		for (String association : associations) {
			criteria.setFetchMode(association, FetchMode.JOIN);
		}
	}
}
