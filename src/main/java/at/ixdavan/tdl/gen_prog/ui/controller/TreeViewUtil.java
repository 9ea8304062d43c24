/*
 * Static helpers that TreeViewUpdater uses to label individuals and hang their fitness details
 * under a tree item. The fitness subtree gets its test-case leaves only when the individual item
 * is first expanded. Those leaves come from the tests stored per verdict in the individual's
 * fitness, each wrapped in a TestDisplayable.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;

import java.util.List;

import javafx.scene.control.TreeItem;

public class TreeViewUtil {

    /**
     * Appends five children to the item: pass, non-deterministic pass, rest, output and step
     * figures; only the first three take test leaves.
     */
    public static void addFitnessData(TreeItem<Displayable> individualItem, Individual<Double> individual) {

        TreeItem<Displayable> passItem = new TreeItem<>(new StringDisplayable(String.format("Pass: %d", individual.getFitness().getNrPass())));
        TreeItem<Displayable> nonDetSomeItem = new TreeItem<>(new StringDisplayable(String.format("Pass (non-det): %d", individual.getFitness().getNrNonDetSome())));
        // Rest is the sum of four non-pass counts, so its leaves come from four verdicts.
        TreeItem<Displayable> restItem = new TreeItem<>(new StringDisplayable(String.format(
                "Rest: %d",
                individual.getFitness().getNrWrongDelay()
                        + individual.getFitness().getNrFail()
                        + individual.getFitness().getNrInputNonDetStop()
                        + individual.getFitness().getNrOutputNonDetStop())));
        // Outputs are shown halved to two decimals, so 5 becomes "2.50".
        TreeItem<Displayable> correctOutputsItem = new TreeItem<>(new StringDisplayable(String.format("Outputs: %.2f", individual.getFitness().getAccumulatedNrOutputs() / 2.0)));
        TreeItem<Displayable> stepsItem = new TreeItem<>(new StringDisplayable(String.format("Test steps: %d", individual.getFitness().getAccumulatedReachedTestDepth())));


        individualItem.addEventHandler(TreeItem.branchExpandedEvent(), e -> {
            // we need to add the individual test cases - only once
            if (passItem.getChildren().size() + nonDetSomeItem.getChildren().size() + restItem.getChildren().size() == 0) {
                addTestTreeItems(passItem, FitnessCalculator.Verdict.Pass, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(nonDetSomeItem, FitnessCalculator.Verdict.NonDetSome, individualItem.getValue().getLongDescription(), individual, false);
                // Within the rest group, tests appear by verdict in this order, and by id within
                // each verdict.
                addTestTreeItems(restItem, FitnessCalculator.Verdict.Fail, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(restItem, FitnessCalculator.Verdict.InputNonDetStop, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(restItem, FitnessCalculator.Verdict.OutputNonDetStop, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(restItem, FitnessCalculator.Verdict.WrongOutputDelay, individualItem.getValue().getLongDescription(), individual, false);
            }
        });

        individualItem.getChildren().addAll(passItem, nonDetSomeItem, restItem, correctOutputsItem, stepsItem);
    }

    /**
     * Adds one TestDisplayable leaf per test with this verdict, sorted by id; a missing verdict
     * entry adds nothing.
     */
    public static void addTestTreeItems(TreeItem<Displayable> parentItem, FitnessCalculator.Verdict verdict, String taDescription, Individual<Double> individual, boolean addVerdict) {
        List<TestCase<Double>> testsWithVerdict = individual.getFitness().getTests().get(verdict);
        if (testsWithVerdict != null) {
            // List.sort works in place, so the fitness object's own list is reordered.
            testsWithVerdict.sort((t1, t2) -> t1.getId() - t2.getId());

            for (TestCase<Double> test : testsWithVerdict) {
                String testName = "TC " + test.getId() + (addVerdict ? ": " + verdict.toString() : "");
                // The long name starts with the individual's long description, as in
                // "<description> - TC 4: <verdict>", and always names the verdict, unlike the
                // short name.
                String testNameLong = taDescription + " - TC " + test.getId() + ": " + verdict.toString();
                TreeItem<Displayable> testTreeItem = new TreeItem<>(new TestDisplayable(testName, testNameLong, test));
                parentItem.getChildren().add(testTreeItem);
            }
        }
    }

    /**
     * Gives "name: fitness" with two decimals, such as "Best overall (new): 1.25".
     */
    public static String individualShortText(String general, Individual<Double> individual) {
        return general + ": " + String.format("%.2f", individual.getFitness().getActualFitness());
    }
    
}
