/*
 * Converts the JSON parameter list sent for a scheduled task into parameter rows, saving any file
 * contents along the way. buildTaskParameters parses the JSON and, for each parameter of a file
 * type, first hands it to saveFileParameter or saveFileArrayParameter, which store the upload
 * through CustomFileService and overwrite the DTO value with the file id. Only after that is the
 * value read and serialised, either wrapped with the component parameter id when the task class is
 * a component, or as a plain value or JSON array. File uploads arrive as base64 data URLs, which
 * readFileInfo splits into id, name and decoded bytes.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ScheduledTaskParameterHelper {

    @Autowired
    private CustomFileService customFileService;
    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The TypeReference keeps the generic element type at runtime, so Jackson builds ParameterInfo
     * objects for the list instead of plain maps.
     */
    private TypeReference<LinkedList<ParameterInfo>> parameterInfoType = new TypeReference<LinkedList<ParameterInfo>>() {};

    /**
     * Sets the same two collaborators that field injection otherwise fills.
     */
    public ScheduledTaskParameterHelper(CustomFileService customFileService, ScheduledTaskHelper scheduledTaskHelper) {
        this.customFileService = customFileService;
        this.scheduledTaskHelper = scheduledTaskHelper;
    }

    /**
     * Returns one row per parameter in input order, each keeping the DTO's type and position.
     * Throws IOException when params cannot be read as a ParameterInfo list or when writing a file
     * fails.
     */
    @Transactional
    public List<ScheduledTasksParametersTable> buildTaskParameters(String params, ScheduledTasksTable task) throws IOException, JSONException {

        boolean isComponent = scheduledTaskHelper.isComponent(task.getClass_name());
        List<ParameterInfo> dtoParamList = objectMapper.readValue(params, parameterInfoType);
        List<ScheduledTasksParametersTable> paramList = new LinkedList<>();

        for (ParameterInfo dtoParam : dtoParamList) {
            String dtoParamType = dtoParam.getType();
            String paramValue;

            // The isArray flag selects the branch, and the casts rely on it matching the concrete
            // ParameterValue subtype.
            if (dtoParam.getValue().isArray()) {
                ParameterValue.ArrayValue dtoValues = (ParameterValue.ArrayValue) dtoParam.getValue();
                // Must run before the values are read below, because it replaces each element's
                // value with the id of the stored file.
                if (scheduledTaskHelper.isFileTypeArray(dtoParamType)) {
                    saveFileArrayParameter(task, dtoParam, dtoValues);
                }
                // Component tasks store the array through createArrayJsonValue keyed by the
                // component parameter id; other tasks store a plain JSON array of the strings.
                if (isComponent) {
                    String componentParamId = dtoParam.getComponentParameterId();
                    List<String> paramValues = dtoValues.getValue().stream()
                                                                   .map(ParameterValue.SingleValue::getValue)
                                                                   .collect(Collectors.toList());
                    paramValue = scheduledTaskHelper.createArrayJsonValue(componentParamId, paramValues);
                } else {
                    paramValue = listToValue(dtoValues.getValue());
                }
            } else {
                ParameterValue.SingleValue dtoValue = (ParameterValue.SingleValue) dtoParam.getValue();
                if (scheduledTaskHelper.isFileType(dtoParamType)) {
                    saveFileParameter(task, dtoParam, dtoValue);
                }
                // Read after saveFileParameter, so a file parameter stores its file id rather than
                // the uploaded data.
                paramValue = dtoValue.getValue();
                if (isComponent) {
                    String componentParamId = dtoParam.getComponentParameterId();
                    paramValue = scheduledTaskHelper.createSingleJsonValue(componentParamId, paramValue);
                }
            }

            paramList.add(new ScheduledTasksParametersTable(task, dtoParamType, paramValue, dtoParam.getPosition()));
        }

        return paramList;
    }

    /**
     * For a task not yet saved, a new file is always created, with zero bytes when nothing was
     * uploaded. For a saved task, the file id is the value stored at the same position, and its
     * name and content are overwritten only when new data was uploaded; either way the DTO value
     * becomes that id. Long.valueOf throws NumberFormatException if the stored value is not a
     * number.
     */
    private void saveFileParameter(ScheduledTasksTable task, ParameterInfo param, ParameterValue.SingleValue singleValue) throws IOException {

        FileInfo fileInfo = readFileInfo(singleValue);
        String fileName = fileInfo.getFileName();
        byte[] content = fileInfo.getContent();

        if (isNewTask(task)) {
            Long id = customFileService.createNewFile(fileName);
            CustomFile file = customFileService.getFile(id);
            // try-with-resources closes the stream even when the write throws.
            try (OutputStream outputStream = file.openOutputStream()) {
                outputStream.write(content);
            }
            singleValue.setValue(id.toString());
        } else {
            String fileId = scheduledTaskHelper.getParameterValue(task, param.getPosition());

            if (fileInfo.isUploaded()) {
                Long id = Long.valueOf(fileId);
                CustomFile file = customFileService.getFile(id);
                customFileService.changeFileName(id, fileName);
                try (OutputStream outputStream = file.openOutputStream()) {
                    outputStream.write(content);
                }
            }
            singleValue.setValue(fileId);
        }
    }

    /**
     * Reconciles a file array with the ids stored for this position: stored files no longer
     * referenced are deleted first, then each incoming element either reuses its id or gets a new
     * file.
     */
    private void saveFileArrayParameter(ScheduledTasksTable task, ParameterInfo param, ParameterValue.ArrayValue arrayValue) throws IOException {

        // A new task has no stored files, so nothing can be orphaned and every element becomes a
        // new file.
        List<String> values = isNewTask(task)
                              ? new LinkedList<>()
                              : scheduledTaskHelper.getParameterValues(task, param.getPosition());

        List<ParameterValue.SingleValue> dtoValues = arrayValue.getValue();
        // Deletion runs before the loop. Example: stored values "5" and "7" with incoming ids 5
        // and null delete file 7, reuse 5 and create a new file for the null element.
        deleteOrphanFiles(values, dtoValues);

        for (ParameterValue.SingleValue singleValue : dtoValues) {
            FileInfo fileInfo = readFileInfo(singleValue);
            // An id carried in metadata but absent from the stored values is dropped here, so that
            // element is stored as a new file.
            Optional<Long> fileId = Optional.ofNullable(fileInfo.getFileId())
                                            .filter(id -> values.contains(id.toString()));
            String fileName = fileInfo.getFileName();
            byte[] content = fileInfo.getContent();
            if (!fileId.isPresent()) {
                Long id = customFileService.createNewFile(fileName);
                CustomFile newFile = customFileService.getFile(id);
                try (OutputStream outputStream = newFile.openOutputStream()) {
                    outputStream.write(content);
                }
                singleValue.setValue(id.toString());
                continue;
            }
            Long fileIdValue = fileId.get();
            // An existing file is renamed and rewritten only when new content was uploaded;
            // otherwise it keeps its content and only its id is written back.
            if (fileInfo.isUploaded()) {
                CustomFile file = customFileService.getFile(fileIdValue);
                customFileService.changeFileName(fileIdValue, fileName);
                try (OutputStream outputStream = file.openOutputStream()) {
                    outputStream.write(content);
                }
            }
            singleValue.setValue(fileIdValue.toString());
        }
    }

    /**
     * A stored id is deleted when no incoming element's metadata carries an equal id; elements
     * with a null id never match. Each stored value must parse as a Long, or Long.valueOf throws
     * NumberFormatException.
     */
    private void deleteOrphanFiles(List<String> values, List<ParameterValue.SingleValue> dtoValues) {
        for (String value : values) {
            Long id = Long.valueOf(value);
            boolean shouldFileBeRemoved = dtoValues.stream().noneMatch(singleValue -> {
                ParameterValue.FileMetadata metadata = singleValue.getMetadata();
                Optional<Long> fileId = Optional.ofNullable(metadata.getFileId());
                return fileId.isPresent() && fileId.get().equals(id);
            });
            if (shouldFileBeRemoved) {
                customFileService.deleteFile(id);
            }
        }
    }

    /**
     * Uploaded content is recognised by the "base64," marker and everything after it is decoded;
     * for "x;base64,AB" the marker starts at 2 and decoding begins at 9, seven characters later.
     * Without the marker the content stays empty and the file counts as not uploaded, which
     * callers treat as keeping the existing file. Malformed base64 makes the decoder throw
     * IllegalArgumentException.
     */
    private FileInfo readFileInfo(ParameterValue.SingleValue fileValue) {

        ParameterValue.FileMetadata metadata = fileValue.getMetadata();
        Long fileId = metadata.getFileId();
        String fileName = metadata.getFileName();
        String data = fileValue.getValue();
        int headerIndex = data.indexOf("base64,");
        boolean isFileUploaded = headerIndex != -1;
        byte[] content = new byte[0];

        if (isFileUploaded) {
            String encodedContent = data.substring(headerIndex + 7);
            content = Base64.getDecoder().decode(encodedContent);
        }

        return new FileInfo(fileId, fileName, content, isFileUploaded);
    }

    /**
     * A task without an id has not been persisted yet, so it has no stored parameter values to
     * look up.
     */
    private boolean isNewTask(ScheduledTasksTable task) {
        return task.getId() == null;
    }

    /**
     * Serialises the element values as a JSON array of strings; for example, values a and b become
     * ["a","b"].
     */
    private String listToValue(List<ParameterValue.SingleValue> values) {
        List<String> valuesTokens = values.stream().map(ParameterValue.SingleValue::getValue).collect(Collectors.toList());
        return new JSONArray(valuesTokens).toString();
    }

    public ScheduledTaskParameterHelper() {
    }
}
