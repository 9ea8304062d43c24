/*
 * Sets up a single Parameters object and then, as one parallel task per seed, imports a random
 * automaton from random_automata/loc20 and replaces its relevant delays with that automaton's
 * guard constants plus the same number of 1.0 entries. The delay chooser is seeded with -1 and
 * bounded by largestConstant, which also goes into SutParameters. Thirteen mutator factories are
 * attached before the tasks start. All tasks share params, so each rewrites the delays while
 * holding its monitor, and a task that throws prints its stack trace without stopping the rest.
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
import java.util.stream.IntStream;

/**
 * Evaluation run over the random automata files numbered 1 to 10 in random_automata/loc20.
 */
public class EvalRandomLoc20 {
    /**
     * Exceptions raised in setup before the stream leave through the throws clause; per-seed
     * failures are caught in the lambda instead.
     */
    public static void main(String[] args) throws Exception {
        // One bound for both the delay chooser and SutParameters, so they cannot drift apart.
        int largestConstant = 20;
        // Seeding with -1 makes the chooser yield the same delays on every run.
        DelayChooser<Double> delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1l));

        // Takes a copy of the chooser; the original delayChooser is not touched again.
        var params = new Parameters(
                1L,
                new GenProgParameters<>(6000, 0, 200, 3000, 0.33, 10, 1, 10, 0.25),
                new TestParameters(0.1, 6000),
                new SutParameters(largestConstant, 2, 1),
                delayChooser.copy()
        );

        // one option in the user-defined relevant subset of delays
        params.getSutParams().addRelevantDelay(15.0);

        // Each lambda gets (r, taGen, lConst) and hands its mutator only the arguments its
        // constructor needs; only GuardMutator uses lConst.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        // The one mutator given 0 where every other entry uses 1.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));

        new Evaluator("eval/random/loc20");

        // The upper bound is exclusive, so seeds 1 to 10 run, in parallel and in no fixed order.
        IntStream.range(1, 11).parallel().forEach(seed -> {
            // Without this catch a failure in one seed would end the forEach and lose output from
            // seeds still in flight.
            try {
                // parse random TA
                var importer = new UppaalImporter("src/main/resources/random_automata/loc20/loc_20_clock_1_trans_25_in_out_5_cmax_15_" + seed +  ".xml");
                var ta = importer.parse();

                // Duplicates across guards collapse, so each constant is added once.
                var allConstants = EvalUtil.findAllConstants(ta);
                // Output from parallel seeds may appear in any order.
                System.out.println(allConstants);

                // The seeds run in parallel on the one parameters object, so each one clears and
                // fills its delays while holding it.
                synchronized (params) {
                    params.getSutParams().clearRelevantDelays();
                    allConstants.forEach(c -> params.getSutParams().addRelevantDelay(c));

                    // One 1.0 per distinct constant: constants {4, 15} give 4, 15 and then 1.0
                    // twice, and an empty set adds nothing after the clear.
                    for (var oneCounter = 0; oneCounter < allConstants.size(); ++oneCounter) {
                        params.getSutParams().addRelevantDelay(1.0);
                    }
                }

                new TimedAutomatonSUL(ta);
                params.getTestParams().getNrTests();
                String evalName = "random/loc20";
            } catch (Exception e) { // report and skip this seed
                e.printStackTrace();
            }
        });
    }
}
