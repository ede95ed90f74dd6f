/*
 * Wraps the JAXP parser and transformer factories. Documents are parsed from strings here, and
 * parsers are handed out for files. Nodes are written to files or strings through one identity
 * transform with UTF-8 output. Each checked failure from the XML libraries becomes a FesaException
 * carrying the library's message.
 */
package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reading and writing of XML documents.
 */
public class XmlUtils {

    private XmlUtils() {
    }

    public static DocumentBuilder newBuilder() throws FesaException {
        try {
            // A new factory and builder are made on each call, with the factory's default
            // settings, so parsing is not namespace-aware.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
            throw new FesaException("Could not create an XML parser", e);
        }
    }

    public static Document buildDocument(String xml) throws FesaException {
        try {
            return newBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (FesaException e) {
            // A FesaException from newBuilder is rethrown unchanged so it is not wrapped a second
            // time.
            throw e;
        } catch (Exception e) {
            throw new FesaException("Could not parse XML: " + e.getMessage(), e);
        }
    }

    public static void writeDocument(File file, Document document) throws FesaException {
        // The StreamResult writes over any existing content of the file.
        transform(document, new StreamResult(file));
    }

    public static String nodeToString(Node node) throws FesaException {
        StringWriter writer = new StringWriter();
        // Works for any node, including a whole document, and returns the serialised text.
        transform(node, new StreamResult(writer));
        return writer.toString();
    }

    private static void transform(Node node, Result result) throws FesaException {
        try {
            // A TransformerFactory with no stylesheet gives an identity transform that copies the
            // node to the result. Only the encoding is set, and other output properties keep their
            // defaults.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(node), result);
        } catch (Exception e) {
            throw new FesaException("Could not write XML: " + e.getMessage(), e);
        }
    }
}
