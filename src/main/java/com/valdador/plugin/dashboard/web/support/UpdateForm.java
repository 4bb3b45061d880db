package com.valdador.plugin.dashboard.web.support;

import com.valdador.pwfl.web.ui.DivanteColor;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The request parameters of a dashboard change: name, description, abbreviation, color and the shares
 * (shares[i].type, shares[i].resource).
 */
@Getter
@Setter
@NoArgsConstructor
public class UpdateForm {

	private String name;
	private String description;
	private String abbreviation;
	private DivanteColor color;
	private List<Share> shares;
}
