/*
 * Stand-in for the host API oracle.bali.xml.dom.buffer.BufferDomModelPluginFactory: holds the text
 * buffer and the DOM implementation for the stand-in DOM model.
 */
package oracle.bali.xml.dom.buffer;

import oracle.javatools.buffer.TextBuffer;

import org.w3c.dom.DOMImplementation;

public class BufferDomModelPluginFactory
{
  private final TextBuffer        _textBuffer;
  private final DOMImplementation _domImplementation;

  public BufferDomModelPluginFactory(final TextBuffer textBuffer, final DOMImplementation domImplementation,
                                     final DefaultParserConfiguration parserConfiguration,
                                     final DefaultDocumentScannerFactory documentScannerFactory)
  {
    _textBuffer = textBuffer;
    _domImplementation = domImplementation;
  }

  public TextBuffer getTextBuffer()
  {
    return _textBuffer;
  }

  public DOMImplementation getDOMImplementation()
  {
    return _domImplementation;
  }
}
