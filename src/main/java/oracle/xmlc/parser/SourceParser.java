package oracle.xmlc.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.transform.Source;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.javatools.buffer.TextBuffer;
import oracle.xmlc.engine.ContributorSequence;
import oracle.xmlc.model.XMLDocumentRoot;
import oracle.xmlc.model.XMLResourceElement;

/**
 * Represents a parser for input sources(s).  This class can also take
 * an internal model and return a string representation of that model.
 */
public abstract class SourceParser
{
  ////////////////////////////////////////////////////////////////////////////
  // FIXME: Decide what to do with this method and its companion in
  // IdOutputHandler. Also decide if methods should be abstract or have empty
  // implementations.
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Sets the separator to use for multiple element text values
   */
  public void setTextDelimiter(String delimiter) {}

  /**
   * Sets the grammar provider to use for grammar-based transformations.
   * 
   * @param grammarProvider the grammar provider to use for grammar based
   *                        transformations.
   *                        Null value means don't perform grammar based
   *                        transformatons.
   */
  public void setGrammarProvider(GrammarProvider grammarProvider) {}

  /**
   * Parse the source; build and return the root element of
   * the internal document model
   * @param source the source containing the information
   * to be converted into an internal document model
   *
   * @return A new XMLResourceElement representing the source model
   * @throws SourceParserException
   * @see javax.xml.transform.Source
   */
  public abstract XMLResourceElement parseSource(Source source)
    throws SourceParserException;

  /**
   * Get the value of the specified element.
   *
   * @param element the element whose value should be retrieved.
   * @param contributor the contributor for which the caller wants the value.
   * @param includeExistingNodeContent whether or not any non-mapped data
   *                                   within the node should also be included
   *                                   in the result
   *
   * @return The value string for the specified node.
   */
  public abstract String getElementValue(XMLResourceElement element,
                                         ContributorSequence contributor,
                                         boolean includeExistingNodeContent)
    throws SourceParserException;

   /**
    * Returns true if this parser supports the getElementOffsets() method.
    */
  public boolean isOffsetCapable() { return false; }

  /**
   * Returns the start offset and the end offset of the given element.
   *
   * @param element the element whose offset should be retrieved.
   * @return An integer array containing values for start offset at
   * location 0 and end offset at location 1. Null is returned if the
   * offsets are not known.
   */

  public int[] getElementOffsets(XMLResourceElement element) { return null; }

  /**
   * Get the document string for the specified document.
   *
   * @param docRoot the document whose information should be retrieved.
   *
   * @return The document the specified internal document model represents.
   */
  public abstract String convertInternalModelToString(XMLDocumentRoot docRoot)
    throws SourceParserException;

  /**
   * Cleanup any state that this source parser contains.
   */
  public void cleanup(){}

  /*---------------------------------------------------
  // Utility APIs
  //---------------------------------------------------*/
  //FIXME: The following methods should be somewhere else
  protected final String readProlog(Reader reader) throws IOException
  {
    // Final wrapper, so subclasses always get the shared static prolog reader.
    return _readProlog(reader);
  }

  protected final XMLDocumentRoot createDocumentRoot(String prolog)
  {
    return _createDocumentRoot(prolog);
  }

