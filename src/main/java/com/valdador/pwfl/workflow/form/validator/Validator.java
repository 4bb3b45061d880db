package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.component.InvocableComponent;

/**
 * A form validator component; it reports problems on {@link ValidationContext#current()}.
 */
public interface Validator extends InvocableComponent {
}
