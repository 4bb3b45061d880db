/*
 * Runs one form validator declaration for a form action, using the thread's current
 * ValidationContext as shared state. call first evaluates the declaration's confirmation message,
 * confirmation title and error text as string parameters against the activity variables, and
 * stores them on the context. It then looks up the Validator by the declaration id and runs it
 * through the inherited ComponentEvaluator.call. Any failure is recorded as two validation error
 * entries and rethrown wrapped. The validator id is tagged on the error list only while that run
 * is in progress.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;
import com.valdador.pwfl.workflow.form.validator.error.DefinedError;
import com.valdador.pwfl.workflow.form.validator.error.ValidatorEvaluatorException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValidatorEvaluatorImpl extends ComponentEvaluator implements ValidatorEvaluator {
    private static final Logger log = LoggerFactory.getLogger(ValidatorEvaluatorImpl.class);

    /**
     * Resolves Validator instances by declaration id, both for running them and for building the
     * ContextVariables used in parameter evaluation.
     */
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public ValidatorEvaluatorImpl(FunctionRegistry functionRegistry,
                                  WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(ValidatorDeclaration declaration, ActivityContextMap contextMap) {
        // Inactive declarations are only logged: no context state is touched and nothing is
        // evaluated.
        if(!declaration.isInactive()) {
            ValidationContext context = ValidationContext.current();
            // Marks which validator owns any errors added during this run; the finally block
            // clears the mark on every path.
            context.getValidationErrors().setCurrentValidator(declaration.getId());
            Map<String, Variable> variables = contextMap.getVariables();
            // Confirmation and error texts are evaluated before the validator runs, so a failure
            // in their evaluation propagates directly, without the wrapping and error entries of
            // the catch block below.
            DefinedConfirmation confirmation = createConfirmation(declaration, variables);
            DefinedError error = createError(declaration, variables);

            context.setConfirmation(confirmation);
            context.setError(error);

            try {
                Validator validator = componentRegistry.getValidator(declaration.getId());
                log.debug("Evaluating validator [{}]", validator);
                call(declaration, validator, contextMap, context.getActionName());
                // Reached only when the validator call returns normally, so logging is enabled
                // only after success.
                context.enableLogging();
            } catch (Exception exception) {
                // A failure adds two entries in order: a localized message keyed by the validator
                // id, then the text of the deepest cause.
                context.getValidationErrors()
                        .add(MessageHelper.getMessage("Blad_wykonywania_walidatora",
                                new Object[]{declaration.getId()}));
                context.getValidationErrors().add(errorMessage(rootCause(exception)));
                // Rethrows wrapped so callers see a single exception type, after the error list
                // has already been filled.
                throw new ValidatorEvaluatorException(exception);
            } finally {
                context.getValidationErrors().removeCurrentValidator();
            }
        } else {
            log.debug("Validator "+declaration.getId()+" is inactive");
        }
    }

    /**
     * Builds the DefinedError from the declaration's error parameter, evaluated as a STRING under
     * the parameter id "error".
     */
    private DefinedError createError(ValidatorDeclaration declaration, Map<String, Variable> variables) {
        DefinedErrorDeclaration errorDeclaration = declaration.getError();

        Argument evaluated = evaluateStringParam(declaration, errorDeclaration.getErrorDeclaration(), variables,
                "error");
        // The evaluated argument value is turned into the error text with toString.
        return new DefinedError(evaluated.get().toString());
    }

    /**
     * Evaluates message and title separately, under the ids "confirmationMessage" and
     * "confirmationTitle", and pairs them into one DefinedConfirmation.
     */
    private DefinedConfirmation createConfirmation(ValidatorDeclaration declaration,
                                                   Map<String, Variable> variables) {
        DefinedConfirmationDeclaration confirmationDeclaration = declaration.getConfirmation();
        Argument messageArgument = evaluateStringParam(declaration, confirmationDeclaration.getMessageDeclaration(),
                variables, "confirmationMessage");
        Argument titleArgument = evaluateStringParam(declaration, confirmationDeclaration.getTitleDeclaration(),
                variables, "confirmationTitle");
        String message = messageArgument.get().toString();
        String title = titleArgument.get().toString();
        return new DefinedConfirmation(message, title);
    }

    /**
     * Looks up the validator again for each parameter, so one active call performs four registry
     * lookups: three here and one in call.
     */
    private Argument evaluateStringParam(ValidatorDeclaration declaration, ParameterDeclaration parameterDeclaration,
                                         Map<String, Variable> variables, String id) {
        Validator validator = componentRegistry.getValidator(declaration.getId());
        ContextVariables contextVariables = new ContextVariables(validator);

        // Declares the parameter as STRING under the given id, so getArgument evaluates the
        // declaration against that type.
        ParameterDefinition<?> definition = new ParameterDefinition(id, Types.STRING);

        return getArgument(declaration, definition, parameterDeclaration, variables, contextVariables);
    }

    /**
     * Follows getCause to the innermost throwable. For example, a wrapper around an
     * IllegalStateException caused by a NumberFormatException yields the NumberFormatException.
     */
    private Throwable rootCause(Throwable sourceException) {
        Throwable rootException = sourceException;
        while (rootException.getCause() != null) {
            rootException = rootException.getCause();
        }
        return rootException;
    }

    /**
     * Uses the localized message of the throwable as the error list entry.
     */
    private String errorMessage(Throwable exception) {
        return exception.getLocalizedMessage();
    }
}