  /**
   * Sniffs the encoding from at most the first 512 characters, decoded with the platform default
   * charset. The characters read are consumed from inStream, so parsing afterwards needs a fresh
   * or reset stream. Returns null when no complete encoding value is found.
   */
  protected final String getXMLEncoding(InputStream inStream)
    throws IOException
  {
    // Values 3 and 4 are not used.
    final int PROLOG_LENGTH   = 512;
    final int PRE_LESS        = 0;
    final int IN_LESS         = 1;
    final int IN_PI           = 2;
    final int IN_XML          = 5;
    final int ENCODING_START  = 6;
    final int ENCODING_EQ     = 7;
    final int IN_ENCODING     = 8;

    char[] cbuf = new char[PROLOG_LENGTH];

    InputStreamReader reader = new InputStreamReader(inStream);
    // A single read whose count is ignored. Slots it does not fill stay '\0', which matches no
    // state transition.
    reader.read(cbuf, 0, PROLOG_LENGTH);

    int state = PRE_LESS;
    StringBuilder dest = new StringBuilder();
    for( int i=0; i < cbuf.length; ++i ) {
      char c = cbuf[i];
      switch(state){
        case PRE_LESS:
          if(c == '<'){
            state = IN_LESS;
          }
          break;
       case IN_LESS:
          // Any character other than '?' leaves the state at IN_LESS, so the next '?' anywhere
          // moves on to IN_PI.
          if(c=='?'){
            state = IN_PI;
          }
          break;

        case IN_PI:
          // The length check guards the two look-ahead reads. Adding 2 plus the loop increment
          // steps past "xml".
          if( c == 'x' &&
              (cbuf.length > (i+2)) &&
              cbuf[i+1] == 'm' &&
              cbuf[i+2] == 'l'
            )
            {
            i += 2;
            state = IN_XML;
          }
          break;

        case IN_XML:
          // Eight characters are needed from i, hence i+7 < length. Adding 7 plus the loop
          // increment lands just past "encoding".
          if( c=='e' &&
              (cbuf.length > (i+7)) &&
              ("encoding".equals(new String(cbuf,i,8)))
            )
            {
            i += 7;
            state = ENCODING_START;
          }
          break;

        case ENCODING_START:
          if( c == '='){
            state = ENCODING_EQ;
          }
          break;

        // Whitespace after '=' is skipped. An opening quote is consumed without being stored. An
        // unquoted first character falls through and is appended.
        case ENCODING_EQ:
          if(!Character.isWhitespace(c)){
            state = IN_ENCODING;
            if(c == '\'' || c == '"'){
              break;
            }
          }
          else{
            break;
          }

        /* fall through to IN_ENCODING */

        case IN_ENCODING:
          // The value ends at whitespace or either quote, so encoding="UTF-8" yields "UTF-8". A
          // value still open at the buffer end gives null.
          if(Character.isWhitespace(c) || c == '\'' || c == '"'){
            return dest.toString();
          }
          else{
            dest.append(c);
          }
          break;
      }
    }
    return null;
  }

  /**
   * Reads through the first letter after a '<'. "<?xml version='1.0'?>\n<doc>" returns "<?xml
   * version='1.0'?>\n<d" and leaves "oc>" in the reader. Empty input returns "". Input with no '<'
   * followed by a letter is read to the end.
   */
  static final String _readProlog(Reader reader) throws IOException
  { 
    // Read prolog.  Need to read one extra character after the prolog so the root element
    // can be loaded properly by the parser
    StringBuilder prologStr = new StringBuilder();
    int c = -1;
    while ((c = reader.read()) != -1)
    {
      // Determine if char is start of root element
      char lastChar = prologStr.length() == 0 ? ' ' : prologStr.charAt(prologStr.length() - 1);

      // Add character to prolog
      prologStr.append((char)c);

      // Break if we reached the start of the root element
      if (lastChar == '<' && Character.isLetter((char)c))
        break;
    }
    // Only surrounding whitespace is removed; the trailing root letter is kept.
    return prologStr.toString().trim();
  }

  /**
   * The "<?xml" test ignores case and leading whitespace. The declaration text spans from offset 5
   * up to the first '>'. For "<?xml version='1.0'?><d" it is " version='1.0'?", trailing '?'
   * included. Without a '>', a null declaration is passed. A null or declaration-less prolog gets
   * a root with no declaration.
   */
  static final XMLDocumentRoot _createDocumentRoot(String prologStr)
  {
    // If there is an XML declaration
    if (prologStr != null && prologStr.trim().toLowerCase().startsWith("<?xml"))
    {
      // Find the end of the declaration
      int xmlEnd = prologStr.indexOf('>');

      // Get XML declaration string
      String xmlDecl = xmlEnd >= 0 ? prologStr.substring("<?xml".length(), xmlEnd) : null;

      // Create the document
      return new XMLDocumentRoot(xmlDecl);
    }
    // No XML declaration, create document without it
    return new XMLDocumentRoot();
  }

  /**
   * Reformats the original source associated with the internal model. Most
   * parsers don't support this functionality; the default implementation
   * does nothing.
   *
   * @param buffer the buffer holding the original source of the internal model.
   */

  public void reformat(TextBuffer buffer) throws IOException
  {
  }
}
