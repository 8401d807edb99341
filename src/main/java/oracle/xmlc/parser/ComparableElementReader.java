package oracle.xmlc.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads the text of a stream whose every read() gives one char, not a byte.
 */
class ComparableElementReader extends Reader {
    private final InputStream _inputStream;

    ComparableElementReader(InputStream inputStream) {
        _inputStream = inputStream;
    }

    public int read(char[] buffer, int offset, int length) throws IOException {
        int count = 0;

        for (int c; count < length && (c = _inputStream.read()) != -1; count++)
            buffer[offset + count] = (char)c;

        return (count == 0 && length > 0) ? -1 : count;
    }

    public void close() throws IOException {
        _inputStream.close();
    }
}
