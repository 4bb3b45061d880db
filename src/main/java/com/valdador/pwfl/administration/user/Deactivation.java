/*
 * Describes a user's deactivation as a tree of processes, then their performers (participants),
 * then their activities. Each activity holds the users or groups that take over from the
 * deactivated user. Alongside the tree it stores single heirs for substitutions, notifications,
 * reports, views and other tasks, plus options and extra transfers. The create methods load the
 * user, and optionally the default tree, inside a Hibernate transaction. That tree comes from the
 * workflow engine's open assignments combined with the XPDL process definitions. setUsers fills
 * every activity left without a heir, and the finished object goes to whatever performs the
 * deactivation.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SessionFactory;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The deactivation of a user: who takes over the user's tasks of each process activity the user performs, and who
 * takes over substitutions, notifications, reports, views and the remaining tasks.
 */
public class Deactivation {

	// Open tasks of the user: process definition and activity definition of each
	private static final String ASSIGNED_ACTIVITIES = "SELECT DISTINCT pd.processdefinitionid, a.activitydefinitionid"
			+ " FROM assignmentstable asg JOIN activities a ON a.objectid = asg.activity"
			+ " JOIN processes p ON p.objectid = a.process JOIN processdefinitions pd ON pd.objectid = p.processdefinition"
			+ " WHERE asg.resourceid = :userName AND a.state IN (1000001, 1000003, 1000005)";

	/**
	 * The user being deactivated. It is always an existing user, because findUser throws
	 * otherwise.
	 */
	private final User user;
	/**
	 * The process tree, either built by defaultProcesses or supplied by the caller. It may be null
	 * only if the caller passes null, and setUsers checks for that case.
	 */
	private final List<DeactivationProcess> processes;
	private User substitutionUser;
	private User notificationUser;
	private User reportUser;
	private User viewUser;
	private User otherAcitivitiesUser;
	/**
	 * The default heirs. The field starts empty and setUsers never leaves it null.
	 */
	private List<User> users = new ArrayList<>();
	private Boolean skipSubstitutions;
	private Boolean skipNotifications;
	/**
	 * Extra transfers keyed by string. This class only stores the map.
	 */
	private Map<String, User> extraTransfers = new HashMap<>();
	private Boolean runInBackground;

	private Deactivation(User user, List<DeactivationProcess> processes) {
		this.user = user;
		this.processes = processes;
	}

	/**
	 * The default deactivation of the user: every process activity whose performer is the user himself, and every
	 * activity the user holds open tasks of, with no one chosen yet to take them over.
	 */
	public static Deactivation create(String userName) {
		// The template opens a Hibernate transaction so that findUser and the native query in
		// defaultProcesses have a current session to use.
		TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		return template.execute(status -> new Deactivation(findUser(userName), defaultProcesses(userName)));
	}

	public static Deactivation create(String userName, List<DeactivationProcess> processes) {
		TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		// The caller's tree is used as given, and only the user lookup runs in the transaction.
		return template.execute(status -> new Deactivation(findUser(userName), processes));
	}

	private static User findUser(String userName) {
		// An unknown name fails with IllegalArgumentException rather than producing a Deactivation
		// without a user.
		User user = SpringContext.getBean(UserFinder.class).findByUserName(userName);
		if (user == null) {
			throw new IllegalArgumentException("User '" + userName + "' doesn't exist.");
		}
		return user;
	}

