/*
 * Stand-in for the host API oracle.javatools.buffer.TextBuffer: only the members xmlc calls, plus
 * replace(), which the stand-in DOM model uses to reformat.
 */
package oracle.javatools.buffer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.locks.ReentrantLock;

public class TextBuffer
{
  private final StringBuilder _text = new StringBuilder();
  private final ReentrantLock _lock = new ReentrantLock();
  private       String        _eolType = "\n";

  TextBuffer()
  {
  }

  /**
   * Replaces the content with the reader's text, stored with "\n" line ends. The first line end
   * seen ("\r\n", "\r" or "\n") becomes the EOL type; with none it is "\n".
   */
  public void read(final Reader reader) throws IOException
  {
    final StringBuilder text = new StringBuilder();
    final char[]        chars = new char[8192];
    int                 n;

    while ((n = reader.read(chars)) >= 0)
    {
      text.append(chars, 0, n);
    }

    final String raw = text.toString();
    final int    cr = raw.indexOf('\r');
    final int    lf = raw.indexOf('\n');

    if ((cr >= 0) && ((lf < 0) || (cr < lf)))
    {
      _eolType = (cr + 1 == lf) ? "\r\n" : "\r";
    }
    else
    {
      _eolType = "\n";
    }

    _text.setLength(0);
    _text.append(raw.replace("\r\n", "\n").replace('\r', '\n'));
  }

  /**
   * Writes the content with the EOL type as line end.
   */
  public void write(final Writer writer) throws IOException
  {
    writer.write(_text.toString().replace("\n", _eolType));
  }

  public String getString(final int offset, final int length)
  {
    return _text.substring(offset, offset + length);
  }

  public int getLength()
  {
    return _text.length();
  }

  public void setEOLType(final String eolType)
  {
    _eolType = eolType;
  }

  /**
   * Takes the (re-entrant) write lock. Nothing here releases it.
   */
  public void writeLock()
  {
    _lock.lock();
  }

  public void replace(final int offset, final int length, final String text)
  {
    _text.replace(offset, offset + length, text);
  }
}
