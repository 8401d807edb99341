/*
 * Turns XML text into a tree of XMLResourceElement nodes and writes such a tree back out as
 * indented text. parse reads the prolog, pushes it back, and feeds the whole text to a SAX parser
 * whose inner handler grows the tree through the outer _currentXMLElement field. The handler
 * pushes each open element, doctype or CDATA section on a stack and pops it at its end, and it
 * uses the prolog kept in _prolog to seed the root and to look up enumerated attribute types. Text
 * is gathered into character blocks that are escaped outside CDATA and split into trimmed lines.
 * save wraps the tree in a stream that walks it depth first with its own stack, yielding one
 * start-tag line per node and each finished parent's end tag after its last child, indented by a
 * gutter plus one indent per level.
 */
package oracle.xmlc.parser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xmlc.engine.ComparableElement;
import oracle.xmlc.model.XMLCDATA;
import oracle.xmlc.model.XMLCharacterBlock;
import oracle.xmlc.model.XMLCharacterBlockLine;
import oracle.xmlc.model.XMLComment;
import oracle.xmlc.model.XMLDeclaration;
import oracle.xmlc.model.XMLDoctype;
import oracle.xmlc.model.XMLElement;
import oracle.xmlc.model.XMLProcessingInstruction;
import oracle.xmlc.model.XMLResourceElement;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class XMLResourceParser {
    /**
     * Node that receives new children while parsing; the inner handler replaces it on each start
     * and end, and it holds the root once parsing ends. parse clears it after copying it out, so
     * each call starts fresh.
     */
    private XMLResourceElement _currentXMLElement;

    /**
     * Text before the root element as read by SourceParser; parse sets it before SAX runs, because
     * the handler builds the root from it and searches it for <!ATTLIST declarations.
     */
    private String _prolog;

    public ComparableElement[] parse(String systemId,
                                     Reader contents) throws SourceParserException {
        // The pushback buffer must hold the whole prolog, since the prolog is unread in one piece;
        // a longer prolog makes unread throw an IOException, which is reported as a
        // SourceParserException.
        PushbackReader prologReader = new PushbackReader(contents, 1000000);

        try {
            _prolog = SourceParser._readProlog(prologReader);
            // Unreading the prolog hands the SAX parser the full text again, declarations
            // included.
            prologReader.unread(_prolog.toCharArray());
            // -1 here is only possible when both the prolog and the rest of the input are empty;
            // then no parse runs and the result is a one-element array holding null.
            int character = prologReader.read();

            if (character != -1) {
                prologReader.unread(character);
                SAXXMLParser.parse(prologReader, systemId,
                                   new XMLResourceParserContentHandler(), false);
            } else {
                _currentXMLElement = null;
            }

            // On success the result has exactly one slot; save accepts null in it and then yields
            // an empty stream.
            ComparableElement[] temp = { _currentXMLElement };
            _currentXMLElement = null;
            return temp;
        } catch (IOException ioe) {
            throw new SourceParserException(ioe);
        } catch (ResourceException re) {
            SourceParserException xmlpe = null;

            // The codes checked here get fixed messages; any other code keeps the exception's own
            // message, and both paths keep the cause.
            if (re.getErrorCode() == 3115)
                xmlpe = new SourceParserException("Failed to create XML parser", re.getCause());
            if (re.getErrorCode() == 3117)
                xmlpe = new SourceParserException("Failed to parse XML file", re.getCause());
            if (re.getErrorCode() == 3116)
                xmlpe = new SourceParserException("Failed to read file", re.getCause());

            if (xmlpe == null)
                xmlpe = new SourceParserException(re.getMessage(), re.getCause());

            // Only severity SEVERE is carried over; every other severity becomes NORMAL.
            xmlpe.setSeverity(re.getSeverity() == ResourceException.SEVERE ?
                              SourceParserException.SEVERE : SourceParserException.NORMAL);
            throw xmlpe;
        } finally {
            if (prologReader != null) {
                try { prologReader.close(); }
                catch (IOException ioe) { }
            }
        }
    }

    public Reader save(ComparableElement[] contents, int gutter,
                       int indent) {
        // Only an array whose first slot is null or an XMLResourceElement is written; an empty
        // array or any other element type gives a reader with no characters, and slots after the
        // first are ignored.
        if ((contents.length > 0) && ((contents[0] == null) || (contents[0] instanceof XMLResourceElement)))
            return new XMLResourceElementReader((XMLResourceElement)contents[0],
                                                gutter, indent);
        else
            return new InputStreamReader(new ByteArrayInputStream(new byte[0]));
    }

    private static class XMLResourceElementReader extends ComparableElementReader {
        private XMLResourceElementReader(XMLResourceElement element,
                                         int gutter, int indent) {
            super(new XMLResourceElementInputStream(element, gutter, indent));
        }
    }

    /**
     * Produces the tree's text lazily, one character per read, walking depth first with an
     * explicit stack instead of recursion.
     */
    private static class XMLResourceElementInputStream extends InputStream {
        private XMLResourceElement _currentXMLElement;
        /**
         * Parents of _currentXMLElement, innermost on top; it stays null until the first read so
         * that state can be told apart from a finished walk, where the stack is empty.
         */
        private Stack _parentXMLElements;
        /**
         * Line being emitted, or null when the next one must be fetched; _currentByte counts
         * through it and then through the line separator.
         */
        private String _currentLine;
        private int _currentByte;

        private final String _indent;
        /**
         * Current prefix: the gutter plus one _indent for each stacked parent that indents its
         * children. With gutter 2, indent 4 and two such parents it is 10 spaces.
         */
        private String _indentation;

        private XMLResourceElementInputStream(XMLResourceElement element,
                                              int gutter, int indent) {
            _currentXMLElement = element;

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < gutter; i++)
                sb.append(' ');

            _indentation = sb.toString();
            sb.setLength(0);

            for (int i = 0; i < indent; i++)
                sb.append(' ');

            _indent = sb.toString();
            resetCurrentLine();
        }

        public int read() {
            if (_currentLine == null) {
                // On the first read the stack is created; later, a null line with an empty stack
                // means the last line was already emitted.
                if (_parentXMLElements == null)
                    _parentXMLElements = new Stack();
                else if (_parentXMLElements.empty())
                    return -1;

                // Nodes whose start tag is null give no line, so fetching repeats while parents
                // remain; once the stack is empty the walk is over and a null line ends the
                // stream.
                while (true) {
                    if (_currentLine != null)
                        break;

                    _currentLine = getCurrentLine();

                    if (_parentXMLElements.empty())
                        break;
                }
            }

            if (_currentLine == null)
                return -1;

            if (_currentByte < _currentLine.length())
                return _currentLine.charAt(_currentByte++);

            // After the last character of a line the platform line separator follows, one character
            // a read, and the state resets on its last character.
            String lineSeparator = System.getProperty("line.separator");
            // With separator "\r\n" and line "ab", the third and fourth reads see _currentByte 2
            // and 3: the first returns '\r', the second fails 4 < 4, resets and returns '\n'. With
            // "\n" the test 3 < 3 fails at once.
            if (_currentByte + 1 < _currentLine.length() + lineSeparator.length())
                return lineSeparator.charAt(_currentByte++ - _currentLine.length());
            resetCurrentLine();
            return lineSeparator.charAt(lineSeparator.length() - 1);
        }

        private void resetCurrentLine() {
            _currentLine = null;
            _currentByte = 0;
        }

        private String getCurrentLine() {
            String currentLine = null;

            // A null root, as save passes for a null slot, gives no line, so the first read
            // returns -1.
            if (_currentXMLElement != null) {
                // The start tag uses the node's own indentation, taken before push deepens it for
                // the children.
                currentLine = _currentXMLElement.getSavingStartTag();

                if (currentLine != null)
                    currentLine = _indentation + currentLine;

                // A node with children emits only its start tag now; the first child's line comes
                // from the next call.
                if (_currentXMLElement.getChildElementCount() > 0) {
                    push(_currentXMLElement);
                    _currentXMLElement = getChildElement(_currentXMLElement, 0);
                } else {
                    // A leaf climbs: each pop returns to a parent and looks for the sibling after
                    // the child just left. If there is one, the parent is stacked again and the
                    // sibling comes next. If not, the parent is finished and its end tag is
                    // appended after the pop has narrowed the indentation, so it lines up with its
                    // start tag. A last leaf c under b under a thus yields one line: c's start
                    // tag, b's end tag, a's end tag, joined by line separators.
                    while (!_parentXMLElements.empty()) {
                        XMLResourceElement temp = _currentXMLElement;
                        _currentXMLElement = pop();

                        // An index one past the last child makes getChildElement return null,
                        // which means the parent has no further sibling to visit.
                        XMLResourceElement nextChild = getChildElement(_currentXMLElement, getChildElementIndex(_currentXMLElement, temp) + 1);

                        if (nextChild != null) {
                            push(_currentXMLElement);
                            _currentXMLElement = nextChild;
                            break;
                        }

                        if (_currentXMLElement.getSavingEndTag() != null)
                            currentLine = (currentLine == null ? "" : currentLine + System.getProperty("line.separator")) + _indentation + _currentXMLElement.getSavingEndTag();
                    }
                }
            }

            return currentLine;
        }

        private XMLResourceElement getChildElement(XMLResourceElement element,
                                                   int index) {
            // Out-of-range indexes become null, the "no such child" signal getCurrentLine relies
            // on.
            if ((index >= 0) && (index < element.getChildElementCount()))
                return (XMLResourceElement)element.getChildElementList().get(index);
            else
                return null;
        }

        private int getChildElementIndex(XMLResourceElement element,
                                         XMLResourceElement childElement) {
            return element.getChildElementList() == null ? -1 : element.getChildElementList().indexOf(childElement);
        }

        private void push(XMLResourceElement e) {
            _parentXMLElements.push(e);
            _indentation += e.isChildElementIndented() ? _indent : "";
        }

        private XMLResourceElement pop() {
            XMLResourceElement e = (XMLResourceElement)_parentXMLElements.pop();
            // push and pop change the prefix only for parents that indent their children, and by
            // the same length, so the prefix tracks the stack; as it is all spaces, cutting from
            // the front equals cutting from the end.
            _indentation = _indentation.substring(e.isChildElementIndented() ? _indent.length() : 0);
            return e;
        }

        /**
         * After close, a read builds an empty stack, gets no line from the null element and
         * returns -1.
         */
        public void close() {
            _currentXMLElement = null;

            while ((_parentXMLElements != null) &&
                   (!_parentXMLElements.empty()))
                _parentXMLElements.pop();

            _parentXMLElements = null;
            _currentLine = null;
            _indentation = null;
        }
    }

    /**
     * Non-static so it can replace the outer _currentXMLElement and read _prolog directly.
     */
    private class XMLResourceParserContentHandler extends DefaultHandler
                                                  implements DeclHandler, LexicalHandler {
        /**
         * Containers opened and not yet closed (elements, the doctype and CDATA sections); each
         * start pushes the current node and each end pops it back.
         */
        private Stack _parentXMLElements;

        /**
         * Pending text: the block is already attached as a child, while _characters collects the
         * raw text until another event arrives.
         */
        private XMLCharacterBlock _characterBlock;
        private String _characters;

        public void startDocument() {
            _parentXMLElements = new Stack();
            // startDocument has to come before other callbacks, because it creates the stack and
            // the root they all use.
            _currentXMLElement = SourceParser._createDocumentRoot(_prolog);
        }

        public void startElement(String namespaceURI, String localName,
                                 String qualifiedName, Attributes attributes) {
            String name = qualifiedName;

            if ((name == null) || (name.length() == 0))
                name = localName;

            // Text seen so far belongs before this element, so it is closed into its block first.
            closeCharacterBlock();

            XMLResourceElement newXMLElement = new XMLElement(name);
            _currentXMLElement.addChildElement(newXMLElement);

            _parentXMLElements.push(_currentXMLElement);
            _currentXMLElement = newXMLElement;

            for (int i = 0; i < attributes.getLength(); i++) {
                name = attributes.getQName(i);

                if ((name == null) || (name.length() == 0))
                    name = attributes.getLocalName(i);

                // Attribute values arrive with entities resolved, so markup characters are escaped
                // again for saving.
                newXMLElement.addAttribute(name, substituteMarkupCharacters(attributes.getValue(i)));
            }
        }

        public void characters(char[] characters, int start, int length) {
            String str = new String(characters, start, length);

            // A whitespace-only chunk is dropped only while no block is open: "\n  " between tags
            // is ignored, "Hello" opens a block, and a following " world" is kept with its space.
            if (_characterBlock == null) {
                boolean onlyWhitespace = true;

                for (int i = 0; i < str.length(); i++) {
                    if (!Character.isWhitespace(str.charAt(i))) {
                        onlyWhitespace = false;
                        break;
                    }
                }

                if (onlyWhitespace)
                    return;
            }

            openCharacterBlock();
            _characters += str;
        }

        public void endElement(String namespaceURI, String localName,
                               String qualifiedName) {
            closeCharacterBlock();

            // The guard keeps the root as current when the stack is already empty.
            if (!_parentXMLElements.isEmpty())
                _currentXMLElement = (XMLResourceElement)_parentXMLElements.pop();
        }

        public void processingInstruction(String target, String data) {
            closeCharacterBlock();

            _currentXMLElement.addChildElement(new XMLProcessingInstruction(target, data));
        }

        public void notationDecl(String name, String publicIdentifier,
                                 String systemIdentifier) {
            StringBuilder sb = new StringBuilder();

            // For name "n", public "p" and system "s" the value is "n PUBLIC \"p\" \"s\""; with
            // only a system id "n SYSTEM \"s\""; with neither just "n".
            if (publicIdentifier != null)
                sb.append(" PUBLIC \"").append(publicIdentifier).append('\"').append(systemIdentifier == null ? "" : " \"" + systemIdentifier + '\"');
            else if (systemIdentifier != null)
                sb.append(" SYSTEM \"").append(systemIdentifier).append('\"');

            closeCharacterBlock();
            _currentXMLElement.addChildElement(new XMLDeclaration("NOTATION", name + sb.toString()));
        }

        /**
         * Name of the last entity each callback declared; the other callback skips a declaration
         * with that same name, so an entity reported through both appears once.
         */
        private String lastExternalEntityDecl;
        private String lastUnparsedEntityDecl;

        public void unparsedEntityDecl(String name, String publicIdentifier,
                                       String systemIdentifier,
                                       String notationName) {
            if ((lastExternalEntityDecl == null) || (!lastExternalEntityDecl.equals(name))) {
                StringBuilder sb = new StringBuilder();

                if (publicIdentifier != null)
                    sb.append(" PUBLIC \"").append(publicIdentifier).append("\" \"").append(systemIdentifier).append('\"');
                else if (systemIdentifier != null)
                    sb.append(" SYSTEM \"").append(systemIdentifier).append('\"');

                sb.append(" NDATA ").append(notationName);
                closeCharacterBlock();
                _currentXMLElement.addChildElement(new XMLDeclaration("ENTITY", name + sb.toString()));
            }

            lastUnparsedEntityDecl = name;
        }

        public InputSource resolveEntity(String publicIdentifier,
                                         String systemIdentifier) {
            // When this handler serves as the entity resolver, every external entity or DTD
            // resolves to empty text, so the parse reads only the given reader and declarations in
            // external files never reach the tree.
            return new InputSource(new StringReader(""));
        }

        public void error(SAXParseException e) throws SAXParseException {
            // Rethrowing makes recoverable errors end the parse, where DefaultHandler would ignore
            // them.
            throw e;
        }

        public void elementDecl(String name, String model) {
            closeCharacterBlock();
            _currentXMLElement.addChildElement(new XMLDeclaration("ELEMENT", name + ' ' + model));
        }

        public void attributeDecl(String elementName, String attributeName,
                                  String type, String defaultValue,
                                  String value) {
            // For "img", "align", type "CDATA", default "#FIXED" and value "x" the result is "img
            // align CDATA #FIXED \"x\""; an empty type is looked up in the prolog instead.
            String attributeDeclValue = elementName + ' ' + attributeName;

            if ((type != null) && (type.length() != 0))
                attributeDeclValue += ' ' + type;
            else
                attributeDeclValue += ' ' + getEnumeratedATTLISTType(elementName, attributeName);

            if ((defaultValue != null) && (defaultValue.length() > 0))
                attributeDeclValue += ' ' + defaultValue;

            if ((value != null) && (value.length() > 0))
                attributeDeclValue += " \"" + value + '\"';

            closeCharacterBlock();
            _currentXMLElement.addChildElement(new XMLDeclaration("ATTLIST", attributeDeclValue));
        }

        /**
         * Scans each <!ATTLIST ...> in the prolog whose text contains '(', whose first token is the
         * element name and which lists the attribute name before a '(', optionally after NOTATION.
         * The list between that '(' and the next ')' is rewritten. For example, "<!ATTLIST img
         * align (left|right ) #IMPLIED>" gives "(left | right)". With no match the result is "",
         * which leaves an extra space in the declaration.
         */
        private String getEnumeratedATTLISTType(String elementName,
                                                String attributeName) {
            String ATTLISTString = "<!ATTLIST";

            for (int ATTLISTIndex = _prolog.indexOf(ATTLISTString); ATTLISTIndex != -1;
                 ATTLISTIndex = _prolog.indexOf(ATTLISTString, ATTLISTIndex + ATTLISTString.length())) {
                String ATTLISTTagContents = _prolog.substring(ATTLISTIndex + ATTLISTString.length(), _prolog.indexOf('>', ATTLISTIndex));

                if (ATTLISTTagContents.indexOf('(') != -1) {
                    StringTokenizer st = new StringTokenizer(ATTLISTTagContents);
                    Matcher attribute = Pattern.compile("\\s" + Pattern.quote(attributeName) + "\\s+(NOTATION\\s+)?\\(").matcher(ATTLISTTagContents);

                    if (st.hasMoreTokens() && st.nextToken().equals(elementName) && attribute.find()) {
                        // The substring starts one before the match end, so it keeps the '(' and
                        // stops before the ')'.
                        String enumeratedType = ATTLISTTagContents.substring(attribute.end() - 1,
                                                                             ATTLISTTagContents.indexOf(')', attribute.end()));
                        StringBuilder sb = null;
                        // Parentheses and '|' are delimiters, so the tokens are bare values that
                        // are rejoined with " | ".
                        st = new StringTokenizer(enumeratedType, " \t\n\r\f()|");

                        while (st.hasMoreTokens()) {
                            if (sb == null)
                                sb = new StringBuilder(st.nextToken());
                            else
                                sb.append(" | ").append(st.nextToken());
                        }

                        return '(' + sb.toString() + ')';
                    }
                }
            }

            return "";
        }

        public void internalEntityDecl(String name, String value) {
            closeCharacterBlock();

            // SAX reports a parameter entity with a leading '%', as in "%common"; inserting a
            // space gives "% common", the form written in a declaration.
            if (name != null &&
                name.startsWith("%") &&
                !Character.isSpaceChar(name.charAt(1)))
                name = new StringBuilder(name).insert(1, ' ').toString();

            _currentXMLElement.addChildElement(new XMLDeclaration("ENTITY", name + " \"" + value + '\"'));
        }

        public void externalEntityDecl(String name, String publicIdentifier,
                                       String systemIdentifier) {

            if ((lastUnparsedEntityDecl == null) || (!lastUnparsedEntityDecl.equals(name))) {
                StringBuilder sb = new StringBuilder();

                if (publicIdentifier != null)
                    sb.append(" PUBLIC \"").append(publicIdentifier).append("\" \"").append(systemIdentifier).append('\"');
                else if (systemIdentifier != null)
                    sb.append(" SYSTEM \"").append(systemIdentifier).append('\"');

                closeCharacterBlock();

                if (name != null &&
                    name.startsWith("%") &&
                    !Character.isSpaceChar(name.charAt(1)))
                    name = new StringBuilder(name).insert(1, ' ').toString();

                _currentXMLElement.addChildElement(new XMLDeclaration("ENTITY", name + sb.toString()));
            }

            // Recorded even when the declaration was skipped, so the pairing check sees the latest
            // name.
            lastExternalEntityDecl = name;
        }

        public void comment(char[] contents, int start, int length) {
            closeCharacterBlock();

            _currentXMLElement.addChildElement(new XMLComment(new String(contents, start, length)));
        }

        public void startDTD(String name, String publicIdentifier,
                             String systemIdentifier) {
            StringBuilder sb = new StringBuilder();

            if (publicIdentifier != null)
                sb.append(" PUBLIC \"").append(publicIdentifier).append("\" \"").append(systemIdentifier).append('\"');
            else if (systemIdentifier != null)
                sb.append(" SYSTEM \"").append(systemIdentifier).append('\"');

            closeCharacterBlock();

            // The doctype becomes the current container, so declarations reported before endDTD
            // become its children rather than its siblings.
            XMLDoctype dtd = new XMLDoctype(name + sb.toString());
            _currentXMLElement.addChildElement(dtd);

            _parentXMLElements.push(_currentXMLElement);
            _currentXMLElement = dtd;
        }

        public void endDTD() {
            closeCharacterBlock();

            if (!_parentXMLElements.isEmpty())
                _currentXMLElement = (XMLResourceElement)_parentXMLElements.pop();
        }

        public void startEntity(String name) {
            System.out.println("startEntity: " + name);
        }

        public void endEntity(String name) {
            System.out.println("endEntity: " + name);
        }

        public void startCDATA() {
            closeCharacterBlock();

            // The CDATA section becomes the current container, so its text goes into a block
            // beneath it and closeCharacterBlock leaves that text unescaped.
            XMLCDATA CDATA = new XMLCDATA();
            _currentXMLElement.addChildElement(CDATA);

            _parentXMLElements.push(_currentXMLElement);
            _currentXMLElement = CDATA;
        }

        public void endCDATA() {
            closeCharacterBlock();

            if (!_parentXMLElements.isEmpty())
                _currentXMLElement = (XMLResourceElement)_parentXMLElements.pop();
        }

        private void openCharacterBlock() {
            if (_characterBlock == null) {
                // The block is attached on open, so it keeps the place among its siblings where
                // the text began; its lines are filled in on close.
                _characterBlock = new XMLCharacterBlock();
                _currentXMLElement.addChildElement(_characterBlock);
                _characters = "";
            }
        }

        private void closeCharacterBlock() {
            if (_characterBlock != null) {
                if (!(_currentXMLElement instanceof XMLCDATA))
                    _characters = substituteMarkupCharacters(_characters);

                addLinesToCharacterBlock(_characterBlock, _characters);
            }

            // Both fields reset even when no block was open, so the next text starts a new block.
            _characterBlock = null;
            _characters = null;
        }

        private void addLinesToCharacterBlock(XMLCharacterBlock characterBlock,
                                              String lines) {
            // The whole text is trimmed first; when nothing is left the block stays attached with
            // no lines.
            lines = lines.trim();

            if (lines.length() > 0) {
                BufferedReader br = null;

                try {
                    String line;

                    br = new BufferedReader(new StringReader(lines));

                    while ((line = br.readLine()) != null)
                        characterBlock.addChildElement(new XMLCharacterBlockLine(line.trim()));

                    return;
                } catch (IOException e) {
                    // Fall back to a single line holding the whole text.
                    characterBlock.addChildElement(new XMLCharacterBlockLine(lines));
                } finally {
                    if (br != null)
                        try {
                            br.close();
                        } catch (IOException ioe) { }
                }
            }
        }

        /**
         * Applied to attribute values and to text outside CDATA before they are stored.
         */
        private String substituteMarkupCharacters(String str) {
            StringBuilder sb = new StringBuilder(str);

            int index = -1;

            // '&' is escaped first so that the '&' in the "&lt;" and "&gt;" added later is not
            // escaped again. Each search resumes after the replaced position. For example, "a<b&c"
            // becomes "a&lt;b&amp;c".
            while ((index = sb.indexOf("&", index + 1)) != -1)
                sb.replace(index, index + 1, "&amp;");

            index = -1;

            while ((index = sb.indexOf("<", index + 1)) != -1)
                sb.replace(index, index + 1, "&lt;");

            index = -1;

            while ((index = sb.indexOf(">", index + 1)) != -1)
                sb.replace(index, index + 1, "&gt;");

            return sb.toString();
        }
    }
}
