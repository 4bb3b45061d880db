/*
 * Serves the REST endpoints under user/settings: the caller's locale, reading and saving
 * appearance settings, the default views the caller may pick, and list, add, edit and delete of
 * the caller's saved document views. Read endpoints take the current user from UserContext and
 * pass data through UserSettingsService, DocumentViewsService and DocumentViewsMapper. Write
 * endpoints first fill an AuditBuilder with parameters, then record success or failure around the
 * service call. Appearance saves build a name-to-value map with prepareSettingsToUpdate and apply
 * it through updateUserSettings, either for the caller or for many users at once. Exceptions
 * thrown by the endpoints become RestResult bodies with status 400, 404 or 403 in the handlers
 * near the end of the class.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.CREATED;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.NOT_FOUND;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.documentViews.dto.AddDocumentViewsTableDto;
import com.talrarex.database.documentViews.dto.ReadDocumentViewsTableDto;
import com.talrarex.database.documentViews.exception.DocumentViewNotFoundException;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.struts.form.UserViewConfForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.menuitem.MenuTabCache;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.DefaultView;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.administration.user.UserViewDataDto;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.userAppearanceSettings.UserConfigureFormValidator;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.web.controller.api.administration.processes.documentViews.DocumentViewsAuditHelper;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NoRightsException;
import com.valdador.pwfl.web.support.DocumentViewsMapper;
import com.valdador.pwfl.web.support.UserLocaleResolver;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring MVC controller whose handler methods return response bodies directly. Besides the
 * injected collaborators, its only state is the fixed setting map, so one instance serves
 * concurrent requests.
 */
@Controller
@RequestMapping("user/settings")
public class UserSettingsController {

    private static final Logger log = LoggerFactory.getLogger(UserSettingsController.class);

    @Autowired
    private UserLocaleResolver userLocaleResolver;

    @Autowired
    private DocumentViewsService documentViewsService;

    @Autowired
    private DocumentViewsMapper documentViewsMapper;

    @Autowired
    private DocumentViewsAuditHelper auditHelper;

    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private ViewService viewService;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private ModuleAccessor moduleAccessor;

    @Autowired
    private LinkService linkService;

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private UserService userService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    @Autowired
    private UserConfigureFormValidator userConfigureFormValidator;

    /**
     * Maps each form-backed setting to the getter that reads it from the submitted form.
     * prepareSettingsToUpdate walks it in insertion order, and getUserSettingValueBySettingName
     * uses its key set to accept setting names. DEFAULT_VIEW has no entry here, so both save
     * endpoints add it themselves.
     */
    private Map<UserSetting, Function<UserViewConfForm, String>> settingsSupplierMap = new ImmutableMap.Builder<UserSetting, Function<UserViewConfForm, String>>()
            .put(UserSetting.LANGUAGE, UserViewConfForm::getLanguage)
            .put(UserSetting.PAGE_SIZE, UserViewConfForm::getPageSize)
            .put(UserSetting.NOTIFICATIONS, UserViewConfForm::getNotifs)
            .put(UserSetting.EMAILS, UserViewConfForm::getEmails)
            .put(UserSetting.VIEW_AVATAR, UserViewConfForm::getViewAvatar)
            .put(UserSetting.TASK_AVATAR, UserViewConfForm::getTaskAvatar)
            .put(UserSetting.TEMPlATE, UserViewConfForm::getTemplate)
            .put(UserSetting.COMPACT_TEMPlATE, UserViewConfForm::getCompactTemplate)
            .build();

