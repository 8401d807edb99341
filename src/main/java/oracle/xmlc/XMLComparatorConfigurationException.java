package oracle.xmlc;

/**
 * Exception thrown by an XMLComparatorFactory when it cannot create an
 * XMLComparator with its configuration.
 * 
 * @see XMLComparatorFactory#newXMLComparator()
 */
public class XMLComparatorConfigurationException extends XMLComparatorException 
{
  public XMLComparatorConfigurationException(String msg) 
  {
	 super(msg);
  }
}