	@SuppressWarnings("unchecked")
	private static List<DeactivationProcess> defaultProcesses(String userName) {
		Set<String> assigned = new HashSet<>();
		// Each row is one distinct pair of process definition id and activity definition id for
		// which the user has an assignment in one of the listed activity states.
		List<Object[]> rows = SpringContext.getBean(SessionFactory.class).getCurrentSession()
				.createNativeQuery(ASSIGNED_ACTIVITIES)
				.setParameter("userName", userName)
				.list();
		for (Object[] row : rows) {
			// Keys take the form "processDefId/activityDefId", for example "P1/A3", to match the
			// lookup below.
			assigned.add(row[0] + "/" + row[1]);
		}

		XpdlPackageManager packageManager = XpdlPackageManager.getInstance();
		List<DeactivationProcess> processes = new ArrayList<>();
		for (WorkflowProcess wp : packageManager.getAllWorkflowProcesses()) {
			Map<String, List<DeactivationActivity>> byPerformer = new LinkedHashMap<>();
			for (Activity activity : wp.getActivities().toElements()) {
				String performer = activity.getPerformer();
				// An activity is kept if the user is its own performer or holds open tasks of it.
				// For example, user "ann" with an open task in P1/A3 whose performer is "Clerk"
				// gives A3 under Clerk with assigned true. An activity performed by "ann" with no
				// open tasks goes under "ann" with assigned false.
				boolean isAssigned = assigned.contains(wp.getId() + "/" + activity.getId());
				// Activities without a performer are skipped even when the user has open tasks in
				// them.
				if (performer == null || !(performer.equals(userName) || isAssigned)) {
					continue;
				}
				// The LinkedHashMap keeps the performers in the order their first activity appears
				// in the definition.
				byPerformer.computeIfAbsent(performer, p -> new ArrayList<>())
						.add(new DeactivationActivity(activity.getName(), activity.getId(), isAssigned));
			}
			// Processes in which the user plays no part are left out of the tree.
			if (byPerformer.isEmpty()) {
				continue;
			}
			List<DeactivationParticipant> participants = new ArrayList<>();
			byPerformer.forEach((performer, activities) -> {
				// The participant's display name comes from the XPDL. When no participant matches,
				// the performer id is used as the name.
				Participant participant = wp.getParticipants() != null ? wp.getParticipants().getParticipant(performer) : null;
				participants.add(new DeactivationParticipant(performer, participant != null ? participant.getName() : performer,
						activities));
			});
			// Default processes carry no description.
			processes.add(new DeactivationProcess(wp.getName(), wp.getId(), null,
					packageManager.getPackageIdByProcessDefinitionId(wp.getId()), participants));
		}
		return processes;
	}

	public User getUser() {
		return user;
	}

	public List<DeactivationProcess> getProcesses() {
		return processes;
	}

	/**
	 * The users who take over activities for which no one was chosen: the users set by setUsers, else the user who
	 * takes over the remaining tasks.
	 */
	public List<User> getDefaultUsers() {
		// This returns the stored list itself and not a copy.
		if (users != null && !users.isEmpty()) {
			return users;
		}
		List<User> defaults = new ArrayList<>();
		if (otherAcitivitiesUser != null) {
			defaults.add(otherAcitivitiesUser);
		}
		return defaults;
	}

	/**
	 * Sets the default users and gives them every activity for which no user or group was chosen.
	 */
	public void setUsers(List<User> users) {
		// The caller's list is copied, so later changes to it do not affect this deactivation.
		this.users = users != null ? new ArrayList<>(users) : new ArrayList<>();
		if (processes == null) {
			return;
		}
		for (DeactivationProcess process : processes) {
			for (DeactivationParticipant participant : process.getParticipants()) {
				for (DeactivationActivity activity : participant.getActivities()) {
					// Activities that already have a user or group keep them. Each filled activity
					// gets its own copy, so editing one activity's list leaves the others and the
					// defaults unchanged.
					if (activity.getUsers().isEmpty() && activity.getGroups().isEmpty()) {
						activity.setUsers(new ArrayList<>(this.users));
					}
				}
			}
		}
	}

	public User getSubstitutionUser() {
		return substitutionUser;
	}

	public void setSubstitutionUser(User substitutionUser) {
		this.substitutionUser = substitutionUser;
	}

	public User getNotificationUser() {
		return notificationUser;
	}

	public void setNotificationUser(User notificationUser) {
		this.notificationUser = notificationUser;
	}

	public User getReportUser() {
		return reportUser;
	}

	public void setReportUser(User reportUser) {
		this.reportUser = reportUser;
	}

	public User getViewUser() {
		return viewUser;
	}

	public void setViewUser(User viewUser) {
		this.viewUser = viewUser;
	}

	public User getOtherAcitivitiesUser() {
		return otherAcitivitiesUser;
	}

	public void setOtherAcitivitiesUser(User otherAcitivitiesUser) {
		this.otherAcitivitiesUser = otherAcitivitiesUser;
	}

	public Boolean getSkipSubstitutions() {
		return skipSubstitutions;
	}

	public void setSkipSubstitutions(Boolean skipSubstitutions) {
		this.skipSubstitutions = skipSubstitutions;
	}

	public Boolean getSkipNotifications() {
		return skipNotifications;
	}

	public void setSkipNotifications(Boolean skipNotifications) {
		this.skipNotifications = skipNotifications;
	}

	public Map<String, User> getExtraTransfers() {
		return extraTransfers;
	}

	public void setExtraTransfers(Map<String, User> extraTransfers) {
		this.extraTransfers = extraTransfers;
	}

	// false when not set
	public boolean getRunInBackground() {
		return Boolean.TRUE.equals(runInBackground);
	}

	public void setRunInBackground(Boolean runInBackground) {
		this.runInBackground = runInBackground;
	}
}
