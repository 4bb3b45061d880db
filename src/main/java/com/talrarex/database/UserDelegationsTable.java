package com.talrarex.database;

import com.valdador.pwfl.administration.substitution.Substitution;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A substitution in the form that classes named in the system parameter AfterAddDelegation receive: user names,
 * process and participant ids ("*" for all) and the dates in milliseconds (null when open).
 */
@Getter
@Setter
@NoArgsConstructor
public class UserDelegationsTable {

	private Long id;
	private String userId;
	private String delegatedUserId;
	private String processName;
	private String participantName;
	private Long startDate;
	private Long finishDate;

	public static UserDelegationsTable convertToDelegation(Substitution substitution) {
		UserDelegationsTable delegation = new UserDelegationsTable();
		delegation.setId(substitution.getId());
		delegation.setUserId(substitution.getSubstituted().getUserName());
		delegation.setDelegatedUserId(substitution.getSubstitute().getUserName());
		delegation.setProcessName(substitution.getProcessDefId() != null ? substitution.getProcessDefId() : "*");
		delegation.setParticipantName(substitution.getRole() != null ? substitution.getRole().getRoleId() : "*");
		delegation.setStartDate(substitution.getLStartDate());
		delegation.setFinishDate(substitution.getLFinishDate());
		return delegation;
	}
}
