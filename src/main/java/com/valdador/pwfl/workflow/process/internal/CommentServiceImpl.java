/*
 * Transactional service for comments attached to processes and activities, built on the generic
 * finder and a CommentDao. Comments can be listed per activity, or per process including its
 * sub-processes. Creating a comment first checks that the activity id, process id and text are not
 * blank. By default it then consults an optional CommentEvent bean found in the Spring context,
 * which can veto the save and is notified afterwards.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentDao;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.support.CommentEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

//@formatter:off
@Service("commentService")
@Transactional
@Provides(CommentService.class)
public class CommentServiceImpl extends BaseFinderImpl<Comment, Long, CommentDao>
					implements CommentService {

	@Autowired
	private InternalProcessService internalProcessService;

	@Autowired
	public void setDao(CommentDao dao) {
		this.dao = dao;
	}
	
	/**
	 * Collects the ids of the process and all its sub-processes, then fetches comments whose
	 * processId is in that set.
	 */
	public List<Comment> getCommentsForProcess(String processId) {
		Set<String> ids = internalProcessService.getProcessAndSubProcessIds(processId);
		DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
		dc.add(Restrictions.in("processId", ids));
		return findByCriteria(dc);
	}
	
	/**
	 * Loads the entity by id and deletes it through the DAO.
	 */
	public void deleteById(Long commentId) {
		dao.delete(get(commentId));
	}

	/**
	 * Returns the generated id, or null when the CommentEvent rejects the comment.
	 */
	@Override
	public Long createComment(Comment comment) {
		validate(comment);
		
		CommentEvent commentEvent = getCommentEvent();
		boolean addComment;
		// With no CommentEvent bean present, every valid comment is saved.
		if (commentEvent != null) {
			addComment = commentEvent.checkComment(comment);
		} else {
			addComment = true;
		}
		
		Long commentId = null;
		if(addComment) {
			commentId = dao.save(comment);
		}

		// afterCommentAdded is called whenever an event bean exists, even if checkComment returned
		// false and nothing was saved.
		if (commentEvent != null) {
			commentEvent.afterCommentAdded(comment);
		}
		
		return commentId;
	}
	
	/**
	 * When fireEvent is false, the event lookup is skipped entirely: the comment is validated and
	 * saved with no veto and no notification.
	 */
	public Long createComment(Comment comment, boolean fireEvent) {
		Long commentId = null;
		if(fireEvent) {
			commentId = this.createComment(comment);
		} else {
			validate(comment);
			commentId =  dao.save(comment);
		}
		return commentId;
	}

	
	/**
	 * Each blank check throws EmptyPropertyException naming the missing property; the checks run
	 * in order, so only the first blank field is reported.
	 */
	private void validate(Comment comment) {
		if (StringUtils.isBlank(comment.getActivityId())) {
			throw new EmptyPropertyException("Id zadania");
		}
		if (StringUtils.isBlank(comment.getProcessId())) {
			throw new EmptyPropertyException("Id procesu");
		}
		if (StringUtils.isBlank(comment.getComment())) {
			throw new EmptyPropertyException("Komentarz");
		}
	}		
	
	/**
	 * Searches the application context, including parent contexts, for CommentEvent beans and
	 * returns the first from the map's iteration, or null if none exist. Any further beans are
	 * ignored.
	 */
	private CommentEvent getCommentEvent() {
		ApplicationContext applicationContext = SpringContext.getInstance();
		Map<String, CommentEvent> events = BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext,CommentEvent.class);
		CommentEvent ce = null;
		Iterator<String> iterator = events.keySet().iterator();
		if (iterator.hasNext()) {
			String key = iterator.next();
			ce = events.get(key);
		}
		
		return ce;	
	}

	/**
	 * Matches comments by exact activityId only, without the sub-process expansion done for
	 * process comments.
	 */
	public List<Comment> getCommentsForActivity(String activityId) {		
		DetachedCriteria dc = DetachedCriteria.forClass(Comment.class);
		dc.add(Restrictions.eq("activityId", activityId));
		return findByCriteria(dc);	
	}

	
}
