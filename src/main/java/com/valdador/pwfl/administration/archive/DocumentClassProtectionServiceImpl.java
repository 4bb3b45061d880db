/*
 * Reads and writes the rights of users and groups on one document class. Each right is a node of
 * the rights tree at or below the class level from classLevel: reads collect the held nodes and
 * translate them into a DocumentClassRightInfo, while add and update validate the request and let
 * writeRights add nodes and keep or drop the DocumentClassProtection row holding the logical
 * connection of conditions. Conditions are DocumentProtection rows whose SQL text buildCondition
 * builds. All methods run in one transaction on the current Hibernate session.
 */
package com.valdador.pwfl.administration.archive;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DocumentClassProtectionServiceImpl implements DocumentClassProtectionService {

	/**
	 * Checked after trimming and upper-casing the request's operator, so "like" passes as LIKE and
	 * a null operator fails.
	 */
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE", "IN");

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private DocumentProtectionService documentProtectionService;

	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}

	/**
	 * Every right on the class is this path or a node below it, such as the path plus ".read".
	 */
	private static String classLevel(Long docClassId) {
		return RightTreeBuilder.builder().system().archive().docClasses().custom(docClassId).build();
	}

	@Override
	public List<DocumentClassRightInfo> getDocumentClassRights(Long docClassId) {
		String level = classLevel(docClassId);
		Set<String> resources = new HashSet<>();
		// The dot in "below" keeps classes apart: the pattern for class 1 ends in "1.%", so nodes
		// of class 12 do not match.
		List<Object[]> rows = getSession().createQuery("select distinct r.resourceName, r.group from Right r"
				+ " where r.level = :level or r.level like :below", Object[].class)
				.setParameter("level", level)
				.setParameter("below", level + ".%")
				.list();
		// A resource may have a protection row without tree nodes, so these rows are listed as
		// well.
		List<Object[]> protections = getSession().createQuery("select p.pk.resourceId, p.pk.group from DocumentClassProtection p"
				+ " where p.pk.docClassId = :docClassId", Object[].class)
				.setParameter("docClassId", docClassId)
				.list();
		List<DocumentClassRightInfo> result = new ArrayList<>();
		// Right rows first, then protection rows; the key "group:name" lists a resource found in
		// both only once, and keeps a user and a group of the same name apart, e.g. (sales, true)
		// gives "true:sales".
		for (List<Object[]> list : Arrays.asList(rows, protections)) {
			for (Object[] row : list) {
				String key = row[1] + ":" + row[0];
				if (resources.add(key)) {
					result.add(getDocumentClassRight((String) row[0], (Boolean) row[1], docClassId));
				}
			}
		}
		return result;
	}

	@Override
	public DocumentClassRightInfo getDocumentClassRight(String resourceName, boolean isGroup, Long docClassId) {
		String level = classLevel(docClassId);
		// Keeps only the nodes at or below the class level among those getRightHierarchy returns.
		Set<String> held = RightsManager.getRightHierarchy(getSession(), resourceName, isGroup, level).stream()
				.map(Right::getLevel)
				.filter(l -> l.equals(level) || l.startsWith(level + "."))
				.collect(Collectors.toSet());

		DocumentClassRightInfo info = new DocumentClassRightInfo();
		info.setResourceName(resourceName);
		info.setGroup(isGroup);
		// The highest held level wins: read, modify and delete together (as writeRights stores
		// DELETE) report DELETE; none of the three leaves rightLevel null.
		if (held.contains(level + ".delete")) {
			info.setRightLevel(DocumentClassRightType.DELETE);
		} else if (held.contains(level + ".modify")) {
			info.setRightLevel(DocumentClassRightType.MODIFY);
		} else if (held.contains(level + ".read")) {
			info.setRightLevel(DocumentClassRightType.READ);
		}
		String release = level + ".release";
		// A plain release node grants both kinds of adding unless a narrower node is also held;
		// e.g. release plus release.process gives archive false and process true.
		info.setCanAddDocumentInArchive(held.contains(release + ".archive") || held.contains(release) && !held.contains(release + ".process"));
		info.setCanAddDocumentInProcess(held.contains(release + ".process") || held.contains(release) && !held.contains(release + ".archive"));
		info.setCanPrint(held.contains(level + ".printing"));
		info.setCanShowAllDocuments(held.contains(level + ".tasks"));
		// ONLY_ADDED_HERE is checked first, so it wins if both detach nodes are held; no node
		// reports DEFAULT, which writeRights never stores.
		if (held.contains(level + "." + DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath())) {
			info.setDocumentDetachType(DocumentDetachProtectionTypes.ONLY_ADDED_HERE);
		} else if (held.contains(level + "." + DocumentDetachProtectionTypes.ALWAYS.getRightSubPath())) {
			info.setDocumentDetachType(DocumentDetachProtectionTypes.ALWAYS);
		} else {
			info.setDocumentDetachType(DocumentDetachProtectionTypes.DEFAULT);
		}
		DocumentClassProtection protection = documentProtectionService
				.getDocumentClassProtection(new DocumentClassProtectionPk(docClassId, isGroup, resourceName));
		// Without a protection row the default logical connection is reported.
		info.setLogicalConnection(protection != null ? protection.getLogicalConnection() : DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION);
		info.setConditions(documentProtectionService.getDocumentProtectionForResource(resourceName, isGroup, docClassId));
		return info;
	}

	@Override
	public void addDocumentClassRight(Long docClassId, UpsertDocumentClassRightDto right) {
		validate(docClassId, right);
		String resource = right.getResourceName();
		String all = RightTreeBuilder.builder().system().archive().docClasses().build();
		// Refused when the resource already holds FULL on the node of all document classes.
		if (Authorization.CheckRight(all, resource, right.isGroup(), false) == Authorization.FULL) {
			throw new IllegalArgumentException(MessageHelper.getMessage("protection.error.override"));
		}
		String level = classLevel(docClassId);
		// Any node at or below the class level counts as an existing right, so adding is refused
		// and changes go through updateDocumentClassRight.
		boolean exists = RightsManager.getRightHierarchy(getSession(), resource, right.isGroup(), level).stream()
				.anyMatch(r -> r.getLevel().equals(level) || r.getLevel().startsWith(level + "."));
		if (exists) {
			throw new ServiceException(MessageHelper.getMessage("documentclass.protection.exists", resource));
		}
		writeRights(docClassId, right);
	}

	@Override
	public void updateDocumentClassRight(Long docClassId, UpsertDocumentClassRightDto right) {
		validate(docClassId, right);
		// The old right on the class level is deleted first, so writeRights works from the new
		// request alone.
		Authorization.deleteRight(getSession(), classLevel(docClassId), right.getResourceName(), right.isGroup(), new String[0]);
		writeRights(docClassId, right);
	}

	/**
	 * With no level, at least one of archive adding, process adding or showing all documents is
	 * required and printing is switched off, so a request with only canPrint fails; the request
	 * object itself is changed.
	 */
	private void validate(Long docClassId, UpsertDocumentClassRightDto right) {
		if (getSession().get(DocumentClass.class, docClassId) == null) {
			throw new IllegalArgumentException(MessageHelper.getMessage("protection.docClassId.error"));
		}
		if (StringUtils.isBlank(right.getResourceName())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("protection.resource.error"));
		}
		if (right.getRightLevel() == null) {
			if (!right.isCanAddDocumentInArchive() && !right.isCanAddDocumentInProcess() && !right.isCanShowAllDocuments()) {
				throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.noneCannotBeEmpty"));
			}
			right.setCanPrint(false);
		}
	}

	// The rights tree nodes of the level and the extra rights, then the settings of the conditions.
	private void writeRights(Long docClassId, UpsertDocumentClassRightDto right) {
		Session session = getSession();
		String level = classLevel(docClassId);
		String resource = right.getResourceName();
		boolean group = right.isGroup();
		DocumentClassRightType type = right.getRightLevel();
		// With no level the bare class node is stored, which getDocumentClassRight reads back as
		// rightLevel null.
		if (type == null) {
			Authorization.addRight(session, level, resource, group);
		} else {
			// Levels are cumulative: DELETE stores read, modify and delete, read back as DELETE.
			Authorization.addRight(session, level + ".read", resource, group);
			if (type == DocumentClassRightType.MODIFY || type == DocumentClassRightType.DELETE) {
				Authorization.addRight(session, level + ".modify", resource, group);
			}
			if (type == DocumentClassRightType.DELETE) {
				Authorization.addRight(session, level + ".delete", resource, group);
			}
		}
		// Both adding kinds together are stored as one release node, which getDocumentClassRight
		// maps back to both flags.
		if (right.isCanAddDocumentInArchive() && right.isCanAddDocumentInProcess()) {
			Authorization.addRight(session, level + ".release", resource, group);
		} else if (right.isCanAddDocumentInArchive()) {
			Authorization.addRight(session, level + ".release.archive", resource, group);
		} else if (right.isCanAddDocumentInProcess()) {
			Authorization.addRight(session, level + ".release.process", resource, group);
		}
		if (right.isCanPrint()) {
			Authorization.addRight(session, level + ".printing", resource, group);
		}
		if (right.isCanShowAllDocuments()) {
			Authorization.addRight(session, level + ".tasks", resource, group);
		}
		DocumentDetachProtectionTypes detach = right.getDocumentDetachType();
		// Null and DEFAULT store no node; the other types add their sub-path under the level.
		if (detach != null && detach != DocumentDetachProtectionTypes.DEFAULT) {
			Authorization.addRight(session, level + "." + detach.getRightSubPath(), resource, group);
		}
		// Called once, after every addRight of this write, for the resource whose nodes changed.
		Authorization.clearRightsTree(resource);

		DocumentClassProtectionPk pk = new DocumentClassProtectionPk(docClassId, group, resource);
		// The protection row, with the logical connection or the default when blank, is kept only
		// for requests with a level; without one the row for this key is deleted.
		if (type != null) {
			DocumentClassProtection protection = new DocumentClassProtection();
			protection.setPk(pk);
			protection.setLogicalConnection(StringUtils.isBlank(right.getLogicalConnection())
					? DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION : right.getLogicalConnection());
			documentProtectionService.createDocumentClassProtection(protection);
		} else {
			documentProtectionService.deleteDocumentClassProtection(pk);
		}
	}

	@Override
	public void deleteDocumentClassProtection(String resourceName, boolean isGroup, Long docClassId) {
		documentProtectionService.deleteDocumentClassProtection(resourceName, isGroup, docClassId);
	}

	@Override
	public Long addDocumentClassRightCondition(Long docClassId, CreateDocumentRightConditionDto dto) {
		if (StringUtils.isBlank(dto.getResourceName())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("protection.resource.error"));
		}
		if (StringUtils.isBlank(dto.getType())) {
			throw new IllegalArgumentException(MessageHelper.getMessage("protection.typeCondition.error"));
		}
		// valueOf throws IllegalArgumentException for a name that is no constant.
		DocumentAuthorizationConditionType type = DocumentAuthorizationConditionType.valueOf(dto.getType());
		DocumentClassIndex index = null;
		// A given index must exist and belong to this class; a missing one is checked later by the
		// types that need it.
		if (dto.getDocumentClassIndexId() != null) {
			index = getSession().get(DocumentClassIndex.class, dto.getDocumentClassIndexId());
			if (index == null || !docClassId.equals(index.getDocumentClass().getId())) {
				throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.noIndexSelected"));
			}
		}
		String condition = buildCondition(type, index, dto);

		DocumentProtection protection = new DocumentProtection();
		protection.setDocumentClass(new DocumentClass(docClassId));
		protection.setUserId(dto.getResourceName());
		protection.setIsGroup(dto.isGroup());
		protection.setConditionType(type.getValue());
		protection.setCondition(condition);
		// The duplicate check uses contains, so it depends on how DocumentProtection defines
		// equals.
		if (documentProtectionService.getDocumentProtectionForResource(dto.getResourceName(), dto.isGroup(), docClassId).contains(protection)) {
			throw new ServiceException(MessageHelper.getMessage("documentclass.protection.conditionDuplicated.text"));
		}
		return documentProtectionService.createDocumentProtection(protection);
	}

	// The stored SQL condition over the index table, as the Struts screens write it.
	private static String buildCondition(DocumentAuthorizationConditionType type, DocumentClassIndex index, CreateDocumentRightConditionDto dto) {
		// COMPAREVALUES example: column NAME, operator "like", value "ab*" gives NAME LIKE 'ab%',
		// and with negation NOT (NAME LIKE 'ab%').
		switch (type) {
			case COMPAREVALUES: {
				if (index == null) {
					throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.noIndexSelected"));
				}
				String operator = StringUtils.trimToEmpty(dto.getOperator()).toUpperCase();
				if (!OPERATORS.contains(operator)) {
					throw new IllegalArgumentException("Nieznany operator: " + dto.getOperator());
				}
				String column = index.getColumnName();
				String value = StringUtils.defaultString(dto.getValue());
				String condition;
				if ("IN".equals(operator)) {
					// IN splits the value at line breaks and drops empty lines; "a", "", "b'c" on
					// three lines gives COL IN ('a','b''c').
					condition = column + " IN (" + Arrays.stream(value.split("\r\n|[\n\r\u2028\u2029\u0085\f]"))
							.filter(StringUtils::isNotEmpty).map(DocumentClassProtectionServiceImpl::quote)
							.collect(Collectors.joining(",")) + ")";
				} else {
					if ("LIKE".equals(operator)) {
						value = value.replace('*', '%');
					}
					condition = column + " " + operator + " " + quote(value);
				}
				return dto.isNegation() ? "NOT (" + condition + ")" : condition;
			}
			// These four types store only the index's column name as the condition.
			case USEROUS:
			case USERSUBOUS:
			case USEROUSYMBOLS:
			case USERSUBOUSYMBOLS:
				if (index == null) {
					throw new IllegalArgumentException(MessageHelper.getMessage("documentclass.protection.noIndexSelected"));
				}
				return index.getColumnName();
			// Any other type is stored with a null condition.
			default:
				return null;
		}
	}

	/**
	 * Doubles each single quote, so it's becomes 'it''s'.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	public void deleteDocumentClassRightCondition(Long conditionId) {
		// Removes a single condition by its id; the resource's tree nodes and protection row are
		// left unchanged.
		documentProtectionService.deleteDocumentProtection(conditionId);
	}
}
