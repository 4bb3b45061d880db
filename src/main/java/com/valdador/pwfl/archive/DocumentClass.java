package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdador.pwfl.archive.exception.IllegalExpirationTypeException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class: where its files are stored, how they are transformed, when they expire and
 * which indexes describe them. Its index values live in the table pm_idx000<id>.
 */
@Entity
@Table(name = "pm_docclasses")
@JsonIgnoreProperties({ "hibernateLazyInitializer", "handler", "directory", "indexes", "actions", "files" })
@Getter
@Setter
@NoArgsConstructor
public class DocumentClass {

	public static final String DEFAULT_LOGICAL_CONNECTION = "OR";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name;

	@Column(name = "description")
	private String description;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "directoryid")
	private Directory directory;

	/** In KB; null means no limit. */
	@Column(name = "max_file_size")
	private Long maxFileSize;

	/** The value whose meaning the expiration type gives: a day count, an end day or a period in months. */
	@Column(name = "expiration")
	private String expiration;

	/** One of ExpirationType's values, or "on" for no expiry. */
	@Column(name = "expiration_type")
	private String expirationType;

	@Column(name = "encoding")
	private boolean encoding;

	@Column(name = "compressing")
	private boolean compressing;

	@Column(name = "indexing")
	private boolean indexing;

	@Column(name = "cipher_algorithm")
	private String cipherAlgorithm;

	@Column(name = "key_length")
	private Long keyLength;

	@Column(name = "logical_connection")
	private String logicalConnection = DEFAULT_LOGICAL_CONNECTION;

	@Column(name = "icon_name")
	private String iconName;

	@Column(name = "icon_color")
	private String iconColor;

	@Column(name = "order_id")
	private Long orderId;

	/** Folder of the full-text index of this class. */
	@Column(name = "index_path")
	private String indexPath;

	@OrderBy("orderId")
	@OneToMany(mappedBy = "documentClass")
	private Set<DocumentClassIndex> indexes = new HashSet<>();

	@OneToMany(mappedBy = "documentClass")
	private Set<DocumentClassAction> actions = new HashSet<>();

	@OneToMany(mappedBy = "documentClass")
	private Set<WfFile> files = new HashSet<>();

	@Transient
	private String translatedName;

	@Transient
	private String translatedDescription;

	/** A reference to the class of this id (for associations). */
	public DocumentClass(Long id) {
		this.id = id;
	}

	/**
	 * The expiry date of a document added now, or null when the class has none: dayCnt adds
	 * that many days, endDay is a fixed date (yyyy-MM-dd), period adds that many months.
	 */
	public Date getExpirationDate() throws ParseException {
		if (StringUtils.isBlank(expirationType) || StringUtils.isBlank(expiration) || "on".equalsIgnoreCase(expirationType)) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		if (ExpirationType.DAY_COUNT.getValue().equalsIgnoreCase(expirationType)) {
			cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(expiration.trim()));
			return cal.getTime();
		}
		if (ExpirationType.END_DAY.getValue().equalsIgnoreCase(expirationType)) {
			return new SimpleDateFormat("yyyy-MM-dd").parse(expiration.trim());
		}
		if (ExpirationType.PERIOD.getValue().equalsIgnoreCase(expirationType)) {
			cal.add(Calendar.MONTH, Integer.parseInt(expiration.trim()));
			return cal.getTime();
		}
		throw new IllegalExpirationTypeException("Nieznany typ wygasania: " + expirationType);
	}
}
