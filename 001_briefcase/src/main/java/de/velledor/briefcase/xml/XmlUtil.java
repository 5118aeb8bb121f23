package de.velledor.briefcase.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtil {

    /**
     * Parses an XML document with the JDK's DOM parser and returns the document node. Text that
     * is not well-formed XML gives an IOException.
     */
    public static Node parse(InputStream in) throws IOException {
        try {
            // The factory is created anew on every call.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (SAXException e) {
            // This message prefix is what a non-XML reply, such as a login page, shows in the log;
            // BriefcaseErrorsTest matches its text.
            throw new IOException("server sent no valid XML: " + e.getMessage(), e);
        }
    }
}
