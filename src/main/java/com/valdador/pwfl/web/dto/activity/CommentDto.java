/*
 * Copies a workflow comment into a transfer object and attaches the author's user record, which is
 * looked up by the comment's user id when the object is constructed. The setters and the
 * no-argument constructor let the object be filled field by field instead, and then author is not
 * looked up and stays null until it is set.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.web.dto.administration.user.UserDto;
import com.valdador.pwfl.workflow.process.Comment;

public class CommentDto {

    private Long id;
    private String processId;
    private String activityId;
    private String userId;
    private String comment;
    private Long timestamp;
    private UserDto author;

    /**
     * The author lookup runs last because it reads userId through getUserId(); moving it above the
     * userId assignment would pass null to UserDto.get.
     */
    public CommentDto(Comment comment) {
        this.id = comment.getId();
        this.processId = comment.getProcessId();
        this.activityId = comment.getActivityId();
        this.userId = comment.getUserId();
        this.comment = comment.getComment();
        this.timestamp = comment.getTimestamp();
        this.author = UserDto.get(getUserId());
    }

    public Long getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getUserId() {
        return userId;
    }

    public String getComment() {
        return comment;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public UserDto getAuthor() {
        return author;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAuthor(UserDto author) {
        this.author = author;
    }

    /**
     * Leaves every field null, and author is not derived from userId here.
     */
    public CommentDto() {

    }

}
