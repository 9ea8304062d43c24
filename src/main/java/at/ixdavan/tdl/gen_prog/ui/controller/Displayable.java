/*
 * Holds a short description, used as the tree label through toString, an optional long text and an
 * optional supplier that produces an SVG figure on request.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import java.util.function.Supplier;

/** Class required for the ui, to display tree representation of genetic programm and it's iterations */
public class Displayable {
    protected String shortDescription;
    protected String longDescription;
    protected Supplier<String> svgFigure;

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getSvgFigure() {
        // Null means no figure; otherwise the supplier runs on each call, because this class
        // caches nothing.
        return svgFigure != null ? svgFigure.get() : null;
    }

    public Displayable(String shortDescription, String longDescription, Supplier<String> svgFigure) {
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.svgFigure = svgFigure;
    }

    @Override
    public String toString() {
        return shortDescription;
    }

    public boolean hasLongText() { return longDescription != null; }
    public boolean hasFigure() { return svgFigure != null; }
}
