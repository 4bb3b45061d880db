package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.List;

/** Comments written in the tasks of processes. */
public interface CommentService extends BaseFinder<Comment, Long> {

	/** Comments of the process and of all its subprocesses. */
	List<Comment> getCommentsForProcess(String processId);

	List<Comment> getCommentsForActivity(String activityId);

	/** Validates and saves the comment; a registered CommentEvent may veto it (then null). */
	Long createComment(Comment comment);

	Long createComment(Comment comment, boolean fireEvent);

	void deleteById(Long commentId);

	/** A user may comment a task that is assigned to the user or that the user performed. */
	default boolean canUserAddComment(String processId, String activityId, String userId) {
		if (userId == null || processId == null || activityId == null) {
			return false;
		}
		ActivityService activityService = SpringContext.getBean(ActivityService.class);
		Activity activity = activityService.getActivity(processId, activityId);
		if (activity == null) {
			return false;
		}
		return userId.equals(activity.getPerformer()) || activityService.getAssignments(processId, activityId).contains(userId);
	}
}
