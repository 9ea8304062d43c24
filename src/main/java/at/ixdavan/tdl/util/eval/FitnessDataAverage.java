/*
 * Mutable record of averaged evaluation figures for a single maximum training set size. It is
 * filled through the constructor or setters and read back by getters. PlotExporter reads it,
 * taking maxTrainingSetSize as the x value of every plotted point. The other fields become the y
 * values of separate plots.
 */
package at.ixdavan.tdl.util.eval;

public class FitnessDataAverage {

    /**
     * The only integer field; PlotExporter casts it to double as the x coordinate.
     */
    private int maxTrainingSetSize;
    private double fitness;
    /**
     * PlotExporter divides this by one percent of the test set size, so it is treated as a count.
     * With 45 and a test set of 50, the plotted value is 45 / 0.5 = 90.
     */
    private double correctness;
    private double trainingSetSize;

    /**
     * Scaled to a percentage the same way as correctness. PlotExporter plots it in its own file.
     */
    private double activeCorrectness;
    private double activeFitness;

    /**
     * Plotted directly with no scaling, as the duration series.
     */
    private double trainingDeltaTime;
    private double trainingSetSteps;
    private double executionTime;


    /**
     * All parameters after the first are doubles, so swapping two of them still compiles. Callers
     * must follow this exact order: fitness, correctness, training set size, active correctness,
     * active fitness, delta time, steps, execution time.
     */
    public FitnessDataAverage(final int maxTrainingSetSize, final double fitness, final double correctness, final double trainingSetSize,
                              final double activeCorrectness, final double activeFitness, final double trainingDeltaTime,
                              final double trainingSetSteps, final double executionTime) {
        this.maxTrainingSetSize = maxTrainingSetSize;
        this.fitness = fitness;
        this.correctness = correctness;
        this.trainingSetSize = trainingSetSize;

        this.activeCorrectness = activeCorrectness;
        this.activeFitness = activeFitness;

        this.trainingDeltaTime = trainingDeltaTime;
        this.trainingSetSteps = trainingSetSteps;
        this.executionTime = executionTime;
    }


    public int getMaxTrainingSetSize() {
        return maxTrainingSetSize;
    }

    public void setMaxTrainingSetSize(int maxTrainingSetSize) {
        this.maxTrainingSetSize = maxTrainingSetSize;
    }

    public double getFitness() {
        return fitness;
    }

    public void setFitness(double fitness) {
        this.fitness = fitness;
    }

    public double getCorrectness() {
        return correctness;
    }

    public void setCorrectness(double correctness) {
        this.correctness = correctness;
    }

    public double getTrainingSetSize() {
        return trainingSetSize;
    }

    public void setTrainingSetSize(double trainingSetSize) {
        this.trainingSetSize = trainingSetSize;
    }

    public double getActiveCorrectness() {
        return activeCorrectness;
    }

    public void setActiveCorrectness(double activeCorrectness) {
        this.activeCorrectness = activeCorrectness;
    }

    public double getActiveFitness() {
        return activeFitness;
    }

    public void setActiveFitness(double activeFitness) {
        this.activeFitness = activeFitness;
    }

    public double getTrainingDeltaTime() {
        return trainingDeltaTime;
    }

    public void setTrainingDeltaTime(double trainingDeltaTime) {
        this.trainingDeltaTime = trainingDeltaTime;
    }

    public double getTrainingSetSteps() {
        return trainingSetSteps;
    }

    public void setTrainingSetSteps(double trainingSetSteps) {
        this.trainingSetSteps = trainingSetSteps;
    }

    public double getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(double executionTime) {
        this.executionTime = executionTime;
    }
}
