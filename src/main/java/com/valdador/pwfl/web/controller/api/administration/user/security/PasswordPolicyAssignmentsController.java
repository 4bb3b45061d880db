/*
 * Reads and updates which password policy profile applies globally and to each user group. A
 * profile is either a built-in default profile, named by its enum key, or a user-defined profile,
 * named by its id. ProfileAssignmentDto carries either kind plus a notAssigned flag. The
 * assignments list merges stored user-profile and default-profile assignments, adds an empty entry
 * for each group that has none, and sorts the result by group id. The update POST applies the
 * group changes and then the global change inside one Hibernate transaction, and records a success
 * or failure audit.
 */
package com.valdador.pwfl.web.controller.api.administration.user.security;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.transaction.TransactionManagerFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("password/policy")
public class PasswordPolicyAssignmentsController {

    private static final Logger log = LoggerFactory.getLogger(PasswordPolicyAssignmentsController.class);

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    @Autowired
    private UserGroupFinder groupFinder;

    @ResponseBody
    @RequestMapping(value = "assignments/global", method = RequestMethod.GET)
    public ProfileAssignmentDto getGlobalAssignment() {
        final GlobalPasswordPolicyProfile globalProfile = passwordPolicyService.getGlobalProfile();
        final ProfileAssignmentDto result = new ProfileAssignmentDto();
        if (globalProfile != null) {
            if (globalProfile.getDefaultProfile() != null) {
                result.setDefaultProfile(true);
                result.setProfileKey(globalProfile.getDefaultProfile().getProfile().getProfileKey());
                result.setProfileName(globalProfile.getDefaultProfile().getProfile().getName());
            } else {
                result.setProfileId(globalProfile.getUserProfile().getId());
                // The name comes from the static PasswordPolicyProfile.getName lookup by id, the
                // same way the group entries get theirs.
                result.setProfileName(PasswordPolicyProfile.getName(globalProfile.getUserProfile().getId()));
            }
        } else {
            result.setNotAssigned(true);
        }
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "assignments", method = RequestMethod.GET)
    public List<ProfileAssignmentDto> getAllAssignments() {
        List<ProfileAssignmentDto> assignmentsListDto = getUserAndDefaultProfileAssignments();
        fillGroups(assignmentsListDto);
        // Sorting runs after fillGroups, so placeholder groups are ordered together with stored
        // assignments. For example, entries for groups 7, 2 and 5 come out as 2, 5, 7.
        assignmentsListDto.sort((c1, c2) -> Long.compare(c1.getGroupId(), c2.getGroupId()));
        return assignmentsListDto;
    }

    /**
     * Appends a placeholder holding only groupId and groupName for each group from the finder that
     * has no entry in the list. For example, with assignments for groups 2 and 5 and groups 2, 5
     * and 7 in the system, one entry for group 7 is added. It mutates the list it is given, so
     * that list must accept additions.
     */
    public void fillGroups(List<ProfileAssignmentDto> assignmentsListDto) {
        groupFinder.getAll().forEach((group) -> {
            // Group ids are compared with equals, so boxed Long values match by value, not by
            // identity. Each group scans the whole list.
            final Optional<ProfileAssignmentDto> foundAssignment = assignmentsListDto.stream()
                    .filter(assignment -> assignment.getGroupId().equals(group.getObjectId())).findFirst();
            if (!foundAssignment.isPresent()) {
                assignmentsListDto.add(ProfileAssignmentDto.builder().groupId(group.getObjectId())
                        .groupName(group.getName()).build());
            }
        });
    }

