package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Columns and one page of rows of an evaluated view; a failed evaluation carries its message.
 */
@Getter
@Builder
public class ViewResult {

    private final List<ViewResultColumn> columns;
    private final CountedResult<ViewResultRow> rows;
    private final boolean failure;
    private final LocalizedString failureMessage;
}
