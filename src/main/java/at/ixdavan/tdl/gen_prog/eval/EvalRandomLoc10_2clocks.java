/*
 * Applies a single genetic-programming configuration to ten random timed automata read from UPPAAL
 * XML files in the loc10_2clock folder, writing through an Evaluator under
 * eval/random/loc10_2clock. Compared with the one-clock run, the first GenProgParameters argument
 * is 6000, the second TestParameters argument is 4000, and the third SutParameters argument is 2.
 * Thirteen mutator factories, merge state included, are registered once before the loop. Each pass
 * parses one file, prints its constants, rebuilds the relevant delays from them and wraps the
 * automaton in a TimedAutomatonSUL. The same params object is reused across all passes, so only
 * the delay list changes between files.
 */
package at.ixdavan.tdl.gen_prog.eval;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.LimitedDoubleDelayChooser;
import at.ixdavan.tdl.gen_prog.mutators.AddGuardConstraintMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeSourceMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.MergeStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SinkStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.gen_prog.parameters.GenProgParameters;
import at.ixdavan.tdl.gen_prog.parameters.MutatorConfig;
import at.ixdavan.tdl.gen_prog.parameters.Parameters;
import at.ixdavan.tdl.gen_prog.parameters.SutParameters;
import at.ixdavan.tdl.gen_prog.parameters.TestParameters;
import at.ixdavan.tdl.suls.TimedAutomatonSUL;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;

import java.util.Random;
import java.util.Set;

public class EvalRandomLoc10_2clocks {

    public static void main(String[] args) throws Exception {
        // 20 is both the chooser's limit and the first SutParameters argument, so the two move
        // together when it is edited.
        int largestConstant = 20;
        // The fixed seed -1 makes every run draw the same random sequence; the bundle gets
        // delayChooser.copy().
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));

        // create params for generative algorithm
        Parameters params = new Parameters(1,
                // pop size, maxGenerations, maxFitnessEvals, selectionRate, <= 0 no cache, tournamentSize
                new GenProgParameters<Double>(6000, 0, 200, 3000, 0.33, 10, 1, 10, 0.25),
                // mutation rate, back prop rate
                new TestParameters(0.15, 4000), // <= 0 auto
                new SutParameters(largestConstant, 2, 2), // automaton parameters
                delayChooser.copy()
        );
        // This 15 is dropped by the clear call at the start of the first pass, so no file's run
        // sees it.
        params.getSutParams().addRelevantDelay(15);


        // add all mutations
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddGuardConstraintMutator(random, config), "add constraint", 1));
        // The lambdas take random, config and largestConstant1; GuardMutator is the only one that
        // uses the third, and the name avoids clashing with the local largestConstant, which Java
        // forbids for lambda parameters.
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddStateMutator(config), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new AddTransitionMutator(config), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ChangeTargetMutator(random), "change target", 1));
        // Trailing number 0 for change source; every other entry, merge state included, uses 1.
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ChangeSourceMutator(random), "change source", 0));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new GuardMutator(random, largestConstant1, config), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new RemoveTransitionMutator(random), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new RemoveGuardMutator(random), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new ResetMutator(random), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SinkStateMutator(config), "sink state", 1));
        // merge state is registered here, which makes thirteen factories.
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new MergeStateMutator(random), "merge state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SplitStateMutator(random, config), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((random, config, largestConstant1) -> new SplitTransition(config, random), "split edge", 1));

        Evaluator evaluator = new Evaluator("eval/random/loc10_2clock");

        // Files 1 to 10 are read in order, for example i = 7 yields ..._cmax_15_7.xml. Any
        // exception from parsing ends main, and the remaining files are skipped.
        for (int i = 1; i <= 10; i++) {
            String fileName = "src/main/resources/random_automata/loc10_2clock/loc_10_clock_2_trans_12_in_out_4_cmax_15_" + i + ".xml";
            UppaalImporter importer = new UppaalImporter(fileName);
            TimedAutomaton ta = importer.parse();
            // findAllConstants looks only at this automaton, so the delays built below are
            // specific to the current file.
            Set<Integer> allConstants = EvalUtil.findAllConstants(ta);
            System.out.println(allConstants);
            // set the delays manually
            params.getSutParams().clearRelevantDelays();
            // After the clear, each constant is added once, then 1 is added once per constant. For
            // example, a set of four constants leads to four calls with those values and four
            // calls with 1.
            allConstants.forEach(x -> params.getSutParams().addRelevantDelay(x));
            for (int i2 = 0; i2 < allConstants.size(); i2++) {
                params.getSutParams().addRelevantDelay(1);
            }

            // Each pass wraps its freshly parsed automaton in a new SUL.
            TimedAutomatonSUL sul = new TimedAutomatonSUL(ta);

            params.getTestParams().getNrTests();
            String evalName = "random/loc10_2clock";
        }
    }
}
