package com.zennotec.utils;

import java.io.InputStream;

/**
 * Not in the first commit; written from its callers (PostMessage, HttpUtils.post).
 * One file part of a multipart/form-data upload: the form field name, the file name and the
 * stream the content is read from.
 */
public class FormFile {
	private InputStream inStream;
	private String fileName;
	private String formnames;
	
	public InputStream getInStream() {
		return inStream;
	}
	
	public void setInStream(InputStream inStream) {
		this.inStream = inStream;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * The form field name of the part, e.g. "Filedata".
	 */
	public String getFormnames() {
		return formnames;
	}
	
	public void setFormnames(String formnames) {
		this.formnames = formnames;
	}
}
