package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.TestCaseExecutor;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeSourceMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.suls.cas.CAS;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Runs a genetic program on the CAS benchmark.
 * 
 * @note In contrast to other examples, we use the original time constant in
 *       this example, i.e., the traces sampled from the reference automaton
 *       have timing values up to 300 in contrast to 30 in the CAS examples.
 */
public class GeneticProgramCasOriginalTimes {
    /**
     * The fixed seed and one shared Random make runs repeatable. Adding, removing or reordering
     * anything that draws from randSource changes the values every other consumer receives.
     */
    public static void main(String[] args) throws Exception {
        CAS cas = new CAS(10);
        
        // The real values are: 20, 35, 290 and have a precision of 0.5
        // We use the following "hints" assuming this a priori knowledge

        List<Double> hints = new ArrayList<Double>();
        
        // Only these three values are given to the chooser as hints. largestConstant (330) lies
        // above the largest of them (270), so guards can reach that range.
        hints.add(20d);
        hints.add(30d);
        hints.add(270d);
        
        // Create the driver
        Random randSource = new Random(1);
        // Used by the driver and by the fitness weights through 5/testStopProb and
        // 2.5/testStopProb. Changing it rescales both.
        double testStopProb = 0.15;
        RandomTestDriver<Double> td = new RandomTestDriver<>(cas,
                new HintBasedDoubleChooser(hints, randSource), randSource,
                testStopProb, true);

        // Parameters with comments should generally not be changed

        int popSize = 2000; // Size of the population
        
        // Number of previous populations from which the new population
        // is populated. Random individual are generated if this is > 0.
        // 1 is OK but the value should possibly be even lower.
        int addRandom = 0;
        
        // 200 of a population of 2000 are selected, one tenth per generation.
        int selSize = 200; // Selected individuals from each generation
        
        // Number of generations. Should be high but for small hypothesis
        // too high numbers slow down learning.
        // The value here was based on experience with the algorithm.
        int nrGen = 3000;
        
        
        // For reasons of efficiency, we do not consider every possible
        // constant a guard could have but only the largest constant.
        // Similarly, we choose to generate only those that are not strict
        // and only include in multiples of 1 to the largest constant.
        // This value was chose not to low to avoid that critical transition guards
        // cannot be constructed
        int largestConstant = 330; // Should be high
        
        // Used for once-off mutations. Determines how quickly building
        // blocks are broken
        double stopProbMutation = 0.33;
        
        
        int nrTests = 3000; // number of test cases. Do NOT increase this value (!!!)
        // As the learning algorithms chooses from a large number of test cases
        // during learning already
        
        // Number of selections without change in the fitness until optimisation or
        // failing modification of the population is triggerd. Not critical (!!).
        // If this value is too low it might negatively impact the quality
        // of the final hypothesis or speed (sometimes it can be beneficial
        // for the final hypothesis to make random changes).
        int maxSelectionsWithoutChange = 10;
        
        // assumption about the number of states in the reference automaton.
        // A larger value is sometimes needed if the real system cannot be
        // generated from a clique automaton.
        int nrOfStates = 2;
        
        // We know that only one clock is needed to generate the reference system
        int maxNrClocks = 1;
        
        
        // The hypothesis generator gets 2 states, guard constants up to 330, 1 clock and the CAS
        // alphabet.
        RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates,
                largestConstant, maxNrClocks, cas.alphabet(), randSource); // Hypothesis
        
        TestCaseExecutor<Double> tsCas = new TestCaseExecutor<Double>(new DoubleTimeFunctions());

        
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<Double>(tsCas);
        
        // Here, we experiment with setting the penalty weights.
        // The important one is the nondeterminism weight. If you set it low (below
        // the test depth value) then nondeterminism penalisation actually favours
        // creating nondeterministic automata since only if NONDET_WEIGTH - W < PASS_PENALTY
        // then the avoidance of nondeterminisms should be favoured. Generally, the
        // nondeterminism is strongly penalised in the GP approach anyway in the 
        // beginning since the fitness of 0 actually highly negatively influences
        // the likelihood of the individuals to further participate in selection
        // see GeneticProgrammer::run      
        
        fitnessCalc.setPassFitness(5/testStopProb);
        fitnessCalc.setWrongDelayFitness(0);
        
        // With testStopProb 0.15, the pass fitness is 5/0.15 ≈ 33.3 and this one is 2.5/0.15 ≈
        // 16.7. Both scale with 1/testStopProb, so the 2:1 ratio holds if the stop probability
        // changes.
        fitnessCalc.setNondetSomeFitness(2.5/testStopProb);
        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        
        // The size penalty equals the test depth weight here, 0.125, instead of a quarter of it as
        // in the other examples.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight()); // sometimes too big --> sometimes less then test depth

        // Input nondeterminism lets a test case continue, but output nondeterminism stops it.
        tsCas.setStopOnInputNonDet(false);
        tsCas.setStopOnOutputNonDet(true);
        
        // maxSelectionsWithoutChange fills two constructor arguments, so both thresholds always
        // move together.
        GeneticProgrammer<Double> gp = new GeneticProgrammer<Double>(popSize, selSize, nrGen,
                taGen, fitnessCalc, randSource,
                td, nrTests, stopProbMutation, maxSelectionsWithoutChange,
                maxSelectionsWithoutChange);
        
        // if the frequency is too high this negatively impacts the quality and efficiency
        // of the algorithm. For the beginning, it is better to use other optimisations
        // previous frequency were below 10
        gp.setSimplifyFrequency(10);
        gp.setStoreHistory(false); // use this information only if you need it
        gp.setAdditionalRandom(addRandom);
        
        // Mutation operators
        gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        // GuardMutator is added four times in an 18-entry list. The number of times each mutator
        // is added is the only difference between the entries.
        gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        gp.addMutator(new AddTransitionMutator(taGen));
        gp.addMutator(new AddTransitionMutator(taGen));
        gp.addMutator(new SplitTransition(taGen, randSource));
        gp.addMutator(new AddStateMutator(taGen));
        gp.addMutator(new AddStateMutator(taGen));
        gp.addMutator(new AddStateMutator(taGen));
        gp.addMutator(new RemoveTransitionMutator(randSource));
        gp.addMutator(new RemoveTransitionMutator(randSource));
        gp.addMutator(new RemoveTransitionMutator(randSource));
        gp.addMutator(new RemoveGuardMutator(randSource));
        gp.addMutator(new RemoveGuardMutator(randSource));
        gp.addMutator(new ChangeTargetMutator(randSource));
        gp.addMutator(new ChangeSourceMutator(randSource));
        gp.addMutator(new ResetMutator(randSource));

        gp.init();

        // The measured time covers run() only, not init() or the exports below.
        long start = System.currentTimeMillis();

        gp.run();

        long end = System.currentTimeMillis();
        System.out.println("Learning took " + (end - start) + " milliseconds.");
        DotExporter dotExp = new DotExporter();
        // The raw best automaton is exported before simplification. The simplifier's result is not
        // used; the second export reads the same object again.
        dotExp.export(gp.getBestTa().getActualIndividual(), "genetic_cas.dot");

        TimedAutomataSimplifier tas = new TimedAutomataSimplifier(true);
        tas.simplify(gp.getBestTa().getActualIndividual());

        dotExp.export(gp.getBestTa().getActualIndividual(), "genetic_cas_simplified.dot");

    }
}
