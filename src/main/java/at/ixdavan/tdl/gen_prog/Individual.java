/*
 * Wraps one candidate timed automaton with its fitness data and per-individual search state: a
 * mutation stop probability that the increase and decrease steps clamp to 0.1–0.9, a protection
 * countdown, and the parent's fitness, which is -1 until set.
 */
package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.gen_prog.fitness.FitnessData;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

public class Individual<T> {

	private TimedAutomaton actualIndividual = null;
	private FitnessData<T> fitness = null;
	private double stopProbMutation = 0;
	private int protectionDuration=0;
	private double fitnessParent = -1;
	
	public Individual(TimedAutomaton actualIndividual, FitnessData<T> fitness, double stopProbMutation, int protectionDuration) {
		super();
		this.actualIndividual = actualIndividual;
		this.fitness = fitness;
		setStopProbMutation(stopProbMutation);
		this.protectionDuration = protectionDuration;
	}

	public TimedAutomaton getActualIndividual() {
		return this.actualIndividual;
	}

	public void setActualIndividual(TimedAutomaton actualIndividual) {
		this.actualIndividual = actualIndividual;
	}

	public FitnessData<T> getFitness() {
		return fitness;
	}

	public void setFitness(FitnessData<T> fitness) {
		this.fitness = fitness;
	}
	
	public void printFitnessData() {
		fitness.print();
	}
	
	public Individual<T> copyTa() {
		// Only the automaton is copied; the new individual refers to the same FitnessData object
		// until setFitness replaces it on one side.
		return new Individual<>(this.actualIndividual.copy(), this.fitness, this.getStopProbMutation(), protectionDuration);
	}
	
	public Individual<T> copyTa(int protectionDuration) {
		return new Individual<>(this.actualIndividual.copy(), this.fitness, this.getStopProbMutation(), protectionDuration);
	}

	public double getStopProbMutation() {
		return stopProbMutation;
	}

	public void setStopProbMutation(double stopProbMutation) {
		this.stopProbMutation = stopProbMutation;
	}
	
	public void increaseStopProb() {
		// Scales by 5/4 with a cap of 0.9, e.g. 0.33 → 0.4125; a value above 0.9 is brought down
		// to 0.9.
		setStopProbMutation(Math.min(getStopProbMutation()*5./4., 0.9));
	}
	
	public void decreaseStopProb() {
		// Scales by 4/5 with a floor of 0.1, e.g. 0.33 → 0.264; a value below 0.1 is raised to
		// 0.1.
		setStopProbMutation(Math.max(getStopProbMutation()*4./5., 0.1));
	}
	
	public boolean isProtected() {
		return protectionDuration > 0;
	}
	
	/**
	 * Counts down by one per call and stops at zero, so isProtected turns false after as many
	 * calls as the duration.
	 */
	public void decreaseProtectDuration() {
		if (protectionDuration > 0) {
			protectionDuration -= 1;
		}
	}
	
	public int getProtectionDuration() {
		return protectionDuration;
	}
	
	public void setZeroProtectionDuration() {
		protectionDuration = 0;
	}

	public double getFitnessParent() {
		return fitnessParent;
	}

	public void setFitnessParent(double fitnessParent) {
		this.fitnessParent = fitnessParent;
	}
	
}
