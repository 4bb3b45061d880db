package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.joda.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The substitute takes over the substituted user's tasks between the start and finish dates (either may be
 * open), for one process definition and one of its roles, or for all when they are empty. The dates are kept as
 * milliseconds (lStartDate, lFinishDate), which the searches compare.
 */
@Entity
@Table(name = "pm_substitutions")
@Getter
@Setter
@NoArgsConstructor
public class Substitution {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "process_def_id")
	private String processDefId;

	@ManyToOne
	@JoinColumn(name = "role_id")
	private Role role;

	@ManyToOne(optional = false)
	@JoinColumn(name = "substituted", nullable = false)
	private User substituted;

	@ManyToOne(optional = false)
	@JoinColumn(name = "substitute", nullable = false)
	private User substitute;

	@Column(name = "start_date")
	private Long lStartDate;

	@Column(name = "finish_date")
	private Long lFinishDate;

	public LocalDateTime getStartDate() {
		return lStartDate == null ? null : new LocalDateTime(lStartDate);
	}

	public void setStartDate(LocalDateTime startDate) {
		this.lStartDate = startDate == null ? null : startDate.toDateTime().getMillis();
	}

	public LocalDateTime getFinishDate() {
		return lFinishDate == null ? null : new LocalDateTime(lFinishDate);
	}

	public void setFinishDate(LocalDateTime finishDate) {
		this.lFinishDate = finishDate == null ? null : finishDate.toDateTime().getMillis();
	}
}
