/*
 * Holds the verdict of one test run with its output score, deterministic depth, and the edges
 * taken, where null marks a step that stayed in place.
 */
package at.ixdavan.tdl.gen_prog.fitness;

import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator.Verdict;
import at.ixdavan.tdl.util.automata.Edge;

import java.util.ArrayList;
import java.util.List;

public class TestResult<T> {
	private Verdict result;
	private int nrStepsAccu;
	private int nrOutputsAccu;
	private List<Edge> transitions = new ArrayList<>();

	/**
	 * Parameter order is outputs then steps; the list is stored as passed, so addTransition
	 * appends to the caller's list.
	 */
	public TestResult(Verdict result, int nrOutputsAccu, int nrStepsAccu, List<Edge> transitions) {
		this.result = result;
		this.nrStepsAccu = nrStepsAccu;
		this.nrOutputsAccu = nrOutputsAccu;
		this.transitions = transitions;
	}

	/**
	 * Depth is the deterministic step count held in nrStepsAccu.
	 */
	public int getDepth() {
		return nrStepsAccu;
	}

	public void setDepth(int depth) {
		this.nrStepsAccu = depth;
	}

	public void addTransition(Edge t) {
		transitions.add(t);
	}

	public List<Edge> getTransitions() {
		return transitions;
	}

	public void setTransitions(List<Edge> transitions) {
		this.transitions = transitions;
	}

	public int getNrOutputsAccu() {
		return nrOutputsAccu;
	}

	public void setNrOutputsAccu(int nrOutputsAccu) {
		this.nrOutputsAccu = nrOutputsAccu;
	}

	public Verdict getResult() {
		return result;
	}

	public void setResult(Verdict result) {
		this.result = result;
	}
}
