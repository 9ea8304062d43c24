/*
 * Holds the weights and flags for fitness scoring. There are three ways to build it: from explicit
 * values, from defaults derived from test parameters, or empty for property-by-property setting.
 * Copies are made field by field.
 */
package at.ixdavan.tdl.gen_prog.parameters;

public class FitnessParameters {

  private double passFitness;
  private double nondetFitness;
  private double testDepthWeight;
  private double outputWeight;
  private double sizePenaltyFactor;
  private boolean stopOnInputNonDet;
  private boolean stopOnOutputNonDet;

  /**
   * Leaves every number at 0.0 and both stop flags false until setters fill them.
   */
  public FitnessParameters() {
  }

  public FitnessParameters(double passFitness, double nondetFitness, double testDepthWeight, double outputWeight,
      double sizePenaltyFactor, boolean stopOnInputNonDet, boolean stopOnOutputNonDet) {
    this.passFitness = passFitness;
    this.nondetFitness = nondetFitness;
    this.testDepthWeight = testDepthWeight;
    this.outputWeight = outputWeight;
    this.sizePenaltyFactor = sizePenaltyFactor;
    this.stopOnInputNonDet = stopOnInputNonDet;
    this.stopOnOutputNonDet = stopOnOutputNonDet;
  }

  public FitnessParameters(TestParameters testParams) {
    // The pass reward is the inverse of the test stop probability. For example, a stop probability
    // of 0.1 gives passFitness 10 and nondetFitness 5. A stop probability of 0 produces Infinity
    // through double division.
    passFitness = 1.0 / testParams.getTestStopProb();
    nondetFitness = passFitness / 2.;
    testDepthWeight = 0.125;
    outputWeight = 0.25;
    // The size penalty reuses the depth weight, so both start at 0.125.
    sizePenaltyFactor = testDepthWeight;
    stopOnInputNonDet = false;
    stopOnOutputNonDet = false;
  }

  public double getPassFitness() {
    return passFitness;
  }

  public void setPassFitness(double passFitness) {
    this.passFitness = passFitness;
  }

  public double getNondetFitness() {
    return nondetFitness;
  }

  public void setNondetFitness(double nondetFitness) {
    this.nondetFitness = nondetFitness;
  }

  public double getTestDepthWeight() {
    return testDepthWeight;
  }

  public void setTestDepthWeight(double testDepthWeight) {
    this.testDepthWeight = testDepthWeight;
  }

  public double getOutputWeight() {
    return outputWeight;
  }

  public void setOutputWeight(double outputWeight) {
    this.outputWeight = outputWeight;
  }

  public double getSizePenaltyFactor() {
    return sizePenaltyFactor;
  }

  public void setSizePenaltyFactor(double sizePenaltyFactor) {
    this.sizePenaltyFactor = sizePenaltyFactor;
  }

  public boolean isStopOnInputNonDet() {
    return stopOnInputNonDet;
  }

  public void setStopOnInputNonDet(boolean stopOnInputNonDet) {
    this.stopOnInputNonDet = stopOnInputNonDet;
  }

  public boolean isStopOnOutputNonDet() {
    return stopOnOutputNonDet;
  }

  public void setStopOnOutputNonDet(boolean stopOnOutputNonDet) {
    this.stopOnOutputNonDet = stopOnOutputNonDet;
  }

  /**
   * All fields are primitives, so the copy shares nothing with this object.
   */
  public FitnessParameters copy() {
    return new FitnessParameters(passFitness, nondetFitness, testDepthWeight, outputWeight, sizePenaltyFactor,
        stopOnInputNonDet, stopOnOutputNonDet);
  }
}
