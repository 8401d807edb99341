package oracle.xmlc;

import oracle.xmlc.parser.SourceParser;
import oracle.xmlc.parser.SourceParserImplV2;

/**
 * XMLComparatorFactory is the factory class that produces instances of
 * {@link oracle.xmlc.XMLComparator}.
 * The instance of this class allows configuring the creation process of 
 * XMLComparator instances.
 * 
 * @see oracle.xmlc.XMLComparator
 */

public abstract class XMLComparatorFactory 
{
  /**
   * Creates a factory. The factory and source parser classes can be overridden
   * with the "oracle.xmlc.factory" and "oracle.xmlc.parser" system properties.
   */
  public static final XMLComparatorFactory newInstance() 
  {
	 try
	 {
		String comparatorFactoryClass = System.getProperty("oracle.xmlc.factory");

		// A class named in oracle.xmlc.factory is loaded by reflection and needs an accessible
		// no-argument constructor. A class that is not an XMLComparatorFactory fails with
		// ClassCastException, which these catch blocks do not handle.
		XMLComparatorFactory comparatorFactory = 
		  comparatorFactoryClass == null ?
		  new DefaultXMLComparatorFactory() :
		  (XMLComparatorFactory)Class.forName(comparatorFactoryClass).newInstance();

		String sourceParserClass = System.getProperty("oracle.xmlc.parser");

		// Same rules as the factory: the class needs a no-argument constructor, and a class that
		// is not a SourceParser throws an uncaught ClassCastException.
		SourceParser sourceParser =
		  sourceParserClass == null ?
		  new SourceParserImplV2() :
		  (SourceParser)Class.forName(sourceParserClass).newInstance();

		// The parser is set after construction, so a custom factory receives it through
		// setSourceParser and not through its constructor.
		comparatorFactory.setSourceParser(sourceParser);

		return comparatorFactory;
	 }
	 catch (ClassNotFoundException cnfe)
	 {
		// Reflection failures are rethrown unchecked, so callers of newInstance do not have to
		// handle any checked exception.
		throw new IllegalArgumentException(cnfe);
	 }
	 catch (InstantiationException ie)
	 {
		throw new IllegalArgumentException(ie);
	 }
	 catch (IllegalAccessException iae)
	 {
		throw new IllegalArgumentException(iae);
	 }
  }
  
  /**
   * Returns the SourceParser that will be used to parse input to the
   * XMLComparator in the comparison process.
   *
   * @return the source parser that will be used to parse input
   */
  public abstract SourceParser getSourceParser();

  /**
   * Sets the SourceParser that will be used to parse input to the
   * XMLComparator in the comparison process.
   *
   * @param sourceParser the SourceParser that will be used to parse input
   */
  public abstract void setSourceParser(SourceParser sourceParser);

  /**
   * Creates a new XMLComparator instance configured according to the
   * configuration options of this XMLComparatorFactory instance.
   *
   * @return a new instance of XMLComparator.
   * @throws XMLComparatorConfigurationException if there is a problem when 
   *         creating the XMLComparator instance.
   */
  public abstract XMLComparator newXMLComparator()
	 throws XMLComparatorConfigurationException;

  /*
   * An internal implementation of the XMLComparatorFactory
   */
  private static class DefaultXMLComparatorFactory
	 extends XMLComparatorFactory
  {
	 private SourceParser _sourceParser;

	 @Override
	 public SourceParser getSourceParser()
	 {
		return _sourceParser;
	 }

	 @Override
	 public void setSourceParser(SourceParser sourceParser)
	 {
		_sourceParser = sourceParser;
	 }

	 @Override
	 public XMLComparator newXMLComparator()
		throws XMLComparatorConfigurationException
	 {
		// setSourceParser accepts null, so a missing parser is only reported here, when a
		// comparator is created.
		if (_sourceParser == null)
		{
		  throw new XMLComparatorConfigurationException("SourceParser must be non-null");            
		}


		// Each call builds a new comparator, but all of them share this factory's parser instance.
		return new DefaultXMLComparator(_sourceParser);
	 }
  }
}
