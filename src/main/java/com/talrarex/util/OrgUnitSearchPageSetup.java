/*
 * Reads the organizational-unit search form from the session and turns its fields into a Hibernate
 * DetachedCriteria over OrganizationalUnit. It runs that criteria through the finder, ordered by
 * symbol, and converts the rows to OrgUnitInfo. The list is stored on the request together with
 * the user's page size and an audit flag. Each call builds its own criteria and result, so no
 * state is kept between calls.
 */
package com.talrarex.util;

import com.talrarex.struts.form.SearchOrgUnitForm;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

public class OrgUnitSearchPageSetup {

	
	/**
	 * Wyszukuje jednostki organizacyjne wg kryteriów z formularza w sesji
	 * @param request
	 */
	public void setupSearchPages(HttpServletRequest request)
	{		
		
		HttpSession session  = request.getSession( false );		
		// When no form is stored in the session, all six criteria strings stay null and are still
		// passed to buildCriteria.
		SearchOrgUnitForm searchOrgUnitForm = ( SearchOrgUnitForm )session.getAttribute( "searchOrgUnitForm" );
		String ouName = null;
		String ouSymbol = null;
		String higherOuName = null;
		String directorPositionName = null;
		String higherOuSymbol = null;
		String directorPositionSymbol = null;
		OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
		CountedResult<OrganizationalUnit> result = null;
		
		if ( searchOrgUnitForm != null ) 			
		{
			ouName = searchOrgUnitForm.getSearchOrgUnitName();
			ouSymbol = searchOrgUnitForm.getSearchOrgUnitSymbol();
			higherOuName = searchOrgUnitForm.getSearchOrgUnitHigherOrgUnit();
			// The two symbol fields are turned into like patterns here and later go straight to
			// addLike, so they never get the exact-match or conjunction handling that the name
			// fields get in addRestriction.
			higherOuSymbol = DBUtils.searchCriteriaForLike(searchOrgUnitForm.getSearchOrgUnitHigherOrgUnitSymbol());
			directorPositionName = searchOrgUnitForm.getSearchOrgUnitDirectorPosition();
			directorPositionSymbol = DBUtils.searchCriteriaForLike(searchOrgUnitForm.getSearchOrgUnitDirectorPositionSymbol());
		}

		DetachedCriteria dc = buildCriteria(ouName, ouSymbol, higherOuName, directorPositionName, higherOuSymbol, directorPositionSymbol);
		
		result = ous.getCountedResult(dc, new Sorter("symbol"), null, null);		
		List<OrgUnitInfo> alOrgUnitInfo = OrgUnitInfo.convertFromOUs( result.getData(), true );					
		
		String userName = ( String )session.getAttribute( "username" );
		// The page size is looked up by the session's user name and is only handed to the view, as
		// a string; it does not limit the query above.
		int iPageSize = ServiceFactory.getUserSettingsService().getUserPageSize( userName );
		
		request.setAttribute( "orgUnitsInfo", alOrgUnitInfo);
		request.setAttribute( "iPageSize", String.valueOf( iPageSize ) );
		
		// The flag is set only once the query and conversion have finished, so an exception in any
		// earlier step leaves it unset.
		request.setAttribute( "auditSuccess", true );

	}

	/**
	 * Picks one of three conditions: a non-blank exact query becomes an equality on the extracted
	 * value; a conjunction search becomes an AND of case-insensitive likes; anything else becomes
	 * a single case-insensitive like through addLike, which drops blank patterns.
	 */
	private void addRestriction(String property, String value, DetachedCriteria dc) {

		if ( StringUtils.isNotBlank( value ) && DBUtils.isExactQuery( value ) ) {
			dc.add( Restrictions.eq( property, DBUtils.getExactQueryValue( value ) ) );
          } else if ( DBUtils.isConjunctionSearch( value ) ) {
              dc.add( conjunctionSearchCriteria( value, property ) );
          } else {
			addLike( property, DBUtils.searchCriteriaForLike( value ), dc );
		}
	}
	
	/**
	 * Every term from the split value must match the same property, and each term is compared
	 * case-insensitively.
	 */
	private Conjunction conjunctionSearchCriteria( String value, String propertyName ) {
		Conjunction conjunction = Restrictions.conjunction();
		List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike( DBUtils.conjunctionValuesForLike( value ) );
		
		searchValues.forEach( searchValue -> {
			conjunction.add( Restrictions.ilike( propertyName, searchValue ) );
		} );
		
		return conjunction;
	}
	
	/**
	 * The dotted property paths used here refer to the aliases created below under the same names.
	 * The left outer joins keep units that have no higher unit or no director position, unless a
	 * restriction on that association is added.
	 */
	private DetachedCriteria buildCriteria(String ouName, String ouSymbol, String higherOuName, String directorPositionName, String higherOuSymbol, String directorPositionSymbol) {
		DetachedCriteria dc = DetachedCriteria.forClass( OrganizationalUnit.class );
		addRestriction( "name", ouName, dc );
		addRestriction( "symbol", ouSymbol, dc );
		addRestriction( "higherOrganizationalUnit.name", higherOuName, dc );
		addRestriction( "directorPosition.name", directorPositionName, dc );
		
		dc.createAlias( "higherOrganizationalUnit", "higherOrganizationalUnit", JoinType.LEFT_OUTER_JOIN );
		dc.createAlias( "directorPosition", "directorPosition", JoinType.LEFT_OUTER_JOIN );
		
		// JOIN fetch mode loads the higher unit and director position in the same select as the
		// unit.
		dc.setFetchMode( "higherOrganizationalUnit", FetchMode.JOIN );
		dc.setFetchMode( "directorPosition", FetchMode.JOIN );
	
		addLike("higherOrganizationalUnit.symbol", higherOuSymbol, dc);
		addLike("directorPosition.symbol", directorPositionSymbol, dc);
		return dc;
	}
    
    
	/**
	 * A blank value adds nothing, so an empty form field places no condition on that column.
	 */
	private void addLike(String field, String value, DetachedCriteria dc)
	{
		if ( StringUtils.isNotBlank( value ) )
			dc.add( Restrictions.ilike( field, value ) );
	}
}
