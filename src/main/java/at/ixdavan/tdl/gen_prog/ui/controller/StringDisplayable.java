/*
 * Tree entry carrying only a label; the two other base values are null.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

public class StringDisplayable extends Displayable {
    public StringDisplayable(String shortDescription) {
        super(shortDescription, null, null);
    }
}
