package unnamed;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One XML element with its attributes and child elements, read from a string.
 */
public class Node {

    private Element element;

    public Node() {
    }

    private Node(Element element) {
        this.element = element;
    }

    public void parse(String xml) {
        try {
            element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception ex) {
            throw new XmlParseException(null, ex.getMessage());
        }
    }

    /**
     * Returns null when the element has no such attribute.
     */
    public String getAttribute(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public String getName() {
        return element.getTagName();
    }

    public Enumeration getChildren() {
        Vector children = new Vector();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                children.addElement(new Node((Element) nodes.item(i)));
            }
        }
        return children.elements();
    }
}
