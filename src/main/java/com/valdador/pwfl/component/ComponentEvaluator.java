/*
 * Turns a button component declaration from the process model into a call on its registered
 * component. call rejects a missing component, then checks that the declaration matches the
 * requested action and that its optional boolean condition holds. Only then does it build one
 * Argument per parameter the component defines and invoke the component. Each argument comes from
 * the declaration's matching parameter declaration, or from one built from the parameter's
 * default, and is evaluated through EvaluableParameter with the shared function registry. The same
 * variables map and ContextVariables instance flow through condition evaluation, argument building
 * and the invocation itself.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.InvocableComponent;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for interpreting the declared and defined
 * components and converting them to {@link Parameters} that can be
 * used to invoke the holder classes.
 * 
 */
public abstract class ComponentEvaluator {

    private static final Logger log = LoggerFactory
            .getLogger(ComponentEvaluator.class);

    /**
     * Shared with subclasses and handed to every condition and parameter evaluation; the
     * constructor stores it as given.
     */
    protected FunctionRegistry functionRegistry;

    public ComponentEvaluator(FunctionRegistry functionRegistry) {
        this.functionRegistry = functionRegistry;
    }

    /**
     * This method is responsible for calling the defined button component.
     * 
     * @param declaration
     *            Button component declaration located in the process model
     * @param component
     *            Button component that is bound to the above declaration
     * @param contextMap
     *            Context map of the acitvity
     * @param actionName
     *            Action name being performed
     */
    protected void call(ButtonComponentDeclaration declaration,
            InvocableComponent component, ActivityContextMap contextMap,
            String actionName) {
        // A missing component is reported before anything else, since every later step needs it to
        // build context variables and parameters.
        if (component == null) {
            throw new ComponentNotRegisteredException("Declared component["
                    + declaration.getId() + "] is not registered.");
        }
        // Created once per call, so the condition, the arguments and invoke all see the same
        // context variables.
        ContextVariables contextVariables = new ContextVariables(component);
        // A non-matching action or an unfulfilled condition ends the call silently, without
        // building parameters or invoking anything.
        if (!valid(declaration, contextMap.getVariables(), actionName,
                contextVariables)) {
            return;
        }
        Parameters parameters = buildParameters(declaration, component,
                contextMap.getVariables(), contextVariables);
        component.invoke(parameters, contextMap, contextVariables);
    }

    private boolean valid(ButtonComponentDeclaration declaration,
            Map<String, Variable> variables, String actionName,
            ContextVariables contextVariables) {
        // The action check runs first, so the condition is evaluated only for declarations that
        // match the action.
        if (!declaration.matchesToAction(actionName)) {
            return false;
        }
        if (componentNotFulfillCondition(declaration, variables,
                contextVariables)) {
            return false;
        }
        return true;
    }

    private boolean componentNotFulfillCondition(
            ButtonComponentDeclaration declaration,
            Map<String, Variable> variables, ContextVariables contextVariables) {
        Condition condition = readCondition(declaration.getCondition(),
                variables, contextVariables);
        // A declaration without a condition counts as fulfilled.
        if (condition == null) {
            return false;
        }
        return !condition.isFulfilled();
    }

    /**
     * Evaluates the declared function with boolean as the expected type and wraps the result;
     * returns null when no condition is declared.
     */
    protected Condition readCondition(ConditionDeclaration condition,
            Map<String, Variable> variables, ContextVariables contextVariables) {
        if (condition == null) {
            return null;
        }
        EvaluableFunction evaluableFunction = new EvaluableFunction(
                condition.getDeclaration(), variables, contextVariables,
                Types.BOOLEAN, functionRegistry);
        return new Condition(evaluableFunction.getEvaluated());
    }

    /**
     * Build the list of {@link Argument}s for the {@link ComponentDefinition}
     * from {@link ParameterDeclaration}s.
     * 
     * @param declaration
     *            The component declaration from where the
     *            {@link ParameterDeclaration}s will be retrived.
     * @param component
     *            The {@link ComponentDefinition} which will be invoke with built
     *            arguments.
     * @param variables
     *            Variables that are bound to invoking component.
     * @param contextVariables
     *            Additional context variables.
     * 
     * @return Built arguments for invoking component.
     */
    protected Parameters buildParameters(ComponentDeclaration declaration,
            ComponentDefinition component, Map<String, Variable> variables,
            ContextVariables contextVariables) {
        List<Argument> args = new ArrayList<Argument>();
        // Loops over the component's defined parameters rather than the declared ones. Declared
        // parameters the component does not define are ignored, and the argument order follows the
        // definition.
        for (ParameterDefinition<?> parameter : component.getParameters()) {
            ParameterDeclaration parameterDeclaration = declaration
                    .getParameter(parameter.getId());
            // An undeclared parameter falls back to a declaration built from its default value, or
            // causes an exception when it is required.
            if (parameterDeclaration == null) {
                parameterDeclaration = buildParameterDeclarationIfPossible(parameter);
            }
            Argument argument = getArgument(declaration, parameter,
                    parameterDeclaration, variables, contextVariables);
            args.add(argument);
        }
        log.debug("Resolving raw parameters: {}", args);

        return new Parameters(args);
    }

    private ParameterDeclaration buildParameterDeclarationIfPossible(
            ParameterDefinition<?> parameter) {
        // Only optional parameters or ones with a default may lack a declaration. For example, a
        // required parameter with no default throws IllegalArgumentException naming its id.
        if (!parameter.isOptional() && !parameter.hasDefaultValue()) {
            throw new IllegalArgumentException("No declaration for parameter '"
                    + parameter.getId()
                    + "'. If parameteres has no declaration, then it "
                    + "should be optional or with default value.");
        }
        if (parameter.isArray()) {
            ParameterDeclaration declaration = new ArrayParameterDeclaration();
            // An optional array parameter without a default gets an empty array declaration.
            if (parameter.hasDefaultValue()) {
                Type<?> type = ((ArrayType) parameter.getType())
                        .getElementType();
                // Each default element is wrapped with the array's element type, so a default of
                // two elements yields two ParameterValues. The casts expect an array parameter's
                // type to be an ArrayType and its default to be an Object array.
                for (Object value : (Object[]) parameter.getDefaultValue()) {
                    declaration.addValue(new ParameterValue(type, value));
                }
            }
            return declaration;
        } else {
            // An optional single parameter without a default gets a null value of the parameter's
            // type.
            return new SingleParameterDeclaration(new ParameterValue(
                    parameter.getType(),
                    parameter.hasDefaultValue() ? parameter.getDefaultValue()
                            : null));
        }
    }

    /**
     * Protected so subclasses can change how a single argument is produced; the component
     * declaration is not passed on to the evaluation.
     */
    protected Argument getArgument(ComponentDeclaration declaration,
            ParameterDefinition<?> parameter,
            ParameterDeclaration parameterDeclaration,
            Map<String, Variable> variables, ContextVariables contextVariables) {
        EvaluableParameter evaluableParameter = new EvaluableParameter(
                parameter, parameterDeclaration, variables, functionRegistry,
                contextVariables);
        return evaluableParameter.getEvaluated();
    }
}
