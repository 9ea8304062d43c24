/*
 * Runs random tests against a system under test: each test resets it, records the reset outputs,
 * then repeatedly applies a delay from the delay chooser and an input picked uniformly from the
 * system's inputs, logging every output with its timestamp. After each round a coin flip against
 * stopProb decides whether the test ends. performTests repeats this for the requested count. Input
 * choice and stop decisions use the driver's own random source, separate from the one inside the
 * delay chooser.
 */
package at.ixdavan.tdl.driver;

import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;
import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class RandomTestDriver<T> implements TestDriver<T>{
	private SUT<T> sul;
	private DelayChooser<T> delayChooser;
	private Random randSource;
	private double stopProb;
	private List<Action> inputAlphabet;
	private boolean requireOutputs = true;

	public RandomTestDriver(SUT<T> sul, DelayChooser<T> delayChooser, Random randSource, double stopProb, boolean requireOutputs) {
		this.sul = sul;
		this.delayChooser = delayChooser;
		this.randSource = randSource;
		this.stopProb = stopProb;
		this.inputAlphabet = sul.inputs();
		this.requireOutputs = requireOutputs;
	}
	
	
	
	/**
	 * Example run: a two-hint delay chooser and a stop probability of 0.25, printing 100 tests
	 * that each contain at least one output.
	 */
	public static void main(String[] args) {
		SmartLightHold light = new SmartLightHold();
		List<Double> hints = new ArrayList<>();
		hints.add(5d);
		hints.add(10d);
		
		RandomTestDriver<Double> driver = new RandomTestDriver<>(light,
				new HintBasedDoubleChooser(hints, new Random(1)), 
				new Random(1), 0.25, true);
		
		List<TestCase<Double>> tests = driver.performTests(100);
		tests.forEach(t -> System.out.println(t.toString()));
	}


	@Override
	public List<TestCase<T>> performTests(int number) {
		List<TestCase<T>> tests = new ArrayList<>(number);
		for(int i=0; i < number; i++) {
			TestCase<T> test = null;
			do {
				test = this.performTest(i+1);
			}while(this.requireOutputs && !test.containsOutput());
			tests.add(test);
		}
		return tests;
	}
	
	private TestCase<T> performTest(int tcId) {
		TestCase<T> test = new TestCase<>(tcId);
		
		List<Action> initialOutputs = this.sul.reset();		
		for(Action r: initialOutputs) {
			test.addStep(new ImmutablePair<>(this.sul.currentTime(), r));
		}
		do {
			
			T delay = this.delayChooser.choose();
			List<Pair<T, Action>> outputs = this.sul.delay(delay);
			
			outputs.forEach(stampOutput ->
				test.addStep(stampOutput.getLeft(), stampOutput.getRight()));
			
			
			
			// The time is read after the delay, so the input and its immediate outputs share the
			// post-delay timestamp.
			T time = this.sul.currentTime();
			Action input = chooseInput();
			
			List<Action> outputsToInput = this.sul.executeInput(input);
			
			
			test.addStep(time, input);
			outputsToInput.forEach(o -> 
				test.addStep(time,o));
		} while(!stop());
		return test;
	}

	private Action chooseInput() {
		return this.sul.inputs().get(this.randSource.nextInt(this.sul.inputs().size()));
	}



	private boolean stop() {
		double rand = this.randSource.nextDouble();
		// With stopProb 0.25, each round ends the test with probability 0.25, so a test has at
		// least one input and four rounds on average.
		return rand <= this.stopProb;
	}
}
