/*
 * Immutable bundle of everything needed to render advanced search results, assembled through the
 * Lombok builder; @Value makes each field private and final with a getter.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AdvanceSearchResultContext {

    private List<AdvanceSearchResultColumnDto> advanceSearchResultColumns;
    private AdvanceProcessSearchExtras advanceProcessSearchExtras;
    private boolean isAdminMode;
    private boolean isActivitySearch;
    private boolean isCaptchaConfirmation;
    private boolean showSearchResultOnResult;
    private GroupAcceptanceContextDto groupAcceptanceContext;
}
