/*
 * Entity for a storage device of the archive (table pm_devices): a unique name, a path on disk, a
 * total size, the remaining free space and the directories placed on it. addDirectory links both
 * sides of the device–directory association.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A storage device of the archive: a folder on disk with a size in MB that its directories share.
 */
@Entity
@Table(name = "pm_devices")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Device {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "device_name", unique = true, nullable = false)
	private String deviceName;

	@Column(name = "device_path")
	private String devicePath;

	@Column(name = "device_size")
	private Long deviceSize;

	@Column(name = "device_free_space")
	private Long deviceFreeSpace;

	/**
	 * Directory.device owns the foreign key (mappedBy), so only setting that field writes
	 * deviceid. Cascade ALL saves and deletes directories along with the device. Builder.Default
	 * keeps the empty set for objects built with the builder.
	 */
	@JsonIgnore
	@Builder.Default
	@OneToMany(mappedBy = "device", cascade = CascadeType.ALL)
	private Set<Directory> directories = new HashSet<>();

	public void addDirectory(Directory dir) {
		// Sets the owning side first, so the link is stored even though this set is the inverse
		// side.
		dir.setDevice(this);
		directories.add(dir);
	}
}
