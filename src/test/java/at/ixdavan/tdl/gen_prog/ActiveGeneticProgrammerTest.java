/*
 * Sets up an active genetic-programming run on the smart light and runs it. It builds the
 * parameters with six mutator factories of weight 1 and creates the genetic programmer from them.
 * It initialises that programmer's test cases with restrictedTCInit, then wraps it in an active
 * programmer and runs that. The time taken, the history and the best automaton as DOT are only
 * printed. The single assertion checks that the programmer ends up holding more than five test
 * cases.
 */
package at.ixdavan.tdl.gen_prog;

import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.parameters.ActiveParameters;
import at.ixdavan.tdl.gen_prog.parameters.GenProgParameters;
import at.ixdavan.tdl.gen_prog.parameters.MutatorConfig;
import at.ixdavan.tdl.gen_prog.parameters.Parameters;
import at.ixdavan.tdl.gen_prog.parameters.SutParameters;
import at.ixdavan.tdl.gen_prog.parameters.TestParameters;
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ActiveGeneticProgrammerTest {

    @Test
    public void activeLearningOfLightAddsCounterexamples() throws Exception {
        SmartLightHold light = new SmartLightHold();
        GenProgParameters<Double> genProgParams = new GenProgParameters<>(150, 0, 50, 30, 0.33, 5, 1, 10, 0.25);
        // Each factory is a lambda over (r, taGen, lConst) that picks the constructor arguments
        // its mutator needs. The mutator is built only when the parameters are instantiated. A
        // weight of 1 adds each mutator once.
        genProgParams.addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        genProgParams.addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add edge", 1));
        genProgParams.addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add location", 1));
        genProgParams.addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove edge", 1));
        genProgParams.addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        genProgParams.addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        Parameters params = new Parameters(1, genProgParams, new TestParameters(0.15, 5),
                new SutParameters(12, 3, 1), new ActiveParameters(40, 10, 0.9, 0.1, 2, 200, 0.5, 120),
                new HintBasedDoubleChooser(Arrays.asList(5.0, 10.0), new Random(1)));

        GeneticProgrammer<Double> genProg = params.instantiate(light);
        // The test cases are initialised before activeInstantiate receives the programmer, and the
        // active run works on this same genProg instance.
        genProg.restrictedTCInit();
        ActiveGeneticProgrammer<Double> active = params.activeInstantiate(light, genProg);
        long start = System.currentTimeMillis();
        active.run();
        // The pass count and the DOT text printed next come from the same best individual. They
        // are printed for inspection and are not checked.
        System.out.println("took " + (System.currentTimeMillis() - start) + " tests " + genProg.getTestCaseSize() + " hist " + active.getHistory() + " pass " + genProg.getBestTa().getFitness().getNrPass());
        System.out.println(new at.ixdavan.tdl.util.automata.export.DotExporter().toDot(genProg.getBestTa().getActualIndividual()));
        // The test count is read from the passive programmer, which the active run extended.
        assertTrue(genProg.getTestCaseSize() > 5);
    }
    /**
     * Each value is read from a system property, for example -Dpop=500 makes POP 500.
     * Integer.getInteger falls back to the default, here 300, 100 and 40, when the property is
     * missing or not a number.
     */
    static int POP = Integer.getInteger("pop", 300);
    static int GENS = Integer.getInteger("gens", 100);
    static int MAXT = Integer.getInteger("maxt", 40);
}
