/*
 * Stand-in replacement of the FESA configuration database service (cern.configdb.fesa), which is not served.
 * It stores what is inserted as XML files in the folder of its environment:
 * equipment-model/<class>/<version>.xml, deploy-unit/<deploy-unit>/<version>.xml and
 * instance-unit/<deploy-unit>/<server>.xml, the device-instances without an ID getting a new one.
 */
package cern.configdb.fesa;

import cern.configdb.fesa.domain.InstantiationUnitDefinition;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FesaDataManagementService {

    public static final String DESIGNS = "equipment-model";
    public static final String DEPLOY_UNITS = "deploy-unit";
    public static final String INSTANCES = "instance-unit";

    private final File folder;

    public FesaDataManagementService(File folder) {
        this.folder = folder;
    }

    public void insertClassDesign(String xml, String userName, String cpu) throws FesaException {
        DesignClass design = new DesignClass(XmlUtils.buildDocument(xml));
        store(new File(folder, DESIGNS + "/" + design.getName() + "/" + design.getVersion() + ".xml"), xml);
    }

    public void insertDeployment(String xml, String userName, String cpu) throws FesaException {
        DeployUnit deployUnit = new DeployUnit(XmlUtils.buildDocument(xml));
        store(new File(folder, DEPLOY_UNITS + "/" + deployUnit.getName() + "/" + deployUnit.getVersion() + ".xml"), xml);
    }

    public synchronized void insertInstantiationUnit(String xml, String userName, String mode) throws FesaException {
        InstantiationClass instance = new InstantiationClass(XmlUtils.buildDocument(xml));
        int nextId = 1;
        for (File stored : getStoredFiles(INSTANCES)) {
            for (Element device : read(stored, InstantiationClass.class).getAllDeviceElements()) {
                nextId = Math.max(nextId, Integer.parseInt(device.getAttribute("ID")) + 1);
            }
        }
        for (Element device : instance.getAllDeviceElements()) {
            if (!device.hasAttribute("ID")) {
                device.setAttribute("ID", Integer.toString(nextId++));
            }
        }
        store(instanceFile(instance.getDeployUnitName(), instance.getServerName()), XmlUtils.nodeToString(instance.getXmlDocument()));
    }

    /**
     * @return the stored instantiation unit, or null if there is none
     */
    public String extractInstantiationUnit(String deployUnitName, String serverName) throws FesaException {
        File file = instanceFile(deployUnitName, serverName);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new FesaException("Could not read " + file, e);
        }
    }

    public String extractInstantiationUnit(InstantiationUnitDefinition definition) throws FesaException {
        return extractInstantiationUnit(definition.getDeploymentUnitName(), definition.getServerName());
    }

    /**
     * @param path a kind (equipment-model, deploy-unit or instance-unit), optionally followed by /name
     * @return the files stored below it
     */
    public List<File> getStoredFiles(String path) {
        List<File> files = new ArrayList<File>();
        File[] children = new File(folder, path).listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(getStoredFiles(path + "/" + child.getName()));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }

    public static <T extends FesaEntity> T read(File stored, Class<T> type) throws FesaException {
        try {
            return type.getConstructor(Document.class)
                    .newInstance(XmlUtils.buildDocument(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8)));
        } catch (FesaException e) {
            throw e;
        } catch (Exception e) {
            throw new FesaException("Could not read " + stored, e);
        }
    }

    private File instanceFile(String deployUnitName, String serverName) {
        return new File(folder, INSTANCES + "/" + deployUnitName + "/" + serverName + ".xml");
    }

    private static void store(File file, String xml) throws FesaException {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FesaException("Could not store " + file, e);
        }
    }
}
