/*
 * Hibernate storage of data source categories keyed by a Long id; all behaviour is inherited.
 */
package com.valdador.pwfl.datasource.dao;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class DataSourceCategoryDaoImpl extends HibernateEditableDao<DataSourceCategory, Long> implements DataSourceCategoryDao {
}
