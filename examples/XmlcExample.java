import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.xmlc.XMLComparator;
import oracle.xmlc.XMLComparatorFactory;

/**
 * Runs xmlc on files named on the command line and prints the XML it writes:
 *   compare A B | compare3 A B ANCESTOR | sync BASE EDIT1 EDIT2
 */
public class XmlcExample
{
  public static void main(String[] args) throws Exception
  {
    XMLComparator comparator = XMLComparatorFactory.newInstance().newXMLComparator();
    StreamResult out = new StreamResult(System.out);

    switch (args[0])
    {
      case "compare":
        comparator.compare(source(args[1]), source(args[2]), out);
        break;
      case "compare3":
        comparator.compare(source(args[1]), source(args[2]), source(args[3]), out);
        break;
      case "sync":
        comparator.sync(source(args[1]), source(args[2]), source(args[3]), out);
        break;
      default:
        throw new IllegalArgumentException("usage: compare A B | compare3 A B ANCESTOR | sync BASE EDIT1 EDIT2");
    }
  }

  // The file name is the system id, so the written paths name their documents.
  private static StreamSource source(String fileName) throws IOException
  {
    return new StreamSource(new FileInputStream(fileName), fileName);
  }
}
