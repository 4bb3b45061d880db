/*
 * A mutable bean that carries the settings for a search view: the search form model, the view's
 * access level and six display and acceptance flags. It can be built either with the no-arg
 * constructor followed by setters or with the all-args constructor. The fields are
 * package-private, so code in this package can also read and write them directly, bypassing the
 * accessors.
 */
package com.valdador.pwfl.web.search.model;

import com.valdador.pwfl.view.ViewAccessLevel;

import java.beans.ConstructorProperties;

public class SearchViewDto {

    /**
     * After no-arg construction this field and viewType are null and every boolean is false, so
     * readers must treat null as unset.
     */
    SearchFormModelDto searchFormModelDto;

    boolean showVariables;

    ViewAccessLevel viewType;

    boolean showSearchResultOnResult;

    boolean acceptManyTasks;

    boolean acceptFromAllPages;

    boolean showFormOnResult;

    public SearchFormModelDto getSearchFormModelDto() {
        return searchFormModelDto;
    }

    public boolean isShowVariables() {
        return showVariables;
    }

    public ViewAccessLevel getViewType() {
        return viewType;
    }

    public boolean isShowSearchResultOnResult() {
        return showSearchResultOnResult;
    }

    public boolean isAcceptManyTasks() {
        return acceptManyTasks;
    }

    public boolean isAcceptFromAllPages() {
        return acceptFromAllPages;
    }

    public boolean isShowFormOnResult() {
        return showFormOnResult;
    }

    public void setSearchFormModelDto(SearchFormModelDto searchFormModelDto) {
        this.searchFormModelDto = searchFormModelDto;
    }

    public void setShowVariables(boolean showVariables) {
        this.showVariables = showVariables;
    }

    public void setViewType(ViewAccessLevel viewType) {
        this.viewType = viewType;
    }

    public void setShowSearchResultOnResult(boolean showSearchResultOnResult) {
        this.showSearchResultOnResult = showSearchResultOnResult;
    }

    public void setAcceptManyTasks(boolean acceptManyTasks) {
        this.acceptManyTasks = acceptManyTasks;
    }

    public void setAcceptFromAllPages(boolean acceptFromAllPages) {
        this.acceptFromAllPages = acceptFromAllPages;
    }

    public void setShowFormOnResult(boolean showFormOnResult) {
        this.showFormOnResult = showFormOnResult;
    }

    /**
     * Leaves all defaults in place so frameworks can instantiate the bean first and fill it
     * through the setters afterwards.
     */
    public SearchViewDto() {
    }

    /**
     * Jackson and other bean tools match these names to constructor parameters by position.
     * Reordering the parameters without reordering the names would silently swap values; for
     * example, swapping acceptManyTasks and acceptFromAllPages compiles fine because both are
     * boolean.
     */
    @ConstructorProperties({"searchFormModelDto", "showVariables", "viewType", "showSearchResultOnResult", "acceptManyTasks", "acceptFromAllPages", "showFormOnResult"})
    public SearchViewDto(SearchFormModelDto searchFormModelDto, boolean showVariables, ViewAccessLevel viewType, boolean showSearchResultOnResult, boolean acceptManyTasks, boolean acceptFromAllPages, boolean showFormOnResult) {
        this.searchFormModelDto = searchFormModelDto;
        this.showVariables = showVariables;
        this.viewType = viewType;
        this.showSearchResultOnResult = showSearchResultOnResult;
        this.acceptManyTasks = acceptManyTasks;
        this.acceptFromAllPages = acceptFromAllPages;
        this.showFormOnResult = showFormOnResult;
    }
}
