/*
 * Serves the archive storage devices over HTTP under the devices path: a sorted and paged list, a
 * single lookup, a device's directories, a file export, and add, update and delete. Read handlers
 * fetch Device entities from ArchiveStorageService and turn them into DeviceDto through
 * DeviceMapper. Each write handler first fills an audit parameter map. It then requires FULL
 * rights on the system admin right tree for the current user, performs the change, and leaves a
 * success or failure audit record in the request attribute audit. Errors surface as
 * ServiceException, which handleServiceException turns into a 400 response carrying a RestResult.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.DeviceDto;
import com.valdador.pwfl.web.support.DeviceMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
@RequestMapping(value = "devices")
public class DeviceController {

    @Autowired
    private ArchiveStorageService archiveStorageService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private DeviceMapper deviceMapper;

    /**
     * Every device is mapped and sorted before paging, so a page is a slice of the fully sorted
     * list. sortBy names a DeviceDto property, and the comparison ignores case.
     */
    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public CountedResult<DeviceDto> getDevices(@RequestParam(required = false) Integer start,
                                               @RequestParam(required = false) Integer limit,
                                               @RequestParam(required = false, defaultValue = "id") String sortBy,
                                               @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        List<DeviceDto> devices = archiveStorageService.getAllDevices()
                .stream().map(device -> deviceMapper.fromEntity(device))
                .sorted(DtoComparator.of(DeviceDto.class, sortBy, sortDirection).withIgnoreCase(true))
                .collect(Collectors.toList());
        // start and limit are optional and are passed through unchanged, so either may be null.
        return Paginator.forAll(devices).viewPageByOffset(start, limit);
    }

    /**
     * No HTTP method is set on this mapping, so it answers any method. Each directory is reduced
     * to its id and name.
     */
    @RequestMapping(value = "/{deviceId}/directories")
    @ResponseBody
    public List<BasicDirectoryDto> getDirectoriesForDevice(@PathVariable Long deviceId) {
        return archiveStorageService.getDirectoriesForDevice(deviceId)
                .stream()
                .map(directory -> new BasicDirectoryDto(directory.getId(), directory.getDirectoryName()))
                .collect(Collectors.toList());
    }

    /**
     * Unlike getDevices, this returns the Device entities themselves, unsorted and unpaged,
     * without going through DeviceMapper.
     */
    @RequestMapping(value = "list", method = RequestMethod.GET)
    @ResponseBody
    public List<Device> getDevicesList() {
        return archiveStorageService.getAllDevices();
    }

    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    @ResponseBody
    public DeviceDto getDevice(@PathVariable Long id) {
        Device device = archiveStorageService.getDeviceById(id);
        // A lookup that returns null is reported as a ServiceException, which
        // handleServiceException turns into a 400 response.
        if (device != null) {
            return deviceMapper.fromEntity(device);
        }
        throw new ServiceException(MessageHelper.getMessage("Urzadzenie_o_podanym_id_nie_istnieje"));
    }

    @RequestMapping(value = "{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult deleteDevice(@PathVariable Long id, HttpServletRequest request) {
        // The audit map starts with the requested id, so even the not-found failure below records
        // which device was asked for.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_DEVICE);
        Map<String, Object> auditParameters = new HashMap<String, Object>();

        auditParameters.put("deviceId", id);
        auditBuilder.params(auditParameters);

        Device device = archiveStorageService.getDeviceById(id);

        // Name, path and size are added only when the device exists, and the map is handed to the
        // builder again after these additions.
        if (device != null) {
            auditParameters.put("deviceName", device.getDeviceName());
            auditParameters.put("devicePath", device.getDevicePath());
            auditParameters.put("deviceSize", device.getDeviceSize());
            auditBuilder.params(auditParameters);
        } else {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(MessageHelper.getMessage("Urzadzenie_o_podanym_id_nie_istnieje"));
        }

        try {
            // Only a result equal to FULL on the system admin right allows the deletion; any other
            // result takes the else branch. The ServiceException thrown there is caught by the
            // catch below, which stores the failure audit again and throws a new ServiceException
            // with the same message.
            int rights = com.talrarex.util.Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), UserContext.current().getUser().getUserName(), false, false);
            if (rights == Authorization.FULL) {
                archiveStorageService.deleteDevice(id);
            } else {
                request.setAttribute("audit", auditBuilder.buildFailure());
                throw new ServiceException(MessageHelper.getMessage("Brak_uprawnien_aby_usunac_urzadzenie"));
            }
        } catch (Exception e) {
            // Any exception from the rights check or the deletion becomes a ServiceException
            // carrying only its message, so the client receives a 400 with that text.
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(e.getMessage());
        }

        // Reached only when the rights check passed and deleteDevice finished without throwing.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Builds one export column whose cells come from applying supplier to each DTO in data, in
     * list order.
     */
    private ExportColumn buildExportColumn(String name, List<DeviceDto> data, Function<DeviceDto, String> supplier) {
        return ExportColumnBuilder.create().name(name).data(data).by(supplier).build();
    }

    @RequestMapping(value = "export/{extension}", method = RequestMethod.GET)
    public void export(HttpServletResponse response,
                       @PathVariable String extension,
                       @RequestParam(required = false, defaultValue = "id") String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        // Uses the same sortBy and sortDirection defaults as getDevices, but here the comparator
        // is not set to ignore case.
        List<DeviceDto> devices = archiveStorageService.getAllDevices()
                .stream().map(device -> deviceMapper.fromEntity(device))
                .sorted(DtoComparator.of(DeviceDto.class, sortBy, sortDirection))
                .collect(Collectors.toList());
        // The four columns share one sorted list, so row i in every column belongs to the same
        // device. Size and free space are turned into text through String.valueOf, and the headers
        // come from message keys.
        List<ExportColumn> columns = Arrays.asList(
                buildExportColumn(MessageHelper.getMessage("Nazwa_urzadzenia"), devices, DeviceDto::getDeviceName),
                buildExportColumn(MessageHelper.getMessage("Sciezka_urzadzenia"), devices, DeviceDto::getDevicePath),
                buildExportColumn(MessageHelper.getMessage("Rozmiar_MB"), devices, deviceDto -> String.valueOf(deviceDto.getDeviceSize())),
                buildExportColumn(MessageHelper.getMessage("Wolne_miejsce_MB"), devices, deviceDto -> String.valueOf(deviceDto.getDeviceFreeSpace()))
        );
        ExportModel model = ExportModel.builder()
                .title(MessageHelper.getMessage("Urzadzenia"))
                .columns(columns)
                .build();
        // The path segment is upper-cased before Enum.valueOf, so it matches constant names
        // whatever its case. A name with no matching constant makes valueOf throw
        // IllegalArgumentException, which is not a ServiceException.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // The headers are set before the output stream is taken and written, so the client
        // receives an attachment named export followed by the enum's extension.
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public RestResult addDevice(HttpServletRequest request, @RequestBody DeviceDto device) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_DEVICE);
        Map<String, Object> auditParameters = new HashMap<String, Object>();

        // The audit map is filled from the request body before any check, so failure records
        // include the submitted name, path and size.
        auditParameters.put("deviceName", device.getDeviceName());
        auditParameters.put("devicePath", device.getDevicePath());
        auditParameters.put("deviceSize", device.getDeviceSize());
        auditBuilder.params(auditParameters);

        Long deviceId;
        try {
            int rights = com.talrarex.util.Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), UserContext.current().getUser().getUserName(), false, false);
            if (rights == Authorization.FULL) {
                // The new id exists only after the device is stored, so it is added to the audit
                // only on this path.
                deviceId = archiveStorageService.addDevice(deviceMapper.toEntity(device));
                auditParameters.put("deviceId", deviceId);
                auditBuilder.params(auditParameters);
            } else {
                request.setAttribute("audit", auditBuilder.buildFailure());
                throw new ServiceException(MessageHelper.getMessage("Brak_uprawnien_aby_dodac_urzadzenie"));
            }
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(e.getMessage());
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @RequestMapping(value = "{id}", method = RequestMethod.PATCH)
    @ResponseBody
    public RestResult updateDevice(HttpServletRequest request,
                                   @PathVariable Long id,
                                   @RequestBody DeviceDto device) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_DEVICE);
        Map<String, Object> auditParameters = new HashMap<String, Object>();

        auditParameters.put("deviceId", id);
        auditBuilder.params(auditParameters);

        Device oldDevice = archiveStorageService.getDeviceById(id);

        if (oldDevice != null) {
            // Name and size are recorded as old;new pairs, so an old name A and a new name B give
            // A;B. The path records only the stored value.
            auditParameters.put("deviceName", String.format("%s;%s", oldDevice.getDeviceName(), device.getDeviceName()));
            auditParameters.put("devicePath", String.format("%s", oldDevice.getDevicePath()));
            auditParameters.put("deviceSize", String.format("%s;%s", oldDevice.getDeviceSize(), device.getDeviceSize()));
            auditBuilder.params(auditParameters);
        } else {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(MessageHelper.getMessage("Urzadzenie_o_podanym_id_nie_istnieje"));
        }

        try {
            int rights = com.talrarex.util.Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), UserContext.current().getUser().getUserName(), false, false);
            if (rights == Authorization.FULL) {
                // The id comes from the path, and the body is mapped to an entity and passed in
                // with it.
                archiveStorageService.updateDevice(id, deviceMapper.toEntity(device));
            } else {
                request.setAttribute("audit", auditBuilder.buildFailure());
                throw new ServiceException(MessageHelper.getMessage("Brak_uprawnien_aby_zmienic_urzadzenie"));
            }
        } catch (Exception e) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw new ServiceException(e.getMessage());
        }
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    /**
     * Applies to a ServiceException thrown by this controller's handlers. It answers with status
     * 400 and a RestResult holding false and the exception message.
     */
    @ExceptionHandler({ServiceException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleServiceException(ServiceException e) {
        return new RestResult(false, e.getMessage());
    }

    /**
     * Response shape for getDirectoriesForDevice, holding only a directory's id and name.
     * ConstructorProperties publishes the constructor's argument names for frameworks that bind by
     * property name.
     */
    @Getter
    @Setter
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
            "id",
            "directoryName"
    })))
    private class BasicDirectoryDto {

        private Long id;
        private String directoryName;

    }
}
