/*
 * Maps document view configurations between the stored table record and the web DTOs. toDto copies
 * the raw columns, then replaces ids with readable names. The document class name comes through
 * DocumentClassMapper, the user name through UserService, and the process and task names from the
 * XPDL package loaded for the process definition, translated in the current request locale. Each
 * missing reference falls back to a localized default message or to the raw id.
 */
package com.valdador.pwfl.web.support;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.documentViews.dto.AddDocumentViewsTableDto;
import com.talrarex.database.documentViews.dto.ReadDocumentViewsTableDto;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class DocumentViewsMapper {

    private static final Logger log = LoggerFactory.getLogger(DocumentViewsMapper.class);

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private UserService userService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private DocumentClassMapper documentClassMapper;


    public ReadDocumentViewsTableDto toDto(DocumentViewsTable documentViewsTable) {
        // A translator is built on each call from the locale held for the current thread, so
        // process and task names follow the caller's language.
        final I18Nxpdl translate = new I18Nxpdl(LocaleContextHolder.getLocale());
        final XpdlPackageManager packageManager = XpdlPackageManager.getInstance();

        // is_descending and displayByOffice365 become strings through toString, so a null in
        // either column throws here. amount uses String.valueOf, and showOn uses the enum name,
        // which toEntity parses back with valueOf.
        ReadDocumentViewsTableDto readDocumentViewsTableDto = ReadDocumentViewsTableDto.builder()
            .id(documentViewsTable.getId())
            .documentViewName(documentViewsTable.getDocument_view_name())
            .documentViewDesc(documentViewsTable.getDocument_view_desc())
            .procDefId(documentViewsTable.getProc_def_id())
            .taskDefId(documentViewsTable.getTask_def_id())
            .userId(documentViewsTable.getUser_id())
            .docClassId(documentViewsTable.getDoc_class_id())
            .isDescending(documentViewsTable.getIs_descending().toString())
            .amount(String.valueOf(documentViewsTable.getAmount()))
            .regex(documentViewsTable.getRegex())
            .showOn(documentViewsTable.getShowOn().name())
            .displayByOffice365(documentViewsTable.getDisplayByOffice365().toString())
            .build();

        // This default name applies to views not bound to a class. With an id set, the class's
        // translated name is used, or the id itself as text when no class is found.
        readDocumentViewsTableDto.setDocClassName(MessageHelper.getMessage("Kazda"));
        if (readDocumentViewsTableDto.getDocClassId() != null) {
            DocumentClass documentClass = documentClassService.get(readDocumentViewsTableDto.getDocClassId());
            // toReadDocumentClassDto also loads the class's child associations, although only the
            // translated name is used here.
            readDocumentViewsTableDto.setDocClassName(documentClass != null ? documentClassMapper.toReadDocumentClassDto(documentClass).getTranslatedName() : String.valueOf(readDocumentViewsTableDto.getDocClassId()));
        }

        // The user name resolves in three steps: the default message when no user id is set, then
        // the raw user id, then the user's full name when the user exists and that name is
        // non-empty.
        String userName = MessageHelper.getMessage("Kazdy");
        if (!StringUtils.isBlank(readDocumentViewsTableDto.getUserId())) {
            userName = readDocumentViewsTableDto.getUserId();
            User user = userService.getUser(readDocumentViewsTableDto.getUserId());
            if (user != null) {
                userName = StringUtils.defaultIfEmpty(user.getFullName(), userName);
            }
        }
        readDocumentViewsTableDto.setUserName(userName);

        // The package is looked up by process definition id. The task name gets its default before
        // the check, so the early return below still leaves it set.
        final org.enhydra.shark.xpdl.elements.Package plPackage = packageManager.getPackageByProcessDefinitionId(documentViewsTable.getProc_def_id());

        readDocumentViewsTableDto.setTaskName(MessageHelper.getMessage("Kazde"));
        // Without a package no process or activity keys can be built, so the method logs an error,
        // gives the process the default message and returns with the task name still at its
        // default.
        if (Objects.isNull(plPackage)) {
            log.error("Cannot find package for process {}", readDocumentViewsTableDto.getProcDefId());
            readDocumentViewsTableDto.setProcDefId(documentViewsTable.getProc_def_id());
            readDocumentViewsTableDto.setProcName(MessageHelper.getMessage("Kazdy"));
            return readDocumentViewsTableDto;
        }

        // The process wrapper's key is translated into the display name, and the same wrapper
        // supplies the activity key below.
        final com.talrarex.parser.wrapper.Process plProcess = XpdlKey.forPackage(plPackage.getId())
            .forProcess(documentViewsTable.getProc_def_id());

        readDocumentViewsTableDto.setProcName(translate.getString(plProcess.getKey()));

        // A blank task id keeps the default task name. Otherwise the activity must still appear
        // among the process's activity types; if it does, its key is translated, and if not, the
        // task name becomes the literal text "null".
        if (!StringUtils.isBlank(readDocumentViewsTableDto.getTaskDefId())) {

            List<ActivityType> activities = processService.getActivityTypes(documentViewsTable.getProc_def_id());
            boolean isActivityStillInProcess = activities.stream()
                .anyMatch(activityType -> activityType.getActivityDefId().equals(readDocumentViewsTableDto.getTaskDefId()));

            readDocumentViewsTableDto.setTaskName(isActivityStillInProcess ?
                translate.getString(plProcess.forActivity(documentViewsTable.getTask_def_id()).getKey()) : "null");
        }

        return readDocumentViewsTableDto;
    }

    /**
     * Maps the add form onto a new record with no id set. showOn must exactly match a
     * DocumentViewDisplayLocation constant name, since Enum.valueOf throws
     * IllegalArgumentException on an unknown name and NullPointerException on null.
     */
    public DocumentViewsTable toEntity(AddDocumentViewsTableDto addDocumentViewsTableDto) {
        return DocumentViewsTable.builder()
            .document_view_name(addDocumentViewsTableDto.getDocumentViewName())
            .document_view_desc(addDocumentViewsTableDto.getDocumentViewDesc())
            .proc_def_id(addDocumentViewsTableDto.getProcDefId())
            .task_def_id(addDocumentViewsTableDto.getTaskDefId())
            .user_id(addDocumentViewsTableDto.getUserId())
            .doc_class_id(addDocumentViewsTableDto.getDocClassId())
            .is_descending(addDocumentViewsTableDto.getDescending())
            .amount(addDocumentViewsTableDto.getAmount())
            .regex(addDocumentViewsTableDto.getRegex())
            .showOn(DocumentViewDisplayLocation.valueOf(addDocumentViewsTableDto.getShowOn()))
            .displayByOffice365(addDocumentViewsTableDto.getDisplayByOffice365())
            .build();
    }
}
