package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.EditableDao;

/** Storage of data source declarations. */
public interface DataSourceDeclarationDao extends EditableDao<DataSourceDeclaration, String> {
}
