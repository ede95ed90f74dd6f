package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A FESA design, deploy-unit or instance, wrapping its XML document.
 */
public abstract class FesaEntity {

    private final Document document;

    protected FesaEntity(Document document) {
        this.document = document;
    }

    public Document getXmlDocument() {
        return document;
    }

    /**
     * @param xpath evaluated from the document
     * @return the matching nodes, empty if none or if the expression is invalid
     */
    public List<Node> getNodes(String xpath) {
        List<Node> nodes = new ArrayList<Node>();
        try {
            // The expression is relative, so it is evaluated from the document node:
            // "deploy-unit/..." matches only when deploy-unit is the root element.
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) {
                nodes.add(list.item(i));
            }
        } catch (Exception e) {
            // an invalid expression matches nothing
        }
        return nodes;
    }

    public Element getSingleElement(String xpath) {
        // Skips non-element matches such as attributes or text. Returns null when there is none.
        for (Node node : getNodes(xpath)) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * @return the trimmed text of the first node matching the expression, or null
     */
    protected String getText(String xpath) {
        List<Node> nodes = getNodes(xpath);
        // Only the first match is used; any further matches are ignored.
        return nodes.isEmpty() ? null : nodes.get(0).getTextContent().trim();
    }

    /**
     * @param prefix the path to the version elements up to their name, e.g. <code>equipment-model/information/class-</code>
     * @return the version read from <code>prefix</code> + <code>major-version</code>, <code>minor-version</code> and <code>tiny-version</code>
     */
    protected Version getVersion(String prefix) throws FesaException {
        String major = getText(prefix + "major-version");
        // A DEV version has no minor or tiny part, so only the major text is used.
        if ("DEV".equals(major)) {
            return new Version(major);
        }
        // For example, 2, 1 and 0 give "2.1.0". A missing element contributes the text "null".
        return new Version(major + "." + getText(prefix + "minor-version") + "." + getText(prefix + "tiny-version"));
    }

    protected String getRootName() {
        return document.getDocumentElement().getNodeName();
    }

    public abstract String getName();

    public abstract Version getVersion() throws FesaException;

    public Version getFesaVersion() throws FesaException {
        // Built from the root name, so it works for all three kinds, e.g.
        // equipment-model/information/fesa-version.
        return new Version(getText(getRootName() + "/information/fesa-version"));
    }
}
