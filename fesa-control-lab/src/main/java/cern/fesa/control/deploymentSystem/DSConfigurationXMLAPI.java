package cern.fesa.control.deploymentSystem;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The deployment system's information file of the binary repository: one entry per deploy-unit version.
 */
public class DSConfigurationXMLAPI {

	public static final String BINARY_REPOSITORY = "/common/usr/fesa/binary-repository/deploy-units/";
	public static final String INFO_FILE_NAME = "deployment-system.xml";
	private static final String ROOT = "deploy-units";
	private static final String ENTRY = "deploy-unit";

	private DSConfigurationXMLAPI() {
	}

	/**
	 * @return the information file, created empty if it did not exist
	 */
	public static File getOrCreateInfoFile() throws FesaException {
		// The location is fixed; the directory tree and an empty root element are created on first
		// use.
		File file = new File(BINARY_REPOSITORY, INFO_FILE_NAME);
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			XmlUtils.writeDocument(file, XmlUtils.buildDocument("<" + ROOT + "/>"));
		}
		return file;
	}

	public static Document getDocument(File file) throws FesaException {
		try {
			return XmlUtils.newBuilder().parse(file);
		} catch (FesaException e) {
			throw e;
		} catch (Exception e) {
			throw new FesaException("Could not read " + file, e);
		}
	}

	/**
	 * Adds the deploy-unit, or replaces the entry of the same name and version. An entry already in
	 * Production stays as it is and its binary is not copied again.
	 */
	public static DSConfigResult insertDeployUnit(Document document, DSDeployUnit deployUnit) {
		Element root = document.getDocumentElement();
		NodeList entries = root.getElementsByTagName(ENTRY);
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			// An entry matches on name and version together; its state, id and timestamp play no
			// part in the match and are not carried over to the replacement.
			if (entry.getAttribute("name").equals(deployUnit.getName()) && entry.getAttribute("version").equals(deployUnit.getVersion())) {
				if (LabConstants.STATE_PRODUCTION.equals(entry.getAttribute("state"))) {
					return new DSConfigResult(document, false);
				}
				// The break below matters: the NodeList is live, so removing an entry shifts the
				// later ones down while the loop is still running.
				root.removeChild(entry);
				break;
			}
		}
		// A new or replacing entry always goes to the end of the root, so the order of entries in
		// the file follows the order of insertion.
		Element entry = document.createElement(ENTRY);
		entry.setAttribute("name", deployUnit.getName());
		entry.setAttribute("version", deployUnit.getVersion());
		entry.setAttribute("fesa-version", deployUnit.getFesaVersion());
		entry.setAttribute("state", deployUnit.getState());
		entry.setAttribute("id", Integer.toString(deployUnit.getId()));
		entry.setAttribute("timestamp", deployUnit.getTimestamp());
		root.appendChild(entry);
		return new DSConfigResult(document, true);
	}
}
