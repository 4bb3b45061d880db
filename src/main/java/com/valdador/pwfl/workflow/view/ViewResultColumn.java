package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Type;

import lombok.Builder;
import lombok.Getter;

/**
 * A shown column of a view: the criterion id, its display name and its value type.
 */
@Getter
@Builder
public class ViewResultColumn {

    private final String id;
    private final String name;
    private final Type<?> type;
}
