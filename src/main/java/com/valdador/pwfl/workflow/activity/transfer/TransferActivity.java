/*
 * Moves a workflow activity to other users by aborting it and starting a copy from the same
 * activity definition, then rebuilding assignments on the copy. transfer() runs inside Shark and
 * Hibernate transactions: the private transfer reads the current assignees, aborts the old
 * activity, starts the copy, assigns users and their substitutes, records delegations and copies
 * documents. Then variables may be replaced, and the assignment hook receives the new id and the
 * users to notify. Targets come either as one set replacing everyone or as a map from old user to
 * new users. Assignees and recipients are filled during the run, so an instance holds state for
 * one transfer.
 */
package com.valdador.pwfl.workflow.activity.transfer;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.VariableReplacementService;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.TransferType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.collections.CollectionUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class TransferActivity {

	private static final Logger log = LoggerFactory.getLogger(TransferActivity.class);

	@Autowired
	private AssignmentService assignmentService;
	@Autowired
	private SubstitutionService substitutionService;
	@Autowired
	private QueryExecutor queryExecutor;
	@Autowired
	private VariableReplacementService variableReplacementService;
	@Autowired
	private HookRegistry hookRegistry;
	@Autowired
	private TransactionWrapper transactionWrapper;

	private final String processId;
	private final String activityId;
	/**
	 * True when every new user replaces all current assignees; the single-old-user and map
	 * constructors set it back to false after delegating.
	 */
	private boolean rewriteAllUsers;
	/**
	 * Union of all target users; in map mode it is the flattened map values, so its size decides
	 * whether variables are replaced.
	 */
	private final Set<String> newUsers;
	/**
	 * First element of newUsers in its iteration order; the copy is started for this user, and in
	 * replace-all mode variables are rewritten to it.
	 */
	private final String defaultNewUser;

	private final boolean replaceVariables;

	/**
	 * Stary użytkownik -> nowi użytkownicy
	 */
	private Map<String, Set<String>> transfers = new HashMap<>();

	/**
	 * Logins assigned to the old activity, captured in the private transfer before the abort and
	 * read by every later step; empty until then.
	 */
	private List<String> currentAssignmentsLogins = new ArrayList<>();
	/**
	 * Users to notify through the assignment hook; a set, so a user reached by several paths is
	 * notified once.
	 */
	private Set<String> emailNotificationsRecipients = new HashSet<>();

	/**
	 * Przypisanie użytkowników z old do new, pomijając jednocześnie nowo przypisane osoby
	 * 
	 * uwaga: klucze nie mogą się pokrywać z wartościami
	 * 
	 * @param processId
	 * @param activityId
	 * @param transfers
	 * @param replaceVariables
	 */
	public TransferActivity(String processId, String activityId, Map<String, Set<String>> transfers, boolean replaceVariables) {
		// Flattens all map values into an insertion-ordered set, e.g. {a:[c], b:[d, c]} gives [c,
		// d], which becomes newUsers and makes c the default user; an all-empty map fails the
		// not-empty check.
		this(processId, activityId,
		    (Set<String>) transfers.values().stream().flatMap(Collection::stream).collect(Collectors.toCollection(LinkedHashSet::new)),
		    replaceVariables);
		// Replaces the empty map from the field initialiser, because the delegated constructor
		// never sets it.
		this.transfers = transfers;
		this.rewriteAllUsers = false;

	}

	/**
	 * Przypisanie użytkowników z old do new, pomijając jednocześnie nowo przypisane osoby
	 * 
	 * uwaga: klucze nie mogą się pokrywać z wartościami
	 * 
	 * @param processId
	 * @param activityId
	 * @param oldUserName
	 * @param newUsers
	 * @param replaceVariables
	 */
	public TransferActivity(String processId, String activityId, String oldUserName, Set<String> newUsers, boolean replaceVariables) {
		this(processId, activityId, newUsers, replaceVariables);
		Assert.notNull(oldUserName, "OldUserName not specified.");
		// The same set instance serves as both newUsers and the single map entry, so the old
		// user's targets equal all targets.
		this.transfers.put(oldUserName, newUsers);
		this.rewriteAllUsers = false;
	}

	/**
	 * Przypisanie wszystkich użytkowników do jednej planowanej listy
	 * 
	 * @param processId
	 * @param activityId
	 * @param newUsers
	 * @param replaceVariables
	 */
	public TransferActivity(String processId, String activityId, Set<String> newUsers, boolean replaceVariables) {
		Assert.hasText(processId, "ProcessId not specified.");
		Assert.hasText(activityId, "ActivityId not specified.");
		Assert.notEmpty(newUsers, "New users not specified.");
		// Instances are made with new, so the @Autowired fields are filled here from the Spring
		// context; before this call they are null.
		SpringContext.getInstance().getAutowireCapableBeanFactory().autowireBean(this);
		this.processId = processId;
		this.activityId = activityId;
		this.newUsers = newUsers;
		// For a HashSet the chosen user depends on hash order; a LinkedHashSet gives the first
		// inserted.
		this.defaultNewUser = new ArrayList<String>(newUsers).get(0);
		this.replaceVariables = replaceVariables;
		this.rewriteAllUsers = true;
	}

	public void transfer() {
		if (rewriteAllUsers) {
			log.info("Transfer activity {} to {}", activityId, String.join(",", newUsers));
		} else {
			log.info("Transfer activity {}", activityId);
			transfers.forEach((oldUser, newUsers) -> log.info("From user {} to users {}", oldUser, String.join(",", newUsers)));
		}

		// Failures of the transfer are logged here and rethrown to the caller.
		transactionWrapper.doInSharkTransaction(sharkTransaction -> {
			// The copy's id is needed by the variable step and the hook, so they run after the
			// transfer in the same transaction scope.
			transactionWrapper.doInHibernateTransaction(session -> {
				try {
					String createdActivityId = transfer(sharkTransaction);

					// Errors in variable replacement or the hook are only logged here, so they
					// never reach the outer catch or the caller.
					try {
						if (replaceVariables) {
							replaceVariables(createdActivityId);
						}
						hookRegistry.invoke(AssignmentHook.class).assignmentTransferred(processId, createdActivityId,
						    emailNotificationsRecipients);
					} catch (Exception e) {
						log.error("Błąd podczas zmiany przypisania zmiennych do danych o użytkowniku", e.getMessage());
					}
				} catch (Exception e) {
					log.error("Wystąpił błąd podczas zmiany użytkownika ", e);
					throw new RuntimeException(e);
				}
			});
		});
	}

	/**
	 * Must run before the other private steps: it fills currentAssignmentsLogins, which they read.
	 * Checked exceptions are wrapped in RuntimeException for the lambda caller.
	 */
	private String transfer(SharkTransaction st) {
		try {
			ActivityService activityService = ServiceFactory.getActivityService();
			// Pobranie listy obecnych użytkowników
			currentAssignmentsLogins = activityService.getAssignments(processId, activityId);
			// Pobranie informacji o aktywności
			WfActivity currentActivity = SharkFunctions.GetWfActivity(st, SharkUtils.getExecutionAdministration(),
			    processId, activityId);

			// Pobranie statusu aktywnosci
			String currentActivityState = currentActivity.state(st);
			// Zabezpieczenie przed zastąpieniem zakończonego zadania
			if (currentActivityState.compareTo("closed.completed") == 0) {
				// Only the exact state closed.completed is refused; any other state, including
				// other closed states, goes on to the abort.
				throw new Exception("Obecne zadanie jest już zamknięte.");
			}
			logActivityState(currentActivityState);
			log.info("Zawieszanie obecnego zadania");
			// Zawieszenie obecnego zadania
			currentActivity.abort(st);
			log.info("Tworzenie kopii zadania");

			// Utworzenie nowego zadania
			String createdActivityId = startActivityAndResolveAssignments(st);

			// Przepisanie modułów
			rewriteDocuments(st, createdActivityId);

			return createdActivityId;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String startActivityAndResolveAssignments(SharkTransaction st) throws Exception {
		// The copy uses the old activity's definition id, so it runs the same step of the process,
		// and is started for defaultNewUser.
		String activityDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId, activityId);
		String createdActivityId = SharkUtils.getExecutionAdministration().startActivity(st, processId, activityId, activityDefId, defaultNewUser);
		log.info("Identyfikator utworzonego zadania: " + createdActivityId);

		// In replace-all mode no previous assignee is kept; each new user is assigned, and one not
		// previously assigned is notified and gets a MOVE record from every previous assignee.
		// Example: previous [a, b], new {b, c}: b is assigned with no record; c is assigned,
		// notified, with records a->c and b->c.
		if (rewriteAllUsers) {
			// Obsluga przypisan
			newUsers.forEach(newUserLogin -> {
				try {
					assignmentService.assignActivityToUser(processId, createdActivityId, newUserLogin);
				} catch (Exception e1) {
					log.error("Błąd podczas przypisywania zadania " + createdActivityId + "do użytkownika " + newUserLogin, e1.getMessage());
				}

				if (!currentAssignmentsLogins.contains(newUserLogin)) {
					log.info("Użytkownik {} nie miał przypisanego zadania, więc utworzone zostaną wpisy o przepisaniu.", newUserLogin);
					emailNotificationsRecipients.add(newUserLogin);
					currentAssignmentsLogins
					    .forEach(assignment -> createDelegatedActivity(createdActivityId, assignment, newUserLogin, TransferType.MOVE));
				}
				log.info("Zadanie zostało przeniesione z wszystkich użytkowników na użytkownika {}", newUserLogin);
			});
		} else {
			// Przepisz stare przypisania
			for (String assignment : currentAssignmentsLogins) {
				// pomijamy użytkowników z mapy old -> new, oraz new
				if (isNotNewOrOldUser(assignment)) {
					// Previous assignees that are neither map keys nor new users keep the task on
					// the copy; the keys are left off because they are being replaced.
					try {
						assignmentService.assignActivityToUser(processId, createdActivityId, assignment);
					} catch (Exception e) {
						log.error("Błąd podczas przypisywania nowego zadania " + createdActivityId + "do użytkownika " + assignment
						    + " który był przypisany do starego zadania", e.getMessage());
					}
				}
			}
			// Example: previous [a, b], map {a:[c]}: b is reassigned, a is left off, c is assigned
			// and notified, and a MOVE record a->c is saved; a target already assigned before gets
			// neither.
			transfers.forEach((oldUser, newUsers) -> {
				newUsers.forEach(newUserLogin -> {
					try {
						assignmentService.assignActivityToUser(processId, createdActivityId, newUserLogin);
					} catch (Exception e1) {
						log.error("Błąd podczas przypisywania zadania " + createdActivityId + "do nowego użytkownika " + newUserLogin,
						    e1.getMessage());
					}

					if (!currentAssignmentsLogins.contains(newUserLogin)) {
						emailNotificationsRecipients.add(newUserLogin);
						createDelegatedActivity(createdActivityId, oldUser, newUserLogin, TransferType.MOVE);
						log.info("Zadanie zostało przeniesione z użytkownika {} na użytkownika {}", oldUser, newUserLogin);
					}
				});
			});

			// Only map mode carries earlier delegation rows over to the copy.
			rewriteDelegatedActivitiesInfo(createdActivityId);
		}

		// Runs in both modes; substitutes already on the old activity are skipped through
		// currentAssignmentsLogins.
		handleNewUserSubstitutions(createdActivityId);
		return createdActivityId;
	}

	/**
	 * Any state other than open.running is logged as waiting to be opened.
	 */
	private void logActivityState(String currentActivityState) {
		if (currentActivityState.compareTo("open.running") == 0) {
			log.info("Przenoszone zadanie jest otwarte");
		} else {
			log.info("Przenoszone zadanie oczekuje na otwarcie");
		}
	}

	private void rewriteDelegatedActivitiesInfo(String createdActivityId) {
		// There is nothing to match when there were no assignees; returning early also avoids
		// building an IN restriction with an empty list.
		if (CollectionUtils.isEmpty(currentAssignmentsLogins)) {
			return;
		}
		CustomService<DelegatedActivity, Long> delegatedService = ServiceFactory.getCustomService(DelegatedActivity.class,
		    Long.class);
		// Selects delegation rows of the old activity whose delegated user was among its
		// assignees.
		DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
		dc.add(Restrictions.eq("activityId", activityId));
		dc.add(Restrictions.in("delegatedUser", currentAssignmentsLogins));
		List<DelegatedActivity> delegatedActivities = delegatedService.findByCriteria(dc);
		delegatedActivities.forEach(delegatedActivity -> {
			// Rows for users who are map keys or new users keep the old activity id; the others
			// are pointed at the copy by changing the loaded entities, with no explicit save here.
			if (isNotNewOrOldUser(delegatedActivity.getDelegatedUser()))
				delegatedActivity.setActivityId(createdActivityId);
		});
	}

	private boolean isNotNewOrOldUser(String user) {
		// True only for a user who is neither a target nor a replaced old user.
		return !newUsers.contains(user) && !transfers.containsKey(user);
	}

	private void handleNewUserSubstitutions(String createdActivityId) throws Exception, BaseException {
		// Each substitute of each new user who was not on the old activity is assigned and gets a
		// SUBSTITUTION record from that new user; a substitute shared by two new users is handled
		// once per new user.
		newUsers.forEach(newUserLogin -> {
			List<User> substituteUsers = substitutionService.getSubstituteUsers(newUserLogin);
			for (User substitute : substituteUsers) {
				String substituteUser = substitute.getUserName();
				if (!currentAssignmentsLogins.contains(substituteUser)) {
					try {
						assignmentService.assignActivityToUser(processId, createdActivityId, substituteUser);
						// Added to notifications only when the assignment call did not throw,
						// while the record below is saved either way.
						emailNotificationsRecipients.add(substituteUser);
					} catch (Exception e) {
						log.error("Błąd podczas przypisywania zadania " + createdActivityId + " do użytkownika " + substituteUser,
						    e.getMessage());
					}
					createDelegatedActivity(createdActivityId, newUserLogin, substituteUser, TransferType.SUBSTITUTION);
					log.info("Zadanie zostało przypisane również do zastępcy użytkownika: [{}]", substituteUser);
				}
			}
		});

	}

	/**
	 * The activityId parameter shadows the field, so the record points at the copy id passed in,
	 * not the old activity.
	 */
	private void createDelegatedActivity(String activityId, String fromUser, String toUser, TransferType transferType) {
		queryExecutor.save(new DelegatedActivity(activityId, fromUser, toUser, transferType));
	}

	private void rewriteDocuments(SharkTransaction st, String createdActivityId) {
		ActivityDocumentService ads = ServiceFactory.getActivityDocumentService();
		List<String> prev = new ArrayList<>();
		prev.add(activityId);
		// The old activity id is the single previous id, so documents are taken from it onto the
		// copy.
		ads.rewriteProcessDocuments(processId, createdActivityId, prev, st);
	}

	/**
	 * Replace-all mode swaps all previous assignees for defaultNewUser; map mode swaps each old
	 * user for the first target in its set's iteration order and skips entries with an empty set.
	 */
	public void replaceVariables(String activityId) throws ExecutionException {
		if (rewriteAllUsers) {
			replaceVariables(activityId, new ArrayList<>(currentAssignmentsLogins), defaultNewUser);
		} else {
			transfers.forEach((oldUser, newUsers) -> {
				if (!newUsers.isEmpty()) {
					replaceVariables(activityId, Arrays.asList(oldUser), new ArrayList<String>(newUsers).get(0));
				}
			});
		}
	}

	@SneakyThrows
	private void replaceVariables(String activityId, List<String> oldAssignmens, String newAssignment) {
		// Replacement happens only when there is exactly one target overall; e.g. map {a:[c],
		// b:[d]} gives newUsers {c, d}, size 2, so nothing is replaced.
		if (newUsers.size() == 1) {
			variableReplacementService.replace(processId, activityId, oldAssignmens, newAssignment);
		}
	}

}
