package cern.fesa.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.ConstantsView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ModelTest {

    static final File WORKSPACE = new File("src/test/resources/workspace").getAbsoluteFile();

    @Test
    void readsADesign() throws Exception {
        FesaDocument document = new FesaDocument(new File(WORKSPACE, "Pulser/src/Pulser.design"));
        DesignClass design = (DesignClass) document.read();
        assertEquals("Pulser", design.getName());
        assertEquals(new Version(1, 2, 0), design.getVersion());
        assertEquals("7.4.0", design.getFesaVersion().toString());
        assertTrue(design.getSubsetNames().isEmpty());
        assertEquals(new File(WORKSPACE, "Pulser"), document.getProjectPath());
        assertTrue(document.isDesignClass());
        assertFalse(new FesaDocument(new File(WORKSPACE, "Pulser/subset/Lite.subset")).isDesignClass());
    }

    @Test
    void readsADeployUnitWithItsClassProjects() throws Exception {
        DeployUnit deployUnit = (DeployUnit) new FesaDocument(new File(WORKSPACE, "PulserDU/src/PulserDU.deploy")).read();
        assertEquals("PulserDU", deployUnit.getName());
        assertEquals("2.0.1", deployUnit.getVersion().toString());
        assertEquals("Development", deployUnit.getHeader().getState());
        assertEquals(List.of("mixed"), deployUnit.getExecutables());
        List<DesignClassHeader> classes = deployUnit.getClasses();
        assertEquals(1, classes.size());
        assertEquals("Pulser", classes.get(0).getName());
        assertEquals(new Version(1, 2, 0), classes.get(0).getVersion());
        assertEquals(new File(WORKSPACE, "Pulser").getPath(), classes.get(0).getPath());
    }

    @Test
    void readsAnInstance() throws Exception {
        FesaDocument document = new FesaDocument(new File(WORKSPACE, "PulserDU/src/test/fec01/DeviceData_PulserDU.instance"));
        InstantiationClass instance = (InstantiationClass) document.read();
        assertEquals("PulserDU", instance.getDeployUnitName());
        assertEquals("2.0.1", instance.getDeployUnitVersion().toString());
        assertEquals("PulserDU_M.fec01", instance.getServerName());
        assertEquals("fec01", instance.getFecName());
        assertEquals(2, instance.getAllDeviceElements().size());
        assertEquals("PLS2", instance.getAnyDeviceElement("PLS2").getAttribute("name"));
        assertEquals(null, instance.getAnyDeviceElement("PLS9"));
        assertEquals(new File(WORKSPACE, "PulserDU"), document.getProjectPath());
    }

    @Test
    void readsSubsetsAndRefusesOtherFiles(@TempDir Path dir) throws Exception {
        Path design = dir.resolve("X.design");
        Files.writeString(design, "<equipment-model><interface><subset-interfaces><subset name='B'/><subset name='A'/>"
                + "</subset-interfaces></interface></equipment-model>");
        assertEquals(List.of("A", "B"), List.copyOf(((DesignClass) new FesaDocument(design.toFile()).read()).getSubsetNames()));
        Files.writeString(design, "<other/>");
        assertThrows(FesaException.class, () -> new FesaDocument(design.toFile()).read());
        assertThrows(FesaException.class, () -> new FesaDocument(dir.resolve("missing.design").toFile()).read());
    }

    @Test
    void writeRoundTrips(@TempDir Path dir) throws Exception {
        Path copy = dir.resolve("DeviceData_PulserDU.instance");
        Files.copy(WORKSPACE.toPath().resolve("PulserDU/src/test/fec01/DeviceData_PulserDU.instance"), copy);
        FesaDocument document = new FesaDocument(copy.toString());
        InstantiationClass instance = (InstantiationClass) document.read();
        instance.getAnyDeviceElement("PLS1").setAttribute("ID", "42");
        document.write(instance);
        InstantiationClass reread = (InstantiationClass) document.read();
        assertEquals("42", reread.getAnyDeviceElement("PLS1").getAttribute("ID"));
        assertEquals("PulserDU_M.fec01", reread.getServerName());
    }

    @Test
    void ordersVersionsWithDevNewest() throws Exception {
        Version v120 = new Version("1.2.0");
        assertTrue(v120.greaterOrEqual(new Version(1, 2, 0)));
        assertTrue(v120.greaterOrEqual(new Version(1, 1, 9)));
        assertFalse(v120.greaterOrEqual(new Version(1, 10, 0)));
        assertFalse(v120.greaterOrEqual(new Version(2, 0, 0)));
        Version dev = new Version("DEV");
        assertTrue(dev.isDev());
        assertEquals("DEV", dev.toString());
        assertTrue(dev.greaterOrEqual(v120));
        assertFalse(v120.greaterOrEqual(dev));
        assertFalse(dev.equals(new Version(0, 0, 0)));
        assertThrows(FesaException.class, () -> new Version("1.2"));
        assertThrows(FesaException.class, () -> new Version("1.x.0"));
    }

    @Test
    void evaluatesConstants() throws Exception {
        FesaDocument document = new FesaDocument(new File(WORKSPACE, "Pulser/src/Pulser.design"));
        ConstantsView view = new ConstantsView((DesignClass) document.read(), document.getProjectPath());
        List<Element> constants = view.getDesignConstants();
        assertEquals(3, constants.size());
        assertEquals("4", view.getEvaluatedValue(constants.get(0)));
        assertEquals("16", view.getEvaluatedValue(constants.get(1)));
        assertEquals(DesignClass.ConstantType.STRING.toString(), view.getType(constants.get(2)));
    }

    @Test
    void refusesConstantsThatCannotBeEvaluated(@TempDir Path dir) throws Exception {
        Path design = dir.resolve("X.design");
        Files.writeString(design, "<equipment-model><custom-types><constant name='A' type='int32_t' value='B + 1'/><constant name='B' type='int32_t' value='A'/>"
                + "<constant name='C' type='int32_t' value='UNKNOWN'/><constant name='D' type='int32_t' value='(1 + 2'/><constant name='E' type='double' value='-(1.5 * 3) / 2'/>"
                + "</custom-types></equipment-model>");
        ConstantsView view = new ConstantsView((DesignClass) new FesaDocument(design.toFile()).read(), dir.toFile());
        List<Element> constants = view.getDesignConstants();
        assertThrows(FesaException.class, () -> view.getEvaluatedValue(constants.get(0)));
        assertThrows(FesaException.class, () -> view.getEvaluatedValue(constants.get(2)));
        assertThrows(FesaException.class, () -> view.getEvaluatedValue(constants.get(3)));
        assertEquals("-2.25", view.getEvaluatedValue(constants.get(4)));
    }
}
