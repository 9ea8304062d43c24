/*
 * Holds the test-stop probability and the number of tests; Parameters.instantiate hands the first
 * to the RandomTestDriver and the second to the GeneticProgrammer, and copy returns an object with
 * equal values.
 */
package at.ixdavan.tdl.gen_prog.parameters;

public class TestParameters {
  private double testStopProb;
  private int nrTests;
  
  
  public TestParameters() {
    
  }
  
  public TestParameters(double testStopProb, int nrTests) {
    this.testStopProb = testStopProb;
    this.nrTests = nrTests;
  }
  public double getTestStopProb() {
    return testStopProb;
  }
  public void setTestStopProb(double testStopProb) {
    this.testStopProb = testStopProb;
  }
  public int getNrTests() {
    return nrTests;
  }
  public void setNrTests(int nrTests) {
    this.nrTests = nrTests;
  }

  public TestParameters copy() {
    return new TestParameters(testStopProb, nrTests);
  }
  
}
