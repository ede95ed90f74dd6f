package cern.fesa.model.document;

import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;

/**
 * A FESA file in a project: a class design, a deploy-unit or an instance.
 */
public class FesaDocument extends File {

    private static final long serialVersionUID = 1L;

    public FesaDocument(File file) {
        super(file.getPath());
    }

    public FesaDocument(String path) {
        super(path);
    }

    /**
     * @return a new entity read from the file, chosen by its root element
     * @throws FesaException if the file can't be read or is no FESA file
     */
    public FesaEntity read() throws FesaException {
        Document document;
        try {
            document = XmlUtils.newBuilder().parse(this);
        } catch (FesaException e) {
            throw e;
        } catch (Exception e) {
            throw new FesaException("Could not read " + getPath() + ": " + e.getMessage(), e);
        }
        // The entity type follows the root element, not the extension, so the file's name does not
        // decide what is read.
        switch (document.getDocumentElement().getNodeName()) {
        case "equipment-model":
            return new DesignClass(document);
        case "deploy-unit":
            return new DeployUnit(document);
        case "instantiation-unit":
            return new InstantiationClass(document);
        default:
            throw new FesaException(getPath() + " is neither a class design, a deploy-unit nor an instance");
        }
    }

    public void write(FesaEntity entity) throws FesaException {
        XmlUtils.writeDocument(this, entity.getXmlDocument());
    }

    /**
     * @return the project folder: the folder above the nearest <code>src</code> folder holding this file
     */
    public File getProjectPath() {
        File folder = getAbsoluteFile().getParentFile();
        // The match is exact and case-sensitive. For example, /ws/MyClass/src/MyClass.design gives
        // /ws/MyClass. With no src folder above it, the file's own folder is returned.
        while (folder != null && !folder.getName().equals("src")) {
            folder = folder.getParentFile();
        }
        return folder == null ? getAbsoluteFile().getParentFile() : folder.getParentFile();
    }

    /**
     * @return the extension with its dot, e.g. <code>.design</code>; empty if none
     */
    public String getExtension() {
        // Uses the last dot, so "a.b.design" gives ".design". The is* checks below compare
        // exactly, so ".DESIGN" does not match.
        int dot = getName().lastIndexOf('.');
        return dot < 0 ? "" : getName().substring(dot);
    }

    public boolean isDesignClass() {
        return ".design".equals(getExtension());
    }

    public boolean isDeployUnit() {
        return ".deploy".equals(getExtension());
    }

    public boolean isInstantiationClass() {
        return ".instance".equals(getExtension());
    }
}
