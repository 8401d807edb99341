/*
 * Stand-in for the host API oracle.javatools.buffer.TextBufferFactory: only the member xmlc calls.
 */
package oracle.javatools.buffer;

public class TextBufferFactory
{
  public static TextBuffer createTextBuffer()
  {
    return new TextBuffer();
  }
}
