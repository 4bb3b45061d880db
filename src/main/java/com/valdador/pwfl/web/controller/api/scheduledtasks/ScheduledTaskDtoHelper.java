/*
 * Builds the web API view of a stored scheduled task by combining the task row's own fields with
 * the method description found for it. entityToDto copies the base fields, looks up the method,
 * and checks the saved parameters against that method. It then adds component data and builds one
 * parameter dto per method parameter, matched to a saved parameter entity where one exists.
 * Finally it attaches file-name metadata to file-typed parameters. If the method lookup,
 * validation or parameter mapping fails, the dto is marked unavailable and returned partly filled.
 * fillTaskMetadata must run after fillParameterDtos, because it searches the parameter list that
 * fillParameterDtos sets.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto.Parameter;
import com.valdador.pwfl.administration.scheduledtask.domain.ScheduledTaskComponentEntity;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterSelector;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskComponentService;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskEntityMethodValidator;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.PeriodUnit;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskDto;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskParameterDto;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskParameterDto.ValueMetadata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskDtoHelper {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskDtoHelper.class);

    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    @Autowired
    private ScheduledTaskParameterFinder scheduledTaskParameterFinder;

    @Autowired
    private ScheduledTaskMethodFinder scheduledTaskMethodFinder;

    @Autowired
    private ScheduledTaskEntityMethodValidator scheduledTaskEntityMethodValidator;

    @Autowired
    private CustomFileService customFileService;

    @Autowired
    private ScheduledTaskComponentService scheduledTaskComponentService;

    /**
     * When no method is found, validation fails or parameter mapping throws, the exception is not
     * propagated. The dto comes back with available set to false and holds only what was filled up
     * to that point. For example, if no method is found, it holds the base fields only.
     */
    public ScheduledTaskDto entityToDto(ScheduledTasksTable taskEntity) {
        ScheduledTaskDto taskDto = baseTaskToDto(taskEntity);
        // Defaults to false and becomes true only in the component branch below, so unavailable
        // dtos always report non-component.
        taskDto.setIsComponent(false);

        // Progress is requested from the executor only for tasks whose row says they are
        // processing; otherwise it stays unset.
        if (taskDto.getProcessing()) {
            taskDto.setProgress(ScheduledTasksManager.getInstance().getExecutor().getTaskProgress(taskEntity.getId()));
        }

        Optional<ScheduledTaskMethodDto> foundMethodDto = scheduledTaskMethodFinder.findScheduledTaskMethod(taskEntity);

        if (!foundMethodDto.isPresent()) {
            log.warn("Could not find method for scheduled task entity with id {}", taskEntity.getId());
            taskDto.setAvailable(false);
            return taskDto;
        }

        ScheduledTaskMethodDto methodDto = foundMethodDto.get();

        try {
            // The two known parameter exceptions are logged as warnings with their message only.
            // Any other exception is logged as an error with its stack trace. Both paths mark the
            // dto unavailable.
            scheduledTaskEntityMethodValidator.validateEntityParametersAgainstMethod(taskEntity, methodDto, false);
        } catch (ScheduledTaskParameterNotFoundException | ScheduledTaskParameterNotCompatibleException e) {
            log.warn(e.getMessage());
            taskDto.setAvailable(false);
            return taskDto;
        } catch (Exception e) {
            log.error("Failed to validate entity with id {} against the method", taskEntity.getId(), e);
            taskDto.setAvailable(false);
            return taskDto;
        }

        // componentTaskId and pluginId are set only when their lookups return non-null, so a
        // component dto may still lack either one.
        if (scheduledTaskHelper.isComponent(taskEntity)) {

            taskDto.setIsComponent(true);
            
            ScheduledTask componentTask = scheduledTaskHelper.getComponent(taskEntity.getClass_name());
            
            if(componentTask!=null) {
            	taskDto.setComponentTaskId(componentTask.getId());
            }
            
            ScheduledTaskComponentEntity componentTaskEntity = scheduledTaskComponentService.findByScheduledTaskId(taskEntity.getId());
            if(componentTaskEntity!=null) {
            	String pluginId = componentTaskEntity.getPluginId();
            	taskDto.setPluginId(pluginId);
            }
            

        }

        // These method fields are copied only after validation passed, so a dto that fails earlier
        // never carries them.
        taskDto.setAnnotationName(methodDto.getAnnotationName());
        taskDto.setAnnotationDesc(methodDto.getAnnotationDesc());
        taskDto.setCategory(methodDto.getCategory());
        taskDto.setCancelable(methodDto.getCancelable());

        // If fillParameterDtos throws, no parameter list is set. If fillTaskMetadata throws, the
        // parameters stay set but the dto is still marked unavailable.
        try {
            fillParameterDtos(taskDto, taskEntity, methodDto);
            fillTaskMetadata(taskDto, taskEntity, methodDto);
            
        } catch (ScheduledTaskParameterNotCompatibleException | ScheduledTaskParameterNotFoundException e) {
            log.warn(e.getMessage());
            taskDto.setAvailable(false);
            return taskDto;
        } catch (Exception e) {
            log.error("Failed to map method {} to dto for scheduled task entity with id {}", methodDto, taskEntity.getId(), e);
            taskDto.setAvailable(false);
            return taskDto;
        }

        return taskDto;
    }

    /**
     * Copies the row fields that need no method lookup and starts the dto as available;
     * entityToDto turns that flag off on later failures.
     */
    private ScheduledTaskDto baseTaskToDto(ScheduledTasksTable taskEntity) {
        ScheduledTaskDto dto = new ScheduledTaskDto();

        dto.setId(taskEntity.getId());
        dto.setName(taskEntity.getName());
        dto.setDesc(taskEntity.getDescription());
        dto.setMethodName(taskEntity.getMethod_name());
        dto.setClassName(taskEntity.getClass_name());
        dto.setRunOnce(taskEntity.getRun_once());

        Long taskPeriod = taskEntity.getPeriod_miliseconds();
        if (taskPeriod != null) {
            PeriodUnit periodUnit = PeriodUnit.estimateUnit(taskPeriod);
            // Integer division by the chosen unit's length drops any remainder. For example, with
            // a 60000 ms unit, 300000 ms becomes 5 and 330000 ms also becomes 5.
            dto.setPeriod(taskPeriod / periodUnit.getUnitPeriodMilliseconds());
            dto.setPeriodUnit(periodUnit.getUnitName());
        } else {
            // With no stored period the dto still gets a minutes unit, while the period value
            // itself stays unset.
            dto.setPeriodUnit(PeriodUnit.MINUTES.getUnitName());
        }

        dto.setActive(taskEntity.getIs_active());
        dto.setProcessing(taskEntity.getIs_processing());
        dto.setSaveHistory(taskEntity.getSaveHistory());
        dto.setAvailable(true);
        
        // SimpleDateFormat is not thread-safe, so a fresh instance is created on each call instead
        // of being shared in a field.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dto.setFirstRun(dateFormatter.format(taskEntity.getFirst_run()));
        // If the task was never run, the "Next run" datetime is equal to the "First run" datetime
        dto.setNextRun(dateFormatter.format(taskEntity.getNext_run() == null ? taskEntity.getFirst_run() : taskEntity.getNext_run()));
        Date lastRun = taskEntity.getLast_run();
        // A task that has never finished a run keeps a null last run rather than a formatted
        // string.
        dto.setLastRun(lastRun != null ? dateFormatter.format(lastRun) : null);

        return dto;
    }

    /**
     * Right joins task's database parameter entities with task's method parameter dtos,
     * creates dto representations and locally sets it as the task dto's parameters.
     */
    private void fillParameterDtos(ScheduledTaskDto taskDto,
                                   ScheduledTasksTable taskEntity,
                                   ScheduledTaskMethodDto methodDto) {

        // The list follows the order of the method's parameters, one dto per method parameter.
        // Saved entities that match no method parameter are left out here.
        List<ScheduledTaskParameterDto> dtoParameters = new ArrayList<>();
        forEachParameterRightJoined(taskEntity, methodDto, (nullableParameterEntity, methodParameterDto) -> {
            ScheduledTaskParameterDto parameterDto = parameterToDto(nullableParameterEntity, methodDto, methodParameterDto);
            dtoParameters.add(parameterDto);
        });

        taskDto.setParameters(dtoParameters);
    }

    /**
     * For every method parameter dto, tries to find correlating database saved parameter entity.
     * A function is called with each method parameter dto and it's nullable parameter entity.
     */
    private void forEachParameterRightJoined(ScheduledTasksTable taskEntity,
                                             ScheduledTaskMethodDto methodDto,
                                             BiConsumer<ScheduledTasksParametersTable, Parameter> func) {

        // The finder is run once per method parameter. A null entity is passed on when the task
        // has no saved value for that parameter.
        for (Parameter parameterDto : methodDto.getParameters()) {
            ScheduledTasksParametersTable nullableParameterEntity = scheduledTaskParameterFinder
                    .findInEntity(taskEntity)
                    .by(parameterDto)
                    .orElse(null);

            func.accept(nullableParameterEntity, parameterDto);
        }
    }

    private ScheduledTaskParameterDto parameterToDto(ScheduledTasksParametersTable nullableParameterEntity,
                                                     ScheduledTaskMethodDto methodDto,
                                                     Parameter methodParameterDto) {
        // A saved entity yields a dto carrying its id and value; without one, the dto is built
        // from the method description alone.
        if (nullableParameterEntity != null) {
            return existingParameterToDto(nullableParameterEntity, methodDto, methodParameterDto);
        }

        return newParameterToDto(methodParameterDto);
    }

    private ScheduledTaskParameterDto existingParameterToDto(ScheduledTasksParametersTable parameterEntity,
                                                      ScheduledTaskMethodDto methodDto,
                                                      Parameter methodParameterDto) {
        // StringUtils.equals is null-safe, so two null types count as equal. Any other mismatch
        // throws, and entityToDto marks the task unavailable.
        if (!StringUtils.equals(parameterEntity.getParameter_type(), methodParameterDto.getType())) {
            throw new ScheduledTaskParameterNotCompatibleException(
                    String.format("Parameter of method %s at position %d of type %s is not compatible with saved parameter of type %s",
                            methodDto, methodParameterDto.getPosition(), methodParameterDto, parameterEntity.getParameter_type()));
        }

        ScheduledTaskParameterDto dto = new ScheduledTaskParameterDto();

        dto.setId(parameterEntity.getId());
        dto.setType(parameterEntity.getParameter_type());
        dto.setPosition(parameterEntity.getParameter_position());
        dto.setFieldType(methodParameterDto.getFieldType());
        dto.setIsOptional(methodParameterDto.getIsOptional());
        dto.setDefaultValue(methodParameterDto.getDefaultValue());
        dto.setAnnotationName(methodParameterDto.getAnnotationName());
        dto.setAnnotationDesc(methodParameterDto.getAnnotationDesc());

        // A non-null component parameter id tells the helper to read the value as a component
        // parameter.
        String componentParameterId = scheduledTaskHelper.findComponentParameterId(parameterEntity).orElse(null);
        dto.setComponentParameterId(componentParameterId);

        // A type string beginning with "[" is treated as an array, as in JVM class names such as
        // "[Ljava.lang.String;". Array types get a list of values; other types get a single
        // string.
        boolean isArray = dto.getType().startsWith("[");
        if (isArray) {
            List<String> values = scheduledTaskHelper.getParameterValues(parameterEntity, componentParameterId != null);
            dto.setValue(values);
        } else {
            String value = scheduledTaskHelper.getParameterValue(parameterEntity, componentParameterId != null);
            dto.setValue(value);
        }

        return dto;
    }

    /**
     * The resulting dto has no id and no value, because nothing is saved yet. Its component
     * parameter id comes from the method description instead of from a saved entity.
     */
    private ScheduledTaskParameterDto newParameterToDto(Parameter methodParameterDto) {
        ScheduledTaskParameterDto dto = new ScheduledTaskParameterDto();

        dto.setComponentParameterId(methodParameterDto.getComponentParameterId());
        dto.setType(methodParameterDto.getType());
        dto.setPosition(methodParameterDto.getPosition());
        dto.setFieldType(methodParameterDto.getFieldType());
        dto.setIsOptional(methodParameterDto.getIsOptional());
        dto.setDefaultValue(methodParameterDto.getDefaultValue());
        dto.setAnnotationName(methodParameterDto.getAnnotationName());
        dto.setAnnotationDesc(methodParameterDto.getAnnotationDesc());

        return dto;
    }


    /**
     * Stored file parameter values are parsed as numeric file ids. A non-numeric value throws
     * NumberFormatException, which entityToDto's general catch turns into an unavailable dto.
     */
    private void fillTaskMetadata(ScheduledTaskDto taskDto, ScheduledTasksTable taskEntity, ScheduledTaskMethodDto methodDto) {
        tryForEachEntityParameter(taskEntity, taskDto, (paramEntity, paramDto) -> {

            String parameterType = paramEntity.getParameter_type();

            if (scheduledTaskHelper.isFileType( parameterType)) {

                String rawValue = scheduledTaskHelper.getParameterValue(paramEntity);
                Long fileId = Long.valueOf(rawValue);
                CustomFile fileEntity = customFileService.getFile(fileId);
                ValueMetadata valueMetadata = new ValueMetadata();
                valueMetadata.setFileName(fileEntity.getFileName());

                // A single file still gets a list, of size one, so both file kinds share the same
                // metadata shape.
                paramDto.setValueMetadata(Collections.singletonList(valueMetadata));
            } else if (scheduledTaskHelper.isFileTypeArray(parameterType)) {

                List<String> rawValues = scheduledTaskHelper.getParameterValues(paramEntity);
                // One metadata entry per stored value, kept in the same order as the values.
                List<ValueMetadata> valueMetadataList = new LinkedList<>();

                for (String rawValue : rawValues) {
                    Long fileId = Long.valueOf(rawValue);
                    CustomFile fileEntity = customFileService.getFile(fileId);
                    ValueMetadata valueMetadata = new ValueMetadata();
                    valueMetadata.setFileName(fileEntity.getFileName());
                    valueMetadataList.add(valueMetadata);
                }

                paramDto.setValueMetadata(valueMetadataList);
            }
        });
    }

    /**
     * For each database saved task parameter entity, finds a correlating task parameter dto and
     * passes them in a bi-consumer function. Throws runtime exception if can't find a parameter
     * entity's correlating parameter dto.
     */
    private void tryForEachEntityParameter(ScheduledTasksTable taskEntity, ScheduledTaskDto taskDto,
                                           BiConsumer<ScheduledTasksParametersTable, ScheduledTaskParameterDto> func) {

        // This loop walks the saved entities rather than the dtos. Because the dtos were built
        // from method parameters, a saved parameter the method no longer declares throws here.
        for (ScheduledTasksParametersTable parameterEntity : taskEntity.getScheduled_tasks_parameters()) {
            ScheduledTaskParameterDto parameterDto = scheduledTaskParameterFinder
                    .findIn(taskDto.getParameters(), this::toSelector)
                    .by(parameterEntity)
                    .orElseThrow(() -> new ScheduledTaskParameterNotFoundException(
                            String.format("Parameter of task method %s at position %d of type %s could not be found",
                                    taskDto, parameterEntity.getParameter_position(), parameterEntity.getParameter_type())));

            func.accept(parameterEntity, parameterDto);
        }
    }

    /**
     * The selector uses component parameter id and position, the same keys the finder uses to
     * match a saved entity to a dto.
     */
    private ScheduledTaskParameterSelector toSelector(ScheduledTaskParameterDto parameterDto) {
        return new ScheduledTaskParameterSelector(parameterDto.getComponentParameterId(), parameterDto.getPosition());
    }

}