    /**
     * User-profile assignments come first, with defaultProfile=false, a profileId and a
     * profileKey. Default-profile assignments follow, with defaultProfile=true and a key but no
     * profileId. The LinkedList result can be extended by fillGroups afterwards.
     */
    private List<ProfileAssignmentDto> getUserAndDefaultProfileAssignments() {
        final List<UserPasswordPolicyProfileAssignment> userProfilesAssignments = passwordPolicyService
                .getAllUserAssignments();
        final List<DefaultPasswordPolicyProfileAssignment> defaultAssignments = passwordPolicyService
                .getAllDefaultAssignments();
        final List<ProfileAssignmentDto> result = new LinkedList<>();
        result.addAll(userProfilesAssignments.stream().map(assignmentEntity -> {
            final Long id = assignmentEntity.getId();
            final UserGroup group = assignmentEntity.getGroup();
            final UserPasswordPolicyProfile policyProfile = assignmentEntity.getUserProfile();
            return ProfileAssignmentDto.builder().id(id).defaultProfile(false)
                    .profileName(PasswordPolicyProfile.getName(policyProfile.getId()))
                    .groupId(group.getObjectId()).groupName(group.getName()).profileId(policyProfile.getId())
                    .profileKey(policyProfile.getProfileKey()).build();
        }).collect(Collectors.toList()));
        result.addAll(defaultAssignments.stream().map(defaultAssignmentEntity -> {
            final Long id = defaultAssignmentEntity.getId();
            final UserGroup group = defaultAssignmentEntity.getGroup();
            final DefaultPasswordPolicyProfile defaultProfile = defaultAssignmentEntity.getDefaultProfile();
            // Default entries take their name and key from the enum's profile and leave profileId
            // unset.
            return ProfileAssignmentDto.builder().id(id).defaultProfile(true)
                    .profileName(defaultProfile.getProfile().getName())
                    .groupId(group.getObjectId()).groupName(group.getName())
                    .profileKey(defaultProfile.getProfile().getProfileKey()).build();
        }).collect(Collectors.toList()));
        return result;
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "assignments/update", method = RequestMethod.POST)
    public void updateAssignments(final HttpServletRequest request,
            @RequestBody PasswordPolicyProfileAssignmentsDto profileAssignments) {
        // The audit parameters come from the request DTO. The builder is prepared outside the
        // transaction so that the failure path can still use it after a rollback.
        final AuditBuilder profilesAssignedAudit = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_PASSWORD_PROFILES_ASSIGNED).params(profileAssignments.getAuditParams());
        try {
            // Both updates run in one transaction. A runtime exception from either undoes the
            // group and global changes together, and then the catch below audits it as a failure
            // and rethrows it.
            final TransactionTemplate template = new TransactionTemplate(
                    TransactionManagerFactory.getHibernateTransactionManager());
            template.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(final TransactionStatus status) {
                    // Group assignments are applied before the global one.
                    updateGroupsAssignments(profileAssignments.getGroupsAssignment());
                    updateGlobalAssignment(profileAssignments.getGlobalProfile());
                }
            });
            request.setAttribute("audit", profilesAssignedAudit.success(true).build());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            request.setAttribute("audit", profilesAssignedAudit.success(false).build());
            throw ex;
        }
    }

    /**
     * Makes three passes over the list. The first removes the profile for every notAssigned group.
     * The second assigns default profiles, resolving the key with the enum's valueOf, which throws
     * for an unknown key and so aborts the transaction. The third assigns user profiles by id. All
     * removals therefore happen before any assignment.
     */
    private void updateGroupsAssignments(List<ProfileAssignmentDto> groupsAssignments) {
        groupsAssignments.stream().filter(assignment -> assignment.getNotAssigned())
                .forEach(assignment -> passwordPolicyService.removeProfileForGroup(assignment.getGroupId()));
        groupsAssignments.stream().filter(assignment -> !assignment.getNotAssigned())
                .filter(assignment -> assignment.getDefaultProfile())
                .forEach(assignment -> passwordPolicyService.assignDefaultProfileForGroup(assignment.getGroupId(),
                        DefaultPasswordPolicyProfile.valueOf(assignment.getProfileKey())));
        groupsAssignments.stream().filter(assignment -> !assignment.getNotAssigned())
                .filter(assignment -> !assignment.getDefaultProfile())
                .forEach(assignment -> passwordPolicyService.assignUserProfileForGroup(assignment.getGroupId(),
                        assignment.getProfileId()));
    }

    /**
     * A notAssigned flag clears the global profile. Otherwise exactly one of the two profile
     * arguments is non-null when assignGlobalProfile is called: the enum for a default profile, or
     * the entity loaded by id for a user profile.
     */
    private void updateGlobalAssignment(ProfileAssignmentDto global) {
        if (global.getNotAssigned()) {
            passwordPolicyService.removeGlobalProfile();
        } else {
            DefaultPasswordPolicyProfile defaultProfile = null;
            UserPasswordPolicyProfile userProfile = null;
            if (global.getDefaultProfile()) {
                defaultProfile = DefaultPasswordPolicyProfile.valueOf(global.getProfileKey());
            } else {
                userProfile = passwordPolicyService.get(global.getProfileId());
            }
            passwordPolicyService.assignGlobalProfile(defaultProfile, userProfile);
        }
    }
}
