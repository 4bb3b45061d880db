/*
 * Static lookups of service beans in the Spring root context through SpringContext, for callers
 * outside Spring's wiring. Each getter asks the context again on every call, so the context must
 * already be set, and nothing is cached here. Most getters look a bean up by type, one looks it up
 * by bean name, and the custom service is built new rather than fetched.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;
import java.io.Serializable;
import org.hibernate.SessionFactory;

/**
 * The program's services for the code that Spring does not create.
 */
public final class ServiceFactory {

	/**
	 * No instances are made; all access is through the static getters.
	 */
	private ServiceFactory() {
	}

	/**
	 * A lookup by type, like those below, fails in Spring when the context holds no bean of that
	 * type or more than one candidate without a primary.
	 */
	public static ActivityDocumentService getActivityDocumentService() {
		return SpringContext.getBean(ActivityDocumentService.class);
	}

	public static ActivityService getActivityService() {
		return SpringContext.getBean(ActivityService.class);
	}

	public static ArchiveStorageService getArchiveStorageService() {
		return SpringContext.getBean(ArchiveStorageService.class);
	}

	public static AssignmentService getAssignmentService() {
		return SpringContext.getBean(AssignmentService.class);
	}

	public static CommentService getCommentService() {
		return SpringContext.getBean(CommentService.class);
	}

	public static DocumentClassActionService getDocumentClassActionService() {
		return SpringContext.getBean(DocumentClassActionService.class);
	}

	public static DocumentClassService getDocumentClassService() {
		return SpringContext.getBean(DocumentClassService.class);
	}

	public static DocumentService getDocumentService() {
		return SpringContext.getBean(DocumentService.class);
	}

	public static FileService getFileService() {
		return SpringContext.getBean(FileService.class);
	}

	public static LinkService getLinkService() {
		return SpringContext.getBean(LinkService.class);
	}

	public static ProcessService getProcessService() {
		return SpringContext.getBean(ProcessService.class);
	}

	public static ReportService getReportService() {
		return SpringContext.getBean(ReportService.class);
	}

	public static RoleService getRoleService() {
		return SpringContext.getBean(RoleService.class);
	}

	/**
	 * Looked up by the bean name "sharkActivityService" rather than by type, then cast. A missing
	 * name fails at the lookup, and a bean of another type fails at the cast.
	 */
	public static ActivityService getSharkActivityService() {
		return (ActivityService) SpringContext.getBean("sharkActivityService");
	}

	public static StructureService getStructureService() {
		return SpringContext.getBean(StructureService.class);
	}

	public static SubstitutionService getSubstitutionService() {
		return SpringContext.getBean(SubstitutionService.class);
	}

	public static SystemParameterService getSystemParameterService() {
		return SpringContext.getBean(SystemParameterService.class);
	}

	public static UserService getUserService() {
		return SpringContext.getBean(UserService.class);
	}

	public static UserSettingsService getUserSettingsService() {
		return SpringContext.getBean(UserSettingsService.class);
	}

	public static ViewService getViewService() {
		return SpringContext.getBean(ViewService.class);
	}

	/**
	 * Builds a new CustomService on each call from the entity type and the SessionFactory bean,
	 * rather than fetching a shared bean, so two calls never return the same instance.
	 */
	public static <T, ID extends Serializable> CustomService<T, ID> getCustomService(Class<T> type, Class<ID> idType) {
		return new CustomService<>(type, SpringContext.getBean(SessionFactory.class));
	}
}
