/*
 * Stand-in for the host API oracle.bali.xml.grammar.GrammarProvider: an empty type that callers may
 * hand in.
 */
package oracle.bali.xml.grammar;

public interface GrammarProvider
{
}