    @RequestMapping(value = "locale", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, String> getLocale(HttpServletRequest request) {
        // The locale comes from the resolver for this request. getCountry returns an empty string
        // when the locale has no country, so countryCode can be empty but is never null.
        Locale locale = userLocaleResolver.resolveLocale(request);
        Map<String, String> map = new HashMap<>();
        map.put("languageCode", locale.getLanguage());
        map.put("countryCode", locale.getCountry());
        return map;
    }

    @RequestMapping(value = "appearance/{name}", method = RequestMethod.GET)
    public @ResponseBody String getUserSettingValueBySettingName(@PathVariable String name) {
        // The requested name is matched by substring search against the key set's string form, not
        // by exact comparison with each key.
        if (!settingsSupplierMap.keySet().toString().contains(name)) {
            throw new ServiceException(messageHelper.getMessage("Ustawienie_o_podanej_nazwie_nie_istnieje"));
        }
        String username = UserContext.current().getUser().getUserName();
        String setting = userSettingsService.getSetting(username, name);
        // A setting with no stored value is reported as "on", so an unset switch reads as enabled.
        return setting == null ? "on" : setting;
    }

    @RequestMapping(value = "appearance", method = RequestMethod.GET)
    public @ResponseBody
    UserSettingsDto getUserAppearanceSettings() {
        UserSettingsDto userSettings = new UserSettingsDto();

        // All stored settings of the current user, keyed by setting name; a key that is not stored
        // leaves the matching DTO field null.
        Map<String, String> settings = userSettingsService.getSettings(UserContext.current().getUser().getUserName());
        // The value is held in an AtomicReference so getDefaultViewName can clear it to an empty
        // string when the stored view points at a document class, link or saved view that no
        // longer exists.
        AtomicReference<String> defaultView = new AtomicReference<>(settings.get(UserSetting.DEFAULT_VIEW.getName()));
        String defaultViewName = getDefaultViewName(defaultView);
        
        List<UserViewDataDto> defaultUserViews = userSettingsService
                .getDefaultUserViews(UserContext.current().getUser().getUserName());
        // True when the stored default view id is one of the views the user may pick. It is read
        // after getDefaultViewName runs, so a cleared reference is compared as an empty string.
        boolean isViewAvailableForUser = defaultUserViews.stream()
                .anyMatch(userViewDataDto -> userViewDataDto.getViewId().equals(defaultView.get()));
        userSettings.setEmails(settings.get(UserSetting.EMAILS.toString()));
        userSettings.setTemplate(settings.get(UserSetting.TEMPlATE.toString()));
        userSettings.setCompactTemplate(settings.get(UserSetting.COMPACT_TEMPlATE.toString()));
        // Uses the raw stored value, not the possibly cleared reference, so the id is still
        // returned when its name could not be resolved.
        userSettings.setDefaultView(settings.get(UserSetting.DEFAULT_VIEW.toString()));
        userSettings.setNotifs(settings.get(UserSetting.NOTIFICATIONS.toString()));
        userSettings.setLaguage(settings.get(UserSetting.LANGUAGE.toString()));
        userSettings.setPageSize(settings.get(UserSetting.PAGE_SIZE.toString()));
        userSettings.setTaskAvatar(settings.get(UserSetting.TASK_AVATAR.toString()));
        userSettings.setViewAvatar(settings.get(UserSetting.VIEW_AVATAR.toString()));
        // A view is reported unavailable only when its id is non-blank and missing from the list.
        // Example: a stored "docclass_7" whose class 7 was deleted is cleared to "" above, so this
        // test fails and the response says available with an empty name. A non-blank id such as
        // "stats" that is missing from the list instead gets its name plus the translated
        // unavailable suffix.
        if (!isViewAvailableForUser && StringUtils.isNotBlank(defaultView.get())) {
            userSettings.setDefaultViewName(defaultViewName + " (" + messageHelper.getMessage("Niedostepne") + ")");
            userSettings.setViewAvailable(false);
            return userSettings;
        }
        userSettings.setViewAvailable(true);
        userSettings.setDefaultViewName(defaultViewName);
        return userSettings;
    }

    @RequestMapping(value = "appearance", method = RequestMethod.POST)
    public @ResponseBody RestResult saveUserAppearanceSettings(
            @RequestBody UserViewConfForm userViewConfForm, HttpServletRequest request, HttpSession session) {
        // Per-user saves are audited under their own type; the global save uses a separate type.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_USER_SETTINGS);
        // Marks the form as a per-user change before the validator sees it; the global endpoint
        // sets true instead.
        userViewConfForm.setGlobalChange(false);
        Map<String, Object> auditParams = createAuditParameters(userViewConfForm);
        auditBuilder.params(auditParams);
        // Validation runs outside the try below, so a validation exception reaches the exception
        // handlers without a failure audit entry.
        userConfigureFormValidator.validateUserViewConfigureForm(userViewConfForm, false);
        // The user is reloaded by name from the current context, so settings are stored against
        // the persistent user record.
        User user = userFinder.findByUserName(UserContext.current().getUser().getUserName());
        Map<String, String> settings = prepareSettingsToUpdate(userViewConfForm);
        // The default view is put into the map only when it is non-blank, so an empty value in the
        // form is not sent to the service.
        if (StringUtils.isNotBlank(userViewConfForm.getDefaultView())) {
            settings.put(UserSetting.DEFAULT_VIEW.getName(), userViewConfForm.getDefaultView());
        }
        // A DataIntegrityViolationException from storage is wrapped in a ServiceException with a
        // translated message. Both catch paths record a failed audit before rethrowing, and the
        // 400 handler turns the ServiceException into the response.
        try {
            updateUserSettings(userViewConfForm, session, user, settings);
        } catch (DataIntegrityViolationException e) {
            auditBuilder.buildFailure(request);
            throw new ServiceException(messageHelper.getMessage("Nie_udalo_sie_zmienic_ustawien"), e);
        } catch (ServiceException e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);
        return new RestResult(true);
    }

    private void updateUserSettings(UserViewConfForm userViewConfForm, HttpSession session, User user,
            Map<String, String> settings) {
        // Order matters. Settings are stored first, then the user's cached menu tabs are dropped
        // so they are rebuilt with the new settings, and only then may the session locale change.
        userSettingsService.setUserSetting(user, settings);
        MenuTabCache.clear(user.getUserName());
        setSessionLocale(user.getUserName(), userViewConfForm, session);
    }

    private List<User> getUsersToChange(String resourceName, Boolean isGroup) {
        // The resource name selects the targets. A blank name means every user; otherwise the name
        // is a group, whose users are fetched with the "users" relation, or a single user name.
        if (StringUtils.isBlank(resourceName)) {
            return userFinder.getAll();
        } else {
            return isGroup ? new ArrayList<>(userService.getGroup(resourceName, "users").getUsers())
                    : Collections.singletonList(userService.getUser(resourceName));
        }
    }

    @RequestMapping(value = "appearance/globally", method = RequestMethod.POST)
    public @ResponseBody RestResult saveUserAppearanceSettingsGlobally(
            @RequestBody UserViewConfForm userViewConfForm, HttpServletRequest request, HttpSession session) {
        // Global saves are audited under their own type and, unlike the per-user save, must pass
        // an admin rights check.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_USER_SETTINGS_GLOBAL);
        userViewConfForm.setGlobalChange(true);
        Map<String, Object> auditParams = createAuditParameters(userViewConfForm);
        auditBuilder.params(auditParams);
        // The form is validated in global mode before the rights check. The check requires full or
        // partial system admin rights and runs the callback to record a failed audit before it
        // rejects the call.
        userConfigureFormValidator.validateUserViewConfigureForm(userViewConfForm, true);
        authorizationHelper.assertFullOrPartRights(RightTreeBuilder.builder().system().admin().build(),
                () -> auditBuilder.buildFailure(request));

        Map<String, String> settings = prepareSettingsToUpdate(userViewConfForm);
        if (StringUtils.isNotBlank(userViewConfForm.getDefaultView())) {
            settings.put(UserSetting.DEFAULT_VIEW.getName(), userViewConfForm.getDefaultView());
        }
        List<User> usersToChange = getUsersToChange(userViewConfForm.getResourceName(),
                Boolean.valueOf(userViewConfForm.getIsGroup()));
        // The audit parameters are extended with the comma-separated user names, for example
        // "user1, user2", and set again so the audit entry lists each changed user.
        auditParams.put("usernames", usersToChange.stream()
                .map(User::getUserName)
                .collect(Collectors.joining(", ")));
        auditBuilder.params(auditParams);
        try {
            // Users are processed in chunks of 500, chunks in parallel
            List<List<User>> userChunks = Lists.partition(usersToChange, 500);
            // The counter is shared by all parallel chunk workers, so it counts every updated
            // user. Example: 1203 users give chunks of 500, 500 and 203, and progress is logged
            // when the counter reaches 500 and again at 1000.
            AtomicInteger count = new AtomicInteger();
            // Parallel streams run the chunks on the common fork-join pool. An exception in any
            // chunk is rethrown here by the stream and reaches the catch blocks, while other
            // chunks may already have stored their updates.
            IntStream.range(0, userChunks.size())
                    .parallel()
                    .forEach(chunkIndex -> {
                        var chunk = userChunks.get(chunkIndex);
                        for (var user : chunk) {
                            // Every call gets the caller's session, but setSessionLocale changes
                            // the locale only when that session belongs to the user being updated.
                            updateUserSettings(userViewConfForm, session, user, settings);
                            if (count.incrementAndGet() % 500 == 0) {
                                // Logs the counter's current value, which other chunks may already
                                // have advanced past the multiple that triggered the log.
                                log.info("Updated {} users so far", count);
                            }
                        }
                    });
        } catch (DataIntegrityViolationException e) {
            auditBuilder.buildFailure(request);
            throw new ServiceException(messageHelper.getMessage("Nie_udalo_sie_zmienic_ustawien"), e);
        } catch (ServiceException e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);
        return new RestResult(true);
    }

    private Map<String, Object> createAuditParameters(UserViewConfForm userViewConfForm) {
        // Double-brace initialisation builds an anonymous LinkedHashMap, which keeps keys in
        // insertion order for the audit record, and null form values become empty strings.
        // defaultView records the display name, not the id. The map stays mutable so the global
        // save can later add "usernames".
        return new LinkedHashMap<String, Object>() {{
            put("language", StringUtils.defaultString(userViewConfForm.getLanguage()));
            put("pageSize", StringUtils.defaultString(userViewConfForm.getPageSize()));
            put("defaultView", StringUtils.defaultString(userViewConfForm.getDefaultViewName()));
            put("notifs", StringUtils.defaultString(userViewConfForm.getNotifs()));
            put("emails", StringUtils.defaultString(userViewConfForm.getEmails()));
            put("taskAvatar", StringUtils.defaultString(userViewConfForm.getTaskAvatar()));
            put("viewAvatar", StringUtils.defaultString(userViewConfForm.getViewAvatar()));
            put("template", StringUtils.defaultString(userViewConfForm.getTemplate()));
            put("compactTemplate", StringUtils.defaultString(userViewConfForm.getCompactTemplate()));
        }};
    }

    @RequestMapping(value = "default-views", method = RequestMethod.GET)
    public @ResponseBody
    List<UserViewDataDto> getUserDefaultViews() {
        // Returns the same list the appearance read uses to decide whether the stored default view
        // is still available.
        return userSettingsService.getDefaultUserViews(UserContext.current().getUser().getUserName());
    }

    @RequestMapping(value = "document/views", method = RequestMethod.GET)
    public @ResponseBody
    CountedResult<ReadDocumentViewsTableDto> getDocumentViewsByLoggedUsername(
            @RequestParam(required = false, defaultValue = "0") Integer start,
            @RequestParam(required = false, defaultValue = "20") Integer limit,
            @RequestParam(required = false, defaultValue = "documentViewName") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {

        // All of the user's views are loaded, mapped to DTOs and sorted in memory by the field
        // named in sortBy; the page is cut from the sorted list afterwards.
        List<ReadDocumentViewsTableDto> documentViews = documentViewsService
                .getDocumentViewsByUsername(UserContext.current().getUser().getUserName())
                .stream()
                .map(documentViewsMapper::toDto)
                .sorted(DtoComparator.of(ReadDocumentViewsTableDto.class, sortBy, sortDirection))
                .collect(Collectors.toList());

        // Offset paging: with the defaults of start 0 and limit 20, the first 20 sorted views are
        // returned.
        return Paginator.forAll(documentViews).viewPageByOffset(start, limit);
    }

    @RequestMapping(value = "document/views/{id}", method = RequestMethod.DELETE)
    public @ResponseBody
    RestResult deleteDocumentView(HttpServletRequest request, @PathVariable Long id) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_DOCUMENT_VIEW);
        DocumentViewsTable view = documentViewsService.get(id);
        // A missing id ends in the 404 handler before any audit data is built.
        if (view == null) {
            throw new DocumentViewNotFoundException(messageHelper.getMessage("Widok_o_podanym_id_nie_istnieje"));
        }
        // Audit parameters are attached before the ownership check, but a NoRightsException thrown
        // below is not followed by buildFailure.
        auditBuilder.params(auditHelper.createDeleteDocumentViewAuditParams(id, view.getProc_def_id()));
        String username = UserContext.current().getUser().getUserName();
        // Only the view's owner or an admin may delete. The owner is found by comparing the
        // current user name with the view's user id.
        if (!view.getUser_id().equals(username) && !Authorization.checkIsUserAdmin(username)) {
            throw new NoRightsException();
        }
        try {
            // Any failure during deletion records a failed audit and is rethrown unchanged, so the
            // exception type decides which handler, if any, sets the status.
            documentViewsService.deleteDocumentViewById(id);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);
        return new RestResult(true);
    }

