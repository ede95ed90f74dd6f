/*
 * Reads a deploy-unit document through the base class's XPath helpers. It provides the name,
 * version and state under information, the classes listed with their project folders, and the
 * names of the declared executables.
 */
package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A FESA deploy-unit. Its classes are projects beside the deploy-unit project in the workspace.
 */
public class DeployUnit extends FesaEntity {

    public DeployUnit(Document document) {
        super(document);
    }

    @Override
    public String getName() {
        return getText("deploy-unit/information/deploy-unit-name");
    }

    @Override
    public Version getVersion() throws FesaException {
        // The prefix expands to deploy-unit-major-version, -minor-version and -tiny-version; a
        // major version of DEV gives the development version.
        return getVersion("deploy-unit/information/deploy-unit-");
    }

    public DeployUnitHeader getHeader() {
        return new DeployUnitHeader(getText("deploy-unit/information/state"));
    }

    public List<DesignClassHeader> getClasses() throws FesaException {
        // <workspace>/<deploy-unit>/src/<deploy-unit>.deploy
        String uri = getXmlDocument().getDocumentURI();
        // Three parents up from the .deploy file (src, then the project, then the workspace) gives
        // the workspace. A document without a URI falls back to the current directory.
        File workspace = uri == null ? new File(".") : new File(URI.create(uri)).getParentFile().getParentFile().getParentFile();
        List<DesignClassHeader> classes = new ArrayList<DesignClassHeader>();
        // XPath positions start at 1, so the loop runs from 1 to count. For the second class, the
        // name is read from deploy-unit/class[2]/class-name and the version from
        // class[2]/class-major-version and its siblings.
        int count = getNodes("deploy-unit/class").size();
        for (int i = 1; i <= count; i++) {
            String prefix = "deploy-unit/class[" + i + "]/class-";
            String name = getText(prefix + "name");
            // Each class folder is taken as workspace/<class name>. An invalid class version
            // throws FesaException and stops the whole list.
            classes.add(new DesignClassHeader(name, getVersion(prefix), new File(workspace, name).getPath()));
        }
        return classes;
    }

    public List<String> getExecutables() {
        List<String> executables = new ArrayList<String>();
        for (Node node : getNodes("deploy-unit/executable/*")) {
            // The element names of the executable's children are collected, not their text.
            executables.add(node.getNodeName());
        }
        return executables;
    }
}
