package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

import java.util.List;

/**
 * Data source declarations and their evaluated (cached) instances.
 */
public interface DataSourceService {

	/** The evaluated instance of a declaration, or null when it cannot be evaluated. */
	DataSourceInstance getDataSource(String declarationId);

	void addDeclaration(DataSourceDeclaration declaration);

	void updateDeclaration(DataSourceDeclaration declaration);

	void removeDeclaration(DataSourceDeclaration declaration);

	DataSourceDeclaration getDeclaration(String declarationId);

	List<DataSourceDeclaration> getDeclarations();

	List<DataSourceDeclaration> getDeclarations(String type);

	CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination);

	/** Drops the cached instances of all declarations of a type. */
	void invalidateDatasource(String dataSourceType);
}
