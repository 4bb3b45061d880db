package com.valdador.pwfl.view.service.viewRights;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Whether a user may run a saved view and see the processes it searches.
 */
@Service
public class ViewRightsService {

	private static final Logger log = LoggerFactory.getLogger(ViewRightsService.class);

	/**
	 * The owner, an administrator, and users the view is public for or shared with (directly or by a group).
	 */
	public boolean hasRightsToView(String viewId, String ownerUsername, String userName) {
		if (StringUtils.equalsIgnoreCase(ownerUsername, userName) || isAdmin(userName)) {
			return true;
		}
		for (UserSearchViewTable view : CoreTools.getAvailableViewsForUser(userName)) {
			if (String.valueOf(view.getId()).equals(viewId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The owner runs the view with own rights; anybody else needs the right to view processes of the
	 * definition (a view over no definition is always allowed).
	 */
	public boolean hasRightsToProcessInView(String processDefId, String ownerUsername, String userName) {
		if (StringUtils.isBlank(processDefId) || StringUtils.equalsIgnoreCase(ownerUsername, userName)
				|| isAdmin(userName)) {
			return true;
		}
		try {
			String level = RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId)
					.build();
			return Authorization.checkRight(level, userName, false, false) == Authorization.FULL;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	private boolean isAdmin(String userName) {
		try {
			return Authorization.checkRight("System", userName, false, false) == Authorization.FULL;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
}
