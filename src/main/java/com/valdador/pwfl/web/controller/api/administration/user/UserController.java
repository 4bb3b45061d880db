/*
 * Exposes the user administration web endpoints under "users": paged and filtered user lists,
 * lookups by login, role or group, group attach and detach, user creation, editing and deletion,
 * and file exports. Read endpoints delegate to UserFinder, UserService and SubstituteFinder and
 * map entities to DTOs. The filtered list and its export share getFilteredUserCountedResult, which
 * turns UserSearchFilters into Hibernate filters through addFilter. Each mutating endpoint first
 * builds an AuditBuilder from the request data, then checks full administration rights, and stores
 * a failure or success audit entry in the "audit" request attribute, the success entry only once
 * the service call has returned. Attaching, detaching and editing then clear that user's
 * UserInfoCache entry so later reads see the new data.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserValidator;
import com.valdador.pwfl.administration.user.exception.EmptyUserNameException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.InvalidUserException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserPropertyFilter;
import com.valdador.pwfl.administration.user.search.UserSortProperty;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.administration.user.security.exception.MissingEmailAddressException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.datasource.rest.SortDto;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.dto.administration.structure.position.PositionDto;
import com.valdador.pwfl.web.dto.administration.user.BasicUserInfoDto;
import com.valdador.pwfl.web.dto.administration.user.UserDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.UserCriteriaHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("users")
public class UserController {
	
	private static final Logger log = LoggerFactory.getLogger(UserController.class);
	
	@Autowired
	private UserFinder userFinder;
	@Autowired
	private UserService userService;
	@Autowired
	private DomainService domainService;
	@Autowired
	private AuthorizationHelper authorizationHelper;
	@Autowired
	private TransactionWrapper transactionWrapper;
	@Autowired
	private ExportService exportService;
	@Autowired
	private StructureService structureService;
	@Autowired
	private ScheduledTaskInfoService scheduledTaskInfoService;
	/**
	 * Builds the DetachedCriteria behind the free-text query endpoint from the query and the first
	 * and last name parts.
	 */
	@Autowired
	private UserCriteriaHelper userCriteriaHelper;
	/**
	 * Answers the substitution endpoint; the current user's name and the substituted login are
	 * passed to it as they arrive.
	 */
	@Autowired
	private SubstituteFinder substituteFinder;
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET, value = "query")
	public CountedResult<BasicUserInfoDto> getUsers(
			@RequestParam(required = false) String query,
			@RequestParam(required = false) String firstNameQuery,
			@RequestParam(required = false) String lastNameQuery,
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit,
			@RequestParam(required = false) String sortBy) {
		// Missing paging parameters mean the whole result: start 0 and a limit of
		// Integer.MAX_VALUE.
		start = ObjectUtils.defaultIfNull(start, 0);
		limit = ObjectUtils.defaultIfNull(limit, Integer.MAX_VALUE);
		
		DetachedCriteria criteria = this.userCriteriaHelper.createQueryCriteria(query, firstNameQuery, lastNameQuery);
		
		// The total is taken from the criteria before any ordering is added and before the page is
		// cut, so it counts every match, not only the returned page.
		long total = this.userFinder.count(criteria);
		
		try{
			// sortBy is a JSON array of SortDto objects, for example
			// [{"property":"lastName","direction":"DESC"}]; a blank value keeps the criteria's own
			// order.
			if(StringUtils.isNotBlank(sortBy)){
				SortDto[] sorters = parseJson(sortBy);
				addOrders(sorters, criteria);
			}
		}catch(Exception ex){
			// Parsing or ordering errors are swallowed on purpose so the caller still gets the
			// list, only without the requested sort; orders added before the failure stay on the
			// criteria.
			log.error("Couldn't add order to user list - error while parsing json."); //If erro is occurred - show list of users without specific sort
		}
		
		// Clears any projection left on the shared criteria so the page query returns whole user
		// rows that can be mapped to BasicUserInfoDto.
		criteria.setProjection(null);
		List<BasicUserInfoDto> users = this.userFinder.findByCriteria(criteria, start, limit)
				.stream()
				.map(BasicUserInfoDto::fromEntity)
				.collect(Collectors.toList());
		return new CountedResult<BasicUserInfoDto>(total, users);
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET, value = "filter")
	public CountedResult<UserDto> getUsersFiltered(HttpServletRequest request,
								UserSearchFilters userSearchFilters,
								@RequestParam Integer start,
								@RequestParam Integer limit,
								@RequestParam(required = false, defaultValue = "username") String sortBy,
								@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
		// A null isSearch counts as a search, so only an explicit false skips the audit entry; the
		// list is returned either way.
		if(userSearchFilters.getIsSearch() == null || userSearchFilters.getIsSearch()) { 
			AuditBuilder auditBuilder = AuditBuilder.getInstance()
					.type(AuditTypes.AUDIT_SEARCH_USERS);
			// Guava's ImmutableMap rejects null values, so each absent filter is written as an
			// empty string, and active is turned into "true", "false" or "".
			ImmutableMap<String, Object> params = new ImmutableMap.Builder<String, Object>()
					.put("username", StringUtils.defaultString(userSearchFilters.getUsername()))
					.put("firstName", StringUtils.defaultString(userSearchFilters.getFirstName()))
					.put("lastName", StringUtils.defaultString(userSearchFilters.getLastName()))
					.put("groupName", StringUtils.defaultString(userSearchFilters.getGroupName()))
					.put("position", StringUtils.defaultString(userSearchFilters.getPosition()))
					.put("positionSymbol", StringUtils.defaultString(userSearchFilters.getPositionSymbol()))
					.put("email", StringUtils.defaultString(userSearchFilters.getEmail()))
					.put("number", StringUtils.defaultString(userSearchFilters.getNumber()))
					.put("active", userSearchFilters.getActive() != null ? String.valueOf(userSearchFilters.getActive()) : "")
					.build();
				auditBuilder
					.params(params)
					.buildSuccess(request);
		}
		// Audit aside, this is the same query the filter export uses, here with the caller's
		// paging.
		return getFilteredUserCountedResult(userSearchFilters, start, limit, sortBy, sortDirection);
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET, value = "current")
	public ResponseEntity<UserInfo> getCurrentUser() {
		// Returns the user bound to the current request's UserContext without a database lookup in
		// this method.
		UserInfo userInfo = UserContext.current().getUser();
		return new ResponseEntity<>(userInfo, HttpStatus.OK);
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET, value = "substitutions")
	public CountedResult<BasicUserInfoDto> getUsersForDelegation(UserQueryParameters userQueryParameters, // @formatter:off
			@RequestParam String substitutedLogin,
			@RequestParam(required = false, defaultValue = "0") Integer start,
			@RequestParam(required = false, defaultValue = "20") Integer limit,
			@RequestParam(required = false, defaultValue = "userName") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) { // @formatter:on
			// The logged-in user is the one asking for substitutes for substitutedLogin; paging
			// defaults to the first 20 rows sorted by userName ascending.
			UserInfo userInfo = UserContext.current().getUser();
		return substituteFinder.findSubstitutesForUser(userQueryParameters, userInfo.getUserName(), substitutedLogin, start, limit, sortBy, sortDirection);
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET, value = "by/login")
	public ResponseEntity<UserInfo> getUserByLogin(@RequestParam String username) {
		// Replies 400 rather than 404 when UserInfo.of yields null for the login.
		UserInfo userInfo = UserInfo.of(userService.getUser(username), false);
		return new ResponseEntity<>(userInfo, userInfo != null ? HttpStatus.OK : HttpStatus.BAD_REQUEST);
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.POST, value = "by/roles")
	public List<User> getUsers(@RequestBody List<RoleFilter> filters) {
		// Returns User entities as they are, with no DTO mapping, for the posted role filters.
		return userFinder.findByRoles(filters);
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.GET, value = "by/group")
	public CountedResult<User> getUsers(@RequestParam Long groupId,
										@RequestParam(required = false) Integer start,
    									@RequestParam(required = false) Integer limit,
    									@RequestParam(required = false, defaultValue = "userName") String sortBy,
    									@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
		// The finder filters by group name, so the id is first resolved to its group; start and
		// limit are passed on even when absent.
		UserGroup group = userService.getGroup(groupId);
    	String groupName = group.getName();
		return userFinder.findByGroups(Collections.singletonList(groupName), new Sorter(sortBy, sortDirection), start, limit);
	}
	
	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(method = RequestMethod.POST, value = "group/attach")
	public void attachToGroup(HttpServletRequest request, @RequestParam Long groupId, @RequestParam Long userId) throws GroupNotFoundException {
		// Both names are resolved before the rights check because the audit entry records names
		// rather than ids, under the keys "groupId" and "userId".
		String groupName = userService.getGroup(groupId).getName();
		String userName = userService.getUser(userId).getUserName();
		AuditBuilder builder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_ADD_USER_TO_GROUP)
				.params(ImmutableMap.of("groupId", groupName, "userId", userName));
		// The callback stores a failure audit entry, so a refused request is also audited.
		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
		try {
			
			userService.addUserToGroup(userName, groupName);
			// The cached UserInfo is keyed by username and would otherwise still show the old
			// group list.
			UserInfoCache.get().clear(userName);
			
		} catch (Throwable ex) {
			request.setAttribute("audit", builder.buildFailure());
			// The failure entry is stored first and the exception is then passed on unchanged, so
			// the caller sees the real error.
			throw ex;
		}
		request.setAttribute("audit", builder.buildSuccess());
	}
	
	@ResponseBody
	@RequestMapping(method = RequestMethod.POST, value = "group/detach")
	public JsonMessage detachFromGroup(HttpServletRequest request, @RequestParam Long groupId, @RequestParam Long userId) {
		String groupName = userService.getGroup(groupId).getName();
		String userName = userService.getUser(userId).getUserName();
		AuditBuilder builder = AuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_DELETE_USER_FROM_GROUP)
				.params(ImmutableMap.of("groupId", groupName, "userId", userName));
		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
		try {
			// The group check and the removal run in one Hibernate transaction, so the user is
			// read again inside it with its groups loaded from the open session.
			JsonMessage result = transactionWrapper.doInHibernateTransaction((Session session) -> {
				// A user must keep at least one group: with one group or none the request is
				// refused with a localized message and a failure audit entry, and nothing is
				// removed.
				if(userService.getUser(userId).getGroups().size() <= 1) {
					request.setAttribute("audit", builder.buildFailure());
					return new JsonMessage(false, MessageHelper.getMessage("user.detachlastgroup"));
				}
				
				userService.removeUserFromGroup(userName, groupName);
				UserInfoCache.get().clear(userName);
				request.setAttribute("audit", builder.buildSuccess());
				return new JsonMessage();
			});
			return result;
		} catch (Throwable ex) {
			request.setAttribute("audit", builder.buildFailure());
			return new JsonMessage(false, ex.getMessage());
		}
	}
	
	@RequestMapping("export/fromGroup/{extension}")
	public void exportFromGroup(HttpServletResponse response, @PathVariable String extension, @RequestParam Long groupId,
								@RequestParam(required = false, defaultValue = "userName") String sortBy,
								@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {

		UserGroup group = userService.getGroup(groupId);
    	String groupName = group.getName();
		// Fetches every member in one page, from 0 up to Integer.MAX_VALUE, so the file holds the
		// whole group in the requested order.
		List<User> users = userFinder.findByGroups(Collections.singletonList(groupName), new Sorter(sortBy, sortDirection), 0, Integer.MAX_VALUE).getData();

		// Three columns, login, first name and last name, each reading its value from the same
		// user list through the given getter; the headers are localized message keys.
		List<ExportColumn> columns = Arrays.asList(
			ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwa")).data(users).by(User::getUserName).build(),
			ExportColumnBuilder.create().name(MessageHelper.getMessage("Imie")).data(users).by(User::getFirstName).build(),
			ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwisko")).data(users).by(User::getLastName).build()
		);

		ExportModel model = ExportModel.builder()
				.title(MessageHelper.getMessage("Uzytkownicy"))
				.columns(columns).build();

		// The path extension is matched to an ExportExtension constant in upper case, so "xlsx"
		// becomes XLSX; an unknown value makes valueOf throw IllegalArgumentException before any
		// header is written.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		// The download name is always "export" plus the enum's own extension, for example
		// export.xlsx.
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	@ResponseBody
	@Transactional
	@RequestMapping(method = RequestMethod.POST)
	public RestResult create(HttpServletRequest request, @RequestBody NewUserDto newUserDto) {
		// Group and position ids are turned into names only for the audit entry; createUser below
		// still receives the ids.
		List<String> groupNames = newUserDto.getGroupIds().stream().map(groupId -> userService.getGroup(groupId)).map(UserGroup::getName).collect(Collectors.toList());
		List<String> positionNames = newUserDto.getPositionIds().stream().map(positionId -> structureService.getPosition(positionId)).map(Position::getName).collect(Collectors.toList());
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_USER)
				.params(new ImmutableMap.Builder<String, Object>().put("userId", newUserDto.getUsername())
						.put("userFirstName", newUserDto.getFirstName())
						.put("userLastName", newUserDto.getLastName())
						.put("userEmail", newUserDto.getEmail())
						.put("userNumber", newUserDto.getNumber())
						.put("userGroupName", groupNames)
						.put("userPositionsName", positionNames)
						.put("selfPasswordAssign", newUserDto.isWaitingForPasswordAssign())
						.put("onlySsoLogin", newUserDto.isOnlySsoLogin())
						.build());
		// A failure entry is stored before any check, so each early return below is audited as a
		// failure, and it is replaced only after the user has been created.
		request.setAttribute("audit", builder.buildFailure());
		// No callback is needed because the failure entry is already in place.
		authorizationHelper.assertFullAdministrationRights(() -> {});
		// The license check comes before any validation, so once the user limit is reached even a
		// valid request gets the license message with the maximum number of users appended.
		if (!LicenseVerificator.isNextUserAllowed()) {
			return new RestResult(false, MessageHelper.getMessage("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej")
					+ " " + LicenseAccessor.getInstance().getMaxUsers() + ".");
		}
		
		// Usernames are stored trimmed and in lower case, so " Jan " becomes "jan"; the success
		// message below still echoes the name as it was sent.
		String username = newUserDto.getUsername().trim().toLowerCase(); //Spaces will be removed to prevent errors, null error will be threw by framework
		// Spring's Assert throws IllegalArgumentException here; it is raised outside the try block
		// below, so that block's empty-name handler does not catch it.
		Assert.isTrue(StringUtils.isNotBlank(username), "Username cannot be blank");
		
		if(!UserValidator.isUserNameValid(username)) {
			// Removes a fixed fragment from the localized invalid-characters message before
			// returning it.
			return new RestResult(false,MessageHelper.getMessage("Nazwa_uzytkownika_zawiera_nieodpowiednie_znaki")
					.replace("\"/\" , ", ""));
		}
		boolean isDomainUser = newUserDto.getDomainId() != null;
		// Users who set their own password and domain users are stored with an empty password;
		// only a local user created by an administrator keeps the one that was sent.
		String password = (newUserDto.isWaitingForPasswordAssign() || isDomainUser) ? "" : newUserDto.getPassword();
		
		if(isDomainUser) {
			Domain domain = domainService.getDomain(newUserDto.getDomainId());
			// Domain users are stored as "domain/login", for example "corp/jan"; the name check
			// above ran only on the bare login.
			username = domain.getDomainName() + "/" + username;
		}
		
		User newUserDomain = new User(username, password);
		// first name, last name, email and number are trimmed without a null check, so each must
		// be present in the request.
		newUserDomain.setFirstName(newUserDto.getFirstName().trim());
		newUserDomain.setLastName(newUserDto.getLastName().trim());
		newUserDomain.setEmail(newUserDto.getEmail().trim());
		newUserDomain.setNumber(newUserDto.getNumber().trim());
		newUserDomain.setWaitingForPasswordAssign(newUserDto.isWaitingForPasswordAssign());
		newUserDomain.setLanguage(newUserDto.getLanguage());
		newUserDomain.setOnlySsoLogin(newUserDto.isOnlySsoLogin());
		
		try {
			// The method is @Transactional, so creation and group and position assignment share
			// one transaction.
			userService.createUser(newUserDomain, newUserDto.getGroupIds(), newUserDto.getPositionIds());
			request.setAttribute("audit", builder.buildSuccess());
			return new RestResult(true, MessageHelper.getMessage("Uzytkownik") + " " + newUserDto.getUsername()
					+ " " + MessageHelper.getMessage("zostal_dodany") + ".");
		} catch (UserAlreadyExistException ex) {
			log.error(ex.getMessage(), ex);
			return new RestResult(false, ex.getMessageTranslated());
		} catch (InvalidUserException ex) {
			log.error(ex.getMessage(), ex);
			return new RestResult(false, ex.getMessageTranslated());
		} catch (EmailConfigurationException ex) {
			return new RestResult(false,  MessageHelper.getMessage("Niepoprawna_konfiguracja_wysylania_powiadomien"));
		} catch (MissingEmailAddressException ex) {
			log.error(ex.getMessage(), ex);
			return new RestResult(false,  MessageHelper.getMessage("Uzytkownik_nie_ma_nadanego_adresu_email"));
		} catch (IllegalArgumentException ex){
			log.error(ex.getMessage(), ex);
			EmptyUserNameException emptyException = new EmptyUserNameException("Nazwa użytkownika nie może być pusta.");
			return new RestResult(false, emptyException.getMessageTranslated());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			return new RestResult(false,  MessageHelper.getMessage("Wystapil_nieoczekiwany_blad"));
		}
		
	}
	
	@ResponseBody
	@RequestMapping(value = "{userId}", method = RequestMethod.POST)
	public Object change(HttpServletRequest request, @PathVariable Long userId, @RequestBody ChangeUserDto changeUserDto) {
		User userEntity = userService.getUser(userId);
		// Missing old values become "" so the audit shows "old > new" pairs, for example " > Jan"
		// when the first name was empty.
		String oldUserFirstName = userEntity.getFirstName() != null ? userEntity.getFirstName() : "";
		String oldUserLastName = userEntity.getLastName() != null ? userEntity.getLastName() : "";
		String oldUserEmail = userEntity.getEmail() != null ? userEntity.getEmail() : "";
		String oldUserNumber = userEntity.getNumber() != null ? userEntity.getNumber() : "";
		boolean oldOnlySsoLogin = userEntity.isOnlySsoLogin();
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_USER)
				.params(new ImmutableMap.Builder<String, Object>().put("userId", userEntity.getUserName())
						.put("userNewName", changeUserDto.getUsername())
						.put("userFirstName", oldUserFirstName + " > " + changeUserDto.getFirstName())
						.put("userLastName", oldUserLastName + " > " + changeUserDto.getLastName())
						.put("userEmail", oldUserEmail + " > " + changeUserDto.getEmail())
						.put("userNumber", oldUserNumber + " > " + changeUserDto.getNumber())
						.put("onlySsoLogin", oldOnlySsoLogin + " > " + changeUserDto.isOnlySsoLogin())
						.build());
		request.setAttribute("audit", builder.buildFailure());
		authorizationHelper.assertFullAdministrationRights(() -> {});
		// The stored name may carry a domain prefix; it stays the key for the password change and
		// the rename task.
		String fullUsername = userEntity.getUserName();
		boolean needsPageReload = false;
		boolean isPasswordChanged = false;
		
		String username = fullUsername; // For local login that's what will be displayed
		if(fullUsername.contains("/")) {
			// For "corp/jan" the bare login is "jan"; this is what a blank new username falls back
			// to.
			username = fullUsername.split("/")[1]; // User logged with domain alias
		}
		
		String currentLoggedUsername = UserContext.current().getUser().getUserName();
		
		boolean isDomainUser = changeUserDto.getDomainId() != null;
		
		// A blank new username keeps the current bare login; with a domain id the domain prefix is
		// then put back on.
		String newUsername = changeUserDto.getUsername().trim().toLowerCase(); // Newly set username
		if(StringUtils.isEmpty(newUsername)){
			newUsername = username;
		}
		// Without a domain id the new full name has no prefix, so a user stored as "corp/jan" and
		// sent without a domain becomes "jan" and a rename is scheduled.
		String newFullUsername = newUsername;
		if(isDomainUser) {
			String domainName = domainService.getDomain(changeUserDto.getDomainId()).getDomainName();
			newFullUsername = domainName + "/" + newUsername;
		}
		
		String newEmail = changeUserDto.getEmail().trim();
		String newFirstName = changeUserDto.getFirstName().trim();
		String newLastName = changeUserDto.getLastName().trim();
		String newNumber = changeUserDto.getNumber().trim();
		String newPassword = changeUserDto.getPassword();
		boolean newOnlySsoLogin = changeUserDto.isOnlySsoLogin();
		
		// Each failed check throws IllegalArgumentException, which is not caught here, so invalid
		// email or names end the request with the failure audit entry in place.
		Assert.isTrue(UserValidator.isEmailValid(newEmail), "Email is not valid");
		Assert.isTrue(UserValidator.isUserFirstNameValid(newFirstName), "First name is not valid");
		Assert.isTrue(UserValidator.isUserLastNameValid(newLastName), "Last name is not valid");
		
		// The rename is not applied here: after the name check and a free-name lookup it is handed
		// to a run-once scheduled task, and the rest of this method keeps using the old full name.
		if  (!fullUsername.equals(newFullUsername)) {
			Assert.isTrue(UserValidator.isUserNameValid(newUsername));
			User user = userService.getUser(newFullUsername);
			if(UserValidator.doesUserExists(user)) {
				return new RestResult(false, MessageHelper.getMessage("Uzytkownik_juz_istnieje", new Object[] { newFullUsername }) + ".");
			}
			createChangeUsernameScheduledTask(currentLoggedUsername, fullUsername, newFullUsername);
		}
		
		// Domain users never keep a local password, and deletePassword also clears it, so both
		// lead to an empty password.
		if(isDomainUser || changeUserDto.getDeletePassword()) {
			newPassword = "";
		}
		// The password changes when a non-blank one was sent or when deletion was asked for; a
		// domain user without deletePassword has an empty password here and skips this block.
		if (StringUtils.isNotBlank(newPassword) || changeUserDto.getDeletePassword()) {
			log.info("Changing password for user {}", fullUsername);
			try {
				userService.changeUserPassword(fullUsername, newPassword);
				isPasswordChanged = true;
			} catch (IllegalArgumentException ex) {
				log.error(ex.getMessage(), ex);
				return new RestResult(false, ex.getMessage());
			}
			// Changing one's own password makes the page reload so the user's session state is
			// refreshed.
			if (currentLoggedUsername.equals(fullUsername)) {
				needsPageReload = true;
			}
		}
		
		// The user is read again after the password change so the updates below start from the
		// entity as it is now.
		User changedUser = userService.getUser(userId);
		changedUser.setNumber(newNumber);
		changedUser.setFirstName(newFirstName);
		changedUser.setLastName(newLastName);
		changedUser.setEmail(newEmail);
		changedUser.setOnlySsoLogin(newOnlySsoLogin);
		// Setting a password ends the waiting-for-password state, which stays unchanged otherwise.
		if(isPasswordChanged && changedUser.isWaitingForPasswordAssign()) {
			changedUser.setWaitingForPasswordAssign(false);
		}
		
		log.info("Updating user {}", changedUser.getUserName());
		userService.updateUser(changedUser);
		// The cache entry is cleared under the old username because the rename only runs later in
		// the scheduled task.
		UserInfoCache.get().clear(changedUser.getUserName());
		log.info("User {} updated", changedUser.getUserName());
		request.setAttribute("audit", builder.buildSuccess());
		// Returns a plain map instead of RestResult so it can carry needsPageReload next to
		// success and the message.
		return ImmutableMap.builder()
		.put("success", true)
		.put("needsPageReload", needsPageReload)
		.put("message", MessageHelper.getMessage("Dane_uzytkownika_zostaly_zmienione"))
		.build();
	}
	
	/**
	 * Schedules a single run of UsersManagement.ChangeUserLogin with the old full name, the new
	 * full name and the requesting user as its three string parameters, in that order.
	 */
	public void createChangeUsernameScheduledTask(String loggedUsername, String fullName, String newFullName) {
		Calendar calendar = Calendar.getInstance( );
		// Only the hour is set, so the first run is today at 23 with the current minutes and
		// seconds: a call at 14:37:12 runs at 23:37:12.
		calendar.set( Calendar.HOUR_OF_DAY, 23 );
	    scheduledTaskInfoService.beginTaskCreation()
	      .fromMethod( UsersManagement.class, "ChangeUserLogin", String.class, String.class, String.class )
	      .withFirstRun( calendar.getTime() )
	      .withPeriodDays( 360L )
	      .withName( MessageHelper.getMessage("Zmiana_loginu_uzytkownika") )
	      .withDescription( MessageHelper.getMessage("Zaplanowana_zmiana_nazwy_uzytkownika") )
	      .withActive( true )
	      .withRunOnce( true )
	      .withCategory( "System" )
	      .withParameter( 0 ).withValue( fullName )
	      .withParameter( 1 ).withValue( newFullName )
	      .withParameter( 2 ).withValue( loggedUsername )
	      .createTask();
	}
	
	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(value = "{userId}", method = RequestMethod.DELETE)
	public void delete(HttpServletRequest request, @PathVariable Long userId) {
		// The username is resolved first so the audit entry names the user; deleteUser works by
		// name.
		String userName = userService.getUser(userId).getUserName();
		AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_USER)
				.params(ImmutableMap.of("userId", userName));
		// A refused request is audited through the callback; a failed delete is audited below and
		// then rethrown to the caller.
		authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
		try {
			userService.deleteUser(userName);
			request.setAttribute("audit", builder.buildSuccess());
		} catch (Exception ex) {
			request.setAttribute("audit", builder.buildFailure());
			throw ex;
		}		
	}
	
	@RequestMapping("filter/export/{extension}")
	public void exportByFilters(HttpServletResponse response, @PathVariable String extension,
			UserSearchFilters userSearchFilters,
			@RequestParam(required = false, defaultValue = "username") String sortBy,
			@RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
		// Exports all matching users, from 0 up to Integer.MAX_VALUE, with the same filters and
		// sort as the filtered list.
		CountedResult<UserDto> users = getFilteredUserCountedResult(userSearchFilters, 0, Integer.MAX_VALUE, sortBy, sortDirection);
        
        List<ExportColumn> columns = Arrays.asList(
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwa")).data(users.getData()).by(UserDto::getUserName).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Imie")).data(users.getData()).by(UserDto::getFirstName).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwisko")).data(users.getData()).by(UserDto::getLastName).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Numer")).data(users.getData()).by(UserDto::getNumber).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Email")).data(users.getData()).by(UserDto::getEmail).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Grupy")).data(users.getData()).by(item -> item.getGroups().stream().map(GroupDto::getName).collect(Collectors.joining(", "))).build(),
				ExportColumnBuilder.create().name(MessageHelper.getMessage("Stanowiska")).data(users.getData()).by(item -> item.getPositions().stream().map(positionDto -> positionDto.getSymbol() + " - " + positionDto.getName()).collect(Collectors.joining(", "))).build()
			);
        
        ExportModel model = ExportModel.builder()
        		.title(MessageHelper.getMessage("Uzytkownicy"))
				.columns(columns).build();
        
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
	}
	
	private CountedResult<UserDto> getFilteredUserCountedResult(UserSearchFilters userSearchFilters, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection) {
		// Blank or null filter values add nothing, so with no filters set every user matches.
		List<HibernateFilter> filters = new ArrayList<>();
		
		addFilter(filters, UserPropertyFilter.USERNAME, userSearchFilters.getUsername());
		addFilter(filters, UserPropertyFilter.FIRSTNAME, userSearchFilters.getFirstName());
		addFilter(filters, UserPropertyFilter.LASTNAME, userSearchFilters.getLastName());
		addFilter(filters, UserPropertyFilter.GROUP_NAME, userSearchFilters.getGroupName());
		addFilter(filters, UserPropertyFilter.POSITION_NAME, userSearchFilters.getPosition());
		addFilter(filters, UserPropertyFilter.POSITION_SYMBOL, userSearchFilters.getPositionSymbol());
		addFilter(filters, UserPropertyFilter.EMAIL, userSearchFilters.getEmail());
		addFilter(filters, UserPropertyFilter.NUMBER, userSearchFilters.getNumber());
		addFilter(filters, UserPropertyFilter.ACTIVE, userSearchFilters.getActive());
		
		// sortBy is upper-cased to a UserSortProperty constant, so the default "username" becomes
		// USERNAME; an unknown name makes valueOf throw IllegalArgumentException.
		UserSorter sorter = new UserSorter(UserSortProperty.valueOf(sortBy.toUpperCase()), sortDirection);

		// The query and the DTO mapping run in one Hibernate transaction, so each user's groups
		// and positions are read while the session is open.
		return transactionWrapper.doInHibernateTransaction((Session session) -> {
			CountedResult<User> result = userFinder.findByFilters(filters, sorter, start, limit);
			List<UserDto> userDtos = result.getData().stream().map(user -> UserDto.builder()
					.objectId(user.getObjectId())
					.userName(user.getUserName())
					.email(user.getEmail())
					.firstName(user.getFirstName())
					.lastName(user.getLastName())
					.number(user.getNumber())
					.active(user.isActive())
					.onlySsoLogin(user.isOnlySsoLogin())
					.groups(user.getGroups().stream().map(GroupDto::fromDomain).sorted(Comparator.comparing(GroupDto::getName, CollatorInstance.get())).collect(Collectors.toList()))
					.positions(user.getPositions().stream().map(PositionDto::fromDomain).sorted(Comparator.comparing(PositionDto::getName, CollatorInstance.get())).collect(Collectors.toList()))
					.build()).collect(Collectors.toList());
			// The total comes from the finder's result, not from the size of the mapped page.
			return new CountedResult<UserDto>(result.getTotal(), userDtos);
		});
	}

	private SortDto[] parseJson(String sortBy) throws Exception{
		ObjectMapper objectMapper = new ObjectMapper();
		SortDto[] sorters = null;
		
		// Jackson reads the whole string as an array of SortDto; malformed JSON throws and is
		// handled by getUsers.
		sorters = objectMapper.readValue(sortBy, SortDto[].class);
		
		return sorters;
	}
	
	
	private void addOrders(SortDto[] sorters, DetachedCriteria dc){
		for ( SortDto sorter : sorters ){
			// A blank property ends the loop, so it and every sorter after it add no ordering.
			if( StringUtils.isBlank( sorter.getProperty() ) )
				return;
			// Only "DESC", in any case, sorts descending; any other direction sorts ascending, and
			// a null direction throws, which getUsers catches.
			if( sorter.getDirection().equalsIgnoreCase( "DESC" ) ){
				dc.addOrder( Order.desc( sorter.getProperty() ) );
				continue;
			}
			dc.addOrder( Order.asc( sorter.getProperty() ) );
		}
	}


	private static void addFilter(List<HibernateFilter> filters, UserPropertyFilter property, Object value) {
		// Non-string values such as the Boolean active flag are matched for equality; null is
		// handled by the string branch below.
		if (!(value instanceof String) && value != null) {
			filters.add(new SimpleHibernateUserFilter(property, value, FilterOperator.EQ));
			return;
		}
		
		String sValue = (String) value;
		
		if(StringUtils.isBlank(sValue)) {
			return;
		}
		
		// Exact-query syntax gives an EQ filter on the value DBUtils extracts; the checks run in
		// this order, so an exact query is never treated as a conjunction.
		if (DBUtils.isExactQuery(sValue)) {
			filters.add(new SimpleHibernateUserFilter(property, DBUtils.getExactQueryValue(sValue), FilterOperator.EQ));
			return;
		} else if (DBUtils.isConjunctionSearch(sValue)) {
			// A conjunction search adds one ILIKE filter per part, combined with AND, so a user
			// must match every part.
			GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
			List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(sValue));
			List<HibernateFilter> searchFilters = searchValues.stream()
			.map(filterValue -> new SimpleHibernateUserFilter(property, filterValue, FilterOperator.ILIKE))
			.collect(Collectors.toList());
			conjunctionFilter.setFilters(searchFilters);
			filters.add(conjunctionFilter);
			return;
		}
		// Any other text becomes a single case-insensitive ILIKE filter on the pattern DBUtils
		// builds.
		filters.add(new SimpleHibernateUserFilter(property, DBUtils.searchCriteriaForLike(sValue), FilterOperator.ILIKE));
	}
}
