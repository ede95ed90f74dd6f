package cern.fesa.control.deploymentSystem;

import org.w3c.dom.Document;

/**
 * The deployment system's information after an insertion, and whether the binary is to be copied.
 */
public class DSConfigResult {

	private final Document document;
	private final boolean copyBinary;

	/**
	 * copyBinary is false only when an entry with the same name and version is already in
	 * Production; every other insertion yields true.
	 */
	public DSConfigResult(Document document, boolean copyBinary) {
		this.document = document;
		this.copyBinary = copyBinary;
	}

	public Document getDocument() {
		return document;
	}

	public boolean isCopyBinary() {
		return copyBinary;
	}
}
