/*
 * Runs an unsaved declaration once and keeps the resulting instance under a random UUID, so later
 * requests can change its parameters, run modifications or page through its data by that UUID.
 * Entries expire after 30 minutes without access and can be dropped early with removeDataSource. A
 * lookup on a missing or expired UUID throws DataSourceCacheExpiredException.
 */
package com.valdador.pwfl.datasource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.rest.TemporaryDataSource;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TemporaryDataSourceExecutor {

    @Autowired
    private DataSourceEvaluator evaluator;
    /**
     * Each getIfPresent counts as an access, so every read or modification call restarts the
     * 30-minute window.
     */
    private Cache<String, TemporaryDataSourceCache> dataSourceCache = CacheBuilder.newBuilder()
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .build();

    public TemporaryDataSource executeDataSource(DataSourceDeclaration declaration) {
        DataSourceInstance instance = evaluator.call(declaration);
        String uuid = UUID.randomUUID().toString();
        dataSourceCache.put(uuid, new TemporaryDataSourceCache(instance));

        final DataSourceDeclarationDto declarationDto = new DataSourceDeclarationDto(declaration);
        final DataSourceDto dataSource = new DataSourceDto(declarationDto, instance.getInputParameters(), instance.getOutputParameters());
        return new TemporaryDataSource(uuid, dataSource);
    }

    public void executeDataSourceModification(String uuid, DataSourceOperation operation, Map<String, String> parameters) {
        final TemporaryDataSourceCache cache = dataSourceCache.getIfPresent(uuid);
        if (cache == null) {
            throw new DataSourceCacheExpiredException(uuid);
        }
        // READ only stores the parameters for the next getDataSourceData call. Every other
        // operation executes right away on a LinkedHashMap copy of the parameters, with null
        // pagination.
        switch (operation) {
            case READ:
                cache.setParameters(parameters);
                break;
            default:
                cache.getDataSource().execute(Maps.newLinkedHashMap(parameters), null);
                break;
        }
    }

    public CountedResult<Map<String, Object>> getDataSourceData(String uuid, Pagination pagination) {
        final TemporaryDataSourceCache cache = dataSourceCache.getIfPresent(uuid);
        if (cache == null) {
            throw new DataSourceCacheExpiredException(uuid);
        }
        // Parameters stay null until a READ modification has stored some for this UUID.
        return cache.getDataSource().execute(cache.getParameters(), pagination);
    }

    public void removeDataSource(String uuid) {
        dataSourceCache.invalidate(uuid);
    }

    @Data
    class TemporaryDataSourceCache {

        private DataSourceInstance dataSource;
        private Map<String, String> parameters;

        public TemporaryDataSourceCache(DataSourceInstance dataSource) {
            this.dataSource = dataSource;
        }
    }
}
