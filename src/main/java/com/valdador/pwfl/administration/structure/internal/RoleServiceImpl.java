/*
 * Manages roles and the role sets of positions in read-write transactions on the current session.
 * Changes go to the managed roles collection of a loaded position and reach the database when the
 * transaction flushes; no explicit save is made. The private position and role lookups turn a null
 * or unknown id into a ServiceException, so the call stops before the collection changes.
 */
package com.valdador.pwfl.administration.structure.internal;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RoleServiceImpl implements RoleService {

	@Autowired
	private SessionFactory sessionFactory;

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@Override
	@Transactional(readOnly = true)
	public Role getRole(Long id) {
		// A null id returns null without a query.
		return id == null ? null : session().get(Role.class, id);
	}

	@Override
	public Role getRole(String packageId, String processDefId, String roleId) {
		// A null package or process id matches only rows where that column is null, because an eq
		// restriction on null would match nothing. setMaxResults(1) keeps uniqueResult from
		// throwing when several rows match.
		Role role = (Role) session().createCriteria(Role.class)
				.add(packageId == null ? Restrictions.isNull("packageId") : Restrictions.eq("packageId", packageId))
				.add(processDefId == null ? Restrictions.isNull("processDefId") : Restrictions.eq("processDefId", processDefId))
				.add(Restrictions.eq("roleId", roleId))
				.setMaxResults(1)
				.uniqueResult();
		if (role == null) {
			// The participant's name is not stored with the XPDL model, so the role starts named by its id.
			role = new Role(packageId, processDefId, roleId, roleId);
			// Saving assigns the generated id and makes the role visible to later lookups for the
			// same participant.
			session().save(role);
		}
		return role;
	}

	@Override
	@Transactional(readOnly = true)
	public List<Role> getRolesForPosition(Long positionId, String sortBy, SortDirection sortDirection) {
		// The roles are copied and sorted in memory by the property named in sortBy, ignoring
		// case, so the position's own collection keeps its order.
		return position(positionId).getRoles().stream()
				.sorted(DtoComparator.of(Role.class, sortBy, sortDirection).withIgnoreCase(true))
				.collect(Collectors.toList());
	}

	@Override
	public void addRole(Long positionId, Long roleId) {
		// The role is resolved before add, so an unknown role id throws and leaves the set
		// unchanged.
		position(positionId).getRoles().add(role(roleId));
	}

	@Override
	public void addRoles(Long positionId, List<Long> roleIds) {
		Position position = position(positionId);
		// Roles are added one at a time. An unknown id partway through throws after the earlier
		// roles are already in the collection.
		roleIds.forEach(roleId -> position.getRoles().add(role(roleId)));
	}

	@Override
	public void detachRole(Long positionId, Long roleId) {
		// Roles are matched by id rather than by Role.equals. An id that is not in the set changes
		// nothing and throws nothing.
		position(positionId).getRoles().removeIf(role -> role.getId().equals(roleId));
	}

	@Override
	public void detachAllRoles(Long positionId) {
		position(positionId).getRoles().clear();
	}

	private Position position(Long positionId) {
		// session().get is not called with a null id; a null id goes straight to the exception.
		Position position = positionId == null ? null : session().get(Position.class, positionId);
		if (position == null) {
			throw new ServiceException("Nie znaleziono stanowiska o id " + positionId);
		}
		return position;
	}

	private Role role(Long roleId) {
		// getRole(Long) returns null for a null id, so both null and unknown ids end in the
		// exception.
		Role role = getRole(roleId);
		if (role == null) {
			throw new ServiceException("Nie znaleziono roli o id " + roleId);
		}
		return role;
	}
}
