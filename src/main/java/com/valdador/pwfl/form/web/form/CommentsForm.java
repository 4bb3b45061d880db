package com.valdador.pwfl.form.web.form;

import com.valdador.pwfl.form.dto.comments.CommentDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/** The comments the client shows, to export them as they are. */
@Data
@NoArgsConstructor
public class CommentsForm {

	private List<CommentDto> dtos = new ArrayList<>();
}
