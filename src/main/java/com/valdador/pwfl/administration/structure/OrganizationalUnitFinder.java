package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

public interface OrganizationalUnitFinder {

	List<OrganizationalUnit> findByCriteria(DetachedCriteria criteria);

	// Null start or limit means from the first row or without limit
	CountedResult<OrganizationalUnit> getCountedResult(DetachedCriteria criteria, Sorter sorter, Integer start, Integer limit);

	// Units in which the user holds a position
	List<OrganizationalUnit> findByUserName(String userName, String... joins);

	// Units of the user's positions together with all units below them
	List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userName);

	List<OrganizationalUnit> findByName(String name);
}
