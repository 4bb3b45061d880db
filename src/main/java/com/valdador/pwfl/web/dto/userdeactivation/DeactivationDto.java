/*
 * Turns a deactivation request received as a DTO into a Deactivation domain object, resolving user
 * and group names into entities along the way. convertToDeactivation runs the whole conversion
 * inside one Hibernate transaction and walks the process, participant and activity lists
 * depth-first. It hands each activity to getActivity, which shares two name caches with it, so a
 * name repeated across activities is usually looked up once per conversion. Once the tree is
 * built, the deactivation is created and the single-user roles, skip flags, extra transfers and
 * background flag are copied onto it.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.DeactivationParticipant;
import com.valdador.pwfl.administration.user.DeactivationProcess;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.transaction.support.TransactionTemplate;

/**
 * Mutable bean with only the implicit no-argument constructor, so instances are filled through the
 * setters before conversion.
 */
public class DeactivationDto {

    private String                       userName;
    /**
     * User name that convertToDeactivation resolves and passes to setSubstitutionUser; the DTO
     * name and the domain setter name differ.
     */
    private String                       delegationUser;
    private String                       viewUser;
    private String                       reportUser;
    private String                       notificationUser;
    private String                       otherAcitivitiesUser;
    private Boolean                      skipSubstitutions;
    private Boolean                      skipNotifications;
    /**
     * Each entry pairs an id with a user name; conversion maps each id to its resolved user, and
     * the list must be non-null because the stream is opened on the field directly.
     */
    private List<ExtraTransferDto>       extraTransfers;
    /**
     * Root of the process, participant and activity tree; this list and every children list
     * beneath it must be non-null, since each is iterated without a check.
     */
    private List<ProcessTypeDto>         processes;
    private Boolean       			     runInBackground;

