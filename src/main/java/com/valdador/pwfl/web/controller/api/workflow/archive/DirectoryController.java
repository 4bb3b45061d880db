/*
 * Serves directory records over HTTP: a plain list, a paged list, a file export, a single lookup,
 * and add, delete and update. Read paths load directory entities from ArchiveStorageService and
 * map them to DirectoryDto through DirectoryMapper; the paged and export views also attach free
 * space from a separate map keyed by id and sort the whole list in memory. Each write path starts
 * an AuditBuilder with its audit type and fills a parameter map, then checks full administration
 * rights, performs the change and stores the success or failure audit on the request under
 * "audit". Errors are rethrown as ServiceException, which the local handler turns into a 400
 * RestResult, while rights denials become 401.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.valdador.pwfl.archive.AddDirectoryDto;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.DirectoryDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.DirectoryMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("directories")
public class DirectoryController {

    /**
     * Used only inside the rights-denial callbacks, to log refused write attempts.
     */
    private static final Logger log = LoggerFactory.getLogger(DirectoryController.class);
    @Autowired
    private ArchiveStorageService archiveStorageService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private DirectoryMapper directoryMapper;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Returns every directory as mapped by DirectoryMapper, unsorted and with
     * trueDirectoryFreeSpace left unset, unlike the paged and export views that go through
     * getSortedDirectoryDtos.
     */
    @RequestMapping
    @ResponseBody
    public List<DirectoryDto> getDirectories() {
        return archiveStorageService.getAllDirectories("device", "rootDir").stream().map(directory -> directoryMapper.fromEntity(directory))
                .collect(Collectors.toList());
    }

    /**
     * Builds the full sorted list first, then Paginator cuts one page out of it by offset, so
     * sorting covers every directory before paging. The optional start and limit are passed
     * through unchanged.
     */
    @RequestMapping(value = "/counted-result", method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<DirectoryDto> getPaginatedDirectories(@RequestParam(required = false) Integer start,
                                                               @RequestParam(required = false) Integer limit,
                                                               @RequestParam(required = false, defaultValue = "id") String sortBy,
                                                               @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        List<DirectoryDto> directories = getSortedDirectoryDtos(sortBy, sortDirection);
        return Paginator.forAll(directories).viewPageByOffset(start, limit);
    }

    /**
     * Column factory for the export: label becomes the header, data the rows, and supplier turns
     * each row into that cell's text.
     */
    private ExportColumn buildExportColumn(String label, List<DirectoryDto> data, Function<DirectoryDto, String> supplier) {
        return ExportColumnBuilder.<DirectoryDto>create()
                .name(label)
                .data(data)
                .by(supplier)
                .build();
    }

    /**
     * Streams a downloadable file of the sorted directories. The extension path segment picks the
     * format, and sortBy and sortDirection accept the same values as the paged view.
     */
    @RequestMapping(value = "export/{extension}")
    @ResponseBody
    public void exportDirectories(HttpServletResponse response,
                                  @PathVariable String extension,
                                  @RequestParam(required = false, defaultValue = "id") String sortBy,
                                  @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        List<DirectoryDto> directories = getSortedDirectoryDtos(sortBy, sortDirection);
        // The list order fixes the column order in the file, and headers are resolved from message
        // keys. Root directory, device and free space, which may be absent from the DB map, are
        // written as "" when null.
        List<ExportColumn> columns = Arrays.asList(
                buildExportColumn(messageHelper.getMessage("Nazwa_katalogu"), directories, DirectoryDto::getDirectoryName),
                buildExportColumn(messageHelper.getMessage("Katalog_nadrzedny"), directories, d -> d.getRootDir() != null ? d.getRootDir().getDirectoryName() : ""),
                buildExportColumn(messageHelper.getMessage("Rozmiar_MB"), directories, d -> d.getDirectorySize().toString()),
                buildExportColumn(messageHelper.getMessage("Prog_przepelnienia"), directories, d -> d.getDirectoryThreshold().toString()),
                buildExportColumn(messageHelper.getMessage("Wolne_miejsce_MB"), directories, d -> d.getTrueDirectoryFreeSpace() != null ? d.getTrueDirectoryFreeSpace().toString() : ""),
                buildExportColumn(messageHelper.getMessage("Nazwa_urzadzenia"), directories, d -> d.getDevice() != null ? d.getDevice().getDeviceName() : "")
        );

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Katalogi"))
                .columns(columns)
                .build();

        // The path segment is upper-cased before the lookup, so "csv" and "CSV" name the same
        // constant.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        // The generic binary type and the attachment disposition make the client save the body.
        // The filename is "export." plus the extension the constant reports.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        // Writes straight into the response output stream, so the headers above must be set before
        // this call.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Shared by the paged listing and the export, so both see the same free-space values and the
     * same sort keys.
     */
    private List<DirectoryDto> getSortedDirectoryDtos(String sortBy, SortDirection sortDirection) {
        // Free space is read from the database as a map from directory id to value, separately
        // from the entities.
        Map<Long, Long> dirsFreeSpace = archiveStorageService.getAllDirectoriesFreeSpaceFromDB();
        List<DirectoryDto> mappedDirectories = archiveStorageService.getAllDirectories("device", "rootDir").stream()
                .map(directory -> directoryMapper.fromEntity(directory)).collect(Collectors.toList());
        // A directory whose id has no entry in the map gets null here.
        mappedDirectories.forEach(d -> d.setTrueDirectoryFreeSpace(dirsFreeSpace.get(d.getId())));
        // withSupport adds two sort keys computed from nested objects, each with "" when the
        // object is missing; other keys are resolved by DtoComparator against DirectoryDto.
        // Example: sortBy "deviceName" with DESC orders by device name in reverse, ignoring case,
        // and directories without a device sort as "".
        List<DirectoryDto> directoryDtos = mappedDirectories.stream()
                .sorted(DtoComparator.of(DirectoryDto.class, sortBy, sortDirection)
                        .withIgnoreCase(true)
                        .withSupport("rootDirectoryName", dto -> {
                            return dto.getRootDir() != null ? dto.getRootDir().getDirectoryName() : "";
                        })
                        .withSupport("deviceName", dto -> {
                            return dto.getDevice() != null ? dto.getDevice().getDeviceName() : "";
                        })
                )
                .collect(Collectors.toList());
        return directoryDtos;
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public RestResult addDirectory(HttpServletRequest request, @RequestBody AddDirectoryDto dto) {
        // Audit parameters are collected before the rights check and the insert, so the failure
        // audit built in the catch already carries them.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_DIRECTORY);
        Map<String, Object> auditParameters = new HashMap<>();
        createAddDirectoryAuditParameters(dto, auditParameters);
        auditBuilder.params(auditParameters);

        // This sits outside the try block, so a denial reaches the 401 handler directly and sets
        // no audit attribute on the request.
        authorizationHelper.assertFullAdministrationRights(
                () -> {
                    log.info("Nie można dodać katalogu z powodu braku uprawnień");
                    throw new NotFullRightsException(MessageHelper.getMessage("Brak_uprawnien_do_dodawania_katalogu"));
                });
        try {
            // A root directory id that matches nothing is rejected. This ServiceException is
            // caught below, where the failure audit is recorded and the exception is rethrown with
            // the same message.
            if (dto.getRootDirectoryId() != null && archiveStorageService.getDirectory(dto.getRootDirectoryId()) == null) {
                throw new ServiceException(messageHelper.getMessage("Nie_znaleziono_katalogu", dto.getRootDirectoryId()));
            }
            Long id = archiveStorageService.addDirectory(directoryMapper.fromDto(dto));
            // The new directory's id enters the audit only after the insert succeeds.
            auditParameters.put("directoryId", id);
            auditBuilder.params(auditParameters);
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(e.getMessage());
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);

    }

    /**
     * Stores name, size and threshold as sent in the request. The root directory is looked up here
     * and again in addDirectory's existence check.
     */
    private void createAddDirectoryAuditParameters(AddDirectoryDto dto, Map<String, Object> auditParameters) {
        // Root directory and device are stored in the audit by name, looked up from their ids. An
        // id that is absent or matches nothing gives an empty string.
        String rootDirectoryName = dto.getRootDirectoryId() != null ?
                Optional.ofNullable(archiveStorageService.getDirectory(dto.getRootDirectoryId()))
                        .map(r -> r.getDirectoryName()).orElse("") : "";

        String deviceName = dto.getDeviceId() != null ? Optional.ofNullable(archiveStorageService.getDeviceById(dto.getDeviceId()))
                .map(dev -> dev.getDeviceName()).orElse("") : "";

        auditParameters.put("directoryName", dto.getName());
        auditParameters.put("directorySize", dto.getSize());
        auditParameters.put("directoryThreshold", dto.getThreshold());
        auditParameters.put("rootDirectory", rootDirectoryName);
        auditParameters.put("device", deviceName);
    }

    @RequestMapping(value = "{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteDirectory(HttpServletRequest request, @PathVariable Long id) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_DIRECTORY);
        Map<String, Object> auditParameters = new HashMap<>();
        // Only the id is audited before the lookup, so a not-found failure audit records just that
        // id.
        auditParameters.put("directoryId", id);
        auditBuilder.params(auditParameters);

        authorizationHelper.assertFullAdministrationRights(
                () -> {
                    log.info("Nie można usunąć katalogu z powodu braku uprawnień");
                    throw new NotFullRightsException(MessageHelper.getMessage("Brak_uprawnien_do_usuwania_katalogu"));
                });

        Directory directory = archiveStorageService.getDirectory(id, "device", "rootDir");

        // A missing directory is recorded as a failure and thrown outside the try block, reaching
        // the 400 handler.
        if (directory == null) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(messageHelper.getMessage("Nie_znaleziono_katalogu", id));
        }

        // Adds name, size, threshold, root directory and device of the entity about to be removed.
        createDeleteDirectoryAuditParameters(auditParameters, directory);
        auditBuilder.params(auditParameters);

        try {
            archiveStorageService.deleteDirectory(directory.getId());
            // Returns the directory's size to its device's free space after deletion. For example,
            // a device with 500 free and a directory of 100 ends at 600, which updateDevice then
            // persists.
            directory.getDevice().setDeviceFreeSpace(directory.getDevice().getDeviceFreeSpace() + directory.getDirectorySize());
            archiveStorageService.updateDevice(directory.getDevice());
        } catch (Exception e) {
            // Here the builder receives the request itself, whereas the add and update paths set
            // the "audit" attribute directly.
            auditBuilder.buildFailure(request);
            throw new ServiceException(e.getMessage());
        }

        auditBuilder.buildSuccess(request);
        return new RestResult(true);
    }

    /**
     * Returns the mapped entity for the id, with no rights check and no free-space value filled.
     */
    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    @ResponseBody
    public DirectoryDto getDirectory(@PathVariable Long id) {
        return directoryMapper.fromEntity(archiveStorageService.getDirectory(id, "device", "rootDir"));
    }

    /**
     * The request body reuses AddDirectoryDto, the same type used when adding.
     */
    @RequestMapping(value = "{id}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResult updateDirectory(HttpServletRequest request, @PathVariable Long id, @RequestBody AddDirectoryDto directoryDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_DIRECTORY);
        Map<String, Object> auditParameters = new HashMap<>();
        auditParameters.put("directoryId", id);
        auditBuilder.params(auditParameters);

        authorizationHelper.assertFullAdministrationRights(
                () -> {
                    log.info("Nie można zmienić katalogu z powodu braku uprawnień");
                    throw new NotFullRightsException(MessageHelper.getMessage("Brak_uprawnien_aby_zmienic_katalog"));
                });
        final Directory oldDirectory = archiveStorageService.getDirectory(id, "rootDir", "device");
        if (oldDirectory == null) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            // Uses the static MessageHelper with a message that takes no id argument, unlike the
            // not-found message in delete.
            throw new ServiceException(MessageHelper.getMessage("Katalog_o_podanym_id_nie_istnieje"));
        }
        // The audit combines the stored entity with the requested size and threshold before the
        // update runs.
        createUpdateDirectoryAuditParameters(directoryDto, auditParameters, oldDirectory);
        auditBuilder.params(auditParameters);

        try {
            // Mapping and update are both inside the try, so a failure in either records the
            // failure audit.
            archiveStorageService.updateDirectory(id, directoryMapper.fromDto(directoryDto));
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(e.getMessage());
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Size and threshold are recorded as "old;new", so an old size of 100 with a requested 200
     * gives "100;200". Name, root directory and device come only from the stored entity, and a
     * null name is formatted as "null".
     */
    private void createUpdateDirectoryAuditParameters(AddDirectoryDto directoryDto, Map<String, Object> auditParameters, Directory oldDirectory) {
        auditParameters.put("directoryName", String.format("%s", oldDirectory.getDirectoryName()));
        auditParameters.put("directorySize", String.format("%s;%s", oldDirectory.getDirectorySize(), directoryDto.getSize()));

        auditParameters.put("directoryThreshold",
                String.format("%s;%s", oldDirectory.getDirectoryThreshold(), directoryDto.getThreshold()));

        auditParameters.put("rootDirectory", oldDirectory.getRootDir() != null ? oldDirectory.getRootDir().getDirectoryName() : "");
        auditParameters.put("device", oldDirectory.getDevice() != null ? oldDirectory.getDevice().getDeviceName() : "");
    }

    /**
     * Stores the raw values of the deleted entity, not the "old;new" strings used on update.
     */
    private void createDeleteDirectoryAuditParameters(Map<String, Object> auditParameters, Directory directory) {
        auditParameters.put("directoryName", directory.getDirectoryName());
        auditParameters.put("directorySize", directory.getDirectorySize());
        auditParameters.put("directoryThreshold", directory.getDirectoryThreshold());
        auditParameters.put("rootDirectory", directory.getRootDir() != null ? directory.getRootDir().getDirectoryName() : "");
        auditParameters.put("device", directory.getDevice() != null ? directory.getDevice().getDeviceName() : "");
    }

    /**
     * Every ServiceException thrown by this controller's handlers ends here and is answered as a
     * 400 with a failed RestResult carrying its message.
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleServiceException(final ServiceException e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * Rights denials raised through the callbacks of assertFullAdministrationRights are answered
     * as a 401 with the message text.
     */
    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(value = HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public RestResult handleUnauthorizedRequests(NotFullRightsException e) {
        return new RestResult(false, e.getMessage());
    }
}
