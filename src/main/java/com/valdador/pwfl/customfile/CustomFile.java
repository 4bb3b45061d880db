package com.valdador.pwfl.customfile;

import com.valdador.pwfl.config.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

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
 * A file uploaded for a parameter of a scheduled task; its content is kept in the home directory
 * under customfiles/<id>.
 */
@Entity
@Table(name = "pm_custom_files")
@Getter
@Setter
@NoArgsConstructor
public class CustomFile {

	static final String DIRECTORY = "customfiles";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "file_name", length = 2000)
	private String fileName;

	/** The file that holds the content. */
	public File getFile() {
		return new File(new File(Environment.get("plusworkflow.home"), DIRECTORY), String.valueOf(id));
	}

	/** Size of the content in bytes; 0 before content is written. */
	public int getFileSize() {
		return (int) getFile().length();
	}

	/** Replaces the content. */
	public OutputStream openOutputStream() throws IOException {
		File file = getFile();
		Files.createDirectories(file.getParentFile().toPath());
		return Files.newOutputStream(file.toPath());
	}

	public InputStream openInputStream() throws IOException {
		return Files.newInputStream(getFile().toPath());
	}
}
