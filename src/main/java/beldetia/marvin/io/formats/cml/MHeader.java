/*
 * Holds the header element read before the first record: its start and end positions, its end line
 * and its raw bytes. getPropertyContainer parses those bytes with a DOM parser, walks the mprop
 * children of the first MarvinGUI element under MHead, and converts each name, dataType and value
 * triple into a property. The parsed container is cached in the properties field that MRecord
 * provides, and each call returns a clone of it.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class MHeader extends MRecord implements MrvReservedWords {

    /**
     * Line where the header element ends; detectRecordPositions seeks to it together with the end
     * position.
     */
    private int endLine = 0;
    private ByteArrayOutputStream content = null; // contains parts of <MHead> element

    public MHeader(long startPosition, long endPosition, int startLine, int endLine, ByteArrayOutputStream content) {
        super(startPosition, endPosition, startLine, null, null, null);
        this.endLine = endLine;
        this.content = content;
    }

    public ByteArrayOutputStream getContent() {
        return content;
    }

    public int getEndLine() {
        return endLine;
    }

    /**
     * properties is set before parsing, so a parse failure leaves an empty or partial container
     * that later calls return without parsing again. Each call returns clone() of the cached
     * container.
     */
    public MPropertyContainer getPropertyContainer() {
        if (properties != null) {
            return (MPropertyContainer) properties.clone();
        }
        properties = new MPropertyContainer();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null;
        try {
            // the header comes from the input file, so do not resolve DTDs or external entities
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbFactory.setExpandEntityReferences(false);
            dBuilder = dbFactory.newDocumentBuilder();
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(content.toByteArray());
            final Document doc = dBuilder.parse(inputStream);
            Element mhead = doc.getDocumentElement();

            parseMHead(mhead, properties);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (MPropertyContainer) properties.clone();
    }

    /**
     * Only the first MarvinGUI element below MHead is read; a root other than MHead is reported on
     * the error stream and yields no properties.
     */
    private void parseMHead(final Element e, final MPropertyContainer properties) throws SAXException {
        if (!e.getTagName().equalsIgnoreCase("MHead")) {
            System.err.println("Missing \"MHead\" tag.");
            return;
        }
        NodeList items = e.getElementsByTagName("MarvinGUI");
        if (items.getLength() == 0) {
            return; // no marvin GUI props
        }
        parseChildren(items.item(0), properties);
    }

    /**
     * Only direct element children named mprop, in any case, are converted; text nodes and other
     * elements are ignored.
     */
    private void parseChildren(final Node parent, final MPropertyContainer properties) throws SAXException {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); ++i) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equalsIgnoreCase("mprop")) {
                parseMprop(child, properties);
            }
        }
    }

    /**
     * A missing name or value attribute aborts with a SAXException, which getPropertyContainer
     * prints, keeping the properties set before it.
     */
    private void parseMprop(final Node mprop, final MPropertyContainer properties) throws SAXException {
        NamedNodeMap attributes = mprop.getAttributes();
        final Node nameItem = attributes.getNamedItem("name");
        if (nameItem == null) {
            throw new SAXException("Missing \"name\" attribute in \"mprop\" tag.");
        }
        final String propName = nameItem.getNodeValue();
        final Node dataTypeItem = attributes.getNamedItem("dataType");
        String dataType = null;
        if (dataTypeItem != null) {
            dataType = dataTypeItem.getNodeValue();
        }
        final Node valueItem = attributes.getNamedItem("value");
        String value = null;
        if (valueItem == null) {
            throw new SAXException("Missing \"value\" attribute in \"mprop\" tag.");
        }
        value = valueItem.getNodeValue();
        if (value == null) {
            value = "";
        }
        properties.set(propName, parseValue(dataType, value));
    }

    /**
     * Works like CMLRecordReader.stringToScalar without the ENTITY form: no data type gives a
     * string property, a leading "xsd:" is dropped, and conversion errors become SAXException.
     */
    private MProp parseValue(String dataType, String valueStr) throws SAXException {
        if (dataType == null) {
            return new MStringProp(valueStr);
        }
        if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
        }
        try {
            return MPropFactory.createScalarXSD(dataType, valueStr);
        } catch (MolFormatException e) {
            throw new SAXException("Cannot convert \"" + valueStr + "\" to " + dataType + " type.");
        }
    }

}
