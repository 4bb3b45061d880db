/*
 * Turns one packed audit string into an ordered list of AuditParam name/value pairs, with the
 * formatting chosen by the audit type given at construction. decompose first cuts the string into
 * segments at the "@AUDIT_PARAM@" marker, then splits each segment into a key and a value at "=",
 * and collects them in an insertion-ordered map. A switch on the stored AuditTypes value picks one
 * formatter from the audit formatter package, and any type not listed falls back to the base
 * Formatter. Each entry of the formatted map then becomes an AuditParam whose name is
 * "AUDIT_PARAM_" plus the upper-cased key. Every call creates a new formatter, so nothing but the
 * audit type is kept between calls.
 */
package com.valdador.pwfl.audit.detail;

import com.valdador.pwfl.audit.AuditParam;
import com.valdador.pwfl.audit.form.AuditDetailsHandler;
import com.valdador.pwfl.audit.formatter.AcceptActivityFormatter;
import com.valdador.pwfl.audit.formatter.AcceptManyActivitiesFormatter;
import com.valdador.pwfl.audit.formatter.ActivateTrialLicenseFormatter;
import com.valdador.pwfl.audit.formatter.ActivityDetailsFormatter;
import com.valdador.pwfl.audit.formatter.ActivityStateChangeFormatter;
import com.valdador.pwfl.audit.formatter.AddAndDeleteOrgUnitFormatter;
import com.valdador.pwfl.audit.formatter.AddAndDeleteRolesFromPositionFormatter;
import com.valdador.pwfl.audit.formatter.AddCommentToActivityFormatter;
import com.valdador.pwfl.audit.formatter.AddDeleteModuleRightFormatter;
import com.valdador.pwfl.audit.formatter.AddDocClassFormatter;
import com.valdador.pwfl.audit.formatter.AddDocClassProtectionConditionFormatter;
import com.valdador.pwfl.audit.formatter.AddDocumentClassAssociationFormatter;
import com.valdador.pwfl.audit.formatter.AddDocumentTemplateFormatter;
import com.valdador.pwfl.audit.formatter.AddEmailConfigurationFormatter;
import com.valdador.pwfl.audit.formatter.AddLinkConnectionFormatter;
import com.valdador.pwfl.audit.formatter.AddOrDeleteDelegationFormatter;
import com.valdador.pwfl.audit.formatter.AddPositionFormatter;
import com.valdador.pwfl.audit.formatter.AddReplacementVariableFormatter;
import com.valdador.pwfl.audit.formatter.AddScheduledTaskFormatter;
import com.valdador.pwfl.audit.formatter.AddSystemProtectionFormatter;
import com.valdador.pwfl.audit.formatter.AddUserFormatter;
import com.valdador.pwfl.audit.formatter.AddViewProtectionFormatter;
import com.valdador.pwfl.audit.formatter.AddViewSqlReportFormatter;
import com.valdador.pwfl.audit.formatter.BaseLinkFormatter;
import com.valdador.pwfl.audit.formatter.CalendarShareFormatter;
import com.valdador.pwfl.audit.formatter.ChangeDomainFormatter;
import com.valdador.pwfl.audit.formatter.ChangeOrgUnitFormatter;
import com.valdador.pwfl.audit.formatter.ChangePositionFormatter;
import com.valdador.pwfl.audit.formatter.ChangeReplacementVariableTypeFormatter;
import com.valdador.pwfl.audit.formatter.ChangeSystemParameterFormatter;
import com.valdador.pwfl.audit.formatter.ChangeViewProtectionFormatter;
import com.valdador.pwfl.audit.formatter.CheckInDocumentFormatter;
import com.valdador.pwfl.audit.formatter.CheckoutFileFromArchiveFormatter;
import com.valdador.pwfl.audit.formatter.CheckoutFileFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.CreateProcessFormatter;
import com.valdador.pwfl.audit.formatter.CreateSystemParameterFormatter;
import com.valdador.pwfl.audit.formatter.DeactivateUserFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassActionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassIndexFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassProtectionConditionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocClassProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentClassAssociationFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentTemplateFormatter;
import com.valdador.pwfl.audit.formatter.DeleteDocumentViewFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkConnectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkIndexFormatter;
import com.valdador.pwfl.audit.formatter.DeleteLinkProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteOrAbortProcessFormatter;
import com.valdador.pwfl.audit.formatter.DeletePanelParameterFormatter;
import com.valdador.pwfl.audit.formatter.DeletePositionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteProcessProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteReplacementVariableFormatter;
import com.valdador.pwfl.audit.formatter.DeleteSearchedDocumentsFormatter;
import com.valdador.pwfl.audit.formatter.DeleteSystemProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeleteVariableDistinguishFormatter;
import com.valdador.pwfl.audit.formatter.DeleteViewFormatter;
import com.valdador.pwfl.audit.formatter.DeleteViewProtectionFormatter;
import com.valdador.pwfl.audit.formatter.DeviceFormatter;
import com.valdador.pwfl.audit.formatter.DirectoryFormatter;
import com.valdador.pwfl.audit.formatter.EditDeactivatedUserFormatter;
import com.valdador.pwfl.audit.formatter.EditDocumentIndexesFormatter;
import com.valdador.pwfl.audit.formatter.EditDocumentTemplateFormatter;
import com.valdador.pwfl.audit.formatter.EditUserNotificationsFormatter;
import com.valdador.pwfl.audit.formatter.FavouriteElementFormatter;
import com.valdador.pwfl.audit.formatter.Formatter;
import com.valdador.pwfl.audit.formatter.ImportTranslationsFormatter;
import com.valdador.pwfl.audit.formatter.InstallModuleFormatter;
import com.valdador.pwfl.audit.formatter.ManageScheduledTaskFormatter;
import com.valdador.pwfl.audit.formatter.ManageUserPositionFormatter;
import com.valdador.pwfl.audit.formatter.MappingFormatter;
import com.valdador.pwfl.audit.formatter.OpenActivitiesFormatter;
import com.valdador.pwfl.audit.formatter.OpenActivityFormatter;
import com.valdador.pwfl.audit.formatter.PasswordPolicyUpdateFormatter;
import com.valdador.pwfl.audit.formatter.PasswordProfileAssignedFormatter;
import com.valdador.pwfl.audit.formatter.PluginUpdateFormatter;
import com.valdador.pwfl.audit.formatter.ProcessDetailsFormatter;
import com.valdador.pwfl.audit.formatter.RemoveSystemParameterFormatter;
import com.valdador.pwfl.audit.formatter.RunViewFormatter;
import com.valdador.pwfl.audit.formatter.SaveActivityFormatter;
import com.valdador.pwfl.audit.formatter.SaveProcessSettingsFormatter;
import com.valdador.pwfl.audit.formatter.SaveViewFormatter;
import com.valdador.pwfl.audit.formatter.SearchDocClassFormatter;
import com.valdador.pwfl.audit.formatter.SearchFormatter;
import com.valdador.pwfl.audit.formatter.SearchLinkFormatter;
import com.valdador.pwfl.audit.formatter.SearchOrgUnitFormatter;
import com.valdador.pwfl.audit.formatter.SearchPositionFormatter;
import com.valdador.pwfl.audit.formatter.SendEmailFormatter;
import com.valdador.pwfl.audit.formatter.StatsFormatter;
import com.valdador.pwfl.audit.formatter.UpdateDocClassFormatter;
import com.valdador.pwfl.audit.formatter.UpdateDocumentClassAssociationFormatter;
import com.valdador.pwfl.audit.formatter.UpdateEmailConfigurationFormatter;
import com.valdador.pwfl.audit.formatter.UpdateOAuth2ClientFormatter;
import com.valdador.pwfl.audit.formatter.UpdateUserPanelFormatter;
import com.valdador.pwfl.audit.formatter.UpdateUserSettingsFormatter;
import com.valdador.pwfl.audit.formatter.UpdateUserViewFormatter;
import com.valdador.pwfl.audit.formatter.UploadFileFromArchiveFormatter;
import com.valdador.pwfl.audit.formatter.UploadFileFromProcessFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassActionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassIndexFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocClassProtectionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertDocumentViewFormatter;
import com.valdador.pwfl.audit.formatter.UpsertLinkIndexFormatter;
import com.valdador.pwfl.audit.formatter.UpsertLinkProtectionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertNotificationFormatter;
import com.valdador.pwfl.audit.formatter.UpsertPanelParameterFormatter;
import com.valdador.pwfl.audit.formatter.UpsertProcessProtectionFormatter;
import com.valdador.pwfl.audit.formatter.UpsertVariableDistinguishFormatter;
import com.valdador.pwfl.audit.formatter.UserSearchFormatter;
import com.valdador.pwfl.audit.formatter.ValidateActivityFormatter;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements AuditDetailsHandler for one fixed audit type. An instance can serve any number of
 * decompose calls, because each call builds its own map, formatter and result list. A different
 * audit type needs a different instance.
 */
