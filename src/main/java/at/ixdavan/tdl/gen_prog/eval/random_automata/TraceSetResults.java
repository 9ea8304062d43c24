/*
 * Holds the outcome of checking one set of traces. It records the set size, how many traces were
 * correct, the lengths reached before failure, the mean trace length, a fitness and a time value.
 * Each field is a bean property with a getter and setter, which JAXB uses when reading results
 * back from XML. StatisticsCalculator counts failures as setSize minus correctTraces.
 */
package at.ixdavan.tdl.gen_prog.eval.random_automata;

import java.util.List;

public class TraceSetResults {
    private int setSize = 0;
    private int correctTraces = 0;
    private double deltaTime = 0;
    /**
     * Null unless set by the constructor or the setter. The list is kept by reference.
     */
    private List<Integer> lengthTillFail = null;
    private double meanLengthAllTraces = 0;
    private double fitness = 0;

    /**
     * For JAXB, which reads results back from XML.
     */
    public TraceSetResults() {
    }

    /**
     * The constructor's argument order differs from the field order: deltaTime comes last.
     */
    public TraceSetResults(int setSize, int correctTraces, List<Integer> lengthTillFail, double meanLengthAllTraces, double fitness, double deltaTime) {
        this.setSize = setSize;
        this.correctTraces = correctTraces;
        this.lengthTillFail = lengthTillFail;
        this.meanLengthAllTraces = meanLengthAllTraces;
        this.fitness = fitness;
        this.deltaTime = deltaTime;
    }

    public int getSetSize() {
        return setSize;
    }

    public void setSetSize(int setSize) {
        this.setSize = setSize;
    }

    /**
     * Expected not to exceed setSize. A shortfall on the training set makes StatisticsCalculator
     * print a warning.
     */
    public int getCorrectTraces() {
        return correctTraces;
    }

    public void setCorrectTraces(int correctTraces) {
        this.correctTraces = correctTraces;
    }

    public List<Integer> getLengthTillFail() {
        return lengthTillFail;
    }

    public void setLengthTillFail(List<Integer> lengthTillFail) {
        this.lengthTillFail = lengthTillFail;
    }

    public double getMeanLengthAllTraces() {
        return meanLengthAllTraces;
    }

    public void setMeanLengthAllTraces(double meanLengthAllTraces) {
        this.meanLengthAllTraces = meanLengthAllTraces;
    }

    public double getFitness() {
        return fitness;
    }

    public void setFitness(double fitness) {
        this.fitness = fitness;
    }

    public double getDeltaTime() {
        return deltaTime;
    }

    public void setDeltaTime(double deltaTime) {
        this.deltaTime = deltaTime;
    }
}