    @RequestMapping(value = "document/views", method = RequestMethod.POST)
    public @ResponseBody
    @ResponseStatus(CREATED)
    RestResult addDocumentView(HttpServletRequest request,
            @RequestBody AddDocumentViewsTableDto addDocumentViewsTableDto) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_DOCUMENT_VIEW);
        // The owner is always set to the current user, whatever user id the request body carried,
        // and this happens before the audit parameters are built from the DTO.
        addDocumentViewsTableDto.setUserId(UserContext.current().getUser().getUserName());
        Map<String, Object> addDocumentViewAuditParams = auditHelper.createAddDocumentViewAuditParams(addDocumentViewsTableDto);
        auditBuilder.params(addDocumentViewAuditParams);
        try {
            DocumentViewsTable viewsTable = documentViewsMapper.toEntity(addDocumentViewsTableDto);
            long documentViewId = documentViewsService.addDocumentView(viewsTable);
            // The new id is added after saving, and the parameters are set again so the success
            // entry carries it.
            addDocumentViewAuditParams.put("documentViewId", StringUtils.defaultString(String.valueOf(documentViewId)));
            auditBuilder.params(addDocumentViewAuditParams);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);
        return new RestResult(true);
    }

    @RequestMapping(value = "document/views/{id}", method = RequestMethod.PATCH)
    public @ResponseBody
    RestResult changeDocumentView(HttpServletRequest request,
            @RequestBody AddDocumentViewsTableDto addDocumentViewsTableDto,
            @PathVariable Long id) {
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_EDIT_DOCUMENT_VIEW);
        // A missing id is answered by the 404 handler, as in deletion.
        DocumentViewsTable documentView = documentViewsService.get(id);
        if (Objects.isNull(documentView)) {
            throw new DocumentViewNotFoundException(messageHelper.getMessage("Widok_o_podanym_id_nie_istnieje"));
        }
        String username = UserContext.current().getUser().getUserName();
        // Same owner-or-admin rule as deletion; the check runs before any audit parameters are
        // attached.
        if (!documentView.getUser_id().equals(username) && !Authorization.checkIsUserAdmin(username)) {
            throw new NoRightsException();
        }
        // The edit audit parameters are built from both the incoming DTO and the stored view, so
        // they are created before the stored entity is replaced.
        auditBuilder.params(auditHelper.createEditDocumentViewAuditParams(addDocumentViewsTableDto, documentView));
        try {
            DocumentViewsTable documentViewsTable = documentViewsMapper.toEntity(addDocumentViewsTableDto);
            // The id from the path overrides anything in the body, so the update targets the view
            // that passed the ownership check.
            documentViewsTable.setId(id);
            documentViewsService.changeDocumentView(documentViewsTable);
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
        auditBuilder.buildSuccess(request);
        return new RestResult(true);
    }

    /**
     * IllegalArgumentException and ServiceException thrown by any handler in this controller
     * become a 400 RestResult carrying the exception's message.
     */
    @ExceptionHandler({ IllegalArgumentException.class, ServiceException.class })
    @ResponseStatus(BAD_REQUEST)
    public @ResponseBody
    RestResult handleIllegalArgumentException(Exception e) {
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(DocumentViewNotFoundException.class)
    @ResponseStatus(NOT_FOUND)
    public @ResponseBody
    RestResult handleNotFoundException(DocumentViewNotFoundException e) {
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(NoRightsException.class)
    @ResponseStatus(FORBIDDEN)
    public @ResponseBody
    RestResult handleNoRightsException(NoRightsException e) {
        // The 403 body uses a fixed translated message rather than the exception's own message.
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_widoku_dokumentu"));
    }

    /**
     * Builds the setting name to value map that is handed to UserSettingsService for one form; a
     * global save reuses the same map for every target user.
     */
    private Map<String, String> prepareSettingsToUpdate(UserViewConfForm userViewConfForm) {
        Map<String, String> settings = new HashMap<>();
        settingsSupplierMap.forEach((setting, supplierFunction) -> {
             String settingValue = supplierFunction.apply(userViewConfForm);
             // Null values are skipped, so fields absent from the form are left out of the map,
             // while an empty string is kept and passed on.
             if (settingValue != null) {
                 settings.put(setting.getName(), settingValue);
             }
        });
        return settings;
    }

    private void setSessionLocale(String userName, UserViewConfForm userViewConfForm, HttpSession session) {
        String language = userViewConfForm.getLanguage();
        // The locale switches only for a non-blank language and only when the session's username
        // attribute matches the updated user, so updating other users never changes the caller's
        // locale.
        if (StringUtils.isNotBlank(language) && session.getAttribute("username").equals(userName)) {
            AbstractI18N.setSessionLocale(session, language);
        }
    }

    /**
     * Turns a stored default view id into a display name. Fixed ids map to translated labels,
     * prefixed ids look up a document class, link or saved view, and any other id is tried as a
     * plug-in module name. Blank or unresolvable ids return an empty string.
     */
    private String getDefaultViewName(AtomicReference<String> defaultViewAtomic) {

        String defaultView = defaultViewAtomic.get();
        if (StringUtils.isNotBlank(defaultView)) {
            switch (defaultView) {
            case "dashboard":
                return messageHelper.getMessage("dashboard.label");
            case "admin":
                return messageHelper.getMessage("Administracja");
            case "operationPanel":
                return messageHelper.getMessage("Panel_uzytkownika");
            case "task":
                return messageHelper.getMessage("Skrzynka_zadan");
            case "createprocess":
                return messageHelper.getMessage("Nowy_proces");
            case "archive":
                return messageHelper.getMessage("Archiwum_dokumentow");
            case "docclasses":
                return messageHelper.getMessage("Klasy_dokumentow");
            case "links":
                return messageHelper.getMessage("Zestawy_dokumentow");
            case "calendar":
                return messageHelper.getMessage("Moj_kalendarz");
            case "searchprocess":
                return messageHelper.getMessage("Znajdz_proces");
            case "stats":
                return messageHelper.getMessage("Statystyki");
            case "myviews":
                return messageHelper.getMessage("Moje_widoki");
            default:
                // Example: "docclass_12" splits into "docclass" and "12" and loads class 12, while
                // "docclass_x" fails the digit test and falls through to the final empty result.
                if (defaultView.startsWith("docclass_")) {
                    String sId[] = defaultView.split("_");
                    if (sId.length > 1 && NumberUtils.isDigits(sId[1])) {
                        DocumentClass documentClass = documentClassService.get(Long.parseLong(sId[1]));
                        if (documentClass != null) {
                            return documentClassService
                                    .getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME);
                        } else {
                            log.info("Nie znaleziono klasy dokumentów o id: " + sId[1]);
                            // Clearing the reference tells getUserAppearanceSettings to skip the
                            // unavailable suffix for a target that no longer exists.
                            defaultViewAtomic.set("");
                            return "";
                        }
                    }
                    // Leaves the switch and returns the empty name without clearing the reference.
                    break;
                } else if (defaultView.startsWith("link_")) {
                    String sId[] = defaultView.split("_");
                    if (sId.length > 1 && NumberUtils.isDigits(sId[1])) {
                        Link link = linkService.getLink(Long.valueOf(sId[1]));
                        if (link != null) {
                            return linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME);
                        } else {
                            log.info("Nie znaleziono zestawu dokumentów o id: " + sId[1]);
                            defaultViewAtomic.set("");
                            return "";
                        }
                    }
                    break;
                } else if (defaultView.startsWith("myview_")) {
                    // Unlike the other prefixes, the part after the underscore need not be digits;
                    // it is passed as a string to a lookup on a new DBManagement.
                    String[] sId = defaultView.split("_");
                    if (sId.length > 1) {
                        UserSearchViewTable userView = new DBManagement().getUserSearchView(sId[1]);
                        if (userView != null) {
                            return viewService.getViewTranslation(userView.getId(), TranslatedFieldType.NAME);
                        } else {
                            log.info("Nie znaleziono widoku o id: " + sId[1]);
                            defaultViewAtomic.set("");
                            return "";
                        }
                    }
                    break;
                } else {
                    if (!StringUtils.isEmpty(defaultView)) {
                        // Any other id is treated as the name of a module registered for
                        // DefaultView. An unknown module yields an empty name without clearing the
                        // reference, so such a non-blank id that is missing from the user's views
                        // is later marked unavailable.
                        Module<DefaultView> module = moduleAccessor.getModule(defaultView, DefaultView.class);
                        if (module != null) {
                            return module.getObject().getLabel();
                        }
                    }
                    break;
                }
            }
        }
        return "";
    }

    /**
     * Response body for the appearance read: a plain bean whose getters define the serialized
     * fields, including the laguage and viewAvailable properties.
     */
    public static class UserSettingsDto {
        private String emails;
        private String template;
        private String compactTemplate;
        private String defaultView;
        private String notifs;
        private String laguage;
        private String pageSize;
        private String defaultViewName;
        /**
         * Set by getUserAppearanceSettings; it is false only when a non-blank stored default view
         * is missing from the user's selectable views.
         */
        private boolean isViewAvailable;
        private String taskAvatar;
        private String viewAvatar;

        public String getEmails() {
            return emails;
        }

        public String getTemplate() {
            return template;
        }

        public String getCompactTemplate() {
            return compactTemplate;
        }

        public String getDefaultView() {
            return defaultView;
        }

        public String getNotifs() {
            return notifs;
        }

        public String getLaguage() {
            return laguage;
        }

        public String getPageSize() {
            return pageSize;
        }

        public String getDefaultViewName() {
            return defaultViewName;
        }

        public boolean isViewAvailable() {
            return isViewAvailable;
        }

        public String getTaskAvatar() {
            return taskAvatar;
        }

        public String getViewAvatar() {
            return viewAvatar;
        }

        public void setEmails(final String emails) {
            this.emails = emails;
        }

        public void setTemplate(final String template) {
            this.template = template;
        }

        public void setCompactTemplate(final String compactTemplate) {
            this.compactTemplate = compactTemplate;
        }

        public void setDefaultView(final String defaultView) {
            this.defaultView = defaultView;
        }

        public void setNotifs(final String notifs) {
            this.notifs = notifs;
        }

        public void setLaguage(final String laguage) {
            this.laguage = laguage;
        }

        public void setPageSize(final String pageSize) {
            this.pageSize = pageSize;
        }

        public void setDefaultViewName(final String defaultViewName) {
            this.defaultViewName = defaultViewName;
        }

        public void setViewAvailable(final boolean isViewAvailable) {
            this.isViewAvailable = isViewAvailable;
        }

        public void setTaskAvatar(final String taskAvatar) {
            this.taskAvatar = taskAvatar;
        }

        public void setViewAvatar(final String viewAvatar) {
            this.viewAvatar = viewAvatar;
        }

    }
}
