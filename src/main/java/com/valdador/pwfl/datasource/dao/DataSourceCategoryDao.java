package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.EditableDao;

/** Storage of data source categories. */
public interface DataSourceCategoryDao extends EditableDao<DataSourceCategory, Long> {
}
