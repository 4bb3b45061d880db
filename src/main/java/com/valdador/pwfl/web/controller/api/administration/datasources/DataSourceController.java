/*
 * Serves the administrative HTTP API for data sources under /datasources: listing, reading,
 * creating, updating, deleting, exporting and importing stored declarations, plus trial runs of
 * unsaved declarations. Each handler first calls assertFullAdministrationRights, and
 * handleNotFullRightsException turns a NotFullRightsException into a 403 body. Declarations come
 * from DataSourceService, and form or file text is parsed by DataSourceReader. The component
 * registry decides whether a declaration's type is still usable. Export takes two calls: a POST
 * serializes the chosen declarations into the static oneTimeFiles map and returns a UUID, and a
 * GET of download/{uuid} removes and streams that entry. Trial runs are keyed by a UUID held by
 * TemporaryDataSourceExecutor, so create must precede data, operation and remove calls.
 */
package com.valdador.pwfl.web.controller.api.administration.datasources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.datasource.DataSourceCacheExpiredException;
import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.DataSourceDefinitionDto;
import com.valdador.pwfl.datasource.DataSourceDto;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.DataSourceValidateException;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.datasource.TemporaryDataSourceExecutor;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.declaration.DataSourceReader;
import com.valdador.pwfl.datasource.rest.CountedResultDto;
import com.valdador.pwfl.datasource.rest.DataSourceExportDto;
import com.valdador.pwfl.datasource.rest.DataSourceTree;
import com.valdador.pwfl.datasource.rest.DataSourceTypeDto;
import com.valdador.pwfl.datasource.rest.SortDto;
import com.valdador.pwfl.datasource.rest.TemporaryDataSource;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.PaginatedList;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.multipart.MultipartFile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

/**
 * Lombok builds a constructor over the five injected final fields only; static fields and
 * objectMapper, which is final and already initialized, are left out of it.
 */
