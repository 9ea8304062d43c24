/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package at.ixdavan.tdl.util.automata.export;

public class UppaalExporter {
}
