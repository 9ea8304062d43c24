/*
 * Draws one test case as a left-to-right Graphviz chain and hands it out as SVG text through a
 * Supplier, which the constructor stores as the figure. Each step adds an edge from a time node to
 * a discrete node, labelled with the delay. It then adds an edge to the next time node, labelled
 * with the action. Once a test result is set, the step at its depth is coloured by verdict and
 * drawing stops there. The Supplier reads testResult each time it is called, so a result set after
 * construction still shows up.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.fitness.TestResult;
import at.ixdavan.tdl.util.data.Action;

import guru.nidi.graphviz.attribute.Color;
import guru.nidi.graphviz.attribute.RankDir;
import guru.nidi.graphviz.attribute.Shape;
import guru.nidi.graphviz.engine.Engine;
import guru.nidi.graphviz.engine.Format;
import guru.nidi.graphviz.engine.Graphviz;
import guru.nidi.graphviz.model.Factory;
import guru.nidi.graphviz.model.Graph;
import guru.nidi.graphviz.model.Label;
import guru.nidi.graphviz.model.Node;

import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

public class TestDisplayable extends Displayable {

    /**
     * Null means no verdict colouring, and every step is drawn.
     */
    private TestResult<Double> testResult = null;
    private TestCase<Double> testCase;

    public TestDisplayable(String testName, String testNameLong, TestCase<Double> testCase) {
        super(testName, testNameLong, null);
        // Index -1 matches no step, so no step gets the current-step highlight; the Supplier keeps
        // this testCase even if setTestCase later swaps the field.
        this.svgFigure = testImage(-1, testCase);
        this.testCase = testCase;
    }

    public Supplier<String> testImage(int currentTestIndex, TestCase<Double> testCase) {
        return () -> {
            Graph g = Factory.graph(longDescription).directed().generalAttr().with(RankDir.LEFT_TO_RIGHT);
            int nodeId = 0;
            Node timeNode = Factory.node("t_" + nodeId).with(Shape.CIRCLE);
            double totalTime = 0.0;
            for (int i = 0; i < testCase.length(); i++) {

                Color d_color = (currentTestIndex == i) ? Color.YELLOWGREEN : Color.BLACK;
                Color t_color = (currentTestIndex == i) ? Color.YELLOWGREEN : Color.BLACK;
                Color color = Color.BLACK;
                // Verdict colours replace the current-step highlight only at the result's depth;
                // other steps keep it.
                if (testResult != null) {
                    if (i == testResult.getDepth()) {
                        switch (testResult.getResult()) {
                            case Fail:
                                d_color = Color.RED;
                                t_color = Color.RED;
                                break;
                            // A wrong delay marks only the delay edge and the discrete node; the
                            // action edge and the next time node keep their colour.
                            case WrongOutputDelay:
                                d_color = Color.ORANGE;
                                break;
                            case InputNonDetStop:
                                d_color = Color.RED;
                                t_color = Color.RED;
                                break;
                            case NonDetSome:
                                d_color = Color.YELLOWGREEN;
                                t_color = Color.YELLOWGREEN;
                                break;
                            case OutputNonDetStop:
                                d_color = Color.RED;
                                t_color = Color.RED;
                                break;
                            default:
                                break;
                        }
                    }
                    color = i == testResult.getDepth() ? Color.RED : Color.BLACK;
                }

                // step
                Pair<Double, Action> currentStep = testCase.get(i);

                Node discreteNode = Factory.node("d_" + nodeId).with(Shape.CIRCLE, d_color);
                // Step times are absolute, so the label is the gap to the previous step: times 1.0
                // then 2.5 give delays 1.00 and 1.50.
                double delay = currentStep.getLeft() - totalTime;
                totalTime = currentStep.getLeft();
                g = g.with(timeNode.link(Factory.to(discreteNode).with(Label.of(String.format("%.2f", delay)), d_color)));
                // Node ids chain as t_0, d_0, t_1, d_1 and so on, so each step's discrete node
                // shares its id with the time node before it.
                timeNode = Factory.node("t_" + (++nodeId)).with(Shape.CIRCLE, t_color);
                g = g.with(discreteNode.link(Factory.to(timeNode).with(Label.of(String.format("%s", currentStep.getRight())), t_color)));

                // Steps after the result's depth are not drawn.
                if (testResult != null && i == testResult.getDepth()) {
                    break;
                }
            }

            // Every 14-point font attribute in the SVG text is shrunk to 10 points.
            return Graphviz.fromGraph(g).engine(Engine.DOT).render(Format.SVG).toString()
                    .replaceAll("font-size=\"14.00\"", "font-size=\"10.00\"");
        };
    }

    public TestCase<Double> getTestCase() {
        return testCase;
    }

    public void setTestCase(TestCase<Double> testCase) {
        this.testCase = testCase;
    }

    public TestResult<Double> getTestResult() {
        return testResult;
    }

    public void setTestResult(TestResult<Double> testResult) {
        this.testResult = testResult;
    }

}
