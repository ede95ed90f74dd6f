/*
 * Tests the model layer on small documents written into temporary folders: reading a design's
 * subset names, refusing a file with the wrong root or one that doesn't exist, ordering versions
 * with DEV above a numbered one, and evaluating constants, where a cycle, an unknown name and an
 * unbalanced bracket each fail.
 */
package cern.fesa.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.ConstantsView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ModelTest {

    @Test
    void readsSubsetsAndRefusesOtherFiles(@TempDir Path dir) throws Exception {
        Path design = dir.resolve("X.design");
        // Subsets are written B then A and read back as A, B, so getSubsetNames comes back sorted.
        Files.writeString(design, "<equipment-model><interface><subset-interfaces><subset name='B'/><subset name='A'/>"
                + "</subset-interfaces></interface></equipment-model>");
        assertEquals(List.of("A", "B"), List.copyOf(((DesignClass) new FesaDocument(design.toFile()).read()).getSubsetNames()));
        // The same .design name with a different root element must be refused, as must a path with
        // no file behind it.
        Files.writeString(design, "<other/>");
        assertThrows(FesaException.class, () -> new FesaDocument(design.toFile()).read());
        assertThrows(FesaException.class, () -> new FesaDocument(dir.resolve("missing.design").toFile()).read());
    }

    @Test
    void ordersVersionsWithDevNewest() throws Exception {
        Version v120 = new Version(1, 2, 0);
        assertTrue(v120.greaterOrEqual(new Version(1, 2, 0)));
        assertTrue(v120.greaterOrEqual(new Version(1, 1, 9)));
        // Parts compare as numbers, not text: 1.2.0 is below 1.10.0 although "2" sorts after "10"
        // as a string.
        assertFalse(v120.greaterOrEqual(new Version(1, 10, 0)));
        assertFalse(v120.greaterOrEqual(new Version(2, 0, 0)));
        // DEV ranks above 1.2.0, and 1.2.0 does not rank above DEV.
        Version dev = new Version("DEV");
        assertTrue(dev.greaterOrEqual(v120));
        assertFalse(v120.greaterOrEqual(dev));
    }

    @Test
    void refusesConstantsThatCannotBeEvaluated(@TempDir Path dir) throws Exception {
        Path design = dir.resolve("X.design");
        // A and B refer to each other, C names no constant, D lacks its closing bracket, and E is
        // well formed.
        Files.writeString(design, "<equipment-model><custom-types><constant name='A' type='int32_t' value='B + 1'/><constant name='B' type='int32_t' value='A'/>"
                + "<constant name='C' type='int32_t' value='UNKNOWN'/><constant name='D' type='int32_t' value='(1 + 2'/><constant name='E' type='double' value='-(1.5 * 3) / 2'/>"
                + "</custom-types></equipment-model>");
        ConstantsView view = new ConstantsView((DesignClass) new FesaDocument(design.toFile()).read(), dir.toFile());
        List<Element> constants = view.getDesignConstants();
        // Index 0 is A, so the cycle A to B to A fails; index 1, B, is not checked.
        assertThrows(FesaException.class, () -> view.getEvaluatedValue(constants.get(0)));
        assertThrows(FesaException.class, () -> view.getEvaluatedValue(constants.get(2)));
        assertThrows(FesaException.class, () -> view.getEvaluatedValue(constants.get(3)));
        // E evaluates -(1.5 * 3) / 2 = -4.5 / 2 = -2.25, a unary minus applied to a bracket
        // followed by a division.
        assertEquals("-2.25", view.getEvaluatedValue(constants.get(4)));
    }
}
