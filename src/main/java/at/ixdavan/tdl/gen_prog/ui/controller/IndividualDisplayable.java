/*
 * Shows an individual's timed automaton as an SVG figure by building a Graphviz graph. The graph
 * has one circle per location, a labelled edge per transition and an invisible start node pointing
 * at the initial location. Given transitions and their endpoints are drawn yellow-green. During
 * test case execution the code also tracks the location reached so far. The figure from the
 * constructor's supplier is rendered once and then cached.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import guru.nidi.graphviz.attribute.Attributes;
import guru.nidi.graphviz.attribute.Color;
import guru.nidi.graphviz.attribute.Shape;
import guru.nidi.graphviz.engine.Engine;
import guru.nidi.graphviz.engine.Format;
import guru.nidi.graphviz.engine.Graphviz;
import guru.nidi.graphviz.model.Factory;
import guru.nidi.graphviz.model.Graph;
import guru.nidi.graphviz.model.Label;
import guru.nidi.graphviz.model.Node;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Class required for the ui, to display an individual's timed automaton as SVG figure */
public class IndividualDisplayable extends Displayable {
    /**
     * Filled on the first getSvgFigure and never cleared, so a later setIndividual is not redrawn
     * here.
     */
    private String figureCache = null;

    private Individual<Double> individual;
    /**
     * Shared by all suppliers of this object: holds the last location reached while stepping
     * through a test case, and is null otherwise.
     */
    private Location currentState = null;

    public IndividualDisplayable(String shortDescription, String longDescription, Individual<Double> individual) {
        super(shortDescription, longDescription, null);
        setIndividual(individual);
        super.svgFigure = imageSupplier(null, false);
    }

    public IndividualDisplayable(String shortDescription, int generation, Individual<Double> individual) {
        super(shortDescription, "Generation " + generation + " - " + shortDescription, null);
        setIndividual(individual);
        super.svgFigure = imageSupplier(null, false);
    }

    @Override
    public String getSvgFigure() {
        if (figureCache == null) {
            figureCache = svgFigure.get();
        }
        return figureCache;
    }

    /** Renders the automaton, highlighting the given transitions and their source and target locations. */
    public Supplier<String> imageSupplier(List<Edge> transitions, boolean testCaseExecution) {
        return () -> {
            // During test execution the current location starts at the initial one and then
            // persists between calls; otherwise it is reset.
            if (testCaseExecution) {
                if (currentState == null)
                    currentState = individual.getActualIndividual().getInitial();
            } else {
                currentState = null;
            }
            TimedAutomaton ta = individual.getActualIndividual();

            Graph g = Factory.graph(longDescription).directed();

            // A default black circle for each location, keyed by Location; toMap would throw on
            // duplicate Locations.
            Map<Location, Node> graphVizNodes = ta.getStates().stream()
                    .collect(Collectors.toMap(s -> s,
                            s -> Factory.node(s.getId()).with(Shape.CIRCLE, Color.BLACK)));
            if (transitions != null) {
                for (Edge transition : transitions) {
                    if (transition != null) {
                        // Both endpoints replace their default node, and the current location
                        // moves to the target, so after the loop it is the target of the last
                        // non-null transition.
                        graphVizNodes.put(transition.getSource(), Factory.node(transition.getSource().getId()).with(Shape.CIRCLE, Color.YELLOWGREEN));
                        graphVizNodes.put(transition.getTarget(), Factory.node(transition.getTarget().getId()).with(Shape.CIRCLE, Color.YELLOWGREEN));
                        currentState = transition.getTarget();
                    } else if (testCaseExecution) {
                        // A null entry during test execution highlights the current location
                        // instead: where the previous transition ended, or the initial location.
                        graphVizNodes.put(currentState, Factory.node(currentState.getId()).with(Shape.CIRCLE, Color.YELLOWGREEN));
                    }
                }
            }
            for (Location s : ta.getStates()) {
                // Nodes are taken from the map, so highlighted versions replace the black ones.
                g = g.with(graphVizNodes.get(s));
            }

            for (Location s : ta.getStates()) {
                List<Edge> transitionsFromState = ta.getTransitions(s);
                if (transitionsFromState != null)
                    for (Edge t : transitionsFromState) {
                        Node source = graphVizNodes.get(t.getSource());
                        Node target = graphVizNodes.get(t.getTarget());
                        Color color = Color.BLACK;
                        if (transitions != null)
                            for (Edge transition : transitions) {
                                if (t.equals(transition)) {
                                    color = Color.YELLOWGREEN;
                                    break;
                                }
                            }
                        // A target missing from getStates gets a black node created here and added
                        // to both graph and map, so later edges reuse it.
                        if (target == null) {
                            target = Factory.node(t.getTarget().getId()).with(Shape.CIRCLE, Color.BLACK);
                            graphVizNodes.put(t.getTarget(), target);
                            g = g.with(target);
                        }
                        // E.g. action a, a guard printing as g and resets named x and y give the
                        // label "a if g {x,y}".
                        g = g.with(source.link(Factory.to(target).with(Label.of(String.format("%s if %s {%s}", t.getAction(), t.getGuard().toString(), t.getResets().stream().map((r) -> r.getName()).collect(Collectors.joining(","))))
                                , color)));
                    }
            }
            // invisible start node pointing to the initial location
            g = g.with(Factory.node("__start0").
                    with(Attributes.attr("shape", "none"), Attributes.attr("label", ""))
                    .link(Factory.to(graphVizNodes.get(ta.getInitial()))));
            // Lays out with dot, renders standalone SVG, then rewrites every font-size of 14.00 to
            // 10.00 in the SVG text to shrink labels.
            return Graphviz.fromGraph(g).engine(Engine.DOT).render(Format.SVG_STANDALONE).toString().replaceAll("font-size=\"14.00\"", "font-size=\"10.00\"");
        };
    }

    public Individual<Double> getIndividual() {
        return individual;
    }

    public void setIndividual(Individual<Double> individual) {
        this.individual = individual;
    }
}
