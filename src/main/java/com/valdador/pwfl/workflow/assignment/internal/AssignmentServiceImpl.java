/*
 * Moves workflow task assignments in the Shark engine from one user to other users, to groups
 * expanded into users, and to those users' substitutes. Bulk transfers read the old user's
 * assignment rows with a native SQL query, which can be filtered by process and activity
 * definition. Inside one Shark transaction, each row is passed to the private transfer, which
 * unsuspends the activity and resets it to NOT_STARTED. It then assigns every target, records a
 * DelegatedActivity, removes the old assignment and fires AssignmentHook. Single-activity
 * transfers build one row by hand and follow the same path; lower-level methods assign or check
 * one user in the current Shark transaction.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.assignment.AssignmentHook;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.TransferType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.working.ObjectFactory;
import org.enhydra.shark.api.internal.working.WfActivityInternal;
import org.enhydra.shark.api.internal.working.WfAssignmentInternal;
import org.enhydra.shark.api.internal.working.WfResourceInternal;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serwis odpowiedzialny za przepisywanie zadań z jednego użytkownika na innego.
 */
@Service
@Provides(AssignmentService.class)
public class AssignmentServiceImpl implements AssignmentService {
    private static final Logger log = LoggerFactory.getLogger(AssignmentServiceImpl.class);
    @Autowired
    private QueryExecutor queryExecutor;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private SubstitutionService substitutionService;
    @Autowired
    private SharkTransactionManager sharkTransactionManager;
    @Autowired
    private HookRegistry hookRegistry;

    /**
     * Taken once from the engine singleton in the constructor, so the Shark engine must already be
     * running when this bean is created; it is used to create resources and assignments.
     */
    private ObjectFactory sharkObjectFactory;

    public AssignmentServiceImpl() {
        this.sharkObjectFactory = SharkEngineManager.getInstance().getObjectFactory();
    }

    /**
     * Null process and activity definition ids leave the query unfiltered, so every assignment
     * held by oldUser is moved.
     */
    @Transactional
    public void transferAllToUser(String oldUser, String newUser) {
        transferToUser(null, null, oldUser, newUser);
    }

