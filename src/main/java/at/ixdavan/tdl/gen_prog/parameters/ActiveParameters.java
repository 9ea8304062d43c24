package at.ixdavan.tdl.gen_prog.parameters;

/**
 * Settings for active learning. The field initializers are only the starting values of the
 * no-argument constructor, which JAXB uses before it sets each field read from XML.
 */
public class ActiveParameters {

  //The maximum number of test that the active learning will create.
  private int maxTestNr = 100;
  //The maximum length of a test case.
  private int maxTestCaseLength = 10;
  //The probability that an input i will selected if an transition with an input i is available.
  //If no transition with an input i is available an input tick is selected.
  private double preferInputProb = 0.9;
  //For each generation the prefer input prob is increase by 1 - reduceInputPreferation;
  private double reduceInputPreferation = 0.9;
  // When the EQ (equivalence query) fail:
  // To the test of failed EQ a number between 1 and maxAddedTests will concatenated.
  private int maxAddedTests = 2;
  //This parameters limit the number of faild EQ between which the prefer input prob is increased.
  private int maxAttempts = 5000;
  // 'Concatenated' of input i will be a input tick with the probability transitionDelayProb.
  private double transitionDelayProb = 0.9;
  //The maximim number of generation of the genetic algorithm in the
  //hard state / state not finished execution.
  private int maxGenerations = 2000;

  public ActiveParameters() {
  }

  /**
   * Arguments are positional and copy() passes them in this order, so both must change together.
   * Probabilities are not range-checked.
   */
  public ActiveParameters(int maxTestNr, int maxTestCaseLength, double preferInputProb, double reduceInputPreferation,
      int maxAddedTests, int maxAttempts, double transitionDelayProb, int maxGenerations) {
    this.maxTestNr = maxTestNr;
    this.maxTestCaseLength = maxTestCaseLength;
    this.preferInputProb = preferInputProb;
    this.reduceInputPreferation = reduceInputPreferation;
    this.maxAddedTests = maxAddedTests;
    this.maxAttempts = maxAttempts;
    this.transitionDelayProb = transitionDelayProb;
    this.maxGenerations = maxGenerations;
  }

  public int getMaxTestNr() {
    return maxTestNr;
  }

  public void setMaxTestNr(int maxTestNr) {
    this.maxTestNr = maxTestNr;
  }

  public int getMaxTestCaseLength() {
    return maxTestCaseLength;
  }

  public void setMaxTestCaseLength(int maxTestCaseLength) {
    this.maxTestCaseLength = maxTestCaseLength;
  }

  public double getPreferInputProb() {
    return preferInputProb;
  }

  public void setPreferInputProb(double preferInputProb) {
    this.preferInputProb = preferInputProb;
  }

  public double getReduceInputPreferation() {
    return reduceInputPreferation;
  }

  public void setReduceInputPreferation(double reduceInputPreferation) {
    this.reduceInputPreferation = reduceInputPreferation;
  }

  public int getMaxAddedTests() {
    return maxAddedTests;
  }

  public void setMaxAddedTests(int maxAddedTests) {
    this.maxAddedTests = maxAddedTests;
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public void setMaxAttempts(int maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  public double getTransitionDelayProb() {
    return transitionDelayProb;
  }

  public void setTransitionDelayProb(double transitionDelayProb) {
    this.transitionDelayProb = transitionDelayProb;
  }

  public int getMaxGenerations() {
    return maxGenerations;
  }

  public void setMaxGenerations(int maxGenerations) {
    this.maxGenerations = maxGenerations;
  }

  /**
   * All fields are primitives, so the copy is fully independent of this instance.
   */
  public ActiveParameters copy() {
    return new ActiveParameters(maxTestNr, maxTestCaseLength, preferInputProb, reduceInputPreferation,
        maxAddedTests, maxAttempts, transitionDelayProb, maxGenerations);
  }
}
