/*
 * Turns a stored data source declaration into a live instance. It looks up the registered
 * component for the declaration's type, builds its parameters, invokes it and tags the result with
 * the declaration's id and operation. The declaration's operation is active in DataSourceContext
 * for the whole call and is deactivated in a finally block, so it is cleared even when the lookup
 * or the invocation throws.
 */
package com.valdador.pwfl.datasource;

import com.google.common.collect.Maps;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSourceEvaluatorImpl extends ComponentEvaluator implements DataSourceEvaluator {

    private static final Logger log = LoggerFactory.getLogger(DataSourceEvaluatorImpl.class);
    private WorkflowComponentRegistry componentRegistry;

    @Autowired
    public DataSourceEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public DataSourceInstance call(DataSourceDeclaration declaration) {
        DataSourceContext context = DataSourceContext.activate(declaration.getOperation());
        try {
            final InvocableDataSource dataSource = this.componentRegistry.getDataSource(declaration.getType());
            if (dataSource == null) {
                throw new ComponentNotRegisteredException("Declared data source[" + declaration.getType() + "] is not registered.");
            }

            log.debug("Evaluating data source [{}]", dataSource);

            final Parameters parameters = buildParameters(declaration, dataSource, Maps.newHashMap(), null);
            // The invocation's result must be an AbstractDataSourceInstance, since the cast fails
            // otherwise. The two setters then fill id and operation only where the instance left
            // them empty, so values the component set itself are kept.
            final AbstractDataSourceInstance dataSourceInstance = (AbstractDataSourceInstance) dataSource.invokeWithResult(parameters, context);
            dataSourceInstance.setDataSourceIdIfEmpty(declaration.getId());
            dataSourceInstance.setDataSourceOperationIfEmpty(declaration.getOperation());
            return dataSourceInstance;
        } finally {
            DataSourceContext.deactivate();
        }
    }

}
