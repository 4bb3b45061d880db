/*
 * Immutable bundle of search inputs, results, rights and variable maps. Lombok's @Value makes the
 * fields private and final with getters, and @Builder generates a builder, so callers set only the
 * values they need.
 */
package com.valdador.pwfl.search.elastic;

import com.talrarex.database.authorization.Right;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ElasticResultConverterParameters {

    SearchFormModelDto searchFormModelDto;
    ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults;
    ArrayList<AdvanceVariableForm> alVariableList;
    boolean isExport;
    /**
     * Boxed, so a view id left unset on the builder stays null rather than 0, and the two cases
     * can be told apart.
     */
    Long viewId;
    String searchId;
    String source;
    Map<String, Right> userRights;
    List<Map<String, Right>> userGroupRights;
    HashMap<String, String> hmSubTypeVariables;
    HashMap<String, String> hmTypeVariables;
    ShaKey processKey;
    List<String> tableVariables;
    List<String> displayedInOneRowTableVariables;
    Map<String, String> sorters;
    HashMap<String, String> hmExTypeVariables;
    String userName;

}
