/*
 * JPA entity mapped to pm_notificationdef, with Lombok generating the getters, setters and the
 * no-argument constructor that JPA needs to load rows. Activity and recipient rows point back to a
 * definition through a notificationDefId string rather than a mapped association, so nothing here
 * loads or cascades to them.
 */
package com.talrarex.database.notifications;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process e-mail notification: subject, template and the condition (type, variable, value) on which it is sent.
 * Its activities are NotificationProcActTable rows and its recipients NotificationRecipientTable rows.
 */
@Entity
@Table(name = "pm_notificationdef")
@Getter
@Setter
@NoArgsConstructor
public class NotificationDefTable {

	/**
	 * The database assigns this on insert (IDENTITY), so it stays null until the entity is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "subject", length = 1000)
	private String subject;

	@Column(name = "templatepath", length = 1000)
	private String templatePath;

	@Column(name = "conditiontype")
	private String conditionType;

	@Column(name = "conditionvarname")
	private String conditionVarName;

	@Column(name = "conditionval", length = 1000)
	private String conditionVal;

	@Column(name = "recipientperformer")
	private Boolean recipientPerformer;

	@Column(name = "dontsendonweekends")
	private Boolean dontSendOnWeekends;

	@Column(name = "dontsendonholidays")
	private Boolean dontSendOnHolidaysAndDaysOff;

	/**
	 * Fills only the text columns: the database assigns id, and the three Boolean flags stay null
	 * until they are set.
	 */
	public NotificationDefTable(String name, String subject, String templatePath, String conditionType,
			String conditionVarName, String conditionVal) {
		this.name = name;
		this.subject = subject;
		this.templatePath = templatePath;
		this.conditionType = conditionType;
		this.conditionVarName = conditionVarName;
		this.conditionVal = conditionVal;
	}
}
