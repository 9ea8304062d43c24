/*
 * Common contract for drivers that run a requested number of tests.
 */
package at.ixdavan.tdl.driver;

import java.util.List;

public interface TestDriver<T> {
	List<TestCase<T>> performTests(int number); 
}
