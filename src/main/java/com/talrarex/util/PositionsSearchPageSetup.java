/*
 * Prepares one page of positions for a displaytag table whose id is "group". It reads the page,
 * export and sort parameters from the request, takes the page size from the user's settings, and
 * builds an AND filter group from the search form in the session. It then queries the position
 * finder and converts the rows to PositionInfo. setupSearchPages fills the fields startIndex,
 * limit, sorter, export and maxPageSize, and the getters read them afterwards. Those getters are
 * only meaningful once setupSearchPages has run, and the instance keeps the values of its last
 * call.
 */
package com.talrarex.util;

import com.talrarex.struts.form.SearchPositionForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PositionsSearchPageSetup {

    private final static Logger log = LoggerFactory.getLogger( PositionsSearchPageSetup.class );

    /**
     * Zero-based offset of the first row, derived from the page number in setPaging.
     */
    private int startIndex;
    /**
     * Rows per page from the user's settings; in export mode it is replaced by the total match
     * count.
     */
    private int limit;
    /**
     * Stays null only if setSorting fails before it assigns a column name; otherwise it is rebuilt
     * on each call.
     */
    private Sorter sorter = null;
    private boolean export;
    /**
     * Holds the total number of matching positions, not a page size.
     */
    private int maxPageSize;

    public List<PositionInfo> setupSearchPages(HttpServletRequest request) {

        HttpSession session = request.getSession( false );
        String userName = ( String )session.getAttribute( "username" );
        SearchPositionForm searchPositionForm = ( SearchPositionForm )session.getAttribute( "searchPositionForm" );

        // The paging setup must come first, because the query reads limit, startIndex, export and
        // sorter.
        setupPages( request, userName );
        CountedResult<Position> positions = preperePositions( prepareFilters( searchPositionForm ) );

        return PositionInfo.convertFromPositions( positions.getData(), true );
    }

    private void setupPages(HttpServletRequest request, String userName) {
        // Limit is set before paging because setPaging multiplies the page number by it.
        setLimit( userName );
        setPaging( request );
        setExport( request );
        setSorting( request );
    }

    private void setLimit(String userName) {
        limit = ServiceFactory.getUserSettingsService().getUserPageSize( userName );
    }

    /**
     * Displaytag page numbers are 1-based, so page 3 with limit 20 gives (3-1)*20 = 40. With no
     * parameter, pageNumber stays 0, which gives -20, clamped to 0. A non-numeric value throws
     * before the assignment, so startIndex keeps its previous value.
     */
    private void setPaging(HttpServletRequest request) {
        int pageNumber = 0;
        try {
            // ParamEncoder builds the table-specific request parameter name for table id "group"
            // and parameter "p".
            String parameterPage = new ParamEncoder( "group" ).encodeParameterName( "p" );
            String value = request.getParameter( parameterPage );
            log.info( "parameterPage: " + parameterPage + " value: " + value );
            if ( value != null ) {
                pageNumber = Integer.parseInt( value );
            }
            startIndex = ( pageNumber - 1 ) * limit;
            if ( startIndex < 0 )
                startIndex = 0;
        } catch ( Exception e ) {
            log.info( "Paging error" );
            log.error( e.getLocalizedMessage(), e );
        }
        log.info( "pageNumber: " + pageNumber + ", offset: " + startIndex );
    }

    private void setExport(HttpServletRequest request) {
        try {
            String exportType = new ParamEncoder( "group" ).encodeParameterName( "e" );
            String value = request.getParameter( exportType );
            log.info( "exportType: " + exportType + " value: " + value );
            // Export mode is switched on whenever the parameter is present, whatever its value.
            export = value != null;
        } catch ( Exception e ) {
            log.info( "Export error" );
            log.error( e.getLocalizedMessage(), e );
        }
    }

    /**
     * "o" gives the direction (1 means descending, anything else ascending) and "s" gives the
     * column index. If "o" is absent, the sort is name ascending. If "o"=1 but "s" is missing,
     * parsing null throws after sortOrderType is set, so the sort becomes name descending.
     */
    private void setSorting(HttpServletRequest request) {
        int sortOrderType = 0;
        String sortColumnName = "";
        try {
            String orderParam = new ParamEncoder( "group" ).encodeParameterName( "o" );
            String sortColumnNrParam = new ParamEncoder( "group" ).encodeParameterName( "s" );
            String orderValue = request.getParameter( orderParam );
            String sortColumnNrValue = request.getParameter( sortColumnNrParam );
            log.info( "orderParam: " + orderParam + " orderVal: " + orderValue );
            sortColumnName = "name";
            if ( StringUtils.isNotBlank( orderValue ) ) {
                sortOrderType = Integer.parseInt( orderValue );
                int sortColumnNr = Integer.parseInt( sortColumnNrValue );
                sortColumnName = getColumnName( sortColumnNr );
            }
        } catch ( Exception e ) {
            log.info( "Sorting error" );
            log.error( e.getLocalizedMessage(), e );
        }
        setSortDirection( sortColumnName, sortOrderType );
    }

    /**
     * Maps a column index to a property path; for example 4 gives higherPosition.symbol, and any
     * unlisted index such as 3 falls back to name.
     */
    private String getColumnName(int sortColumnNr) {
        if ( sortColumnNr == 2 )
            return "symbol";
        else if ( sortColumnNr == 4 )
            return "higherPosition.symbol";
        else if ( sortColumnNr == 6 )
            return "organizationalUnit.symbol";
        else if ( sortColumnNr == 9 )
            return "user.userName";
        else
            return "name";
    }

    private void setSortDirection(String sortColumnName, int sortOrderType) {
        // A blank column name leaves the sorter from the previous call in place.
        if ( StringUtils.isNotBlank( sortColumnName ) ) {
            SortDirection sortDirection = SortDirection.ASC;
            if ( sortOrderType == 1 )
                sortDirection = SortDirection.DESC;
            sorter = new Sorter( sortColumnName, sortDirection );
        }
    }

    /**
     * Without a form, an empty group with no filters is returned.
     */
    private GroupHibernateFilter prepareFilters(SearchPositionForm form) {
        GroupHibernateFilter filters = new GroupHibernateFilter();

        if ( form != null ) {
            String positionName = form.getSearchPositionName();
            String positionSymbol = form.getSearchPositionSymbol();
            String higherPositionName = form.getSearchPositionHigherPosition();
            String higherPositionSymbol = form.getSearchPositionHigherPositionSymbol();
            String organizationalUnitName = form.getSearchPositionOrganizationalUnit();
            String organizationalUnitSymbol = form.getSearchPositionOrganizationalUnitSymbol();
            Long roleId = form.getSearchPositionRoleIdLong();
            String userId = form.getSearchPositionUserId();
            filters = buildFilters( positionName, positionSymbol, higherPositionName, higherPositionSymbol, organizationalUnitName, organizationalUnitSymbol, roleId, userId );
        }
        return filters;
    }

    private GroupHibernateFilter buildFilters(String positionName, String positionSymbol, String higherPositionName, String higherPositionSymbol, String organizationalUnitName, String organizationalUnitSymbol, Long roleId, String userId) {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        // AND means a position must match every non-blank field.
        filters.setLogicOperator( LogicOperator.AND );

        createStringFilter( filters, "higherPosition.name", higherPositionName, FilterOperator.ILIKE );
        createStringFilter( filters, "higherPosition.symbol", higherPositionSymbol, FilterOperator.ILIKE );
        createStringFilter( filters, "organizationalUnit.name", organizationalUnitName, FilterOperator.ILIKE );
        createStringFilter( filters, "organizationalUnit.symbol", organizationalUnitSymbol, FilterOperator.ILIKE );
        createStringFilter( filters, "symbol", positionSymbol, FilterOperator.ILIKE );
        createStringFilter( filters, "name", positionName, FilterOperator.ILIKE );
        createLongFilter( filters, "roles.id", roleId, FilterOperator.EQ );
        createStringFilter( filters, "user.userName", userId, FilterOperator.ILIKE );

        return filters;
    }

    /**
     * Blank values add no filter. For ILIKE, an exact query becomes an EQ on the extracted value.
     * A conjunction search becomes a nested AND group with one ILIKE filter per term. Any other
     * value becomes a single ILIKE on the like pattern. Other operators pass the raw value through
     * unchanged.
     */
    private void createStringFilter(GroupHibernateFilter filters, String property, String value, FilterOperator operator) {
        if ( StringUtils.isNotBlank( value ) ) {
            if ( FilterOperator.ILIKE.equals( operator ) ) {
                if ( DBUtils.isExactQuery( value ) ) {
                    filters.addFilter( new SimpleHibernateFilter( property, DBUtils.getExactQueryValue( value ), FilterOperator.EQ ) );
                } else if ( DBUtils.isConjunctionSearch( value ) ) {
                    GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter( LogicOperator.AND );
                    List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike( DBUtils.conjunctionValuesForLike( value ) );
                    List<HibernateFilter> searchFilters = searchValues.stream()
                            .map( filterValue -> new SimpleHibernateFilter( property, filterValue, FilterOperator.ILIKE ) )
                            .collect(Collectors.toList());
                    conjunctionFilter.setFilters( searchFilters );
                    filters.addFilter( conjunctionFilter );
                } else {
                    filters.addFilter( new SimpleHibernateFilter( property, DBUtils.searchCriteriaForLike( value ), FilterOperator.ILIKE ) );
                }
            } else {
                filters.addFilter( new SimpleHibernateFilter( property, value, operator ) );
            }
        }
    }

    /**
     * A null role id adds no filter, so the search then covers all roles.
     */
    private void createLongFilter(GroupHibernateFilter filters, String property, Long value, FilterOperator operator) {
        if ( value != null ) {
            filters.addFilter( new SimpleHibernateFilter( property, value, operator ) );
        }
    }

    /**
     * Paged mode fetches limit rows starting at startIndex. Export mode fetches from offset 0 with
     * Integer.MAX_VALUE as the row count, then sets limit to the total so the whole result reads
     * as one page.
     */
    private CountedResult<Position> preperePositions(GroupHibernateFilter filters) {
        PositionFinder positionFinder = FinderFactory.getPositionFinder();
        CountedResult<Position> positions;
        if ( !export ) {
            Pagination pagination = Pagination.create( sorter, startIndex, limit );
            positions = positionFinder.findByFilters( filters, pagination );
            // getTotal counts all matches, not just the rows on this page.
            maxPageSize = (int) positions.getTotal();
        } else {
            Pagination pagination = Pagination.create( sorter, 0, Integer.MAX_VALUE );
            positions = positionFinder.findByFilters( filters, pagination );
            maxPageSize = (int) positions.getTotal();
            limit = maxPageSize;
        }
        return positions;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getLimit() {
        return limit;
    }

    public Sorter getSorter() {
        return sorter;
    }

    public boolean isExport() {
        return export;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setSorter(Sorter sorter) {
        this.sorter = sorter;
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

}
