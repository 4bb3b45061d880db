package com.valdador.pwfl.datasource;

import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.datasource.dao.DataSourceCategoryDao;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Categories of data source declarations. It implements no interface, so that its transactions are
 * given by a proxy of the class, which the controller injects.
 */
@Service
@Transactional
public class DataSourceCategoryService {

	private DataSourceCategoryDao dao;

	@Autowired
	public void setDao(DataSourceCategoryDao dao) {
		this.dao = dao;
	}

	/** All categories by name. */
	public List<DataSourceCategory> getAll(String... joins) {
		return dao.getAll(joins).stream()
				.sorted(Comparator.comparing(DataSourceCategory::getName, String.CASE_INSENSITIVE_ORDER))
				.collect(Collectors.toList());
	}

	/** The category of the name (trimmed), created when there is none. */
	public DataSourceCategory getOrCreate(String name) {
		String trimmed = name == null ? "" : name.trim();
		if (trimmed.isEmpty()) {
			throw new IllegalArgumentException("A data source category needs a name.");
		}
		DataSourceCategory category = dao.getByField("name", trimmed);
		if (category == null) {
			category = new DataSourceCategory(trimmed);
			dao.save(category);
		}
		return category;
	}
}
