/*
 * Entity for an archive directory (table pm_directories) placed on a device. It holds a size, a
 * threshold and free space, an optional parent directory and the document classes stored in it.
 */
package com.valdador.pwfl.archive;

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
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A thematic directory on a device; its name may hold the date tokens <RRRR>, <RR>, <MM>, <DD>.
 * Sizes are in MB.
 */
@Entity
@Table(name = "pm_directories")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Directory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "directory_name", nullable = false)
	private String directoryName;

	@Column(name = "directory_size")
	private Long directorySize;

	@Column(name = "directory_threshold")
	private Long directoryThreshold;

	@Column(name = "directory_free_space")
	private Long directoryFreeSpace;

	/**
	 * The device and the parent load eagerly with every directory. Because the parent is itself a
	 * Directory, its own parent loads too, so the whole chain of parents is fetched.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "deviceid")
	private Device device;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "root_directoryid")
	private Directory rootDir;

	/**
	 * DocumentClass.directory owns this link (mappedBy), so adding to this set alone stores
	 * nothing. Builder.Default keeps the empty set for objects built with the builder.
	 */
	@Builder.Default
	@OneToMany(mappedBy = "directory")
	private Set<DocumentClass> docClasses = new HashSet<>();
}
