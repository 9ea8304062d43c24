/*
 * Adapts a Double-timed RandomTestDriver to the Integer TestDriver interface; each call runs the
 * wrapped driver's tests and converts every test case, keeping its id and symbols.
 */
package at.ixdavan.tdl.gen_prog.parameters;

import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.driver.TestDriver;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class RandomTestDriverInt implements TestDriver<Integer> {
  
  private RandomTestDriver<Double> wrapped = null;
  
  
  public RandomTestDriverInt(RandomTestDriver<Double> wrapped) {
    this.wrapped = wrapped;
  }


  @Override
  public List<TestCase<Integer>> performTests(int nrTests) {
    return wrapped.performTests(nrTests).stream().map(tc -> {
      TestCase<Integer> tcInt = new TestCase<>(tc.getId());
      tc.getTimeStampedSymbols().forEach(tssymb -> {
        // intValue truncates toward zero, so a time stamp of 2.9 becomes 2.
        tcInt.addStep(Pair.of(tssymb.getLeft().intValue(), tssymb.getRight()));
      });
      return tcInt;
    }).collect(Collectors.toList());
  }

 
}
