/*
 * Manages users and groups, keeping the Shark workflow engine's user and group administration and
 * the Hibernate-mapped User records in step. Creating a user checks the license and the input,
 * writes the user to Shark in its own committed transaction, adds any further groups and
 * positions, then marks the stored record active. Deactivating a user first commits the active
 * flag as false on its own. It then runs one Shark transaction that redirects and transfers the
 * user's work, substitutions, views, reports and notifications, and removes shares, rights and
 * settings; if that transaction throws, the flag is flipped back. Deleting requires a deactivated
 * user, and changing the admin password also updates a system parameter and the live Shark
 * properties.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.database.notifications.Notification;
import com.talrarex.util.Authorization;
import com.talrarex.util.SessionManager;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.exception.EmptyUserNameException;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotAddedException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.InvalidEmailException;
import com.valdador.pwfl.administration.user.exception.InvalidUserNameException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.administration.user.security.service.UserPasswordHistoryService;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.CouldNotTransferOtherActivitiesException;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.transfer.TransferActivity;
import com.valdador.pwfl.workflow.activity.transfer.TransferActivityService;
import com.valdador.pwfl.workflow.assignment.AssignmentService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.utilities.MiscUtilities;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Service("userService")
@Provides(UserService.class)
public class UserServiceImpl implements UserService {
	
	private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

	/**
	 * Login of the account that gets everything in the single-argument deactivateUser, and that
	 * takes over document ownership in updateDocumentOwnership.
	 */
	private static final String ADMIN_USERNAME = "admin";
	/**
	 * Accepts any non-empty name without '<', '>' or ';'; for example "Sales Team" matches and
	 * "a;b" does not.
	 */
	private static final Pattern GROUP_NAME_REGEX = Pattern.compile("^[^<>;]+$");
	
	@Autowired
	private UserFinder userFinder;
	
	@Autowired
	private UserGroupFinder userGroupFinder;
	
	/**
	 * Serves two roles: a Spring transaction manager for the TransactionTemplate in createUser,
	 * and the source of the UserTransaction passed to every Shark administration call.
	 */
	@Autowired
	private SharkTransactionManager sharkTxMgr;
	/**
	 * Used only by toogleUserActivityInNewTransaction, so the active flag can be committed apart
	 * from the caller's transaction.
	 */
	@Autowired
	HibernateTransactionManager hibTx;
	@Autowired
	private QueryExecutor queryExecutor;
	
	/**
	 * Reads, merges and deletes redirections; the same service type under a second field creates
	 * the redirections built in saveActivityRedirections.
	 */
	@Autowired
	private ActivityRedirectionService ars;
	
	@Autowired
	private UserDao dao;
	
	@Autowired
	private UserGroupDao groupDao;
	
	@Autowired
	private StructureService structureService;
	
	@Autowired
	private SubstitutionService ss;
	
	@Autowired
	private ActivityRedirectionService activityRedirectonService;
	
	@Autowired
	private AssignmentService assignmentService;
	
	@Autowired
	private UserSettingsService settingsService;
	
	@Autowired
	private HookRegistry hookRegistry;
	
	@Autowired
	private UserPasswordHistoryService passwordHistoryService;
	
	@Autowired
	private PasswordPolicyResolverService passwordPolicyResolver;
	
	@Autowired
	private SystemParameterService systemParameterService;
	
	@Autowired
	private TransferActivityService transferActivityService;
	
	@Override
	@Transactional
	public void createUser(User user, String groupName) throws GroupNotFoundException, UserAlreadyExistException {
		// The group is resolved by name and its id is passed on with no positions, so the user
		// starts with exactly this group.
		UserGroup group = userGroupFinder.findByName(groupName);
		createUser(user, Collections.singletonList(group.getObjectId()), Collections.emptyList());
	}
	
	@Transactional
	public void createUser(User user, List<Long> groupIds, List<Long> positionIds) 
			throws UserAlreadyExistException, GroupNotFoundException {
		// The hook runs before the license check and validation, so it sees the user exactly as
		// the caller passed it.
		hookRegistry.invoke(UserCreationHook.class).beforeUserCreation(user);
		
		if(userLimitExceeded()) {
			throw new ServiceException(new TooManyUsersException());
		}
		// Group names are copied onto the user before validation, so validateEmptyGroup passes
		// whenever groupIds is non-empty. saveShark then uses one of these groups and
		// addUserToGroups uses all of them.
		groupIds.forEach(groupId -> {
			UserGroup userGroup = userGroupFinder.get(groupId);
			user.addGroup(userGroup.getName());
		});
		// Runs outside the try below, so validation exceptions reach the caller without the cause
		// unwrapping.
		validateUserCreation(user);
		try{
			// REQUIRES_NEW makes the Shark user creation commit on its own before the later steps
			// run, so a failure further on does not undo it.
			TransactionTemplate tt = new TransactionTemplate(sharkTxMgr);
			tt.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
			tt.execute(new TransactionCallbackWithoutResult() {
				protected void doInTransactionWithoutResult(TransactionStatus ts) {
					try {
						saveShark(user);
					}
					catch (Exception e) {
						// Wraps checked exceptions so the callback can throw them; the catch below
						// unwraps them again through getCause.
						throw new ServiceException(e);
					}
				}
			});
			TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) transaction -> {
				// Shark created the user with only one group. addUserToGroups skips any group the
				// user already belongs to, so passing all names here adds only the rest.
				if (user.getGroups().size() > 1) {
					try {	
						addUserToGroups(user.getUserName(), readGroupNames(user.getGroups()));
					}
					catch (UserNotFoundException | GroupNotFoundException e) {
						throw new ServiceException("Nie udało się utworzyć użytkownika: " + user.getUserName() + " ", e);
					}
				}
			});
			positionIds.forEach(positionId -> {
				structureService.addPositionToUser(user.getUserName(), positionId);
			});
			// Runs after the Shark user exists, because it reloads the user by name, including
			// inactive users, to set the flag and number.
			finishUserCreation(user);
		}
		catch (Exception ex) {
			try {
				// Rethrows the cause first, so a ServiceException that wraps, for example, a
				// GroupNotFoundException reaches the caller as the declared type. Any other cause,
				// such as a Shark BaseException from saveShark, is logged and wrapped in a new
				// ServiceException.
				if (ex.getCause() != null) {
					throw ex.getCause();
				}
				throw ex;
			} catch (UserAlreadyExistException | InvalidPropertyException | GroupNotFoundException e) {
				throw e;
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
				throw new ServiceException("Dodawanie użytkownika '" + user.getUserName() 
					+ "' zakończono niepowodzeniem", e);
			}
		}
		// Runs only when every step above has succeeded.
		hookRegistry.invoke(UserCreationHook.class).userCreated(user);
	}

	/**
	 * Checks run in this order and the first failure throws. The empty-name check comes before the
	 * character check, and the duplicate lookup queries inactive users too.
	 */
	private void validateUserCreation(User user) throws UserAlreadyExistException {	
		validateEmptyUserName(user.getUserName());
		validateUserName(user.getUserName());
		validateUserFirstAndLastName(user);
		validateUserDuplication(user.getUserName());
		validateEmail(user.getEmail());
		validateEmptyGroup(user);
	} 

	/**
	 * Same checks as for creation except duplicate and group checks, since an existing user is
	 * being changed.
	 */
	private void validateUserUpdate(User user) {		
		validateEmptyUserName(user.getUserName());
		validateUserName(user.getUserName());
		validateUserFirstAndLastName(user);
		validateEmail(user.getEmail());
	}
	
	private void validateEmptyUserName(String userName) {		
		if(UserValidator.isUserNameEmpty(userName)) {
			throw new EmptyUserNameException("Nazwa użytkownika: "+userName+" nie może być pusta."); 
		}
	}
	
	private void validateUserName(String userName) {	
		if(!UserValidator.isUserNameValid(userName)) {
			throw new InvalidUserNameException("Nazwa użytkownika: "+userName+" zawiera nieodpowiednie znaki.");
		}
	}
	
	private void validateUserFirstAndLastName(User user) {
		String firstName = user.getFirstName();
		String lastName = user.getLastName();
		if(!UserValidator.isUserFirstNameValid(firstName)) {	
			throw new InvalidUserNameException("Imię użytkownika: "+user.getUserName()+" może się składać maksymalnie z 50 znaków.");
		}
		if(!UserValidator.isUserLastNameValid(lastName)) {	
			throw new InvalidUserNameException("Nazwisko użytkownika: "+user.getUserName()+" może się składać maksymalnie z 50 znaków.");
		}	
	}
	
	private void validateUserDuplication(String userName) throws UserAlreadyExistException {
		// The false argument is onlyActive, so deactivated accounts count as duplicates too. The
		// exception's boolean records whether the existing account is active.
		User user = userFinder.findByUserName(userName, false);
		if(UserValidator.doesUserExists(user)) {	
			if (user.isActive()) {
				throw new UserAlreadyExistException("Użytkownik '" + userName + "' istnieje już w systemie", userName, true);
			} else {
				throw new UserAlreadyExistException("Użytkownik '" + userName + "' istnieje już w systemie i jest zdezaktywowany",
					userName, false);
			}	
		}
	}
	
	private void validateEmail(String email) {
		if(!UserValidator.isEmailValid(email)) {	
			throw new InvalidEmailException("Adres email: "+email+" jest niepoprawny.");
		}
	}
	
	private void validateEmptyGroup(User user) {
		if(!UserValidator.hasUserGroup(user)) {	
			throw new GroupNotAddedException("Użytkownik: "+user.getUserName()+" musi należeć do co najmniej jednej grupy");	
		}
	}
	
	private boolean userLimitExceeded() {
		// True when the license allows no further user; checked both when creating and when
		// activating.
		return !LicenseVerificator.isNextUserAllowed();
	}

	/**
	 * Creates the Shark user with a single group taken from the user's group set; which group that
	 * is depends on the set's iteration order. The set must not be empty, since next() would
	 * throw; createUser guarantees this through validateEmptyGroup.
	 */
	@SharkTransactional
	protected void saveShark(User user) {	
			log.debug("userId: "+user.getUserName());
			log.debug("firstName: "+user.getFirstName());
			log.debug("lastName: "+user.getLastName());
			log.debug("email: "+user.getEmail());
			log.debug("userGroupsCount: "+user.getGroups().size());
			Iterator<UserGroup> userGroups= user.getGroups().iterator();
			UserGroup ug = userGroups.next();
			try{
				UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
				UserTransaction tx = sharkTxMgr.getUserTransaction();
				uga.createUser(tx, ug.getName(), user.getUserName(), user.getPassword(), user.getFirstName(), user.getLastName(), user.getEmail());
			}catch (BaseException e) {
				throw new ServiceException("Nie udało się utworzyć użytkownika: " + user.getUserName() + " ", e);
			}
		}
	
	private List<String> readGroupNames(Set<UserGroup> groups) {
		List<String> groupNames = new ArrayList<String>();
		for (UserGroup ug : groups) {
			groupNames.add(ug.getName());
		}		
		return groupNames;
	}
	
	/**
	 * No save call follows, so the active flag and number reach the database only if the returned
	 * entity is managed by the current session.
	 */
	private void finishUserCreation(User user) {
		User u = getUser(user.getUserName(), false);
		u.setActive(true);
		u.setNumber(user.getNumber());
	}


	@Transactional
	public void deactivateUser(String userName) {
		// Sends every category of the user's data and work to the admin account.
		deactivateUser(userName, ADMIN_USERNAME);
	}
	
	@Transactional
	public void deactivateUser(String userName, String targetUserName) {
		// Starts from the defaults Deactivation.create builds for the user and routes every
		// category, and the default user list, to the one target user.
		Deactivation deactivation = Deactivation.create(userName);
		User user = getUser(targetUserName);
		deactivation.setNotificationUser(user);
		deactivation.setReportUser(user);
		deactivation.setSubstitutionUser(user);
		deactivation.setViewUser(user);
		deactivation.setOtherAcitivitiesUser(user);
		deactivation.setUsers(deactivation.getDefaultUsers());
		deactivateUser(deactivation);
	}
	
	@Override
	@Transactional
	public void deactivateUser(final Deactivation deactivation) {	
		final User user = deactivation.getUser();
		String username = user.getUserName();
		// A user that is already inactive is rejected, because the toggle below would otherwise
		// reactivate it.
		if (!user.isActive()) {
			throw new IllegalArgumentException("User '" + username + "' has already been deactivated. ");
		}
		
		String loggedUsername = "";
		
		// Only background runs read the logged-in user; that user is the receiver of the success
		// and failure notifications, and the name stays empty otherwise.
		if (deactivation.getRunInBackground()) {
			loggedUsername = SessionUtils.getLoggedUserName();
		}

		// Commits active=false before the Shark work. Each failure branch below calls the same
		// toggle, which flips it back to true.
		toogleUserActivityInNewTransaction(user);
		
		try {
			SharkTransactionTemplate tx = new SharkTransactionTemplate();
			tx.execute(new SharkTransactionCallbackWithoutResult() {
				
				public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status)
						throws Exception {
					
					// Recomputed from the current state, this serves as the reference the caller's
					// Deactivation is checked against, and it tells transferActivities which
					// activities are assigned.
					Deactivation currentDeactivation = Deactivation.create(deactivation.getUser().getUserName());
					// Runs inside the transaction so its assertion failures roll back the work and
					// restore the active flag. It also fills users into empty, unassigned
					// activities before the redirections are saved.
					validateDeactivation(deactivation, currentDeactivation);
					
					// Saved before the merge, so the new redirections whose source is this user
					// are picked up when transitive chains are collapsed.
					saveActivityRedirections(deactivation);
					

					String userName = deactivation.getUser().getUserName();
					mergeActivityRedirections(userName);
					
					// Substitutions where the user is the substitute move to the chosen user;
					// those where the user is the one substituted are then deleted.
					ss.transferSubstitute(userName, deactivation.getSubstitutionUser().getUserName());
					removeSubstitutionsForSubstituted(deactivation.getUser());
					transferUserSearchView(userName, deactivation.getViewUser().getUserName());
					removeSharedViews(userName);
					transferReports(userName, deactivation.getReportUser().getUserName());
					removeSharedReports(userName);
					transferNotifications(userName, deactivation.getNotificationUser().getUserName());
					transferActivities(deactivation, currentDeactivation);
					removePositions(userName);
					removeSharedCalendars(userName);
					removeRights(userName);				
					settingsService.deleteUserSettings(userName);
					deleteUserViews(userName);
					final User user = deactivation.getUser();
					// The groups are cleared on the entity and merged after all per-user data has
					// been moved or deleted.
					user.setGroups(null);
					dao.merge(user);
					// The hook runs inside the Shark transaction, so an exception it throws also
					// rolls back and reactivates the user.
					hookRegistry.invoke(DeactivationHook.class).userDeactivated(deactivation);
				}
				
			});
		} catch (RuntimeException e) {
			if (deactivation.getRunInBackground()) {
				userDeactivateFailedNotification(MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem", 
					new Object[] { deactivation.getUser().getUserName() }), loggedUsername);
			}
			toogleUserActivityInNewTransaction(user);
			log.error(MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem", 
				new Object[] { deactivation.getUser().getUserName() }));
			throw e;
		} catch (Exception e) {
			if (deactivation.getRunInBackground()) {
				userDeactivateFailedNotification(MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem", 
					new Object[] { deactivation.getUser().getUserName() }), loggedUsername);
			}
			toogleUserActivityInNewTransaction(user);
			throw new ServiceException(MessageHelper.getMessage("dezaktywacja_zakonczona_niepowodzeniem", 
				new Object[] {deactivation.getUser().getUserName()}), e);
		} 
		
		try {
			// Remaining assignments move to the other-activities user after the Shark transaction
			// has finished. A failure here does not restore the active flag, so the user stays
			// deactivated and CouldNotTransferOtherActivitiesException is thrown.
			List<Map<String, Object>> transferedAssignments = ServiceFactory
					.getAssignmentService().transferAllToUsersAndReturnAssignments(username, deactivation.getOtherAcitivitiesUser().getUserName());
			replaceVariables(transferedAssignments, username, Sets.newHashSet(deactivation.getOtherAcitivitiesUser().getUserName()));
		} catch (Exception e) {
			if (deactivation.getRunInBackground()) {
				userDeactivateFailedNotification(MessageHelper.getMessage("dezaktywacja_bez_pozostalych_zadan", 
					new Object[]{deactivation.getUser().getUserName()}), loggedUsername);
			}
			throw new CouldNotTransferOtherActivitiesException(MessageHelper.getMessage("dezaktywacja_bez_pozostalych_zadan", 
					new Object[]{deactivation.getUser().getUserName()}), e);
		}	
		
		// Success is reported only to the user who started a background run.
		if (deactivation.getRunInBackground()) {
			Notification notif = new Notification();
			notif.setMessage(MessageHelper.getMessage("dezaktywacja_zakonczona_pomyslnie",
					new Object[] { username}));
			notif.setSender("System");
			NotificationReceiver receiver = new NotificationReceiver(NotificationReceiverType.USER,
					loggedUsername);
			NotificationManager.add(notif, receiver);
		} 
	}

	/**
	 * Marked as a failure, with "System" as the sender, and addressed to a single user.
	 */
	private void userDeactivateFailedNotification(String message, String receiver) {
		Notification notif = new Notification();
		notif.setFailure(true);
		notif.setMessage(message);
		notif.setSender("System");
		NotificationReceiver notifiReceiver = new NotificationReceiver(NotificationReceiverType.USER, receiver);
		NotificationManager.add(notif, notifiReceiver);
	}
	
	/**
	 * Inverts the current flag and commits it in a new Hibernate transaction, independent of the
	 * caller's. For example, true becomes false at the start of a deactivation and false becomes
	 * true again on failure.
	 */
	private void toogleUserActivityInNewTransaction(final User user) {
		TransactionTemplate tt = new TransactionTemplate(hibTx);
		tt.setPropagationBehavior(TransactionTemplate.PROPAGATION_REQUIRES_NEW);
		tt.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				user.setActive(!user.isActive());
				dao.merge(user);
			}
		});
	}
	
	/**
	 * Collapses chains through the deactivated user. Given A→U and U→B for the same process and
	 * activity, it creates a copy of U→B with source A (so A→B) and deletes A→U. U→B is kept, and
	 * A→U is left alone when U has no redirection for that pair.
	 */
	private void mergeActivityRedirections(String userName) {
		List<ActivityRedirection> targetRedirections = ars.getRedirectionsTo(userName);
			
		for (ActivityRedirection userIsTarget: targetRedirections) {
			List<ActivityRedirection> redirectionsWhereUserIsSource = 
						ars.getUserRedirectionsToActivity(userName, userIsTarget.getProcessDefId(), userIsTarget.getActivityDefId());
			if (!redirectionsWhereUserIsSource.isEmpty()) {
				// There is transitive redirection
				User newSourceUser = userIsTarget.getSourceUser();
				for (ActivityRedirection redirection : redirectionsWhereUserIsSource) {
					ActivityRedirection newRedirection = ActivityRedirection.generateSnapshot(redirection);
					newRedirection.setSourceUser(newSourceUser);
					ars.createActivityRedirection(newRedirection);
				}
				ars.deleteActivityRedirection(userIsTarget);
			}
		}
	}
	
	/**
	 * Assert failures throw IllegalArgumentException. Besides the checks, this mutates the
	 * caller's Deactivation: any activity with neither users nor groups gets the default users.
	 */
	private void validateDeactivation(Deactivation deactivation, Deactivation userDefaultDeactivation) {
		User user = deactivation.getUser();
		Assert.notNull(deactivation.getSubstitutionUser(), "Substitution user of user '" + user.getUserName() + "' cannot be null.");
		Assert.notNull(deactivation.getNotificationUser(), "Notification user of user '" + user.getUserName() + "' cannot be null.");
		Assert.notNull(deactivation.getReportUser(), "Report user of user '" + user.getUserName() + "' cannot be null.");
		Assert.notNull(deactivation.getViewUser(), "View user of user '" + user.getUserName() + "' cannot be null.");
		Assert.isTrue(!deactivation.getSubstitutionUser().getUserName().equals(user.getUserName()), 
				"Substitution user '" + user.getUserName() + "' cannot be the same as user to deactivate.");
		Assert.isTrue(!deactivation.getNotificationUser().getUserName().equals(user.getUserName()), 
				"Notification user '" + user.getUserName() + "' cannot be the same as user to deactivate.");
		Assert.isTrue(!deactivation.getReportUser().getUserName().equals(user.getUserName()), 
				"Report user '" + user.getUserName() + "' cannot be the same as user to deactivate.");
		Assert.isTrue(!deactivation.getViewUser().getUserName().equals(user.getUserName()), 
				"View user '" + user.getUserName() + "' cannot be the same as user to deactivate.");
		
		List<DeactivationProcess> defaultProcesses = userDefaultDeactivation.getProcesses();
		List<DeactivationProcess> deactivationProcesses = deactivation.getProcesses();
		// The caller's process, participant and activity trees must match the defaults by size and
		// by every default entry being found; extra or renamed entries fail here.
		Assert.isTrue(defaultProcesses.size() == deactivationProcesses.size(), 
				"Deactivation process list has different size than default for user '" + user.getUserName() + "'.");
		
		for (DeactivationProcess defaultProcess : defaultProcesses) {
			DeactivationProcess deactivateProcess = DeactivationProcess.find(defaultProcess, deactivationProcesses);
			Assert.notNull(deactivateProcess, "Not found process " + defaultProcess.getProcessDefId() 
					+ " in deactivation process list for user '" + user.getUserName() + "'.");

			List<DeactivationParticipant> deactivateParticipants = deactivateProcess.getParticipants();
			List<DeactivationParticipant> defaultParticipants = defaultProcess.getParticipants();
			Assert.isTrue(defaultParticipants.size() == deactivateParticipants.size(), 
					"Deactivation participants list has different size than default for user '" + user.getUserName() + "'.");
			
			for (DeactivationParticipant defaultParticipant : defaultParticipants) {
				DeactivationParticipant deactivateParticipant = DeactivationParticipant.find(defaultParticipant, deactivateParticipants);
				Assert.notNull(deactivateParticipant, "Not found participant " + defaultParticipant.getId() 
						+ " in deactivation participant list for user '" + user.getUserName() + "'.");

				List<DeactivationActivity> deactivateActivities = deactivateParticipant.getActivities();
				List<DeactivationActivity> defaultActivities = defaultParticipant.getActivities();
				Assert.isTrue(defaultActivities.size() == deactivateActivities.size(), 
						"Deactivation activity list has different size than default for user '" + user.getUserName() + "'.");
				
				for (DeactivationActivity defaultActivity : defaultActivities) {
					DeactivationActivity deactivateActivity = DeactivationActivity.find(defaultActivity, deactivateActivities);
					Assert.notNull(deactivateActivity, "Not found activity " + defaultActivity.getActivityDefId() 
							+ " in deactivation activity list for user '" + user.getUserName() + "'.");
					if ((CollectionUtils.isEmpty(deactivateActivity.getUsers())) &&
							(CollectionUtils.isEmpty(deactivateActivity.getGroups()))) {
						// An assigned activity must have explicit targets; an unassigned one falls
						// back to the default users, or fails if that list is empty.
						if (defaultActivity.isAssigned()) {
							throw new IllegalArgumentException("Assignments for '" + deactivateProcess.getProcessDefId() + 
									" -> " + deactivateParticipant.getId() + 
									" -> " + deactivateActivity.getActivityDefId() + "' must be specified.");
						} else {
							List<User> users = deactivation.getDefaultUsers();
							if (users.isEmpty()) {
								throw new IllegalArgumentException("Assignments for '" + deactivateProcess.getProcessDefId() + 
										" -> " + deactivateParticipant.getId() + 
										" -> " + deactivateActivity.getActivityDefId() + "' are not set and default users are empty.");
							}
							deactivateActivity.setUsers(deactivation.getDefaultUsers());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates one redirection per activity with the deactivated user as source. After
	 * validateDeactivation, each activity has users or groups, so each redirection has a target.
	 */
	private void saveActivityRedirections(Deactivation deactivation) {
		if (deactivation.getProcesses() == null) {
			return;
		}
		
		User user = deactivation.getUser();
		for (DeactivationProcess dp : deactivation.getProcesses()) {
			for (DeactivationParticipant dpart : dp.getParticipants()) {
				for (DeactivationActivity act : dpart.getActivities()) {
					ActivityRedirection ar = new ActivityRedirection();

					if (!CollectionUtils.isEmpty(act.getUsers())) {
						Set<User> users = new HashSet<User>();
						for (User u : act.getUsers()) {
							// The deactivated user is dropped from the targets. If only that user
							// was listed and no groups are given, the request is rejected.
							if (!u.getUserName().equals(user.getUserName())) {
								users.add(u);
							}
						}
						if (users.isEmpty() && CollectionUtils.isEmpty(act.getGroups())) {
							throw new IllegalArgumentException("After filtering " + 
									"assignments for '" + dp.getProcessDefId() + 
									" -> " + dpart.getId() + 
									" -> " + act.getActivityDefId() + 
									"' are empty. Probably you set assignments for deactivating user only.");
						} else {
							ar.setTargetUsers(users);
						}
					}
					if (!CollectionUtils.isEmpty(act.getGroups())) {
						ar.setTargetGroups(new HashSet<UserGroup>(act.getGroups()));
					}
					ar.setProcessDefId(dp.getProcessDefId());
					ar.setSourceUser(user);
					ar.setActivityDefId(act.getActivityDefId());
					
					activityRedirectonService.createActivityRedirection(ar);
				}
			}
		}
	}
	
	/**
	 * Bulk HQL update that gives all of the source user's saved search views to the target user.
	 */
	private void transferUserSearchView(String sourceUser, String targetUser) {
		Query q = queryExecutor.getSession().createQuery(
			"update UserSearchViewTable set userName=:targetUser where userName=:sourceUser");
		q.setParameter("sourceUser", sourceUser);
		q.setParameter("targetUser", targetUser);
		q.executeUpdate();
	}
	
	private void transferReports(String sourceUser, String targetUser) {
		Query q = queryExecutor.getSession().createQuery(
			"update ReportsTable set userName=:targetUser where userName=:sourceUser");
		q.setParameter("sourceUser", sourceUser);
		q.setParameter("targetUser", targetUser);
		q.executeUpdate();
	}
	
	/**
	 * Rewrites each notification recipient entry equal to the source login to the target login.
	 */
	public void transferNotifications(String sourceUser, String targetUser) {
		Query q = queryExecutor.getSession().createQuery(
			"update NotificationRecipientTable set recipientVal=:targetUser where recipientVal=:sourceUser");
		q.setParameter("sourceUser", sourceUser);
		q.setParameter("targetUser", targetUser);
		q.executeUpdate();
	}
	
	/**
	 * Only activities the user holds right now, as recomputed in currentDeactivation, are
	 * transferred. Their targets are looked up in the caller's Deactivation, which
	 * validateDeactivation has already shown to contain each of them.
	 */
	private void transferActivities(Deactivation deactivationAssignments, Deactivation currentDeactivation) {
		if (currentDeactivation.getProcesses() == null) {
			return;
		}
		String userName = currentDeactivation.getUser().getUserName();
				
		for (DeactivationProcess dp : currentDeactivation.getProcesses()) {
			for (DeactivationParticipant dpart : dp.getParticipants()) {
				for (DeactivationActivity act : dpart.getActivities()) {
					if (act.isAssigned()) {
						DeactivationProcess assignmentsProcess = DeactivationProcess.find(dp, deactivationAssignments.getProcesses()); 
						DeactivationParticipant assignmentParticipant = 
								DeactivationParticipant.find(dpart, assignmentsProcess.getParticipants());
						DeactivationActivity assignmentActivity = 
								DeactivationActivity.find(act, assignmentParticipant.getActivities());
						

						// A set removes duplicates between direct users and group members. For
						// example, users {U, B} plus group members {C, U} give {B, C} once U, the
						// deactivated user, is removed.
						Set<String> userNames = new HashSet<String>();
						if (!CollectionUtils.isEmpty(assignmentActivity.getUsers())) {
							for (User user : assignmentActivity.getUsers()) {
								userNames.add(user.getUserName());
							}
						}
						if (!CollectionUtils.isEmpty(assignmentActivity.getGroups())) {
							List<String> groupNames = new ArrayList<String>();
							for (UserGroup group : assignmentActivity.getGroups()) {
								groupNames.add(group.getName());
							}
							userNames.addAll(userFinder.findUserNamesByGroups(groupNames));
						}
						
						userNames.remove(userName);
						if(userNames.isEmpty()) {
							throw new IllegalArgumentException("After filtering " 
									+ "assignments for '" + dp.getProcessDefId() 
									+ " -> " + dpart.getId() + " -> " + act.getActivityDefId()
									+ "' are empty. Probably you set assignments for deactivating user only or group, which contains deactivating user only.");
						}
						
						
						List<Map<String, Object>> transferedAssignments = assignmentService
								.transferToUsersAndReturnAssignemnts(dp.getProcessDefId(), act.getActivityDefId(), userName, new ArrayList<String>(userNames));
						// Workflow variables that hold the old user are rewritten for the
						// activities just transferred.
						replaceVariables(transferedAssignments, userName, userNames);
					}
				}
			}
		}
	}
	
	private void removeRights(String userName) {
		 // Removes the user's "System" right and the document protection entries that have the
		 // user as their resource.
		 Authorization.deleteRight("System", userName, false);
		 DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
		 dps.deleteByResource(userName, false);
	}
	
	private void removeSharedCalendars(String userName) {
		Query q = queryExecutor.createQuery("delete from CalendarShareTable where shareUserId=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	private void removeSharedReports(String userName) {
		Query q = queryExecutor.createQuery("delete from ReportsProtectionTable where shareUserId=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	private void removeSharedViews(String userName) {
		Query q = queryExecutor.createQuery("delete from UserSearchViewProtectionTable where shareUserId=:userName ");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	private void removeSubstitutionsForSubstituted(User user) {
		// Matches on the user's object id rather than the login, unlike the share deletions above.
		Query q = queryExecutor.createQuery("delete from Substitution where substituted=:userId ");
		q.setLong("userId", user.getObjectId());
		q.executeUpdate();
	}
	
	private void removeSubstitutionsForSubstitute(User user) {
		Query q = queryExecutor.createQuery("delete from Substitution where substitute=:userId ");
		q.setLong("userId", user.getObjectId());
		q.executeUpdate();
	}
	
	private void removePositions(String userName) {
		structureService.detachAllPositions(userName);
	}
	
	private void deleteUserViews(String userName) {
		// Removes the document view rows stored under the user's login.
		Query q = queryExecutor.getSession().createQuery("delete from DocumentViewsTable where user_id=:userName");
		q.setParameter("userName", userName);
		q.executeUpdate();
	}
	
	/**
	 * Any failure, including the assertions that the user exists and is inactive, is logged and
	 * rethrown as ServiceException.
	 */
	@Transactional
	public void deleteUser(String userName) {
		log.debug("Usuwanie użytkownika o id: " + userName);
		try{
			User user = getUser(userName);
			Assert.notNull(user, "User '" + userName + "' doesn't exist.");
			Assert.isTrue(!user.isActive().booleanValue(), "User " 
				+ " '" + userName + "' has to be deactivated first.");
			// Transitive chains are rewritten before the remaining redirections of the user are
			// deleted, so chains through the user still reach their final targets.
			rewriteTransitiveRedirection(userName);
			deleteUserRedirections(userName);
			removeSubstitutionsForSubstitute(user);
			updateDocumentOwnership(user);
			dao.delete(user);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("Nie udało się usunąć użytkownika: " + userName + " ", e);
		}
	}
	
	private void updateDocumentOwnership(User user) {
		
		// Activity documents owned by the deleted user move to the admin account, so the admin
		// user must exist.
		Query q = queryExecutor.createQuery("update ActivityDocument set userid = :adminId  where userid=:userId ");
		q.setLong("userId", user.getObjectId());
		q.setLong("adminId", getAdminId());
		q.executeUpdate();
		
	}
	
	/**
	 * 
	 * @return ObjectId for user admin
	 */
	private long getAdminId() {
		return getUser(ADMIN_USERNAME).getObjectId();
	}
	
	/**
	 * Unlike the merge during deactivation, this updates redirections where the user is the source
	 * in place, giving them the upstream source. It then deletes every redirection that targets
	 * the user, even when there was nothing to chain. Example: A→U plus U→B leaves A→B.
	 */
	private void rewriteTransitiveRedirection(String userName) {
		List<ActivityRedirection> targetRedirections = ars.getRedirectionsTo(userName);
		
		for (ActivityRedirection userIsTarget: targetRedirections) {
			List<ActivityRedirection> redirectionsWhereUserIsSource = 
				ars.getUserRedirectionsToActivity(userName, userIsTarget.getProcessDefId(), userIsTarget.getActivityDefId());
			
			User newSourceUser = userIsTarget.getSourceUser();
			for (ActivityRedirection redirection : redirectionsWhereUserIsSource) {
				redirection.setSourceUser(newSourceUser);
				ars.updateActivityRedirection(redirection);
			}
			ars.deleteActivityRedirection(userIsTarget);
		}
	}
	
	private void deleteUserRedirections(String userName) {
		List<ActivityRedirection> list = ars.getRedirections(userName);
		for (ActivityRedirection ar : list) {
			ars.deleteActivityRedirection(ar);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public User getUser(String userName, String... joins) {
		return userFinder.findByUserName(userName, joins);
	}
	
	@Override
	@Transactional
	public void updateUser(User user) {
		// Only field checks run; group membership and duplicate names are not checked on update.
		validateUserUpdate(user);
		dao.update(user);
	}
	
	@Override
	@SharkTransactional
	public void removeUserFromGroups(String userName, List<String> groups) {
		// An empty or null list only logs a warning.
		if (groups != null && !groups.isEmpty()) {
			//sprawdzanie czy z usunieciem podanych grup przypisanych do uzytkownika, 
			//pozostanie conajmniej jedna grupa dla tego uzytkownika
			if (getUser(userName, "groups").getGroups().size() <= groups.size()) {
				throw new IllegalStateException("Użytkownik: "+userName+" musi byc przypisany do conajmniej jednej grupy");
			}
			
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			for (String groupName : groups) {
				if (StringUtils.isBlank(groupName)) {
					throw new IllegalArgumentException("Podana dla użytkownika '" + userName + "' nazwa grupy jest pusta");
				}
				// Each removal clears the user's cached info right after Shark accepts it. An
				// exception on a later group leaves earlier removals to the outcome of the
				// surrounding Shark transaction.
				UserTransaction tx = sharkTxMgr.getUserTransaction();
				try {
					uga.removeUserFromGroup(tx, groupName, userName);
					// usuniecie danych z cache
					UserInfoCache.get().clear(userName);
				} catch (BaseException e) {
					throw new ServiceException("Nie udało się usunąć użytkownika  '" + userName + "' z grupy", e);
				}
			}
		} else {
			log.warn("Nie podano grup dla użytkownika: " + userName);
		}
	}
	
	@SharkTransactional
	public void removeUserFromGroup(String userName, String groupName) throws UserNotFoundException {
		removeUserFromGroups(userName, Arrays.asList(groupName));
	}
	
	@SharkTransactional
	public void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException {
		addUserToGroups(userName, Arrays.asList(groupName));
	}

	@Override
	@SharkTransactional
	public void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException {
		if (groups != null && !groups.isEmpty()) {
			//utworzenie zbioru nie powtarzajacych sie nazw grup
			Set<String> uniqueNames = new HashSet<String>(groups);
			UserTransaction tx = sharkTxMgr.getUserTransaction();
			log.debug("tx2:" + tx);
			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			for (String userGroup : uniqueNames) {
				if (StringUtils.isBlank(userGroup)) {
					throw new IllegalArgumentException("Podana dla użytkownika '" + userName + "' nazwa grupy jest pusta");
				}
				boolean groupExist;
				try {
					// A missing group raises the checked GroupNotFoundException, while a Shark
					// error during the check is wrapped in ServiceException.
					groupExist = uga.doesGroupExist(tx, userGroup);
				} catch (BaseException e) {
					throw new ServiceException("Dla użytkownika '" + userName + "' nie udało się sprawdzić czy grupa istnieje", e);
				}
				if (!groupExist) {
					throw new GroupNotFoundException("Grupa o nazwie: " + userGroup + " nie istnieje przy dodawaniu do grupy użytkownika: " + userName);
				}
				boolean userBelongToGroup;
				try {
					userBelongToGroup = uga.doesUserBelongToGroup(tx, userGroup, userName);
				} catch (BaseException e) {
					throw new ServiceException("Nie udało się sprawdzić czy użytkownik '" + userName + "' należy do grupy", e);
				}
				// Existing memberships are only logged, which is why createUser can pass the group
				// Shark already assigned.
				if (!userBelongToGroup) {
					log.debug("Dodaje uzytkownika: " + userName + " do grupy: " + userGroup);
					try {
						uga.addUserToGroup(tx, userGroup, userName);
						// usuniecie danych z cache
						UserInfoCache.get().clear(userName);
					} catch (BaseException e) {
						throw new ServiceException("Dodanie użytkownika '" + userName + "' do grupy '" + userGroup + "' nie powiodło się", e);
					}
				} else {
					log.warn("Nie dodaje uzytkownika: " + userName + " do grupy: " + userGroup + ", ponieważ już do niej należy");
				}
			}
		} else {
			log.warn("Nie podano grup dla użytkownika: " + userName);
		}
	}

	@Override
	@Transactional
	public void activateUser(String userName) {
		// Activation counts against the license just like creation does.
		if(userLimitExceeded()) {
			throw new ServiceException(new TooManyUsersException());
		}
		// Any redirections stored for the user are removed before the account is activated again.
		ars.deleteRedirectionsForUser(userName);
		User u = getUser(userName, false);
		u.setActive(true);
		dao.update(u);
	}

	@Override
	@Transactional
	public boolean isActive(String userName) throws UserNotFoundException {
		User u = getUser(userName, false);
		if(u == null) {
			throw new UserNotFoundException("Nie znaleziono użytkownika o loginie: "+userName);
		}
		
		// A null flag counts as active. Only an explicit false returns false, and a missing user
		// throws UserNotFoundException.
		if (u.isActive() != null && !u.isActive()) {
			return false;
		}
		
		return true;
	}

	@Override
	@Transactional
	public User getUser(Long id, String... joins) {
		return dao.get(id, joins);
	}

	@Transactional
	public UserGroup getGroup(Long id, String... joins) {
		return groupDao.get(id, joins);
	}
	
	@Override
	@Transactional
	public UserGroup getGroup(String name, String... joins) {
		return groupDao.findOneByProperty("name", name, joins);
	}
	
	@Override
	@SharkTransactional
	public void createGroup(UserGroup group) throws GroupAlreadyExistException {
		// The name is trimmed before it is validated, so " Sales " is stored as "Sales"; blank
		// names and names failing the pattern are rejected by Assert.
		correctGroupData(group);
		validate(group);
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		try {
			// An existing name raises GroupAlreadyExistException; Shark errors are wrapped in
			// ServiceException.
			boolean groupExist = uga.doesGroupExist(sharkTxMgr.getUserTransaction(),group.getName());
			if(groupExist) {
				throw new GroupAlreadyExistException("Grupa o nazwie: '"+group.getName()+"' już istnieje");
			}
			uga.createGroup(sharkTxMgr.getUserTransaction(), group.getName(), group.getDescription());
		} catch (BaseException e) {
			throw new ServiceException("Utworzenie grupy '"+group.getName()+"' nie powiodło się.", e);
		}	
	}
	
	private void correctGroupData(UserGroup group) {
		// A null description becomes an empty string; the name must not be null.
		group.setName(group.getName().trim());
		group.setDescription(StringUtils.defaultString(group.getDescription()).trim());
	}
	
	private void validate(UserGroup group) {
		Assert.isTrue(StringUtils.isNotBlank(group.getName()));
		Assert.isTrue(GROUP_NAME_REGEX.matcher(group.getName()).matches(),
			"Nazwa grupy zawiera niedozwolone znaki");
	}
	
	
	@SharkTransactional
	public void deleteGroup(String groupName) throws GroupNotFoundException{
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		UserTransaction tx=sharkTxMgr.getUserTransaction();
		try {
			// Redirections that target the group are deleted before Shark removes the group
			// itself.
			removeGroupRedirections(groupName);
			uga.removeGroup(tx, groupName);
		} catch (BaseException e) {
			throw new ServiceException("Usunięcie grupy '"+groupName+"' nie powiodło się.", e);
		}
	}
	
	private void removeGroupRedirections(String groupName) {
		List<ActivityRedirection> redirectionsWhereGroupIsTarget = ars.getRedirectionsToGroup(groupName);
		for (ActivityRedirection redirection : redirectionsWhereGroupIsTarget) {
			ars.deleteActivityRedirection(redirection);
		}
	}
	
	@SharkTransactional
	public void updateGroup(UserGroup userGroup) throws GroupNotFoundException {
		// The trimmed name identifies the group, and only its description is sent to Shark; the
		// name pattern is not checked here.
		correctGroupData(userGroup);
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		try {
			uga.updateGroup(sharkTxMgr.getUserTransaction(),
					userGroup.getName(), userGroup.getDescription());
		} catch (BaseException e) {
			throw new ServiceException("Zmiana opisu grupy '"+userGroup.getName()+"' nie powiodła się.", e);
		}		
	}

	@Transactional
	public User getUser(String userName, boolean onlyActive, String... joins) {
		return userFinder.findByUserName(userName, onlyActive, joins);
	}
	
	
	@Transactional
	public User getUser(Long id, boolean onlyActive, String... joins) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.add(Restrictions.idEq(id));
		// When only active users are wanted, a null flag still counts as active, the same rule
		// isActive applies. The first match is returned, or null when there is none.
		if (onlyActive) {
			dc.add(Restrictions.or(Restrictions.isNull("active"), Restrictions.eq("active", true)));
		}
		
		List<User> users = userFinder.findByCriteria(dc);
		if (users.isEmpty()) {
			return null;
		} else {
			return users.get(0);
		}
	}
	
	
	@Override
	@Transactional
	public void changeUserPassword(String userName, String rawPassword) throws UserNotFoundException {
		log.debug("Changing password for user {}", userName);
		// Both arguments must be non-null; Spring's Assert throws IllegalArgumentException
		// otherwise.
		Assert.notNull(rawPassword);
		Assert.notNull(userName);
		User user = getUser(userName, false);
		
		if(user == null)  {
			throw new UserNotFoundException("Brak użytkownika '" + userName + "' w systemie.");
		} else {
			// Only the digest from hashPassword is stored on the user record.
			user.setPassword(hashPassword(rawPassword));
			dao.update(user);
		}
		
		// Runs after the update. If the policy check throws an unchecked exception, @Transactional
		// rolls back the password change made above.
		Optional<PasswordPolicyProfile> optionalPasswordProfile = passwordPolicyResolver.getForUser(user.getObjectId());
		if(optionalPasswordProfile.isPresent()) {
			PasswordPolicyProfile passwordProfile= optionalPasswordProfile.get();
			log.debug("Validating new password with profile {} for user {}", passwordProfile.getProfileKey(), userName);
			passwordPolicyResolver.validatePasswordFulfillingRequirements(passwordProfile, rawPassword);
			log.debug("User {} is assigned to password profile. Updating password history.", userName);
			passwordHistoryService.updateHistory(user);
		}
		
		// For the admin account, the new raw password is also written to the ADMIN_PASSWORD system
		// parameter and into the running Shark instance.
		if(ADMIN_USERNAME.equals(userName)) {
			SystemParameter adminPasswordParameter = systemParameterService.getParameter(DefinedSystemParameter.ADMIN_PASSWORD.getKey());
			adminPasswordParameter.setValue(rawPassword);
			systemParameterService.update(adminPasswordParameter);
			overwriteSharkAdminPassword(rawPassword);
		}
		
		// The user's existing sessions are invalidated once the new password is set.
		SessionManager.invalidateSession(userName, true);
	}
	
	@SneakyThrows
	private void overwriteSharkAdminPassword(String newPassword) {
		Shark shark = Shark.getInstance();
		final String adminPasswordPropertyName = "DEFAULT_ADMINISTRATOR_PASSWORD";
		final String schedulerPasswordPropertyName = "SchedulerToolAgent.sharkPassword";

		// Replaces the passwords in the internal properties of the shared Shark instance via reflection
		Field propertiesField = shark.getClass().getDeclaredField("properties");
		propertiesField.setAccessible(true);

		Properties sharkProperties = (Properties) propertiesField.get(shark);
		sharkProperties.replace(adminPasswordPropertyName, newPassword);
		sharkProperties.replace(schedulerPasswordPropertyName, newPassword);
	}
	
	@SneakyThrows
	public String hashPassword(String rawPassword) {
		return MiscUtilities.passwordDigest(rawPassword);
	}
	
	/**
	 * Each map must hold the "activityid" and "activityprocessid" keys, or toString throws. An
	 * ExecutionException is logged and the loop continues, so one failing activity does not stop
	 * the others.
	 */
	private void replaceVariables(List<Map<String, Object>> transferedAssignemnts, 
			String oldUserName, Set<String> newUsersNames) {
		for (Map<String, Object> assignment : transferedAssignemnts) {
			String activityId = assignment.get("activityid").toString();
			String processId = assignment.get("activityprocessid").toString();
			TransferActivity transferActivity = new TransferActivity(
					processId, 
					activityId, 
					oldUserName, 
					newUsersNames,
					true);
			try {
				transferActivity.replaceVariables(activityId);
			} catch (ExecutionException e) {
				log.error("Błąd podczas zmiany przypisania zmiennych do danych o użytkowniku", e);
			}
		}
	}
	
}
