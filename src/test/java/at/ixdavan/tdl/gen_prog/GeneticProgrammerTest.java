/*
 * Learns a model of the coffee machine with a seeded genetic programmer. A random test driver
 * supplies the tests, a fitness calculator built on a TestCaseExecutor rates candidates, and eight
 * mutators change them. The test checks that all tests pass and that the run stops before
 * generation 150. It then writes the learned automaton as DOT to temporary files before and after
 * simplification, and checks the contents of both files.
 */
package at.ixdavan.tdl.gen_prog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import at.ixdavan.tdl.suls.coffee_machine.CoffeeMachine;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneticProgrammerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The coffee machine set up as GeneticProgramCof sets it up, with a smaller population.
     */
    @Test
    public void passiveLearningOfCoffeeMachinePassesItsTests() throws Exception {
        CoffeeMachine cof = new CoffeeMachine();
        // A single Random feeds the chooser, the driver, the generator, the programmer and the
        // mutators. Their draws interleave, so adding, removing or reordering any of them changes
        // the whole run and may change whether the assertions hold.
        Random randSource = new Random(1);
        double testStopProb = 0.15;
        RandomTestDriver<Double> td = new RandomTestDriver<>(cof,
                new HintBasedDoubleChooser(Arrays.asList(3.0, 2.0), randSource), randSource, testStopProb, true);
        int largestConstant = 5;
        RandomTAGenerator taGen = new RandomTAGenerator(3, largestConstant, 1, cof.alphabet(), randSource);
        TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
        // With testStopProb 0.15, the pass fitness is 5 / 0.15, about 33.33, and the nondet-some
        // fitness is 2.5 / 0.15, about 16.67, which is half the pass value.
        fitnessCalc.setPassFitness(5 / testStopProb);
        fitnessCalc.setNondetSomeFitness(2.5 / testStopProb);
        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        // The penalty is read back from the calculator, so it follows the depth weight: 0.125 / 4
        // = 0.03125.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight() / 4);
        // The executor goes on past nondeterminism on inputs but stops on nondeterminism on
        // outputs.
        executor.setStopOnInputNonDet(false);
        executor.setStopOnOutputNonDet(true);
        int nrTests = 20;
        GeneticProgrammer<Double> gp = new GeneticProgrammer<>(400, 50, 150, taGen, fitnessCalc, randSource,
                td, nrTests, 0.5, 10, 10);
        gp.setSimplifyFrequency(20);
        gp.setAdditionalRandom(10);
        gp.setDebug(false);
        gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        gp.addMutator(new AddTransitionMutator(taGen));
        gp.addMutator(new AddStateMutator(taGen));
        gp.addMutator(new RemoveTransitionMutator(randSource));
        gp.addMutator(new RemoveGuardMutator(randSource));
        gp.addMutator(new ChangeTargetMutator(randSource));
        gp.addMutator(new ChangeSourceMutator(randSource));
        gp.addMutator(new ResetMutator(randSource));
        // init runs after every mutator is added and before run.
        gp.init();
        TimedAutomaton learned = gp.run();

        // learned before the last generation: all tests pass and the best stayed unchanged
        assertEquals(nrTests, gp.getBestTa().getFitness().getNrPass());
        // The constructor also received 150, and a run that stopped early yields a generation
        // count below it.
        assertTrue(gp.getGen() < 150);
        DotExporter dotExp = new DotExporter();
        // TemporaryFolder deletes these files when the test ends.
        File raw = tmp.newFile("genetic_cof.dot");
        dotExp.export(learned, raw.getPath());
        // The result of simplify is not used. The automaton exported next is learned itself, as
        // simplify left it.
        new TimedAutomataSimplifier(true).simplify(learned);
        File simplified = tmp.newFile("genetic_cof_simplified.dot");
        dotExp.export(learned, simplified.getPath());
        // An edge label is written as action, "if", guard, then the resets in braces. An output
        // coin with an empty guard therefore prints as "coin! if true {", followed by the reset
        // clocks.
        assertTrue(Files.readString(raw.toPath()).contains("[label=\"coin! if true {"));
        assertEquals(dotExp.toDot(learned), Files.readString(simplified.toPath()));
    }
}
