package com.valdador.pwfl.datasource.dao;

import java.util.List;

/** Storage of data source declarations. */
public interface DataSourceDeclarationDao {

	String save(DataSourceDeclaration declaration);

	DataSourceDeclaration merge(DataSourceDeclaration declaration);

	void delete(DataSourceDeclaration declaration);

	DataSourceDeclaration get(String id);

	List<DataSourceDeclaration> getAll();
}
