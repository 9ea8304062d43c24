/*
 * Configures one Parameters object and then walks ten random automata from
 * random_automata/loc6_2clock in order, importing each UPPAAL file and refilling the relevant
 * delays from its guard constants. The delay chooser and SutParameters share largestConstant, and
 * thirteen mutator factories are attached before the loop. Unlike the parallel random runs, seeds
 * go one at a time on the main thread, so the shared params needs no lock, and nothing catches
 * exceptions, so a failing import ends main and skips the remaining seeds.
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
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;

import java.util.Random;
import java.util.Set;

public class EvalRandomLoc6_2clocks {
    /**
     * Any exception, including one from an import inside the loop, leaves main through this
     * clause.
     */
    public static void main(String[] args) throws Exception {
        // Passed to both the delay chooser and SutParameters, keeping one bound for the two.
        int largestConstant = 20;
        // A fixed seed of -1 keeps the chooser's delay sequence the same across runs.
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1l));

        // Holds a copy of the chooser; the local one is not used later.
        var params = new Parameters(
                1L,
                new GenProgParameters<>(2000, 0, 200, 2000, 0.33, 10, 1, 10, 0.25),
                new TestParameters(0.15, 4000),
                new SutParameters(largestConstant, 2, 2),
                delayChooser.copy()
        );

        // one option in the user-defined relevant subset of delays
        params.getSutParams().addRelevantDelay(15.0);

        // Each factory receives (r, taGen, lConst) and uses only what its mutator's constructor
        // takes; GuardMutator alone takes lConst.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        // Registered with 0, the only mutator here that is not given 1.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));

        new Evaluator("eval/random/loc6_2clock");

        // Declared once and reassigned at the start of every iteration.
        Set<Integer> allConstants;
        // Inclusive bounds, so seeds 1 to 10 run in ascending order.
        for (var seed = 1; seed <= 10; ++seed) {
            // parse random TA
            var importer = new UppaalImporter("src/main/resources/random_automata/loc6_2clock/loc_6_clock_2_trans_8_in_out_4_cmax_15_" + seed +  ".xml");
            var ta = importer.parse();

            allConstants = EvalUtil.findAllConstants(ta);
            System.out.println(allConstants);

            params.getSutParams().clearRelevantDelays();
            // findAllConstants returns a HashSet, so constants are added in an unspecified order.
            allConstants.forEach(c -> params.getSutParams().addRelevantDelay(c));

            // Adds 1.0 once per distinct constant: for {2, 9, 15} that is three extra entries, and
            // for an empty set none.
            for (var oneCounter = 0; oneCounter < allConstants.size(); ++oneCounter) {
                params.getSutParams().addRelevantDelay(1.0);
            }

            new TimedAutomatonSUL(ta);
            params.getTestParams().getNrTests();
            String evalName = "random/loc6_2clock";
        }
    }
}
