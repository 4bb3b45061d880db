package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

/**
 * Finding entities of one type by id, by a property or all of them; "joins" name the associations loaded with them.
 */
public interface BaseFinder<T, ID extends Serializable> {

	T get(ID id, String... joins);

	List<T> getAll(String... joins);

	List<T> findByProperty(String property, Object value, int start, int limit, String... joins);
}