public class AuditDetails implements AuditDetailsHandler {

	/**
	 * Set only by the constructor in this class and read only by the switch in decompose. A null
	 * value makes that switch throw NullPointerException, because switching on an enum
	 * dereferences it.
	 */
	private AuditTypes auditType;

	/**
	 * Stores the type without any check. A null is accepted here and only surfaces as an exception
	 * when decompose reaches its switch.
	 */
	public AuditDetails(AuditTypes auditType) {
		this.auditType = auditType;
	}

	/**
	 * Głównym zadaniem tej metody jest dekompozycja przekazanej jako argument wejściowy napisu na listę parametrów.
	 * Każdy z tych parametrów zawiera informacje o dostarczonej częściowej sekcji danych audytowych. 
	 */
	@Override
	public List<AuditParam> decompose(String auditParams) {
		// Entries are appended in the iteration order of the formatted map, so callers see the
		// params in the order the formatter produced them.
		List<AuditParam> decomposition = new ArrayList<AuditParam>();
		// Declared as HashMap but created as LinkedHashMap, so the formatter receives the entries
		// in the order they had in the input string. A repeated key keeps the position of its
		// first appearance but takes the value of its last, because put on an existing key
		// replaces the value without moving the entry.
		HashMap<String, String> map = new LinkedHashMap<String, String>();
		// StringUtils.defaultString turns null into an empty string, so a null input does not
		// throw, and split then returns one empty segment. The marker contains no regex
		// metacharacters, so it is matched literally. Split without a limit drops trailing empty
		// strings, so a marker at the end of the input adds no segment. A marker at the start
		// yields an empty first segment.
		String[] segments = StringUtils.defaultString(auditParams).split("@AUDIT_PARAM@");
		// Each segment is parsed on its own, so one badly shaped segment affects only its own
		// entry.
		for (final String segment : segments) {
			// The limit of -1 keeps trailing empty strings, so "name=" splits into "name" and an
			// empty piece. A value that itself contains "=" produces more than two pieces: "a=b=c"
			// gives "a", "b" and "c". A segment without "=" gives a single piece.
			final String[] equalSplit = segment.split("=", -1);
			// The piece before the first "=" is always the key. The whole piece array, key
			// included, is passed to AuditTools.joinTabValue together with "=", so rebuilding a
			// value that contained "=" is left to that helper.
			map.put(equalSplit[0], AuditTools.joinTabValue(equalSplit, "="));
		}
		// Both start as null. Every branch of the switch below, default included, assigns them, so
		// formattedMap is set before the loop that reads it.
		Formatter formatter = null;
		// Because this variable is a LinkedHashMap, every format result assigned to it carries an
		// insertion-ordered type, and that order reaches the result list unchanged.
		LinkedHashMap<String, String> formattedMap = null;

		// The formatter is chosen from the audit type alone; the content of the map plays no part
		// in the choice. Several types share one formatter through stacked case labels. Some cases
		// wrap their body in braces, which only opens a block scope and does not change behaviour.
		// Each case ends with break, so control never falls through into the next formatter.
		switch (auditType) {
		// Opening, saving, accepting and validating a single activity each have their own
		// formatter. The chosen formatter receives the whole parsed map and returns the ordered
		// map that is turned into params below.
		case AUDIT_OPEN_ACTIVITY:
			formatter = new OpenActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SAVE_ACTIVITY:
			formatter = new SaveActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ACCEPT_ACTIVITY:
			formatter = new AcceptActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_VALIDATE_ACTIVITY:
			formatter = new ValidateActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SEARCH_DOCCLASS:
			formatter = new SearchDocClassFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_SEARCH_LINK:
			formatter = new SearchLinkFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_SYSTEM_PROTECTION:
			formatter = new AddSystemProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_SYSTEM_PROTECTION:
			formatter = new DeleteSystemProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		// All seven delegation and substitution types use the same formatter, so any change to how
		// it lays out fields affects every one of them.
		case AUDIT_ADD_DELEGATION:
		case AUDIT_DELETE_DELEGATION:
		case AUDIT_ADD_DELEGATION_BY_USER:
		case AUDIT_DELETE_DELEGATION_BY_USER:
		case AUDIT_UPDATE_DELEGATION:
		case AUDIT_UPDATE_DELEGATION_BY_USER:
		case AUDIT_SEARCH_SUBSTITUTIONS:
			formatter = new AddOrDeleteDelegationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_STATS:
			formatter = new StatsFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPLOAD_FILE_FROM_PROCESS:
			formatter = new UploadFileFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPLOAD_FILE_FROM_ARCHIVE:
			formatter = new UploadFileFromArchiveFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CHECKOUT_FILE_FROM_ARCHIVE:
			formatter = new CheckoutFileFromArchiveFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CHECKOUT_FILE_FROM_PROCESS:
			formatter = new CheckoutFileFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CREATE_PROCESS:
			formatter = new CreateProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOCCLASS:
			formatter = new AddDocClassFormatter();
			formattedMap = formatter.format(map);
			break;
		// Adding a role to a position and removing one share a single formatter. The same pattern
		// of one formatter for the add, edit or delete variants of an item repeats for many types
		// below.
		case AUDIT_ADD_ROLE_TO_POSITION:
		case AUDIT_DELETE_ROLE_FROM_POSITION:
			formatter = new AddAndDeleteRolesFromPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_NOTIFICATION:
		case AUDIT_EDIT_NOTIFICATION:
			formatter = new UpsertNotificationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOCUMENT_TEMPLATE:
			formatter = new AddDocumentTemplateFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_EDIT_DOCUMENT_TEMPLATE:
			formatter = new EditDocumentTemplateFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_DOCUMENT_TEMPLATE:
			formatter = new DeleteDocumentTemplateFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_DOC_CLASS_INDEX:
		case AUDIT_UPDATE_DOC_CLASS_INDEX: {
			formatter = new UpsertDocClassIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_DOC_CLASS_INDEX: {
			formatter = new DeleteDocClassIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_DOC_CLASS_ACTION:
		case AUDIT_EDIT_DOC_CLASS_ACTION: {
			formatter = new UpsertDocClassActionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_DOC_CLASS_ACTION: {
			formatter = new DeleteDocClassActionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_PROCESS_PROTECTION:
		case AUDIT_EDIT_PROCESS_PROTECTION: {
			formatter = new UpsertProcessProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_PROCESS_PROTECTION: {
			formatter = new DeleteProcessProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_INSTALL_MODULE: {
			formatter = new InstallModuleFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_COMMENT_TO_ACTIVITY: {
			formatter = new AddCommentToActivityFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_DOCUMENT_FROM_PROCESS: {
			formatter = new DeleteDocumentFromProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_PROCESS_DETAILS: {
			formatter = new ProcessDetailsFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ACTIVITY_DETAILS: {
			formatter = new ActivityDetailsFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_CHECK_IN_DOCUMENT_FROM_ACTIVITY:
		case AUDIT_CHECK_IN_DOCUMENT_FROM_ARCHIVE: {
			formatter = new CheckInDocumentFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_EDIT_DOCUMENT_INDEXES: {
			formatter = new EditDocumentIndexesFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Suspending, resuming and aborting activities, single or bulk, all go through one
		// formatter.
		case AUDIT_SUSPEND_ACTIVITY:
		case AUDIT_ABORT_ACTIVITY:
		case AUDIT_RESUME_ACTIVITY:
		case AUDIT_RESUME_ACTIVITIES:
		case AUDIT_SUSPEND_ACTIVITIES: {
			formatter = new ActivityStateChangeFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SAVE_VIEW: {
			formatter = new SaveViewFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_VIEW: {
			formatter = new DeleteViewFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ACCEPT_MANY_ACTIVITIES: {
			formatter = new AcceptManyActivitiesFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_DOCUMENT_VIEW:
		case AUDIT_EDIT_DOCUMENT_VIEW: {
			formatter = new UpsertDocumentViewFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_DOCUMENT_VIEW: {
			formatter = new DeleteDocumentViewFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SAVE_PROCESS_SETTINGS: {
			formatter = new SaveProcessSettingsFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_DOC_CLASS_PROTECTION:
		case AUDIT_EDIT_DOC_CLASS_PROTECTION: {
			formatter = new UpsertDocClassProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_DOC_CLASS_PROTECTION: {
			formatter = new DeleteDocClassProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_DOC_CLASS_PROTECTION_CONDITION: {
			formatter = new AddDocClassProtectionConditionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_DOC_CLASS_PROTECTION_CONDITION: {
			formatter = new DeleteDocClassProtectionConditionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_LINK_INDEX:
		case AUDIT_EDIT_LINK_INDEX: {
			formatter = new UpsertLinkIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_LINK_INDEX: {
			formatter = new DeleteLinkIndexFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Adding and editing a link connection both use the formatter named for adding.
		case AUDIT_ADD_LINK_CONNECTION:
		case AUDIT_EDIT_LINK_CONNECTION: {
			formatter = new AddLinkConnectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_LINK_CONNECTION: {
			formatter = new DeleteLinkConnectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_LINK_PROTECTION:
		case AUDIT_EDIT_LINK_PROTECTION: {
			formatter = new UpsertLinkProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_LINK_PROTECTION: {
			formatter = new DeleteLinkProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_EDIT_USER_NOTIFICATIONS: {
			formatter = new EditUserNotificationsFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_VIEW_REPORT:
		case AUDIT_ADD_SQL_QUERY_REPORT: {
			formatter = new AddViewSqlReportFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_MODULE_RIGHT:
		case AUDIT_DELETE_MODULE_RIGHT: {
			formatter = new AddDeleteModuleRightFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_SCHEDULED_TASK: {
			formatter = new AddScheduledTaskFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Every scheduled task type except creation shares ManageScheduledTaskFormatter. Creation,
		// in the case above, has its own formatter.
		case AUDIT_UPDATE_SCHEDULED_TASK:
		case AUDIT_DELETE_SCHEDULED_TASK:
		case AUDIT_RUN_SCHEDULED_TASK:
		case AUDIT_MANUAL_RUN_SCHEDULED_TASK:
		case AUDIT_STOP_SCHEDULED_TASK: {
			formatter = new ManageScheduledTaskFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_SEARCHED_DOCUMENTS: {
			formatter = new DeleteSearchedDocumentsFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DEACTIVATE_USER: {
			formatter = new DeactivateUserFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_EDIT_DEACTIVATED_USER: {
			formatter = new EditDeactivatedUserFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SYSTEM_PARAMETER_CREATED: {
			formatter = new CreateSystemParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SYSTEM_PARAMETER_CHANGED: {
			formatter = new ChangeSystemParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SYSTEM_PARAMETER_REMOVED: {
			formatter = new RemoveSystemParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SEND_EMAIL: {
			formatter = new SendEmailFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// The four delete and abort process types, single and plural, are written as separate
		// cases. Each one creates the same DeleteOrAbortProcessFormatter, so all four give the
		// same output layout for the same input.
		case AUDIT_DELETE_PROCESSES: {
			formatter = new DeleteOrAbortProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_PROCESS: {
			formatter = new DeleteOrAbortProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ABORT_PROCESSES: {
			formatter = new DeleteOrAbortProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ABORT_PROCESS: {
			formatter = new DeleteOrAbortProcessFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_UPDATE_PLUGIN: {
			formatter = new PluginUpdateFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_UPDATE_DOCCLASS: {
			formatter = new UpdateDocClassFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Creating and changing a password profile share PasswordPolicyUpdateFormatter. Assigning
		// profiles uses a separate formatter further down.
		case AUDIT_PASSWORD_PROFILE_CHANGED:
		case AUDIT_PASSWORD_PROFILE_CREATED: {
			formatter = new PasswordPolicyUpdateFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// These three case bodies, like several others, have no braces. Since each ends with
		// break, they behave exactly like the braced cases.
		case AUDIT_ADMIN_ADD_DOC_CLASS_ASSOCIATION:
			formatter = new AddDocumentClassAssociationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADMIN_UPDATE_DOC_CLASS_ASSOCIATION:
			formatter = new UpdateDocumentClassAssociationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADMIN_DELETE_DOC_CLASS_ASSOCIATION:
			formatter = new DeleteDocumentClassAssociationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPDATE_POSITION: {
			formatter = new ChangePositionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_POSITION: {
			formatter = new AddPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_POSITION: {
			formatter = new DeletePositionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SEARCH_POSITION: {
			formatter = new SearchPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_UPDATE_ORG_UNIT: {
			formatter = new ChangeOrgUnitFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Deleting and adding an org unit share one formatter, while updating and searching each
		// have their own.
		case AUDIT_DELETE_ORG_UNIT:
		case AUDIT_ADD_ORG_UNIT: {
			formatter = new AddAndDeleteOrgUnitFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SEARCH_ORG_UNIT: {
			formatter = new SearchOrgUnitFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_USER:
			formatter = new AddUserFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ASSIGN_POSITION_TO_USER:
		case AUDIT_DETACH_POSITION:
			formatter = new ManageUserPositionFormatter();
			formattedMap = formatter.format(map);
			break;
		// Updating, adding and deleting a link all use BaseLinkFormatter directly.
		case AUDIT_UPDATE_LINK:
		case AUDIT_ADD_LINK:
		case AUDIT_DELETE_LINK:
			formatter = new BaseLinkFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_PASSWORD_PROFILES_ASSIGNED:
			formatter = new PasswordProfileAssignedFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPDATE_LDAP_SERVER:
			formatter = new ChangeDomainFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_REPLACEMENT_VARIABLE:
			formatter = new AddReplacementVariableFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_DELETE_REPLACEMENT_VARIABLE:
			formatter = new DeleteReplacementVariableFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_CHANGE_REPLACEMENT_VAR_TYPE:
			formatter = new ChangeReplacementVariableTypeFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_EMAIL_CONFIGURATION:
			formatter = new AddEmailConfigurationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPDATE_EMAIL_CONFIGURATION:
			formatter = new UpdateEmailConfigurationFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_UPDATE_OAUTH2_CLIENT:
			formatter = new UpdateOAuth2ClientFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_ADD_PANEL_PARAMETER:
		case AUDIT_UPDATE_PANEL_PARAMETER: {
			formatter = new UpsertPanelParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_PANEL_PARAMETER: {
			formatter = new DeletePanelParameterFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_UPDATE_PANEL: {
			formatter = new UpdateUserPanelFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_UPDATE_VIEW: {
			formatter = new UpdateUserViewFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_VIEW_PROTECTION: {
			formatter = new AddViewProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_EDIT_VIEW_PROTECTION: {
			formatter = new ChangeViewProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_VIEW_PROTECTION: {
			formatter = new DeleteViewProtectionFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_DELETE_VARIABLE_DISTINGUISH: {
			formatter = new DeleteVariableDistinguishFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_VARIABLE_DISTINGUISH:
		case AUDIT_UPDATE_VARIABLE_DISTINGUISH: {
			formatter = new UpsertVariableDistinguishFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Device changes and, below, directory changes each use one formatter for add, update and
		// delete alike.
		case AUDIT_DELETE_DEVICE:
		case AUDIT_ADD_DEVICE:
		case AUDIT_UPDATE_DEVICE: {
			formatter = new DeviceFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_DIRECTORY:
		case AUDIT_DELETE_DIRECTORY:
		case AUDIT_UPDATE_DIRECTORY: {
			formatter = new DirectoryFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_CALENDAR_SHARE:
		case AUDIT_DELETE_CALENDAR_SHARE: {
			formatter = new CalendarShareFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES: {
			formatter = new SearchFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SEARCH_USERS:{
			formatter = new UserSearchFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_SEARCH_MAPPINGS: {
			formatter = new MappingFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Running a view has its own formatter, separate from those for saving, updating and
		// deleting views.
		case AUDIT_RUN_VIEW:
			formatter = new RunViewFormatter();
			formattedMap = formatter.format(map);
			break;
		case AUDIT_OPEN_USER_ACTIVITIES:
		case AUDIT_OPEN_USER_FINISHED_ACTIVITIES: {
			formatter = new OpenActivitiesFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_UPDATE_USER_SETTINGS:
		case AUDIT_UPDATE_USER_SETTINGS_GLOBAL: {
			formatter = new UpdateUserSettingsFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ACTIVATE_TRIAL_LICENSE: {
			formatter = new ActivateTrialLicenseFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_IMPORT_TRANSLATIONS: {
			formatter = new ImportTranslationsFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		case AUDIT_ADD_FAVOURITE_ELEMENT:
		case AUDIT_UPDATE_FAVOURITE_ELEMENT: {
			formatter = new FavouriteElementFormatter();
			formattedMap = formatter.format(map);
			break;
		}
		// Any audit type without a case of its own ends here and is formatted by the base
		// Formatter.
		default:
			formatter = new Formatter();
			// Here the formatter's result is written back into map instead of going straight into
			// formattedMap, and it is copied entry by entry below.
			map = formatter.format(map);
			// The copy walks map in its iteration order and puts each entry into a new
			// LinkedHashMap, so the result holds the same keys and values in the same order.
			formattedMap = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				formattedMap.put(entry.getKey(), entry.getValue());
			}
			break;
		}

		// Each formatted entry becomes one AuditParam, in map order, and an empty formatted map
		// gives an empty list. Looking a value up by key while iterating keySet returns the same
		// value the entry holds, null included.
		for (final String key : formattedMap.keySet()) {
			AuditParam param = new AuditParam();
			// Names take the form "AUDIT_PARAM_" plus the key in upper case: the key "processId"
			// becomes "AUDIT_PARAM_PROCESSID". toUpperCase without an argument uses the default
			// locale. Two keys that differ only in case get the same name but remain separate
			// params.
			param.setParamName("AUDIT_PARAM_".concat(key.toUpperCase()));
			// The value is stored as the formatter left it; nothing here trims or escapes it.
			param.setParamValue(formattedMap.get(key));
			decomposition.add(param);
		}
		// The list is created on every call and this class keeps no reference to it, so the caller
		// is free to modify it.
		return decomposition;
	}

}
