/*
 * Learns an untimed model from timed test cases: time stamps are dropped, the symbol sequences
 * form a prefix tree, and tree states are then folded together in red-blue order. merge runs both
 * phases and returns a TimeAbstractModel whose states and transitions the merge step edits in
 * place. States are ordered by a creation counter, so TreeSet and TreeMap visit them oldest first,
 * and in the tree each child has a larger id than its parent. toTA turns the states still
 * reachable from the initial one into a TimedAutomaton.
 */
package at.ixdavan.tdl.gen_prog.state_merging;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.suls.particle_counter.ParticleCounterLarge;
import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class StateMerger<T> {
  
  private enum Color {
    Red, Blue, None
  }
  
  /**
   * Number of levels compared by compatible; with depth 5, the local output check runs on the
   * state itself and on four levels below it.
   */
  private int compDepth = 5;
  private List<TestCase<T>> tests;
  
  public StateMerger(int compDepth, List<TestCase<T>> tests) {
    this.compDepth = compDepth;
    this.tests = tests;
  }

  /**
   * Demo run: 10000 random tests on ParticleCounterLarge with seed 3, delay hint 1000 and stop
   * probability 0.25. The tests are then merged, converted to a one-clock automaton, simplified
   * and exported to state_merge.dot.
   */
  public static void main(String[] args) throws Exception {    
    UppaalImporter importer = new UppaalImporter(
        "src/main/resources/random_automata/loc15_2/loc_15_clock_1_trans_18_in_out_5_cmax_15_10.xml");
    importer.parse();

    SUT<Double> particleCounter = new ParticleCounterLarge();

    List<Double> hints = new ArrayList<>();
    hints.add(1000d);
    long seed = 3;
    RandomTestDriver<Double> driver = new RandomTestDriver<>(
        particleCounter, new HintBasedDoubleChooser(hints, new Random(seed)), new Random(seed), 0.25, true);
    
    int nrTests = 10000;
    List<TestCase<Double>> tests = driver.performTests(nrTests);
    
    int compDepth = 5;
    
    StateMerger<Double> merger = new StateMerger<>(compDepth, tests);
    TimeAbstractModel timeAbstactModel = merger.merge();
    TimedAutomaton mergedTa = timeAbstactModel.toTA(1, new ArrayList<>(particleCounter.alphabet()));
    
    TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(false);
    simplifier.simplify(mergedTa);
    
    DotExporter dotExp = new DotExporter();
    dotExp.export(mergedTa, "state_merge.dot");
    
  }
  
  /**
   * Holds the initial state and every state created for the tree; a state keeps its place in this
   * list after being merged away.
   */
  public static class TimeAbstractModel {
    
    private AbstractState initial = null;
    private List<AbstractState> states = new ArrayList<>();
    
    public TimeAbstractModel() {
      initial = new AbstractState();
      addState(initial);
    }
    
    public void addState(AbstractState target) {
      states.add(target);
    }
    
    public TimedAutomaton toTA(int nrClocks, List<Action> alphabet) {
      List<Clock> clocks = new ArrayList<>();
      for (int i = 0; i < nrClocks; ++i) 
        clocks.add(new Clock("c0"));
      Location initialLocation = new Location("s" + initial.id);
      List<Location> locations = new ArrayList<>();
      Map<AbstractState, Location> toLocations = new HashMap<>();
      // Only the states still reachable from the initial state: a merged-away state and its
      // subtree are reached no more, and its list still holds the transitions moved to red.
      Set<AbstractState> reachable = new TreeSet<>();
      List<AbstractState> toVisit = new ArrayList<>(List.of(initial));
      while (!toVisit.isEmpty()) {
        AbstractState s = toVisit.remove(toVisit.size() - 1);
        if (reachable.add(s)) {
          s.successors.forEach(t -> toVisit.add(t.target));
        }
      }
      
      for (AbstractState s : states) {
        if (!reachable.contains(s)) {
          continue;
        }
        Location newLoc = new Location("s" + s.id);
        locations.add(newLoc);
        toLocations.put(s, newLoc);
      }
      
      TimedAutomaton ta = new TimedAutomaton(locations, initialLocation, alphabet, clocks);
      
      addTransitions(ta, toLocations);
      
      return ta;
    }

    private void addTransitions(TimedAutomaton ta, Map<AbstractState, Location> toLocations) {
      // Only reachable states have locations, and their transition targets are reachable too, so
      // each target lookup finds a location. Every transition gets an empty guard and an empty
      // reset set.
      for (AbstractState s : states) {
        if (!toLocations.containsKey(s)) {
          continue;
        }
        for (AbstractTransition succ : s.successors) {
          ta.addTransition(toLocations.get(succ.source), toLocations.get(succ.target),
              new ClockGuard(), new HashSet<>(), succ.symbol);
        }
      }
    }
    
  }
  
  /**
   * Node of both the tree and the merged model; its id comes from a counter shared by all
   * instances.
   */
  private static class AbstractState implements Comparable<AbstractState> {
    private List<AbstractTransition> successors = new ArrayList<>();
    private int id = -1;
    private static int idCounter = 0;
    
    public AbstractState() {
      id = idCounter++;
    }
    
    public String toString() {
      return "s" + id;
    }
    
    public void addSuccessor(AbstractTransition trans) {
      successors.add(trans);
    }

    /**
     * Returns the targets of all outgoing transitions on symbol, in insertion order; more than one
     * entry means the state is nondeterministic for that symbol.
     */
    public List<AbstractState> successors(Action symbol) {
      return successors.stream().filter(t -> t.symbol.equals(symbol)).map(t -> t.target)
          .collect(Collectors.toList());
    }

    @Override
    public int compareTo(AbstractState o) {
      return Integer.compare(this.id, o.id);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + id;
      result = prime * result + ((successors == null) ? 0 : successors.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      AbstractState other = (AbstractState) obj;
      if (id != other.id)
        return false;
      if (successors == null) {
        if (other.successors != null)
          return false;
      } else if (!successors.equals(other.successors))
        return false;
      return true;
    }

    
  }
  
  
  private static class AbstractTransition {
    private AbstractState source = null;
    private Action symbol = null;
    private AbstractState target = null;
    
    
    public AbstractTransition(AbstractState source, Action symbol, AbstractState target) {
      this.source = source;
      this.symbol = symbol;
      this.target = target;
    }
    
    @Override
    public String toString() {
      return "AbstractTransition [source=" + source + ", symbol=" + symbol + ", target=" + target
          + "]";
    }
  }
  
  public TimeAbstractModel merge() {
    // Only the symbol of each step is kept, so tests that differ only in timing give the same
    // trace.
    List<List<Action>> tracesWoTime = tests.stream().map(this::removeTimeStamps)
        .collect(Collectors.toList());
    
    TimeAbstractModel nonDetTree = createTestTree(tracesWoTime);

    return mergeStates(nonDetTree);
   
  }

  private TimeAbstractModel mergeStates(TimeAbstractModel model) {
    // Red states are decided; blue states are successors of red ones still awaiting a decision.
    // incidentTransitions maps each state seen so far to the transition entering it, which is
    // redirected on a merge.
    TreeSet<AbstractState> red = new TreeSet<>();
    TreeSet<AbstractState> blue = new TreeSet<>();
    Map<AbstractState, AbstractTransition> incidentTransitions = new TreeMap<>();
    
    red.add(model.initial);
    blue.addAll(neighbours(red, incidentTransitions));
    
    while (!blue.isEmpty()) {
      AbstractState currentState = blue.pollFirst();
      // Red states are tried in id order, and the first compatible one is used.
      Optional<AbstractState> compatibleState = findCompatible(red, currentState);
      if (compatibleState.isPresent()) {
        AbstractTransition currentIncident = incidentTransitions.get(currentState);
        // Pointing the incoming edge at the red state detaches the blue subtree, whose edges are
        // then folded into the red state.
        currentIncident.target = compatibleState.get();
        mergeStates(compatibleState.get(), currentState);
      } else {
        red.add(currentState);
      }
      // Adds every successor of a red state that is not red itself, including successors the fold
      // just moved to red.
      blue.addAll(neighbours(red, incidentTransitions));
    }
    
    return model;
  }
  
  /**
   * Folds blueState's subtree into redState. A symbol that red lacks is moved over with its whole
   * subtree, and a symbol both have is folded recursively into red's successor. For example, if
   * blue has a->x and red only has b->y, red ends up with b->y and a->x; if red already had a->z,
   * x is folded into z.
   */
  private void mergeStates(AbstractState redState, AbstractState blueState) {
    for (AbstractTransition blueSucc : blueState.successors) {
      List<AbstractState> redSuccs = redState.successors(blueSucc.symbol);
      // Two or more red successors on one symbol can't be folded into and end the run with an
      // exception.
      if (redSuccs.size() > 1) {
        throw new RuntimeException("more non-det than expected");
      } else if (redSuccs.isEmpty()) {
        blueSucc.source = redState;
        redState.addSuccessor(blueSucc);
      } else {
        AbstractState redSucc = redSuccs.get(0);
        mergeStates(redSucc, blueSucc.target);
      }
    }
  }

  private Optional<AbstractState> findCompatible(TreeSet<AbstractState> red,
      AbstractState currentState) {
    for (AbstractState redState : red) {
      if (compatible(redState, currentState, this.compDepth))
        return Optional.of(redState);
    }
    return Optional.empty();
  }

  /**
   * Checks local output agreement here, then compares every pair of successors on a shared symbol
   * one level shallower, with depth 0 accepting. Symbols found on only one side are not compared,
   * and &= keeps checking after a mismatch.
   */
  private boolean compatible(AbstractState redState, AbstractState currentState, int depth) {
    if (depth == 0)
      return true;
    
    boolean compatible = locallyCompatible(redState, currentState);
    
    for (AbstractTransition succT : currentState.successors) {
      for (AbstractState succRed : redState.successors(succT.symbol)) {
        compatible &= compatible(succRed, succT.target, depth - 1);
      }
    }
    return compatible;
  }

  /**
   * Compares one output symbol seen on each side: two outputs must be equal, and a state with an
   * output never matches one without. Inputs are ignored.
   */
  private boolean locallyCompatible(AbstractState redState, AbstractState currentState) {
    Optional<Action> outputOfCurrent = currentState.successors.stream().map(t -> t.symbol).filter(s -> !s.isInput())
        .findAny();
    Optional<Action> outputOfRed = redState.successors.stream().map(t -> t.symbol)
        .filter(s -> !s.isInput()).findAny();
    
    if (outputOfCurrent.isPresent() && outputOfRed.isPresent()) {
      return outputOfCurrent.get().equals(outputOfRed.get()); 
    } else {
      return outputOfCurrent.isPresent() == outputOfRed.isPresent();
    }
  }

  private Set<AbstractState> neighbours(Set<AbstractState> red,
      Map<AbstractState, AbstractTransition> incidentTransitions) {
    Set<AbstractState> neighbours = new TreeSet<>();
    for (AbstractState r : red) {
      neighbours.addAll(neighbours(r, incidentTransitions));
    }
    for (AbstractState r : red) {
      neighbours.remove(r);
    }
    return neighbours;
  }

  /**
   * As a side effect, records each successor's entering transition in incidentTransitions; a later
   * entry for the same target replaces an earlier one.
   */
  private List<AbstractState> neighbours(AbstractState r,
      Map<AbstractState, AbstractTransition> incidentTransitions) {
    List<AbstractState> neighbours = new ArrayList<>();
    for (AbstractTransition t : r.successors) {
      neighbours.add(t.target);
      incidentTransitions.put(t.target, t);
    }
    return neighbours;
  }

  /**
   * Inserts each trace in turn, so later traces reuse the paths created by earlier ones.
   */
  private TimeAbstractModel createTestTree(List<List<Action>> tracesWoTime) {
    TimeAbstractModel model = new TimeAbstractModel();
    for (List<Action> trace : tracesWoTime) {
      mergeIntoTree(model, trace);
    }
    return model;
  }

  private void mergeIntoTree(TimeAbstractModel model, List<Action> trace) {
    mergeIntoTree(model.initial, model, trace);
    
  }

  /**
   * Follows the trace from initial while tracking every state the prefix so far reaches. At the
   * first symbol none of them has, the rest of the trace is appended as a fresh chain under the
   * first tracked state. An empty trace, or one already present, adds nothing. For example, with
   * a->b->c in the tree, trace a,b,d adds d under the state reached by a,b.
   */
  private void mergeIntoTree(AbstractState initial, TimeAbstractModel model, List<Action> trace) {
    List<AbstractState> nondetState = new ArrayList<>();
    nondetState.add(initial);
    for (int i = 0; i < trace.size(); ++i) {
      Action currentSymbol = trace.get(i);
      List<AbstractState> nextNondetState = new ArrayList<>();
      for (AbstractState state : nondetState) {
        List<AbstractState> succs = state.successors(currentSymbol);
        int finalI = i;
        // After an input, each successor is passed to leadsToOutputNondet with the rest of the
        // trace, and those for which it returns true are dropped.
        if (currentSymbol.isInput()) {
          succs = succs.stream()
              .filter(succ -> !leadsToOutputNondet(succ, trace.subList(finalI + 1, trace.size())))
              .collect(Collectors.toList());
        }
        nextNondetState.addAll(succs);
      }
      if (nextNondetState.isEmpty()) {
        AbstractState preStateForTrace = nondetState.get(0);
        AbstractTransition transitionToSubtree = traceToTree(model, preStateForTrace,
            trace.subList(i, trace.size()));
        preStateForTrace.addSuccessor(transitionToSubtree);
        return;
      } else {
        nondetState = nextNondetState;
      }
      
    }
  }

  /**
   * Creates one new state per symbol, registers each in the model and links them into a chain.
   * Only the first transition is returned, and the caller attaches it to preStateForTrace; subList
   * is never empty here because i < trace.size().
   */
  private AbstractTransition traceToTree(TimeAbstractModel model, AbstractState preStateForTrace,
      List<Action> subList) {
    AbstractState pre = preStateForTrace;
    AbstractTransition firstTrans = null;
    AbstractTransition newestTrans = null;
    for (Action s : subList) {
      AbstractState target = new AbstractState();
      model.addState(target);
      AbstractTransition t = new AbstractTransition(pre, s, target);
      if (newestTrans != null)
        newestTrans.target.addSuccessor(t);
      newestTrans = t;
      if (firstTrans == null)
        firstTrans = t;
      pre = target;
    }
    return firstTrans;
  }

  /**
   * Walks the outputs at the front of subTrace from fromState, taking one successor per output; an
   * output with two or more successors raises an exception.
   */
  private boolean leadsToOutputNondet(AbstractState fromState, List<Action> subTrace) {
    
    if (subTrace.isEmpty() || subTrace.get(0).isInput())
      return false;
    
    else {
      for (Action s : subTrace) {
        if (!s.isInput()) {
          List<AbstractState> succs = fromState.successors(s);
          if (succs.size() > 1)
            throw new RuntimeException("error");
          else if (succs.size() == 0)
            return false;
          else fromState = succs.get(0);
        } else {
          return false;
        }  
      }
      return false;
    }
  }

  private List<Action> removeTimeStamps(TestCase<T> t) {
    return t.getTimeStampedSymbols().stream().map(Pair::getRight).collect(Collectors.toList());
  }

  
}
