/*
 * Stores, validates and looks up data source declarations through the DAO, and keeps an evaluated
 * instance per declaration id in a Guava loading cache. getDataSource loads a missing entry by
 * reading the declaration and running it through DataSourceEvaluator. The cached value also
 * records the declaration's type, so invalidateDatasource can drop every entry of one type.
 * Updates and removals invalidate the entry for that id, and add and update both run
 * validateDataSource before writing. Query methods build Hibernate DetachedCriteria and hand them
 * to the BaseFinderImpl helpers.
 */
package com.valdador.pwfl.datasource;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.dao.DataSourceDeclarationDao;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
@Transactional
@Provides(DataSourceService.class)
public class DataSourceServiceImpl extends BaseFinderImpl<DataSourceDeclaration, String, DataSourceDeclarationDao>
        implements DataSourceService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);
    @Autowired
    private DataSourceEvaluator evaluator;

    /**
     * <p>
     * setDao.
     * </p>
     *
     * @param dao a {@link com.valdador.pwfl.datasource.dao.DataSourceDeclarationDao}
     * object.
     */
    @Autowired
    public void setDao(DataSourceDeclarationDao dao) {
        this.dao = dao;
    }

    /**
     * Built with no size or expiry limit, so an entry stays until one of the invalidate calls
     * removes it. The loader throws when no declaration has the id, and a failed load leaves
     * nothing in the cache.
     */
    private LoadingCache<String, DataSourceCacheValue> dataSourceCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, DataSourceCacheValue>() {
                @Override
                public DataSourceCacheValue load(String declarationId) {
                    final DataSourceDeclaration declaration = getDeclaration(declarationId);
                    if (declaration == null) {
                        throw new RuntimeException();
                    }
                    return new DataSourceCacheValue(evaluator.call(declaration), declaration.getType());
                }
            });

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSourceInstance getDataSource(String declarationId) {
        try {
            // Any failure, including an unknown id or an error during evaluation, is logged and
            // turned into a null return instead of an exception.
            return this.dataSourceCache.get(declarationId).getInstance();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addDeclaration(DataSourceDeclaration declaration) {
        validateDataSource(declaration);
        this.dao.save(declaration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDeclaration(DataSourceDeclaration declaration) {
        validateDataSource(declaration);
        this.dao.merge(declaration);
        // Invalidation comes after the merge and again after commit, so the next getDataSource
        // re-evaluates against the saved declaration.
        invalidateAfterCommit(declaration.getId());
    }

    /**
     * Without an active transaction synchronization, only the immediate invalidation happens. With
     * one, the afterCommit callback repeats it and clears any entry loaded between the two calls.
     * A rollback triggers no second invalidation.
     */
    private void invalidateAfterCommit(final String declarationId) {
        this.dataSourceCache.invalidate(declarationId);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    dataSourceCache.invalidate(declarationId);
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDeclaration(DataSourceDeclaration declaration) {
        this.dao.delete(declaration);
        // Removal deletes first and then invalidates at once, without the after-commit step that
        // updates use.
        this.dataSourceCache.invalidate(declaration.getId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataSourceDeclaration getDeclaration(String declarationId) {
        return this.dao.get(declarationId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataSourceDeclaration> getDeclarations() {
        return this.dao.getAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataSourceDeclaration> getDeclarations(String type) {
        DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        // Exact match on the type property, with no pattern or case folding.
        dc.add(Restrictions.eq("type", type));
        return this.findByCriteria(dc);
    }

    public CountedResult<DataSourceDeclaration> getDeclarations(Pagination pagination) {
        // A null filter adds no criterion, so this pages over all declarations.
        return getDeclarations(null, pagination);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CountedResult<DataSourceDeclaration> getDeclarations(HibernateFilter filters, Pagination pagination) {
        final DetachedCriteria dc = DetachedCriteria.forClass(DataSourceDeclaration.class);
        if (filters != null) {
            dc.add(filters.buildCriterion());
        }
        return getCountedResult(dc, pagination);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidateDatasource(final String dataSourceType) {
        // Keys are collected into a list first and invalidated afterwards, rather than removed
        // while streaming over the cache's map view.
        final List<String> toInvalidate = dataSourceCache.asMap().entrySet()
                .stream()
                .filter(entry -> entry.getValue().getDataSourceType().equals(dataSourceType))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        toInvalidate.forEach(key -> dataSourceCache.invalidate(key));
    }

    private void validateDataSource(final DataSourceDeclaration dataSource) {
        final String id = dataSource.getId();
        // The id may contain none of these URL-reserved characters. For example, an id of
        // reports/all is rejected because of the slash, and the message lists all eight
        // characters.
        final List<String> invalidUrlCharacters = Arrays.asList("?", "/", "#", ":", "[", "]", "@", "\\");
        if (invalidUrlCharacters.stream().anyMatch(id::contains)) {
            throw new DataSourceValidateException(
                    MessageHelper.getMessage("Uzyto_niedozwolonych_znakow_w_id_zrodla_danych", String.join(", ", invalidUrlCharacters)));
        }

        final List<String> invalidIdCharacters = Arrays.asList("[", ".");
        // The queryResultColumnsId parameter is optional. When present, its value is treated as a
        // list of ParameterValue and only entries of type Types.STRING are checked, so a value
        // such as total.sum or col[1] is rejected for containing a dot or a bracket.
        if (dataSource.getParameter("queryResultColumnsId") != null) {
            final List<ParameterValue> outParams = (List<ParameterValue>) dataSource.getParameter("queryResultColumnsId").getValue();
            for (final ParameterValue param : outParams) {
                if (param.getType().equals(Types.STRING) && invalidIdCharacters.stream().anyMatch(param.getValue().toString()::contains)) {
                    throw new DataSourceValidateException(
                            MessageHelper.getMessage("Uzyto_niedozwolonych_znakow_w_id_parametrow_wyjsciowych", String.join(", ", invalidIdCharacters)));
                }
            }
        }
    }

}
