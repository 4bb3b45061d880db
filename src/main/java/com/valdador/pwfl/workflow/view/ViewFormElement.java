package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A built-in field of the search form: id, slot in the positional form, display name, value type,
 * and for list fields the control kind with its options.
 */
@Getter
@AllArgsConstructor
public class ViewFormElement {

    private final String id;
    private final int position;
    private final LocalizedString name;
    private final Type<?> type;
    private final String controlType;
    private final Map<String, String> options;
}
