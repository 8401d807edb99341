/*
 * Stand-in for the host API oracle.bali.xml.dom.buffer.DefaultDocumentScannerFactory: only its
 * constructor is called.
 */
package oracle.bali.xml.dom.buffer;

public class DefaultDocumentScannerFactory
{
}