    public static Deactivation convertToDeactivation(final DeactivationDto deactivationDto) {
        // A new template per call; execute returns the callback's result and rolls the transaction
        // back if the callback throws an unchecked exception.
        TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
        return template.execute(status -> {
            // Both caches live for this one conversion only and are passed into every getActivity
            // call below.
            Map<String, User> cachedUsers = new HashMap<>();
            Map<String, UserGroup> cachedGroups = new HashMap<>();
            List<DeactivationProcess> processes = new ArrayList<>();
            List<ProcessTypeDto> processesDto = deactivationDto.getProcesses();
            for (ProcessTypeDto processDto : processesDto) {
                List<DeactivationParticipant> participants = new ArrayList<>();
                List<ParticipantDto> participantsDto = processDto.getChildren();
                for (ParticipantDto participantDto : participantsDto) {
                    List<DeactivationActivity> activities = new ArrayList<>();
                    List<ActivityTypeDto> activitiesDto = participantDto.getChildren();
                    for (ActivityTypeDto activityTypeDto : activitiesDto) {
                        activities.add(getActivity(activityTypeDto, cachedUsers, cachedGroups));
                    }
                    participants.add(new DeactivationParticipant(participantDto.getId(), participantDto.getName(), activities));
                }
                // Processes keep the input order, and a process with no participants still yields
                // a DeactivationProcess with an empty participant list.
                processes.add(new DeactivationProcess(processDto.getName(), processDto.getProcessDefId(), processDto.getDescription(), processDto.getPackageId(), participants));
            }
            UserService userService = ServiceFactory.getUserService();
            // Created only after the full tree is built, because create takes the finished process
            // list.
            Deactivation deactivation = Deactivation.create(deactivationDto.getUserName(), processes);
            // Role names are resolved one by one through UserService and do not consult
            // cachedUsers.
            deactivation.setSubstitutionUser(userService.getUser(deactivationDto.getDelegationUser()));
            deactivation.setNotificationUser(userService.getUser(deactivationDto.getNotificationUser()));
            deactivation.setReportUser(userService.getUser(deactivationDto.getReportUser()));
            deactivation.setViewUser(userService.getUser(deactivationDto.getViewUser()));
            deactivation.setOtherAcitivitiesUser(userService.getUser(deactivationDto.getOtherAcitivitiesUser()));
            deactivation.setSkipSubstitutions(deactivationDto.getSkipSubstitutions());
            deactivation.setSkipNotifications(deactivationDto.getSkipNotifications());
            // The field is read directly rather than through the getter. Collectors.toMap throws
            // IllegalStateException on two transfers with the same id. It rejects null values, so
            // transfers whose user does not resolve are left out before collecting.
            deactivation.setExtraTransfers(deactivationDto.extraTransfers.stream()
                    .map(item -> new AbstractMap.SimpleEntry<>(item.getId(), userService.getUser(item.getValue())))
                    .filter(entry -> entry.getValue() != null)
                    .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue())));
            deactivation.setRunInBackground(deactivationDto.getRunInBackground());
            return deactivation;
        });
    }

    /**
     * Builds one activity from its DTO, resolving every assignment as a group when isGroup is true
     * and as a user otherwise. Names that resolve to nothing are skipped silently: for group
     * assignments [a, b] where only a exists, the activity gets one group and no error is raised.
     */
    private static DeactivationActivity getActivity(ActivityTypeDto activityTypeDto, Map<String, User> cachedUsers, Map<String, UserGroup> cachedGroups) {
        UserService userService = ServiceFactory.getUserService();
        UserGroupFinder userGroupFinder = FinderFactory.getUserGroupFinder();
        DeactivationActivity activity = new DeactivationActivity(activityTypeDto.getName(), activityTypeDto.getActivityDefId(), activityTypeDto.isAssigned());
        if (activityTypeDto.isGroup()) {
            for (String groupName : activityTypeDto.getAssignments()) {
                // The cache is read by the requested name but filled under the name the found
                // group reports, so a later hit needs the two to match exactly.
                UserGroup group = cachedGroups.get(groupName);
                if (group == null) {
                    // A null result is not cached, so a missing group name is looked up again for
                    // each activity that lists it.
                    group = userGroupFinder.findOneByProperty("name", groupName);
                    if (group != null) {
                        cachedGroups.put(group.getName(), group);
                    } else {
                        continue;
                    }
                }
                activity.addGroup(group);
            }
        } else {
            for (String username : activityTypeDto.getAssignments()) {
                User user = cachedUsers.get(username);
                if (user == null) {
                    // Same pattern as the group branch: found users are cached by their own user
                    // name, and unresolved names are skipped and not cached.
                    user = userService.getUser(username);
                    if (user != null) {
                        cachedUsers.put(user.getUserName(), user);
                    } else {
                        continue;
                    }
                }
                activity.addUser(user);
            }
        }
        return activity;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getDelegationUser() {
        return this.delegationUser;
    }

    public String getViewUser() {
        return this.viewUser;
    }

    public String getReportUser() {
        return this.reportUser;
    }

    public String getNotificationUser() {
        return this.notificationUser;
    }

    public String getOtherAcitivitiesUser() {
        return this.otherAcitivitiesUser;
    }

    public Boolean getSkipSubstitutions() {
        return this.skipSubstitutions;
    }

    public Boolean getSkipNotifications() {
        return this.skipNotifications;
    }

    public List<ExtraTransferDto> getExtraTransfers() {
        return this.extraTransfers;
    }

    public List<ProcessTypeDto> getProcesses() {
        return this.processes;
    }

    public Boolean getRunInBackground() {
        return this.runInBackground;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setDelegationUser(final String delegationUser) {
        this.delegationUser = delegationUser;
    }

    public void setViewUser(final String viewUser) {
        this.viewUser = viewUser;
    }

    public void setReportUser(final String reportUser) {
        this.reportUser = reportUser;
    }

    public void setNotificationUser(final String notificationUser) {
        this.notificationUser = notificationUser;
    }

    public void setOtherAcitivitiesUser(final String otherAcitivitiesUser) {
        this.otherAcitivitiesUser = otherAcitivitiesUser;
    }

    public void setSkipSubstitutions(final Boolean skipSubstitutions) {
        this.skipSubstitutions = skipSubstitutions;
    }

    public void setSkipNotifications(final Boolean skipNotifications) {
        this.skipNotifications = skipNotifications;
    }

    public void setExtraTransfers(final List<ExtraTransferDto> extraTransfers) {
        this.extraTransfers = extraTransfers;
    }

    public void setProcesses(final List<ProcessTypeDto> processes) {
        this.processes = processes;
    }

    public void setRunInBackground(final Boolean runInBackground) {
        this.runInBackground = runInBackground;
    }
}
