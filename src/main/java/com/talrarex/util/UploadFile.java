package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A file saved on disk from an upload: its name on disk and the folder it lies in.
 */
@Getter
@Setter
public class UploadFile {

	private String fileName;
	private String filePath;
}
