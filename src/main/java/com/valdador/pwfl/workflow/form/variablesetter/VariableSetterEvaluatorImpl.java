/*
 * Runs one variable setter declaration for a form action against the activity's variables. It uses
 * the thread's current AcceptanceContext for the action name and for enabling logging. The
 * VariableSetter is resolved by declaration id and run through the inherited
 * ComponentEvaluator.call.
 */
package com.valdador.pwfl.workflow.form.variablesetter;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.variablesetter.declaration.VariableSetterDeclaration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VariableSetterEvaluatorImpl  extends ComponentEvaluator
        implements VariableSetterEvaluator {
    private static final Logger log = LoggerFactory.getLogger(VariableSetterEvaluatorImpl.class);

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public VariableSetterEvaluatorImpl(FunctionRegistry functionRegistry,
                                       WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public void call(VariableSetterDeclaration declaration, ActivityContextMap activityContextMap) {
        AcceptanceContext context = AcceptanceContext.current();
        // The setter is looked up and logged before the inactive check, so the registry is queried
        // for inactive declarations too.
        VariableSetter variableSetter = componentRegistry.getVariableSetter(declaration.getId());
        log.debug("Evaluating variable setter [{}]", variableSetter);
        // Only active declarations are evaluated; inactive ones are just logged.
        if(!declaration.isInactive()) {
            call(declaration, variableSetter, activityContextMap, context.getActionName());
            // Reached only after the setter call returns normally; an exception from it propagates
            // unchanged.
            context.enableLogging();
        } else {
            log.debug("VariableSetter "+declaration.getId()+" is inactive");
        }
    }
}
