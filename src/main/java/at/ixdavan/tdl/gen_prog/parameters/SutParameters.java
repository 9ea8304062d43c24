/*
 * Holds the size bounds of the automata to learn (largest constant, initial maximum number of
 * states, number of clocks) and a list of relevant delays; copy produces an object with its own
 * list.
 */
package at.ixdavan.tdl.gen_prog.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SutParameters {
  private int largestConstant;
  private int initialMaxStates;
  private int nrClock;
  /**
   * Starts empty, so addRelevantDelay works after either constructor.
   */
  private List<Double> relevantDelays = new ArrayList<>();
  
  
  public SutParameters() {
    
  }
  

  public SutParameters(int largestConstant, int initialMaxStates, int nrClock) {
    this.largestConstant = largestConstant;
    this.initialMaxStates = initialMaxStates;
    this.nrClock = nrClock;
  }


  public int getLargestConstant() {
    return largestConstant;
  }
  
  public void setLargestConstant(int largestConstant) {
    this.largestConstant = largestConstant;
  }
  
  public int getInitialMaxStates() {
    return initialMaxStates;
  }
  
  public void setInitialMaxStates(int initialMaxStates) {
    this.initialMaxStates = initialMaxStates;
  }


  public int getNrClock() {
    return nrClock;
  }


  public void setNrClock(int maxNrClock) {
    this.nrClock = maxNrClock;
  }


  public List<Double> getRelevantDelays() {
    return relevantDelays;
  }


  /**
   * Stores the given list itself, so later add and clear calls change the caller's list.
   */
  public void setRelevantDelays(List<Double> relevantDelays) {
    this.relevantDelays = relevantDelays;
  }
  
  public void addRelevantDelay(double relevantDelay) {
    this.relevantDelays.add(relevantDelay);
  }
  
  public SutParameters copy() {
    // The constructor gives the copy a fresh empty list, and each delay is then appended in order,
    // so changes to one list don't reach the other.
    SutParameters copy = new SutParameters(largestConstant, initialMaxStates, nrClock);
    relevantDelays.forEach(copy::addRelevantDelay);
    return copy;
  }

  public void addRelevantDelays(double... d) {
    Arrays.stream(d).forEach(this::addRelevantDelay);
  }


  public void clearRelevantDelays() {
    relevantDelays.clear();
  }
  
  
}
