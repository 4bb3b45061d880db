package com.valdador.pwfl.component;

import com.google.common.collect.Lists;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * This class is responsible for resolving functions and variables to constant
 * values.
 * <p>
 * Constant values are built from parameter declarations. Each declaration
 * contains {@link TypedValue} values. Base on the type of the parameter value
 * the argument is created as follows:
 * <ul>
 * <li>If the parameter is of the {@link FunctionType}. This evaluator build a
 * {@link EvaluableFunction} instance to evaluate the value.
 * <li>If the parameter is of the {@link VariableType} then the value is
 * resolved as a variable.</li>
 * </ul>
 * 
 */
public class EvaluableParameter {
    
    protected ParameterDefinition<?> parameter;
    private ParameterDeclaration declaration;
    private Map<String, Variable> variables;
    private ContextVariables contextVariables;
    private FunctionRegistry functionRegistry;

    /**
     * 
     * @param parameter
     *            Defined parameter contains definition of expected parameter's
     *            values
     * @param declaration
     *            Placed declaration of the parameter value
     * @param variables
     *            Defined variables in activity
     * @param functionRegistry
     *            Registry with defined functions
     * @param contextVariables
     *            Additional variables that are defined in runtime, but not in
     *            activity's model
     */
    public EvaluableParameter(ParameterDefinition<?> parameter,
            ParameterDeclaration declaration, Map<String, Variable> variables,
            FunctionRegistry functionRegistry, ContextVariables contextVariables) {
        this(variables, contextVariables, functionRegistry);
        Assert.notNull(parameter);
        Assert.notNull(declaration);

        this.parameter = parameter;
        this.declaration = declaration;
    }

    /**
     * With this constructor, parameter and declaration stay null, and getDefinedType and
     * getEvaluated dereference them.
     */
    protected EvaluableParameter(Map<String, Variable> variables,
            ContextVariables contextVariables, FunctionRegistry functionRegistry) {
        Assert.notNull(variables);
        Assert.notNull(functionRegistry);
        this.variables = variables;
        this.contextVariables = contextVariables;
        this.functionRegistry = functionRegistry;
    }

    /**
     * @return a defined parameter's type or {@code null}.
     */
    public Type<?> getDefinedType() {
        return parameter.getType();
    }

    /**
     * Evaluate parameter's value. This method use {@link ParameterDeclaration}
     * for generating result.
     * 
     * @return evaluated parameter
     */
    public Argument getEvaluated() {
        // Every array element is evaluated against the element type of the parameter's defined
        // type. An empty list yields an empty TypedValue array.
        if (declaration.isArray()) {
            List<TypedValue<?>> values = Lists.newArrayList();
            Type<?> elementType = getDefinedType() instanceof ArrayType
                    ? ((ArrayType<?>) getDefinedType()).getElementType() : getDefinedType();
            for (ParameterValue parameterValue : (List<ParameterValue>) declaration.getValue()) {
                values.add(evalSingle(parameterValue, elementType));
            }
            return new Argument(
                    values.toArray(new TypedValue[values.size()]), parameter);
        } else {
            return new Argument(evalSingle((ParameterValue) declaration.getValue(),
                    getDefinedType()), parameter);
        }
    }

    protected TypedValue<?> evalSingle(ParameterValue parameterValue,
            Type<?> definedType) {
        Type<?> type = parameterValue.getType();
        // A null value short-circuits: no variable lookup or function call happens, and the null
        // carries the value's own type.
        if (parameterValue.getValue() == null) {
            return TypedValue.nullValue(type);
        }
        if (type == Types.VARIABLE) {
            String variableId = (String) parameterValue.getValue();
            // A context variable takes precedence over an activity variable with the same id. It
            // is wrapped rather than looked up in the variables map.
            if (contextVariables.isContextVariable(variableId)) {
                return new ContextVariableValue<Object>(variableId,
                        contextVariables);
            }
        }
        return buildTypedValue(parameterValue, definedType);
    }

    private TypedValue<?> buildTypedValue(ParameterValue parameterValue,
            Type<?> definedType) {
        // The resolve step overwrites the value through setValue, so it works on the snapshot, not
        // on parameterValue itself.
        ParameterValue resolvedValue = resolveParameterValueAndType(
                parameterValue.snapshot(), definedType);
        return new TypedValue(resolvedValue.getValue(),
                resolvedValue.getType());
    }

    private ParameterValue resolveParameterValueAndType(
            ParameterValue parameterValue, Type<?> definedType) {
        Type<?> type = parameterValue.getType();
        if (type.equals(Types.FUNCTION)) {
            FunctionDeclaration declaration = (FunctionDeclaration) parameterValue.getValue();
            // Nested function arguments are evaluated through this instance, so they see the same
            // variables, context variables and registry.
            EvaluableFunction evaluableFunction = new EvaluableFunction(
                    declaration, this, definedType, functionRegistry);
            parameterValue.setValue(evaluableFunction.getEvaluated());
        } else if (type.equals(Types.VARIABLE)) {
            // Values of any other type pass through unchanged as constants.
            resolveVariableParameter(parameterValue);
        }
        return parameterValue;
    }

    protected void resolveVariableParameter(ParameterValue parameterValue) {
        String variableId = (String) parameterValue.getValue();
        Variable variable = variables.get(variableId);
        // An unknown variable id fails with IllegalArgumentException instead of passing a null
        // variable on.
        Assert.notNull(variable, "Variable[" + variableId
                + "] does not exist in ativity.");
        // The value becomes the Variable object itself, not the variable's current value.
        parameterValue.setValue(variable);
    }
}
