/*
 * Reads a display tag table's paging, sorting and export parameters from the request and turns
 * them into search inputs. Each parameter name is built by ParamEncoder from the table id and a
 * one-letter key, so the id passed in must match the table's id on the page. getSorter maps the
 * sort column number to a property through a SortProperty enum and pairs it with a direction, and
 * getStartIndex turns a page number into a row offset.
 */
package com.talrarex.util;

import com.talrarex.util.sort.properties.SortProperty;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.ServiceFactory;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayTagUtils {

    private static final Logger log = LoggerFactory.getLogger(DisplayTagUtils.class);


    public static Integer getPageNumber(HttpServletRequest request, String paramId) {
        String pageNrPar = new ParamEncoder(paramId).encodeParameterName("p");
        String pageNr = request.getParameter(pageNrPar);
        // A missing or empty page parameter gives 0; a non-numeric value makes parseInt throw
        // NumberFormatException.
        return StringUtils.isEmpty(pageNr) ? 0 : Integer.parseInt(pageNr);
    }

    public static Integer getUserPageSize(String userName) {
        return ServiceFactory.getUserSettingsService().getUserPageSize(userName);
    }

    public static <T extends Enum<T> & SortProperty> Sorter getSorter(HttpServletRequest request, String paramId, Class<T> sortProperty) {
        Sorter sorter = new Sorter();
        Integer sortColumnNr = getSortColumnNumber(request, paramId);
        // The first constant is the fallback when no constant's column number matches, including
        // the -1 returned when the request has no sort parameter.
        T sortColumn = sortProperty.getEnumConstants()[0];
        for (T enumVal : sortProperty.getEnumConstants()) {
            if (enumVal.getColumnNumber().equals(sortColumnNr)) {
                sortColumn = enumVal;
                break;
            }
        }
        SortDirection sortDirs = getSortColumnDirection(request, paramId, sortColumn.getDefaultSortOrder());
        sorter.setProperty(sortColumn.getProperty());
        sorter.setDirection(sortDirs);
        return sorter;
    }

    private static Integer getSortColumnNumber(HttpServletRequest request, String paramId) {
        String sortColumnNumberParameterName = new ParamEncoder(paramId).encodeParameterName("s");
        String sortColumnNumberParameter = request.getParameter(sortColumnNumberParameterName);

        if (StringUtils.isNotEmpty(sortColumnNumberParameter)) {
            return Integer.parseInt(sortColumnNumberParameter);
        }
        return -1;
    }

    private static SortDirection getSortColumnDirection(HttpServletRequest request, String paramId, SortDirection defaultOrder) {
        String orderDescParamName = new ParamEncoder(paramId).encodeParameterName("o");
        String orderDescParam = request.getParameter(orderDescParamName);

        if (StringUtils.isNotEmpty(orderDescParam)) {
            // Value "2" means ascending and any other non-empty value descending; without the
            // parameter the chosen column's own default order is used.
            return !orderDescParam.equals("2") ? SortDirection.DESC : SortDirection.ASC;

        }
        return defaultOrder;
    }

    public static Integer getStartIndex(Integer pageNr, Integer pageSize) {
        // Pages 0 and 1 both start at row 0; page 3 with size 20 starts at 40.
        return pageNr == 0 ? 0 : (pageNr - 1) * pageSize;
    }

    public static Boolean isExport(String id, HttpServletRequest request) {
        try {
            String exportType = new ParamEncoder(id).encodeParameterName("e");
            // Presence alone counts, so a parameter with an empty value still means export.
            return request.getParameter(exportType) != null;
        } catch (Exception e) {
            log.info("Bląd eksportu. Brak parametru odpowiedzialnego oznaczającego eksport");
            return false;
        }
    }
}
