/*
 * Read-only view of an invocable data source that adds its set of supported operations to what the
 * ComponentDefinitionDto constructor takes from the same definition.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.ComponentDefinitionDto;

import java.util.Set;

public class DataSourceDefinitionDto extends ComponentDefinitionDto {

    private Set<DataSourceOperation> operations;

    public DataSourceDefinitionDto(final InvocableDataSource definition) {
        super(definition);
        this.operations = definition.getOperations();
    }

    public Set<DataSourceOperation> getOperations() {
        return operations;
    }
}
