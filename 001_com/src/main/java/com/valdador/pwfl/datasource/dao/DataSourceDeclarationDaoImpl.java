package com.valdador.pwfl.datasource.dao;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DataSourceDeclarationDaoImpl implements DataSourceDeclarationDao {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public String save(DataSourceDeclaration declaration) {
		return (String) sessionFactory.getCurrentSession().save(declaration);
	}

	@Override
	public DataSourceDeclaration merge(DataSourceDeclaration declaration) {
		return (DataSourceDeclaration) sessionFactory.getCurrentSession().merge(declaration);
	}

	@Override
	public void delete(DataSourceDeclaration declaration) {
		sessionFactory.getCurrentSession().delete(declaration);
	}

	@Override
	public DataSourceDeclaration get(String id) {
		return sessionFactory.getCurrentSession().get(DataSourceDeclaration.class, id);
	}

	@Override
	public List<DataSourceDeclaration> getAll() {
		return sessionFactory.getCurrentSession()
				.createQuery("from DataSourceDeclaration", DataSourceDeclaration.class).list();
	}
}