@Controller
@RequestMapping("/datasources")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DataSourceController {

    private static final Logger log = LoggerFactory.getLogger(DataSourceController.class);

    /**
     * Maps a declaration's type string to its InvocableDataSource; a null result is treated
     * throughout as an unregistered type, and such declarations are hidden or refused.
     */
    private final WorkflowComponentRegistry registry;

    private final DataSourceService dataSourceService;

    private final DataSourceReader reader;

    private final TemporaryDataSourceExecutor temporaryDataSourceExecutor;

    private final MessageHelperBean messageHelper;

    private final AuthorizationHelper authorizationHelper;

    private final ObjectMapper objectMapper = new ObjectMapper();

    // exported files kept until their first download
    private static final ConcurrentMap<UUID, InputStream> oneTimeFiles = new ConcurrentHashMap<>();

    /**
     * Builds a database filter, then applies a second in-memory filter that needs registry data,
     * and pages the survivors itself. The returned total is the count after both filters, not the
     * size of the page.
     */
    @RequestMapping(method = GET)
    @ResponseBody
    public CountedResult<DataSourceDeclarationDto> getDataSources(@RequestParam(value = "operations", required = false) List<String> rawOperations,
                                                                  @RequestParam(required = false) String query, @RequestParam(required = false) Integer start,
                                                                  @RequestParam(required = false) Integer limit, SortDto sort) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // With no sort given, declarations are ordered by name.
        Sorter sorter = sort.getSorter();
        if (sorter == null) {
            sorter = new Sorter("name");
        }

        GroupHibernateFilter filters = new GroupHibernateFilter(LogicOperator.AND);

        if (!CollectionUtils.isEmpty(rawOperations)) {
            // Names are upper-cased before Enum.valueOf, so "read" looks up READ; an unknown name
            // throws IllegalArgumentException and fails the whole request.
            List<DataSourceOperation> operations = rawOperations.stream()
                    .map(operation -> DataSourceOperation.valueOf(operation.toUpperCase()))
                    .collect(Collectors.toList());
            // A declaration with no fixed operation passes this group regardless of the requested
            // operations; whether its component supports them is decided later in the stream
            // filter.
            GroupHibernateFilter operationsFilter = new GroupHibernateFilter(LogicOperator.OR);
            operationsFilter.addFilter(new SimpleHibernateFilter("operation", FilterOperator.ISNULL));
            operationsFilter.addFilter(new SimpleHibernateFilter("operation", operations, FilterOperator.IN));
            filters.addFilter(operationsFilter);
        }

        if (StringUtils.isNotBlank(query)) {
            GroupHibernateFilter queryFilters = new GroupHibernateFilter(LogicOperator.OR);
            // The query is wrapped in % on both sides, so ILIKE does a case-insensitive substring
            // match on id, name or description; any one match is enough.
            queryFilters.addFilter(new SimpleHibernateFilter("id", "%" + query + "%", FilterOperator.ILIKE));
            queryFilters.addFilter(new SimpleHibernateFilter("name", "%" + query + "%", FilterOperator.ILIKE));
            queryFilters.addFilter(new SimpleHibernateFilter("description", "%" + query + "%", FilterOperator.ILIKE));
            filters.addFilter(queryFilters);
        }

        // The database paging is created with zeros here; the page the client asked for is cut out
        // only after the in-memory filter.
        CountedResult<DataSourceDeclaration> declarations = dataSourceService.getDeclarations(filters, Pagination.create(sorter, 0, 0));

        List<DataSourceDeclarationDto> dtos = declarations.getData().stream()
                .filter(declaration -> {
                    InvocableDataSource dataSource = registry.getDataSource(declaration.getType());
                    // Declarations whose type no longer has a registered component are dropped,
                    // even if they matched the database filter.
                    if (dataSource == null) {
                        return false;
                    }

                    // A declaration with its own operation already passed the IN filter, so it is
                    // kept without consulting the component.
                    if (declaration.getOperation() != null) {
                        return true;
                    }

                    // An operation-less declaration is kept when its component lists no operations
                    // or the caller asked for none; otherwise it needs at least one requested
                    // operation that the component supports. Example: operations=[A] keeps it only
                    // if the component's set contains A.
                    if (CollectionUtils.isEmpty(dataSource.getOperations()) || CollectionUtils.isEmpty(rawOperations)) {
                        return true;
                    }

                    for (String operation : rawOperations) {
                        if (dataSource.getOperations().contains(DataSourceOperation.valueOf(operation.toUpperCase()))) {
                            return true;
                        }
                    }
                    return false;
                })
                .map(DataSourceDeclarationDto::new)
                .collect(Collectors.toList());

        // The total is taken from the full filtered list before PaginatedList cuts the range from
        // start with size limit.
        return new CountedResult<>(dtos.size(), new PaginatedList<>(dtos, limit).getRange(start));
    }

    /**
     * Runs in one transaction so the declaration and its built instance are read together; the DTO
     * combines declaration fields with the instance's input and output parameters.
     */
    @RequestMapping(value = "{id}", method = GET)
    @Transactional
    @ResponseBody
    public DataSourceDto getDataSource(@PathVariable String id) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        DataSourceDeclaration declaration = dataSourceService.getDeclaration(id);
        DataSourceInstance instance = dataSourceService.getDataSource(id);
        return new DataSourceDto(new DataSourceDeclarationDto(declaration),
                instance.getInputParameters(), instance.getOutputParameters());
    }

    /**
     * Returns only declarations whose type equals the id of some registered component, scanning
     * the component list for each declaration, and hands the registry to DataSourceTree as well.
     */
    @RequestMapping(value = "tree", method = GET)
    @ResponseBody
    public DataSourceTree getDataSources() {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<InvocableDataSource> components = registry.getDataSources();
        List<DataSourceDeclaration> declarations = dataSourceService.getDeclarations();

        List<DataSourceDeclarationDto> dtos =
                declarations.stream()
                        .filter(declaration -> components
                                .stream()
                                .anyMatch(component -> component.getId().equals(declaration.getType())))
                        .map(DataSourceDeclarationDto::new)
                        .collect(Collectors.toList());

        return new DataSourceTree(dtos, registry);
    }

    @RequestMapping(value = "declaration/{id}", method = GET)
    @ResponseBody
    public DataSourceDeclarationDto read(@PathVariable String id) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return new DataSourceDeclarationDto(dataSourceService.getDeclaration(id));
    }

    /**
     * Creation order matters: the type is checked against the registry first, then the id for an
     * existing declaration, and only then is it stored. Validation failures come back as a failed
     * RestResult carrying the exception message, not as an HTTP error.
     */
    @RequestMapping(value = "declaration/create", method = POST)
    @ResponseBody
    public RestResult create(String form) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        DataSourceDeclaration dataSourcedeclaration = reader.readDataSource(form);
        String id = dataSourcedeclaration.getId();

        if (registry.getDataSource(dataSourcedeclaration.getType()) == null) {
            return new RestResult(false,
                    messageHelper.getMessage("datasources-type-notexists", dataSourcedeclaration.getType()));
        }

        if (dataSourceExists(id)) {
            return new RestResult(false, messageHelper.getMessage("Zrodlo_danych_istnieje", id));
        }

        try {
            dataSourceService.addDeclaration(dataSourcedeclaration);
        } catch (DataSourceValidateException e) {
            return new RestResult(false, e.getMessage());
        }
        return new RestResult(true, messageHelper.getMessage("Pomyslnie_utworzono_zrodlo_danych"));
    }

    /**
     * Relies on getDeclaration returning null for an unknown id.
     */
    private boolean dataSourceExists(String id) {
        return dataSourceService.getDeclaration(id) != null;
    }

    /**
     * Unlike create, this path checks neither the registry type nor prior existence; whatever
     * rules apply live in updateDeclaration and surface as DataSourceValidateException.
     */
    @RequestMapping(value = "declaration/update", method = POST)
    @ResponseBody
    public RestResult save(String form) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        DataSourceDeclaration declarationToSave = reader.readDataSource(form);
        try {
            dataSourceService.updateDeclaration(declarationToSave);
        } catch (DataSourceValidateException e) {
            return new RestResult(false, e.getMessage());
        }
        return new RestResult(true, messageHelper.getMessage("Pomyslnie_zapisano_zrodlo_danych"));
    }

    @RequestMapping(value = "declaration/{id}", method = DELETE)
    @ResponseBody
    public void delete(@PathVariable String id) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // The looked-up declaration is passed to removeDeclaration as is, with no check for null.
        dataSourceService.removeDeclaration(dataSourceService.getDeclaration(id));
    }

    /**
     * Lists the registered component types (definitions), not stored declarations: deprecated ones
     * are dropped, the rest are filtered by query, sorted by name ignoring case, mapped to id,
     * name and description, and paged like getDataSources.
     */
    @RequestMapping(value = "definitions", method = GET)
    @ResponseBody
    public List<DataSourceTypeDto> getTypes(@RequestParam(required = false) String query, @RequestParam(required = false) Integer start,
                                            @RequestParam(required = false) Integer limit
    ) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<InvocableDataSource> components = registry.getDataSources().stream()
                .filter(component -> !component.isDeprecated() && isDataSourceMatchesQuery(component, query))
                .sorted((c1, c2) -> c1.getName().compareToIgnoreCase(c2.getName()))
                .collect(Collectors.toList());
        return new PaginatedList<>(
                components.stream().map(
                        dataSource -> new DataSourceTypeDto(
                                dataSource.getId(),
                                dataSource.getName(),
                                dataSource.getDescription())
                ).collect(Collectors.toList()), limit).getRange(start);
    }

    /**
     * A blank or null query matches every component; otherwise the lower-cased query must be a
     * substring of the lower-cased id, name or description. Example: query "SQL" matches a name
     * "MySql reader" because "mysql reader" contains "sql".
     */
    private boolean isDataSourceMatchesQuery(InvocableDataSource dataSource, String query) {
        if (StringUtils.isBlank(query)) {
            return true;
        } else if (dataSource.getId().toLowerCase().contains(query.toLowerCase())) {
            return true;
        } else if (dataSource.getName().toLowerCase().contains(query.toLowerCase())) {
            return true;
        } else if (dataSource.getDescription().toLowerCase().contains(query.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    @RequestMapping(value = "definition/{id}", method = GET)
    @ResponseBody
    public DataSourceDefinitionDto getType(@PathVariable String id) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        InvocableDataSource component = registry.getDataSource(id);
        // An unknown id yields a null return instead of an error status.
        if (component == null) {
            return null;
        }
        return new DataSourceDefinitionDto(component);
    }

    /**
     * Exports every stored declaration, including ones whose type is no longer registered; the
     * response is the UUID to pass to the download endpoint, not the file itself.
     */
    @RequestMapping(value = "declarations/export/all", method = POST)
    @Transactional
    @ResponseBody
    public String exportDeclarations() throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        Set<DataSourceDeclarationDto> declarationsDto = Sets.newHashSet();
        dataSourceService.getDeclarations().forEach(declaration -> declarationsDto.add(new DataSourceDeclarationDto(declaration)));
        return exportDeclarationsToStream(declarationsDto);
    }

    @RequestMapping(value = "declarations/export", method = POST)
    @Transactional
    @ResponseBody
    public String exportDeclarations(@RequestBody List<DataSourceExportDto> exportResources) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        Set<DataSourceDeclarationDto> declarationsDto = Sets.newHashSet();
        exportResources.forEach(resource -> {
            if (resource.isDefinition()) {
                dataSourceService.getDeclarations(resource.getId())
                        .forEach(declaration -> declarationsDto.add(new DataSourceDeclarationDto(declaration)));
            } else {
                DataSourceDeclaration declaration = dataSourceService.getDeclaration(resource.getId());
                if (declaration != null) {
                    declarationsDto.add(new DataSourceDeclarationDto(declaration));
                }
            }
        });
        return exportDeclarationsToStream(declarationsDto);
    }

    /**
     * Serializes the declarations to JSON right away and keeps only the bytes, so later edits to
     * the database do not change a pending download. The random UUID is the only handle to the
     * stored stream.
     */
    private String exportDeclarationsToStream(Set<DataSourceDeclarationDto> declarations) throws JsonProcessingException {
        InputStream is = new ByteArrayInputStream(objectMapper.writeValueAsBytes(declarations));
        UUID id = UUID.randomUUID();
        oneTimeFiles.put(id, is);
        return id.toString();
    }

    @RequestMapping(value = "declarations/download/{uuid}", method = GET)
    @ResponseBody
    public DownloadResource download(@PathVariable String uuid) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // A malformed UUID makes UUID.fromString throw IllegalArgumentException before the map is
        // touched.
        UUID id = UUID.fromString(uuid);
        // remove is atomic on the concurrent map, so when two requests race for one UUID only one
        // gets the stream and the other gets 404.
        InputStream is = oneTimeFiles.remove(id);
        if (is == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }
        // For the ByteArrayInputStream stored by the export, available() equals the full number of
        // unread bytes, which serves as the download length.
        return new DownloadResource("datasources.json", is.available(), is);
    }

    /**
     * The result is serialized by hand and sent as text/html rather than through the JSON message
     * converter. The overwrite flag is a primitive, so an absent parameter binds as false.
     */
    @RequestMapping(value = "declarations/import", method = POST, produces = "text/html;charset=UTF-8")
    @Transactional
    @ResponseBody
    public String importDeclarations(@RequestParam("file") MultipartFile file, @RequestParam(value = "overwrite", required = false) boolean overwrite) throws JsonProcessingException {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        boolean success = true;
        String message;
        try {
            // The upload is decoded as UTF-8 and parsed as a list of declarations; a parse failure
            // or read failure lands in the catch below.
            String json = IOUtils.toString(file.getInputStream(), UTF_8.name());
            List<DataSourceDeclaration> declarations = reader.readDataSources(json);

            log.info("Read {} datasources from file", declarations.size());
            // Atomic counters are used because the lambda below cannot reassign local ints; they
            // count added and overwritten declarations separately.
            AtomicInteger numberOfImportedSources = new AtomicInteger(0);
            AtomicInteger numberOfOverwrittenSources = new AtomicInteger(0);
            declarations.forEach(declaration -> {
                log.info("Try to import datasource [{}]", declaration.getId());
                // Each declaration is handled in file order: unregistered types are skipped, new
                // ids are added, and existing ids are updated only when overwrite is set and
                // otherwise skipped. Skips appear only in the log, not in the counts.
                if (registry.getDataSource(declaration.getType()) != null) {
                    boolean dataSourceExists = dataSourceExists(declaration.getId());
                    if (!dataSourceExists) {
                        dataSourceService.addDeclaration(declaration);
                        numberOfImportedSources.incrementAndGet();
                        log.info("Datasource [{}] was imported.", declaration.getId());
                    } else if (overwrite) {
                        dataSourceService.updateDeclaration(declaration);
                        numberOfOverwrittenSources.incrementAndGet();
                        log.info("Datasource [{}] was overwritten.", declaration.getId());
                    } else {
                        log.info("Datasource [{}] has already been added. Skip.", declaration.getId());
                    }
                } else {
                    log.info("Datasource of type [{}] is not registered. Cannot  add declaration [{}].",
                            declaration.getType(), declaration.getId());
                }
            });
            log.info("{} datasources was imported.", numberOfImportedSources.get());
            // Example: three new and two existing declarations with overwrite=true yield an import
            // count of 3 and an overwrite count of 2, joined with "[br]".
            message = messageHelper.getMessage("datasources-import-success", numberOfImportedSources.get());
            if (overwrite) {
                log.info("{} datasources was overwritten.", numberOfOverwrittenSources.get());
                message += "[br]" + messageHelper.getMessage("datasources-overwrite-success", numberOfOverwrittenSources.get());
            }

        } catch (InvalidComponentException | IOException e) {
            success = false;
            message = messageHelper.getMessage("datasources-import-invalid-file");
            log.error(e.getMessage(), e);
        }
        return objectMapper.writeValueAsString(new RestResult(success, message));
    }

    /**
     * Parses an unsaved form and runs it through the executor; the returned TemporaryDataSource is
     * what later temporary/{uuid} calls refer to. Every failure, including a parse error, is
     * logged and reported with one generic message.
     */
    @RequestMapping(value = "temporary/create", method = POST)
    @ResponseBody
    public EntityRestResult<TemporaryDataSource> cacheAndGetParameters(@RequestParam String form) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        try {
            DataSourceDeclaration declaration = reader.readDataSource(form);
            EntityRestResult<TemporaryDataSource> result = new EntityRestResult<>(true);
            result.setEntity(temporaryDataSourceExecutor.executeDataSource(declaration));
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new EntityRestResult<>(false, messageHelper.getMessage("datasources-execute-exception"));
        }
    }

    @RequestMapping(value = "temporary/{uuid}/{operation}", method = POST)
    @ResponseBody
    public RestResult executeDataSourceModification(@PathVariable String uuid, @PathVariable String operation,
                                                    @RequestBody MultiValueMap<String, String> parameters) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        String message = "";
        try {
            // The path segment is upper-cased into a DataSourceOperation, and an unknown name
            // throws inside the try, landing in the generic catch. toSingleValueMap keeps the
            // first value of each parameter, so repeated keys lose their later values.
            temporaryDataSourceExecutor.executeDataSourceModification(uuid,
                    DataSourceOperation.valueOf(operation.toUpperCase()),
                    parameters.toSingleValueMap());
            return new RestResult(true, message);
        } catch (DataSourceCacheExpiredException e) {
            message = messageHelper.getMessage("datasources-cache-expired");
            log.info(e.getMessage());
        } catch (Exception e) {
            message = messageHelper.getMessage("Nieznany_blad") + "<br>" + e.getMessage();
            log.error(e.getMessage(), e);
        }
        return new RestResult(false, message);
    }

    @RequestMapping(value = "temporary/{uuid}/data", method = GET)
    @ResponseBody
    public CountedResultDto<Map<String, Object>> getDataSourceData(@PathVariable String uuid,
                                                                   @RequestParam Integer start,
                                                                   @RequestParam Integer limit,
                                                                   SortDto sort) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // With no sort property, no data is requested from the executor; the reply is an empty
        // failed result with the message key shown, and start and limit are not used.
        if (sort.getProperty() == null) {
            return new CountedResultDto<>(0L, Lists.newArrayList(), false, messageHelper.getMessage("Brak_zdefiniowanych_parametrow_wyjsciowych"));
        }
        String message = "";
        try {
            // Paging here is done by the executor from start and limit, unlike the list endpoints
            // that page in memory.
            CountedResult<Map<String, Object>> result =
                    temporaryDataSourceExecutor.getDataSourceData(uuid, Pagination.create(sort.getSorter(), start, limit));
            return new CountedResultDto<>(result.getTotal(), result.getData(), true, message);
        } catch (DataSourceCacheExpiredException e) {
            message = messageHelper.getMessage("datasources-cache-expired");
            log.info(e.getMessage());
        } catch (Exception e) {
            message = messageHelper.getMessage("Nieznany_blad") + "<br>" + e.getMessage();
            log.error(e.getMessage(), e);
        }
        // Reached only after one of the catches; it returns zero rows and the message set there.
        return new CountedResultDto<>(0L, Lists.newArrayList(), false, message);
    }

    @RequestMapping(value = "temporary/{uuid}/remove", method = DELETE)
    @ResponseBody
    public RestResult removeTemporarySourceData(@PathVariable String uuid) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        // Reports success unconditionally once removeDataSource returns.
        temporaryDataSourceExecutor.removeDataSource(uuid);
        return new RestResult(true, "");
    }

    /**
     * Applies to any handler in this controller; the same message key is logged and returned with
     * status 403.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

}
