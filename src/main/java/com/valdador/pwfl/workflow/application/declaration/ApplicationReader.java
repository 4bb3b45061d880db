/*
 * Builds an ApplicationDeclaration from three JSON strings holding its parameters, its condition
 * and its error handler. One ObjectMapper is set up in the constructor with custom deserializers
 * and parses all three strings. The results are combined into one declaration; its parameters and
 * condition are set after it is constructed.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeserializer;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ApplicationReader {

    /**
     * Kept as constants so that the full generic target types, including the map from parameter
     * name to declaration, survive erasure when they are passed to readValue.
     */
    private static final TypeReference<Map<String, ParameterDeclaration>> PARAMETERS_REF = new TypeReference<Map<String, ParameterDeclaration>>() {};
    private static final TypeReference<ConditionDeclaration> CONDITION_REF = new TypeReference<ConditionDeclaration>() {};
    private static final TypeReference<ApplicationErrorHandlerDeclaration> ERROR_HANDLER_REF = new TypeReference<ApplicationErrorHandlerDeclaration>() {};
    private final ObjectMapper objectMapper;

    /**
     * Custom deserializers are attached here, before any read takes place; the mapper is then
     * reused by every readApplication call.
     */
    public ApplicationReader() {
        this.objectMapper = new ObjectMapper();
        SimpleModule parameterModule = new SimpleModule();
        parameterModule.addDeserializer(ParameterDeclaration.class, new ParameterDeserializer());
        objectMapper.registerModule(parameterModule);
        SimpleModule conditionModule = new SimpleModule();
        conditionModule.addDeserializer(ConditionDeclaration.class, new ConditionDeserializer());
        objectMapper.registerModule(conditionModule);
        SimpleModule errorHandlerModule = new SimpleModule();
        conditionModule.addDeserializer(ApplicationErrorHandlerDeclaration.class, new ApplicationErrorHandlerDeserializer());
        objectMapper.registerModule(errorHandlerModule);
    }

    /**
     * A failure in any of the three parses, or while building the declaration, is rethrown as
     * InvalidComponentException with the original cause. Callers therefore see one exception type
     * and never get a partly filled declaration.
     */
    public ApplicationDeclaration readApplication(String applicationId, String parametersJson, String conditionJson, String errorHandlerJson, boolean inactive) {
        try {
            Map<String, ParameterDeclaration> parameters = objectMapper.readValue(parametersJson, PARAMETERS_REF);
            ConditionDeclaration condition = objectMapper.readValue(conditionJson, CONDITION_REF);
            ApplicationErrorHandlerDeclaration errorHandler = objectMapper.readValue(errorHandlerJson, ERROR_HANDLER_REF);
            ApplicationDeclaration application = new ApplicationDeclaration(applicationId, errorHandler, inactive);
            application.setParameters(parameters);
            application.setCondition(condition);
            return application;
        } catch (Exception e) {
            throw new InvalidComponentException("Invalid application declaration.", e);
        }
    }

}
