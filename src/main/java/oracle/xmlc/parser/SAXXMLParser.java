/*
 * Runs one parse of a character stream through the platform's SAX parser, sending every kind of
 * event to a single handler. A failure while the parser is built or configured, and one while it
 * parses, both come back as a SEVERE ResourceException that wraps the original exception. Each of
 * these two stages uses its own error code.
 */
package oracle.xmlc.parser;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML with the JDK's SAX parser. The handler gets the content, DTD,
 * entity, error, lexical and declaration events.
 */
class SAXXMLParser {
    static void parse(Reader reader, String systemId,
                      DefaultHandler handler, boolean validate) throws ResourceException {
        XMLReader xmlReader;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            // Validation is the caller's choice; with it on, validity errors are reported to the
            // handler that is set as the error handler below.
            factory.setValidating(validate);
            xmlReader = factory.newSAXParser().getXMLReader();
            // Lexical and declaration events can only be routed through these properties, so the
            // handler is expected to take those events as well.
            xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            xmlReader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
        } catch (ParserConfigurationException pce) {
            throw new ResourceException(SAXXMLParser.class, 3115, pce, ResourceException.SEVERE);
        } catch (SAXException se) {
            throw new ResourceException(SAXXMLParser.class, 3115, se, ResourceException.SEVERE);
        }

        // These setters declare no checked exception, so they stand outside the try that wraps the
        // factory calls.
        xmlReader.setContentHandler(handler);
        xmlReader.setDTDHandler(handler);
        xmlReader.setEntityResolver(handler);
        xmlReader.setErrorHandler(handler);

        // A character stream is read as it is and is not decoded from bytes; the system id is used
        // for relative references and to name the document in errors.
        InputSource inputSource = new InputSource(reader);
        inputSource.setSystemId(systemId);

        try {
            xmlReader.parse(inputSource);
        } catch (IOException ioe) {
            throw new ResourceException(SAXXMLParser.class, 3116, ioe, ResourceException.SEVERE);
        } catch (SAXException se) {
            throw new ResourceException(SAXXMLParser.class, 3117, se, ResourceException.SEVERE);
        }
    }
}
