/*
 * Stand-in for the host API oracle.bali.xml.dom.impl.DomModelFactory: only the member xmlc calls.
 */
package oracle.bali.xml.dom.impl;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.BufferDomModelPluginFactory;
import oracle.bali.xml.model.XmlContext;

public class DomModelFactory
{
  /**
   * The whitespace handler is not used: the DOM model drops whitespace-only text itself.
   */
  public static DomModel createDomModel(final XmlContext context, final BufferDomModelPluginFactory pluginFactory,
                                        final Object whitespaceHandler)
  {
    return new DomModel(context, pluginFactory);
  }
}
