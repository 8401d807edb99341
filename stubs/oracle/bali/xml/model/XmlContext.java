/*
 * Stand-in for the host API oracle.bali.xml.model.XmlContext: only the members xmlc calls or
 * overrides.
 */
package oracle.bali.xml.model;

import java.io.IOException;
import java.net.URL;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.grammar.GrammarProvider;

public abstract class XmlContext
{
  private GrammarProvider _grammarProvider;
  private XmlModel        _model;

  protected void finishInitialization()
  {
    _grammarProvider = createGrammarProvider();
  }

  protected GrammarProvider createGrammarProvider()
  {
    return null;
  }

  protected abstract DomModel createSourceDomModel(XmlModel model);

  public abstract URL getURL();

  /**
   * Builds the model's DOM model and parses the buffer into it; malformed XML ends as an
   * IOException.
   */
  public void setModel(final XmlModel model) throws IOException
  {
    final DomModel domModel = createSourceDomModel(model);

    domModel.load();
    model.setDomModel(domModel);
    _model = model;
  }

  public XmlModel getModel()
  {
    return _model;
  }
}
