/*
 * Hands out the program's finder beans to code that Spring does not create. Each static getter
 * asks SpringContext for the bean of its type on every call, and nothing is cached here, so the
 * lookup is repeated each time. One getter returns DocumentClassAssociationFinder under the name
 * getDocumentClassesAssociationFinder.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.archive.DocumentClassAssociationFinder;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;

/**
 * The program's finders for the code that Spring does not create.
 */
public final class FinderFactory {

	/**
	 * Private, so the class is used only through its static getters.
	 */
	private FinderFactory() {
	}

	/**
	 * A fresh lookup on each call; a caller that keeps the returned finder can skip the repeated
	 * lookups.
	 */
	public static ActivityFinder getActivityFinder() {
		return SpringContext.getBean(ActivityFinder.class);
	}

	public static DocumentClassIndexFinder getDocumentClassIndexFinder() {
		return SpringContext.getBean(DocumentClassIndexFinder.class);
	}

	public static DocumentClassAssociationFinder getDocumentClassesAssociationFinder() {
		return SpringContext.getBean(DocumentClassAssociationFinder.class);
	}

	public static OrganizationalUnitFinder getOrganizationalUnitFinder() {
		return SpringContext.getBean(OrganizationalUnitFinder.class);
	}

	public static PositionFinder getPositionFinder() {
		return SpringContext.getBean(PositionFinder.class);
	}

	public static ProcessFinder getProcessFinder() {
		return SpringContext.getBean(ProcessFinder.class);
	}

	public static RoleFinder getRoleFinder() {
		return SpringContext.getBean(RoleFinder.class);
	}

	public static SubstitutionFinder getSubstitutionFinder() {
		return SpringContext.getBean(SubstitutionFinder.class);
	}

	public static UserFinder getUserFinder() {
		return SpringContext.getBean(UserFinder.class);
	}

	public static UserGroupFinder getUserGroupFinder() {
		return SpringContext.getBean(UserGroupFinder.class);
	}
}