    @Override
    @Transactional
    public List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser) {
        return transferToUsersAndReturnAssignemnts(null, null, oldUser, Arrays.asList(newUser));
    }

    @Transactional
    public void transferAllToUsers(String oldUser, List<String> newUsers) {
        transferToUsers(null, null, oldUser, newUsers);
    }

    @Transactional
    public void transferAllToGroup(String oldUser, String newGroup) throws GroupNotFoundException {
        transferAllToGroups(oldUser, Arrays.asList(newGroup));
    }

    @Transactional
    public void transferAllToGroups(String oldUser, List<String> newGroups) throws GroupNotFoundException {
        transferToGroups(null, null, oldUser, newGroups);
    }

    @Transactional
    public void transferToGroup(String processDefId, String activityDefId, String oldUser, String newGroup) {
        transferToGroups(processDefId, activityDefId, oldUser, Arrays.asList(newGroup));
    }

    /**
     * Expands the groups into their members and transfers to those members as individual users.
     */
    @Transactional
    public void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups) {
        List<String> users = userFinder.findUserNamesByGroups(newGroups);
        // Dropping oldUser stops it from being a target, so its old assignment is deleted later.
        // remove drops only the first occurrence: if the member list repeats oldUser, it stays a
        // target and keeps its assignment. remove also needs the returned list to be modifiable.
        users.remove(oldUser);
        transferToUsers(processDefId, activityDefId, oldUser, users);
    }

    @Transactional
    public void transferToUser(String processDefId, String activityDefId, String oldUser, String newUser) {
        transferToUsers(processDefId, activityDefId, oldUser, Arrays.asList(newUser));
    }

    @Transactional
    public void transferToUsers(String processDefId, String activityDefId, String oldUser, List<String> newUsers) {
        transferToUsersAndReturnAssignemnts(processDefId, activityDefId, oldUser, newUsers);
    }

    /**
     * The rows returned are the ones read before the transfer, so they describe the old
     * assignments. Reading, target expansion and every transfer run inside one Shark transaction,
     * and any failure is wrapped in ServiceException.
     */
    @Override
    @Transactional
    public List<Map<String, Object>> transferToUsersAndReturnAssignemnts(final String processDefId, final String activityDefId, final String oldUser, final List<String> newUsers) {
        List<Map<String, Object>> assignments = new ArrayList<>();
        try {
            SharkTransactionTemplate tx = new SharkTransactionTemplate();
            assignments = tx.execute(new SharkTransactionCallback<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> doInSharkTransaction(SharkTransaction st, TransactionStatus status) throws Exception {
                    List<Map<String, Object>> assignments = getAssignments(processDefId, activityDefId, oldUser);
                    // Users named directly get DEACTIVATION, and their substitutes get
                    // SUBSTITUTION.
                    Map<String, TransferType> usersToAssign = getUsersToAssign(oldUser, newUsers, TransferType.DEACTIVATION, processDefId);
                    for (Map<String, Object> assignment : assignments) {
                        transfer(processDefId, oldUser, usersToAssign, assignment, st);
                    }
                    return assignments;
                }
            });
        } catch (Exception e) {
            throw new ServiceException("Nie udało się przepisać zadań", e);
        }
        return assignments;
    }

    /**
     * distinct is needed because Collectors.toMap throws IllegalStateException on a duplicate key;
     * without it, [u1, u1] would fail.
     */
    private Map<String, TransferType> getUsersToAssign(final String oldUser, final List<String> newUsers, TransferType transferType, String processDefId) {
        Map<String, TransferType> usersToAssign = newUsers.stream()
                .distinct()
                .collect(Collectors.toMap(Function.identity(), v -> transferType));
        return applySubstitutions(oldUser, usersToAssign, processDefId);
    }

    /**
     * Expands only one level, so substitutes of substitutes are not added. Named users are put
     * last so that they override a SUBSTITUTION entry. Example: with {u1: DEACTIVATION, u2:
     * DEACTIVATION}, where u2 and u3 are substitutes of u1, u2 stays DEACTIVATION and u3 becomes
     * SUBSTITUTION.
     */
    private Map<String, TransferType> applySubstitutions(final String oldUser, Map<String, TransferType> newUsers, String processDefId) {
        Map<String, TransferType> users = new HashMap<>();

        newUsers.keySet()
                .forEach(userName -> {
                    // The substitute list for one user must not repeat a user name, because toMap
                    // would throw on the duplicate.
                    Map<String, TransferType> substituties = substitutionService
                            .getSubstituteUsersForProcessType(userName, processDefId)
                            .stream()
                            .collect(Collectors.toMap(User::getUserName, v -> TransferType.SUBSTITUTION));
                    log.debug("Użytkownik {} posiada zastępcców {}, do których również będzie przepisane zadanie", userName, String.join(",", substituties
                            .keySet()));
                    users.putAll(substituties);
                });
        users.putAll(newUsers);
        return users;
    }

    /**
     * Moves one known activity instance instead of querying oldUser's rows. The given transfer
     * type applies to the named users, and the error message carries every parameter.
     */
    @Transactional
    public void transferActivityToUsers(final String processDefId, final String processId, final String activityId, final String oldUser, final List<String> newUsers,
            final TransferType transferType) {
        try {
            SharkTransactionTemplate tx = new SharkTransactionTemplate();
            tx.execute(new SharkTransactionCallbackWithoutResult() {
                public void doInSharkTransactionWithoutResult(SharkTransaction st, TransactionStatus status) throws Exception {
                    Map<String, TransferType> usersToAssign = getUsersToAssign(oldUser, newUsers, transferType, processDefId);
                    // These keys match the aliases produced by the assignments query, so the
                    // shared transfer reads this hand-built row the same way as a queried one.
                    Map<String, Object> assignment = new HashMap<String, Object>();
                    assignment.put("activityid", activityId);
                    assignment.put("activityprocessid", processId);
                    transfer(processDefId, oldUser, usersToAssign, assignment, st);
                }
            });

        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("Nie udało się przepisać zadania. Parametry:\t")
                    .append(" processId:\t")
                    .append(processId)
                    .append(" activityId:\t")
                    .append(activityId)
                    .append(" aktualny użytkownik\t")
                    .append(oldUser)
                    .append(" nowy użytkownik\t")
                    .append(StringUtils.join(newUsers.toArray(), ", "));
            throw new ServiceException(sb.toString(), e);
        }
    }

    @Override
    @SharkTransactional
    public void assignActivityToUser(String processId, String activityId, String userName) throws Exception {
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        WfResourceInternal resource = getResource(st, userName);
        if (isNotAssigned(st, processId, activityId, resource)) {
            WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
            log.debug("Przypisano zadanie: " + activityId + " do użytkownika: " + userName);
            sharkObjectFactory.createAssignment(st, activity, resource);
        }
    }

    /**
     * getResource creates a missing resource, so even this check can write a new resource record.
     */
    @SharkTransactional
    public boolean isAssignedToUser(String processId, String activityId, String userName) {
        SharkTransaction st = sharkTransactionManager.getSharkTransaction();
        try {
            WfResourceInternal resource = getResource(st, userName);
            return !isNotAssigned(st, processId, activityId, resource);
        } catch (Exception e) {
            throw new ServiceException("Błąd przy sprawdzeniu przypisania zadania " + activityId + " użytkownikowi " + userName + " w procesie " + processId + ".",
                    e);
        }
    }

    /**
     * Metoda przepisuje zadanie danemu użytkownikowi (usuwa dotychczasowe
     * przypisanie).
     *
     * @throws Exception
     */
    private void transfer(String processDefId, String oldUser, Map<String, TransferType> newUsers, Map<String, Object> assignment, SharkTransaction st) throws Exception {
        // Both keys must be present in the row; a missing key throws NullPointerException.
        String activityId = assignment.get("activityid").toString();
        String processId = assignment.get("activityprocessid").toString();
        // A suspended activity is first made RUNNING so that the change to NOT_STARTED below can
        // succeed; the flag records that it must be suspended again.
        boolean wasSuspended = tryUnsuspendActivity(processId, activityId);
        WfActivityInternal activity = SharkUtilities.getActivity(st, processId, activityId);
        // If the activity cannot return to NOT_STARTED, it is left as it was (restored to
        // SUSPENDED if needed), and no assignment change or hook call happens.
        if (!activityService.changeStateIfPossible(processId, activityId, ActivityState.NOT_STARTED)) {
            if (wasSuspended) {
                activityService.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED);
            }
            return;
        }
        // Collects every target, substitutes included, for the hook notification.
        Set<String> emailNotificationsRecipients = new HashSet<>();
        emailNotificationsRecipients.addAll(newUsers.keySet());

        for (String newUser : newUsers.keySet()) {
            TransferType transferType = newUsers.get(newUser);
            log.debug("Przekazywanie zadania: " + activityId + " od użytkownika: " + oldUser + " do użytkownika: " + newUser);
            transfer(processId, activityId, activity, oldUser, newUser, st, transferType);
            // When the activity was suspended, it is suspended again after each target is
            // assigned. If that fails, the method returns at once and skips the remaining targets,
            // the removal of oldUser's assignment and the hook.
            if (wasSuspended && !activityService.changeStateIfPossible(processId, activityId, ActivityState.SUSPENDED)) {
                return;
            }
        }
        // oldUser keeps its assignment when it is a target itself or when there are no targets at
        // all.
        if (!newUsers.isEmpty() && !newUsers.keySet().contains(oldUser)) {
            deleteSharkAssigmentForUser(oldUser, processId, activityId, st);
        }

        hookRegistry.invoke(AssignmentHook.class)
                .assignmentTransferred(processId, activityId, emailNotificationsRecipients);
    }

    /**
     * Returns true whenever the activity was SUSPENDED, whether or not the change to RUNNING
     * succeeded.
     */
    private boolean tryUnsuspendActivity(String processId, String activityId) {
        Activity act = activityService.getActivity(processId, activityId);
        if (act.getState() == ActivityState.SUSPENDED) {
            activityService.changeStateIfPossible(processId, activityId, ActivityState.RUNNING);
            return true;
        }
        return false;
    }

    /**
     * An absent assignment is ignored. A BaseException caused by NullPointerException is treated
     * the same way and swallowed; any other BaseException, including one with no cause, is logged
     * and rethrown.
     */
    private void deleteSharkAssigmentForUser(String userName, String processId, String activityId, SharkTransaction st) throws Exception {
        try {
            WfAssignmentInternal assigment = SharkUtilities.getAssignment(st, processId, activityId, userName);
            if (assigment != null) {
                assigment.delete(st);
            }
        } catch (BaseException be) {
            if (be.getCause() == null || !(be.getCause() instanceof NullPointerException)) {
                log.error("Błąd przy próbie usunięcia przypisania użytkownika [{}] do zadania [{}] z procesu [{}] : ", userName, activityId, processId, be);
                throw be;
            }
        }
    }

    /**
     * Creates the assignment only if the user does not hold one yet, so repeating a transfer does
     * not duplicate it. A DelegatedActivity is recorded only when the target differs from oldUser,
     * using a null-safe comparison.
     */
    private void transfer(String processId, String activityId, WfActivityInternal activity, String oldUser, String newUser, SharkTransaction st, TransferType transferType)
            throws Exception {
        WfResourceInternal resource = getResource(st, newUser);
        if (isNotAssigned(st, processId, activityId, resource)) {
            sharkObjectFactory.createAssignment(st, activity, resource);
        }
        if (!StringUtils.equals(oldUser, newUser)) {
            addDelegatedActivity(activityId, oldUser, newUser, transferType);
        }
    }

    /**
     * Metoda pobiera obiekt WfResourceInternal po odpowiadającym username i
     * jeśli taki nie istnieje tworzy go.
     *
     * @throws BaseException
     **/
    private WfResourceInternal getResource(SharkTransaction st, String userName) throws BaseException {
        WfResourceInternal resource = SharkUtilities.getResource(st, userName);
        if (resource == null) {
            resource = sharkObjectFactory.createResource(st, userName);
        }
        return resource;
    }

    /**
     * Metoda sprawdza, czy zadnie jest juz przypisane do tego usera
     */
    private boolean isNotAssigned(SharkTransaction st, String processId, String activityId, WfResourceInternal resource) throws Exception {
        WfAssignmentInternal assignment = null;

        // A NullPointerException from the lookup is read as "no assignment" rather than as an
        // error.
        try {
            assignment = resource.getAssignment(st, processId, activityId);
            return assignment == null;
        } catch (NullPointerException npe) {
            return true;
        }
    }

    /**
     * Dodaje informacje o przepisaniu zadania.
     */
    private void addDelegatedActivity(String activityId, String oldUser, String newUser, TransferType transferType) {
        DelegatedActivity da = new DelegatedActivity(activityId, oldUser, newUser, transferType);
        queryExecutor.save(da);
    }

    /**
     * Returns one map per assignment row, keyed by the lowercase aliases declared in addScalars,
     * such as activityid and activityprocessid, which transfer reads. The query text and the
     * parameter binding must stay in step: a filter added in buildQuery needs its parameter set in
     * setParameters.
     */
    @Transactional
    public List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName) {
        String query = buildQuery(processDefId, activityDefId, userName);
        log.trace(query);
        SQLQuery sql = queryExecutor.createSQLQuery(query);
        addScalars(sql);
        setParameters(sql, processDefId, activityDefId, userName);
        sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
        return (List<Map<String, Object>>) sql.list();
    }

    /**
     * count(*) comes back as a driver-specific number type, so it is converted through its string
     * form; a count without grouping yields exactly one row.
     */
    @Transactional
    public int getAssignmentsCount(String userName) {
        String query = buildCountQuery(userName);
        log.trace(query);
        SQLQuery sql = queryExecutor.createSQLQuery(query);
        sql.setParameter("user", userName);
        return Integer.valueOf(sql.list().get(0).toString());
    }

    /**
     * activityDefId is bound only when processDefId is also non-blank, mirroring buildQuery;
     * binding a named parameter that is absent from the SQL would fail.
     */
    private void setParameters(SQLQuery sql, String processDefId, String activityDefId, String userName) {
        sql.setParameter("user", userName);
        if (StringUtils.isNotBlank(processDefId)) {
            sql.setParameter("processDefId", processDefId);
            if (StringUtils.isNotBlank(activityDefId)) {
                sql.setParameter("activityDefId", activityDefId);
            }
        }
    }

    /**
     * Declares the column types so that ids come back as String and activity as Long. The version
     * column name is looked up the same way as in buildQuery, so the alias matches.
     */
    private void addScalars(SQLQuery sql) {
        sql.addScalar("activity", StandardBasicTypes.LONG);
        sql.addScalar("activityid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessid", StandardBasicTypes.STRING);
        sql.addScalar("activityprocessdefname", StandardBasicTypes.STRING);
        sql.addScalar("isaccepted", StandardBasicTypes.INTEGER);
        sql.addScalar(NativeDatabase.getSharkObjectVersionColumnName(), StandardBasicTypes.INTEGER);
    }

    /**
     * The activity definition filter applies only together with a process definition filter; with
     * a blank processDefId, activityDefId is ignored even when it is given.
     */
    private String buildQuery(String processDefId, String activityDefId, String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ast.activity,ast.activityid,ast.activityprocessid,ast.activityprocessdefname, ");
        sb.append("ast.isaccepted,ast.");
        sb.append(NativeDatabase.getSharkObjectVersionColumnName());
        sb.append(" from assignmentstable ast ");
        sb.append("join processes p on p.id=ast.activityprocessid ");
        sb.append("join processdefinitions pd on pd." + SharkUtils.getSharkIdColumn() + "=p.processdefinition ");
        sb.append("join activities a on a." + SharkUtils.getSharkIdColumn() + "=ast.activity ");
        sb.append("where ast.resourceid=:user ");
        if (StringUtils.isNotBlank(processDefId)) {
            sb.append(" and pd.processdefinitionid=:processDefId ");
            if (StringUtils.isNotBlank(activityDefId)) {
                sb.append(" and a.activitydefinitionid=:activityDefId ");
            }
        }
        return sb.toString();
    }

    /**
     * The user is bound as the :user parameter rather than concatenated into the SQL.
     */
    private String buildCountQuery(String userName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from assignmentstable ast where ast.resourceid=:user");
        return sb.toString();
    }
}
