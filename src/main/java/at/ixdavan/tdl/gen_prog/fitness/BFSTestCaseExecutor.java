package at.ixdavan.tdl.gen_prog.fitness;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator.Verdict;
import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;
import at.ixdavan.tdl.util.data.ClockValuation;
import at.ixdavan.tdl.util.data.TimeTypeFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class BFSTestCaseExecutor<T> implements ITestCaseExecutor<T>{

    /**
     * Running maximum: set only raises the value, and it starts at zero.
     */
    private static class IntegerAccu {
        int value = 0;
        public void set(int newDepth) {
            this.value = Math.max(this.value, newDepth);
        }
    }

    public BFSTestCaseExecutor(TimeTypeFunctions<T> timeFuncs) {
        this.timeFuncs = timeFuncs;
    }

    /**
     * Max number of states that are tracked as potential
     * successors in one execution step
     */
    private static final int MAX_NR_PATHS = 8;

    private TimeTypeFunctions<T> timeFuncs;

    @Override
    public ImmutableTriple<Verdict, Integer, Integer> execute(TimedAutomaton ta, TestCase<T> testCase) {
        // Every clock starts at zero in the initial location.
        ClockValuation<T> cv = new ClockValuation<>(ta.getClocksSet(), timeFuncs.zero(),timeFuncs);
        
        IntegerAccu nrOutputsAccu = new IntegerAccu();
        IntegerAccu nrStepsAccu = new IntegerAccu();
        Verdict execResult = execute(nrOutputsAccu, nrStepsAccu, ta.getInitial(), cv, ta, testCase);
        // Triple order: verdict, deterministic steps, outputs score.
        return new ImmutableTriple<Verdict, Integer, Integer>(execResult, nrStepsAccu.value, nrOutputsAccu.value);
    }

    @Override
    public TestResult<T> getTestResult(TimedAutomaton ta, TestCase<T> testCase) {
        ClockValuation<T> cv = new ClockValuation<>(ta.getClocksSet(), timeFuncs.zero(), timeFuncs);
        IntegerAccu nrOutputsAccu = new IntegerAccu();
        IntegerAccu nrStepsAccu = new IntegerAccu();
        Pair<Verdict, List<Edge>> execResult = executeAndFindEdges(nrOutputsAccu, nrStepsAccu, ta.getInitial(), cv, ta, testCase);
        // TestResult takes the output count before the step count. This is the reverse of the
        // triple returned by execute.
        return new TestResult<>(execResult.getLeft(), nrOutputsAccu.value, nrStepsAccu.value, execResult.getRight());
    }

    private boolean logTests = false;
    private List<Pair<TestCase<T>, Verdict>> loggedTests = new ArrayList<Pair<TestCase<T>,Verdict>>();

    private boolean stopOnInputNonDet = true;
    private boolean stopOnOutputNonDet = true;

    /**
     * Double buffer shared by every call to execute. It is cleared and swapped per call, so calls
     * on one instance must not overlap.
     */
    private List<MutableTriple<Location, ClockValuation<T>, Integer>> nextCompState = new ArrayList<>(MAX_NR_PATHS);
    private List<MutableTriple<Location, ClockValuation<T>, Integer>> currentCompState = new ArrayList<>(MAX_NR_PATHS);
    private List<Pair<Edge, T>> outputsInState = new ArrayList<>(MAX_NR_PATHS);
    private List<Edge> foundTrans = new ArrayList<>(MAX_NR_PATHS);

    private Verdict execute(IntegerAccu nrOutputsAccu, IntegerAccu nrStepsAccu,
            Location initialLocation, ClockValuation<T> initialCV, TimedAutomaton ta, TestCase<T> testCase) {

        this.currentCompState.clear();
        this.nextCompState.clear();
        this.currentCompState.add(MutableTriple.of(initialLocation, initialCV, 0));


        int executionLength = 0;
        boolean nondet = false;
        int nrOutputs = 0;
        for (Pair<T, Action> currentStep : testCase.getDelayedSymbols(timeFuncs)) {
            T currentDelay = currentStep.getLeft();
            Action currentSymbol = currentStep.getRight();

            // Counts output symbols up to and including the current step, for the 2n scoring
            // below.
            if (!currentSymbol.isInput()) {
                nrOutputs++;
            }

            
            for (Triple<Location, ClockValuation<T>, Integer> currentState : this.currentCompState) {
                Location currentLoc = currentState.getLeft();
                ClockValuation<T> currentCv = currentState.getMiddle();
                Integer currentDetSteps = currentState.getRight();
                List<Edge> transFromState = ta.getTransitions(currentLoc);
                // A location without a transition list is treated as having no edges.
                transFromState = transFromState != null ? transFromState :  Collections.emptyList();

                outputsInState.clear();
                for (Edge t : transFromState) {
                    if (!t.getAction().isInput()) {
                        // Enabled outputs are computed on the valuation before the delay, because
                        // the guard is asked for a delay of at most currentDelay from this point.
                        // After the delay below, the same query would measure from the wrong time.
                        Optional<T> o = triggeredByDelay(t, currentCv, currentDelay);
                        if (o.isPresent()) {
                            outputsInState.add(new ImmutablePair<>(t, o.get()));
                        }
                    }
                }

                currentCv.delay(currentDelay);


            // 1. either keep on outputting
            // 2. or do one input step


            // possible cases:
            // 1. output produced by test case, > 1 outputs enabled, correct output, assumed output -> NonDet all
            // 2. output produced by test case, > 1 outputs enabled, incorrect output, assumed output -> NonDet all (single other action was added as output)
            // 3. output produced by test case, 1 output enabled, correct output, assumed output -> Pass
            // 4. output produced by test case, 1 output enabled, incorrect output, no assumed output -> Fail
            // 5. output produced by test case, 0 enabled, no assumed output -> Fail


                if (!currentSymbol.isInput()) {
                    // output happened, it should be correct, otherwise test fails
                    // add maximum passed outputs

                    
                    // 1. or 2.
                    if (outputsInState.size() > 1) {
                        // True if any enabled output matches both the symbol and the delay.
                        boolean correct = false;
                        for (Pair<Edge, T> outputInState : outputsInState) {
                            if (correctOutput(currentCv, currentDelay, outputInState.getKey(), outputInState.getValue(), currentSymbol)) {
                                correct = true;
                            }
                        }

                        // 1. last output conforms to the test case -> we dont know how it will deviate from the specification in the future
                        if (correct) {
                            // add another non deterministic output to the count
                            nrOutputsAccu.set((nrOutputs * 2));
                            // No successor is added, so this path ends at this step. If every path
                            // ends this way, the next state set is empty.
                            continue;
                        }
                        // 2. assumed output from transFromState conforms to the test case, but there was also an
                        // output fault, so not a pass -> fail after the output.
                        else if (transFromStateHasOutput(transFromState, currentSymbol)) {
                            // The symbol is offered by some edge of this location, but not at the
                            // right delay or with the right choice, so it is scored as a partial
                            // output.
                            nrOutputsAccu.set((nrOutputs * 2) - 1);
                            continue;
                        }
                    }

                    


                    // 3. or 4.
                    else if (outputsInState.size() == 1) {
                        Pair<Edge, T> outputInState = outputsInState.get(0);

                        // 3. assumed output from transFromState conforms to the test case
                        // -> continue and add a valid output to the count
                        if (correctOutput(currentCv, currentDelay, outputInState.getKey(), outputInState.getValue(), currentSymbol)) {
                            // apply reset
                            for (Clock clock : outputInState.getKey().getResets()) {
                                // Resets mutate currentCv in place. This is only valid because the
                                // current state is dropped after the buffer swap.
                                currentCv.reset(clock);
                            }
                            // The path only continues on an output when exactly one output is
                            // enabled and it matches the test.
                            nrOutputsAccu.set((nrOutputs * 2));
                            addToCompState(nextCompState, outputInState.getLeft().getTarget(), currentCv, currentDetSteps + 1);
                            continue;
                        }
                        // 4. assumed output from transFromState incorrect -> next output (if any) wont matter for the count
                        // but we add the nr of previous outputs to the count
                        else if (transFromStateHasOutput(transFromState, currentSymbol)) {
                            nrOutputsAccu.set((nrOutputs * 2) - 1);
                            continue;
                        }  
                    } 

                    // 5. Fault occurred during output -> next output (if any) wont matter for the count,
                    // but we add the nr of previous outputs to the count -> that might be useless if we didn't confirm
                    // any output so far, the representative could just go delay in the IUT, so confirm that we have output at least
                    else {
                        // No output is enabled within the delay. It still scores 2n-1 when the
                        // location has an edge with this symbol, whatever its guard.
                        if (transFromStateHasOutput(transFromState, currentSymbol)) {
                            nrOutputsAccu.set((nrOutputs * 2) - 1);
                            continue;
                        }
                    }
                    
                    
                } else {
                    // check the enabled input transitions
                    // if there are more than 1 -> nondeterministic -> fault occurs
                    // if there is exactly 1 -> execute it
                    // if there arent any -> we stay in this state


                    // there was an input step
                    boolean nondetOut = outputsInState.size() > 0;
                    // An output could have fired within the delay before this input. The run is
                    // flagged nondeterministic, and the step below does not increase the
                    // deterministic count.
                    if (nondetOut) {
                        nondet = true;
                    }

                    foundTrans.clear();
                    Edge nextT = null;
                    for (Edge t : transFromState) {
                        if (t.getAction().equals(currentSymbol)
                                && t.getGuard().satisfied(currentCv)) {
                            nextT = t;
                            foundTrans.add(t);
                        }
                    }

                    // nondeterminism is directly triggered if more than one input edge is enabled
                    if (foundTrans.size() > 1) {
                        // More than one enabled edge for the same input marks this location as
                        // faulty.
                        ta.addFault(currentLoc);

                        // non det internal edges in the spec cause non-det too
                        nondet = true;


                        // add up to MAX_NR_PATHS possible states where the test expects and concrete state to be at
                        for (Edge t : foundTrans) {
                            // Each branch needs its own valuation, since the branches reset
                            // different clocks. Sharing currentCv would let one branch's resets
                            // leak into the others.
                            ClockValuation<T> cvCopy = currentCv.copy();
                            for (Clock clock : t.getResets()) {
                                cvCopy.reset(clock);
                            }
                            // The deterministic step count is not increased on a nondeterministic
                            // input step.
                            addToCompState(nextCompState, t.getTarget(), cvCopy, currentDetSteps);
                        }
                    }

                    // Input Action does not enable an edge -> stay in the current location
                    else if (foundTrans.size() == 0) {
                        // An input that enables no edge is ignored. The path stays put with its
                        // already delayed valuation.
                        if (nondetOut) {
                            addToCompState(nextCompState, currentLoc, currentCv, currentDetSteps);
                        } else {
                            addToCompState(nextCompState, currentLoc, currentCv, currentDetSteps+1);
                        }
                        

                        

                    // otherwise pick the one possible transition and do it.
                    } else {


                        // nextT is the single matching edge here, because foundTrans has exactly
                        // one element.
                        for (Clock clock : nextT.getResets()) {
                            currentCv.reset(clock);
                        }
                        if (nondetOut) {
                            addToCompState(nextCompState, nextT.getTarget(), currentCv, currentDetSteps);
                        } else {
                            addToCompState(nextCompState, nextT.getTarget(), currentCv, currentDetSteps+1);
                        }
                        
                    } 
                }
            }

            // the assumed depth can only increase, so update it here
            for (Triple<Location, ClockValuation<T>, Integer> next : nextCompState) {
                // nrStepsAccu keeps the largest deterministic step count seen over all surviving
                // paths.
                nrStepsAccu.set(next.getRight());
            }

            // If no path survives this step, every location still tracked is marked as faulty. The
            // loop then stops early, which makes executionLength shorter than the test and yields
            // Fail.
            if (nextCompState.isEmpty()) {
                for (MutableTriple<Location, ClockValuation<T>, Integer> s : this.currentCompState) {
                    ta.addFault(s.getLeft());
                }
                break;
            }

            // switch buffers of the double buffer, by using a temporary variable,
            // this should result in no interferences
            List<MutableTriple<Location, ClockValuation<T>, Integer>> tmp = currentCompState;
            // The old current list is cleared only after the swap. Its valuation objects may now
            // be owned by entries in the new current list.
            this.currentCompState = nextCompState;
            tmp.clear();
            this.nextCompState = tmp;
            executionLength++;
        }



        // This assumes getDelayedSymbols yields exactly testCase.length() steps. Reaching the end
        // with any nondeterminism gives NonDetSome instead of Pass.
        if (executionLength == testCase.length()) {
            if (nondet) {
                 return this.logTest(testCase, Verdict.NonDetSome);
            }
            return this.logTest(testCase, Verdict.Pass);
        } else {
            return this.logTest(testCase, Verdict.Fail);
        }
    }



    /**
     * Same run as execute, but with per-call buffers. It also records the edges taken by each
     * path.
     */
    private Pair<Verdict, List<Edge>> executeAndFindEdges(IntegerAccu nrOutputsAccu, IntegerAccu nrStepsAccu, Location initialLocation, ClockValuation<T> initialCV,
                                         TimedAutomaton ta, TestCase<T> testCase) {
        List<Pair<MutableTriple<Location, ClockValuation<T>, Integer>, List<Edge>>> currentState = new ArrayList<>();
        List<Pair<MutableTriple<Location, ClockValuation<T>, Integer>, List<Edge>>> nextState = new ArrayList<>();

        currentState.add(Pair.of(MutableTriple.of(initialLocation, initialCV, 0), new ArrayList<>()));

        int executionLength = 0;
        boolean nondet = false;
        int nrOutputs = 0;
        List<Pair<Edge, T>> outInState = new ArrayList<>(MAX_NR_PATHS);
        List<Edge> executedEdges = new ArrayList<>();

        for (Pair<T, Action> currentStep : testCase.getDelayedSymbols(timeFuncs)) {
            T currentDelay = currentStep.getLeft();
            Action currentSymbol = currentStep.getRight();

            if (!currentSymbol.isInput()) {
                nrOutputs++;
            }
            
            for (Pair<MutableTriple<Location, ClockValuation<T>, Integer>, List<Edge>> currentSingleState : currentState) {
                Location currentLoc = currentSingleState.getLeft().getLeft();
                ClockValuation<T> currentCv = currentSingleState.getLeft().getMiddle();
                Integer currentDetSteps = currentSingleState.getLeft().getRight();

                // A copy of the path's edges is made, so appending here never changes the list of
                // another path or of the previous step.
                List<Edge> currentEdges = new ArrayList<>(currentSingleState.getRight());

                List<Edge> transFromState = ta.getTransitions(currentLoc);
                transFromState = transFromState != null ? transFromState :  Collections.emptyList();

                outInState.clear();

                for (Edge t : transFromState) {
                    if (!t.getAction().isInput()) {
                        Optional<T> o = triggeredByDelay(t, currentCv, currentDelay);
                        if (o.isPresent()) {
                            outInState.add(new ImmutablePair<>(t, o.get()));
                        }
                    }
                }

                currentCv.delay(currentDelay);

                if (!currentSymbol.isInput()) {
                    // output happened, it should be correct, otherwise test fails
                    // add maximum passed outputs

                    
                    // 1. or 2.
                    if (outInState.size() > 1) {
                        boolean correct = false;
                        for (Pair<Edge, T> outputInState : outInState) {
                            if (correctOutput(currentCv, currentDelay, outputInState.getKey(), outputInState.getValue(), currentSymbol)) {
                                correct = true;
                            }
                        }

                        // 1. last output conforms to the test case -> we dont know how it will deviate from the specification in the future
                        if (correct) {
                            // add another non deterministic output to the count
                            nrOutputsAccu.set((nrOutputs * 2));
                            continue;
                        }
                        // 2. assumed output from transFromState conforms to the test case, but there was also an
                        // output fault, so not a pass -> fail after the output.
                        else if (transFromStateHasOutput(transFromState, currentSymbol)) {
                            nrOutputsAccu.set((nrOutputs * 2) - 1);
                            continue;
                        }
                    }

                    // 3. or 4.
                    else if (outInState.size() == 1) {
                        Pair<Edge, T> outputInState = outInState.get(0);

                        // 3. assumed output from transFromState conforms to the test case
                        // -> continue and add a valid output to the count
                        if (correctOutput(currentCv, currentDelay, outputInState.getKey(), outputInState.getValue(), currentSymbol)) {
                            // apply reset
                            for (Clock clock : outputInState.getKey().getResets()) {
                                currentCv.reset(clock);
                            }
                            nrOutputsAccu.set((nrOutputs * 2));
                            currentEdges.add(outputInState.getLeft());
                            addToCompStateWithEdges(nextState, outputInState.getLeft().getTarget(), currentCv, currentDetSteps + 1, currentEdges);
                            continue;
                        }
                        // 4. assumed output from transFromState incorrect -> next output (if any) wont matter for the count
                        // but we add the nr of previous outputs to the count
                        else if (transFromStateHasOutput(transFromState, currentSymbol)) {
                            nrOutputsAccu.set((nrOutputs * 2) - 1);
                            continue;
                        }
                    }

                        // 5. Fault occurred during output -> next output (if any) wont matter for the count,
                        // the representative could just go delay in the IUT, so confirm that we have output at least
                    else {
                        if (transFromStateHasOutput(transFromState, currentSymbol)) {
                            nrOutputsAccu.set((nrOutputs * 2) - 1);
                            continue;
                        }
                    }
                } else {

                    boolean nondetOut = outInState.size() > 0;
                    if (nondetOut) {
                        nondet = true;
                    }

                    // input
                    List<Edge> foundTrans = new ArrayList<>();
                    Edge nextT = null;
                    for (Edge t : transFromState) {
                        if (t.getAction().equals(currentSymbol)
                                && t.getGuard().satisfied(currentCv)) {
                            nextT = t;
                            foundTrans.add(t);
                        }
                    }

                    if (foundTrans.size() > 1) {
                        ta.addFault(currentLoc);

                        // non det internal edges in the spec cause non-det too
                        nondet = true;

                        // add up to MAX_NR_PATHS possible states where the test expects and concrete state to be at
                        for (Edge t : foundTrans) {
                            ClockValuation<T> cvCopy = currentCv.copy();
                            for (Clock clock : t.getResets()) {
                                cvCopy.reset(clock);
                            }

                            // Each nondeterministic branch gets its own edge list ending in its
                            // own edge.
                            List<Edge> nondetEdgesCopy = new ArrayList<>(currentEdges);
                            nondetEdgesCopy.add(t);
                            addToCompStateWithEdges(nextState, t.getTarget(), cvCopy, currentDetSteps, nondetEdgesCopy);
                        }
                    } else if (foundTrans.size() == 0) {
                        // null marks an input step that took no edge. Every path that survives a
                        // step then gets exactly one entry for it.
                        currentEdges.add(null);
                        if (nondetOut) {
                            addToCompStateWithEdges(nextState, currentLoc, currentCv, currentDetSteps, currentEdges);
                        } else {
                            addToCompStateWithEdges(nextState, currentLoc, currentCv, currentDetSteps+1, currentEdges);
                        }
                    } else {
                        currentEdges.add(nextT);
                        for (Clock clock : nextT.getResets()) {
                            currentCv.reset(clock);
                        }

                        if (nondetOut) {
                            addToCompStateWithEdges(nextState, nextT.getTarget(), currentCv, currentDetSteps, currentEdges);
                        } else {
                            addToCompStateWithEdges(nextState, nextT.getTarget(), currentCv, currentDetSteps+1, currentEdges);
                        }
                    }
                }
            }
                // the assumed depth can only increase, so update it here
            for (Pair<MutableTriple<Location, ClockValuation<T>, Integer>, List<Edge>> next : nextState) {
                nrStepsAccu.set(next.getLeft().getRight());
            }

            if (nextState.isEmpty()) {
                // When execution stops, the edges of the first path still tracked are returned.
                // After a merge, the edges of the path added first are kept.
                executedEdges = currentState.get(0).getRight();
                break;
            }

            // The first path of the new state set stands for the whole run.
            executedEdges = nextState.get(0).getRight();

            // switch buffers of the double buffer
            List<Pair<MutableTriple<Location, ClockValuation<T>, Integer>, List<Edge>>> tmp = currentState;
            currentState = nextState;
            tmp.clear();
            nextState = tmp;
            executionLength++;
        }
    

        if (executionLength == testCase.length()) {
            if (nondet) {
                return Pair.of(this.logTest(testCase, Verdict.NonDetSome), executedEdges);
            }
            return Pair.of(this.logTest(testCase, Verdict.Pass), executedEdges);
        } else {
            return Pair.of(this.logTest(testCase, Verdict.Fail), executedEdges);
        }

    
    }

    private void addToCompStateWithEdges(List<Pair<MutableTriple<Location, ClockValuation<T>, Integer>, List<Edge>>> nextState,
                                         Location location, ClockValuation<T> cv, Integer detSteps, List<Edge> edges) {

        // Once the set holds MAX_NR_PATHS states, further successors are dropped silently, without
        // a duplicate check.
        if (nextState.size() < MAX_NR_PATHS) {

            // dont add the same state twice!
            // otherwise it will be counted as non-deterministic which is just wrong
            for (Pair<MutableTriple<Location, ClockValuation<T>, Integer>, List<Edge>>  alreadyIncludedState
                    : nextState) {
                // A state matches on equal location and approximately equal valuation. A duplicate
                // is merged instead of added, keeping the larger deterministic step count.
                if (alreadyIncludedState.getLeft().getLeft().equals(location)
                        && alreadyIncludedState.getLeft().getMiddle().approxEquals(cv)) {
                    alreadyIncludedState.getLeft().setRight(Math.max(alreadyIncludedState.getLeft().getRight(), detSteps));
                    return;
                }
            }

            nextState.add(Pair.of(MutableTriple.of(location, cv, detSteps), edges));
        }
    }

    /**
     * Checks the action only and ignores guards, so a guard that is disabled still counts.
     */
    private boolean transFromStateHasOutput(List<Edge> transFromState, Action currentSymbol) {
        boolean metOutputInState = false;
        for (Edge t : transFromState) {
            if (t.getAction().equals(currentSymbol)) {
                metOutputInState = true;
                break;
            }
        }
        return metOutputInState;
    }

    private void addToCompState(List<MutableTriple<Location, ClockValuation<T>, Integer>> nextCompState,
                                Location location, ClockValuation<T> cv, Integer detSteps) {
        // Once the set holds MAX_NR_PATHS states, further successors are dropped silently, without
        // a duplicate check.
        if (nextCompState.size() < MAX_NR_PATHS) {

            // dont add the same state twice!
            // otherwise it will be counted as non-deterministic which is just wrong
            for (MutableTriple<Location, ClockValuation<T>, Integer> alreadyIncludedState
                    : nextCompState) {
                // A state matches on equal location and approximately equal valuation. A duplicate
                // is merged instead of added, keeping the larger deterministic step count.
                if (alreadyIncludedState.getLeft().equals(location)
                        && alreadyIncludedState.getMiddle().approxEquals(cv)) {
                    alreadyIncludedState.setRight(Math.max(alreadyIncludedState.getRight(), detSteps));
                    return;
                }
            }

            nextCompState.add(MutableTriple.of(location, cv, detSteps));
        }
    }

    /**
     * The output matches if it has the same action and fires after approximately the same delay as
     * the test step. cv only supplies the time functions.
     */
    private boolean correctOutput(ClockValuation<T> cv, T currentDelay, Edge output, T delay, Action currentSymbol) {
        return output.getAction().equals(currentSymbol)
                && cv.getTimeFuncs().approxEqual(delay, currentDelay);
    }


    /**
     * Returns the verdict and logs the test case, if test-logging is enabled.
     * @param testCase Executed test case
     * @param verdict Verdict of the test
     * @return The verdict of the test execution
     */
    private Verdict logTest(TestCase<T> testCase, Verdict verdict) {
        if (this.logTests)
            this.loggedTests.add(new ImmutablePair<TestCase<T>, Verdict>(testCase, verdict));
        return verdict;
    }


    /**
     * Returns the smallest delay up to largestDelay at which the guard holds on cv, or empty if
     * none does.
     */
    private Optional<T> triggeredByDelay(Edge outputTrans, ClockValuation<T> cv, T largestDelay) {
        ClockGuard guard = outputTrans.getGuard();



        Optional<T> smallestDelay = guard.satisfied(cv, largestDelay);

        return smallestDelay;
    }

    public void resetLoggedTest() {
        this.loggedTests.clear();
    }

    @Override
    public void setLogTests(boolean b) {
        this.logTests = b;
    }

    @Override
    public List<Pair<TestCase<T>, Verdict>> getLoggedTests() {
        // The live internal list is returned, and resetLoggedTest clears it.
        return this.loggedTests;
    }

    public boolean isStopOnInputNonDet() {
        return stopOnInputNonDet;
    }

    @Override
    public void setStopOnInputNonDet(boolean stopOnInputNonDet) {
        this.stopOnInputNonDet = stopOnInputNonDet;

    }

    public boolean isStopOnOutputNonDet() {
        return stopOnOutputNonDet;
    }

    @Override
    public void setStopOnOutputNonDet(boolean stopOnOutputNonDet) {
        this.stopOnOutputNonDet = stopOnOutputNonDet;
    }
}
