/*
 * Builds a JavaFX tree of generations as a numeric counter rises, adding one item per new
 * generation from the genetic programmer's history. Each generation item shows the best-so-far
 * individual and one population list. When that best came from an earlier generation, it also
 * shows a "Currently best" entry. Every individual gets fitness counts whose test-case leaves are
 * filled on first expansion by private helpers that match TreeViewUtil's. The programmer must be
 * set before the counter changes.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.storage.Generation;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class TreeViewUpdaterOld implements ChangeListener<Number> {

    private TreeView<Displayable> evolutionTreeView;
    private TreeItem<Displayable> root;
    private GeneticProgrammer<Double> geneticProgrammer;

    public GeneticProgrammer<Double> getGeneticProgrammer() {
        return geneticProgrammer;
    }

    public TreeViewUpdaterOld(TreeView<Displayable> evolutionTreeView) {
        this.evolutionTreeView = evolutionTreeView;

        root = new TreeItem<>(new StringDisplayable("Generations"));
        this.evolutionTreeView.setRoot(root);
    }

    public void reset() {
        root.getChildren().clear();
    }

    /**
     * Gives the name plus fitness to two decimals in the default locale, such as "TA 3: 0.75".
     */
    private String individualShortText(String general, Individual<Double> individual) {
        return general + ": " + String.format("%.2f", individual.getFitness().getActualFitness());
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

        Platform.runLater(() -> {
            for (int gen = oldValue.intValue() + 1; gen <= newValue.intValue(); gen++) {
                // The history is fetched on the FX thread when the task runs, so it is whatever
                // the programmer holds then, not at notification time.
                Generation<Double> currentGen = geneticProgrammer.getHistory().get(gen);
                addGenerationToTree(gen, currentGen);
            }
        });

    }

    private void addGenerationToTree(int gen, Generation<Double> currentGen) {
        TreeItem<Displayable> genTreeItem = new TreeItem<>(new StringDisplayable("Gen. " + gen));
        root.getChildren().add(genTreeItem);

        TreeItem<Displayable> bestItem = new TreeItem<>(new IndividualDisplayable(individualShortText("Best overall" +
                (currentGen.isBestNew() ? " (new)" : " (" + currentGen.getGenOfBest() + ")"), currentGen.getBest()),
                gen, currentGen.getBest()));
        genTreeItem.getChildren().add(bestItem);

        addFitnessData(bestItem, currentGen.getBest());

        // When the best overall is from an earlier generation, entry 0 of this generation's
        // population is shown as its current best; an empty population list makes get(0) throw.
        if (!currentGen.isBestNew()) {
            Individual<Double> bestInGen = currentGen.getIndividuals().get(0);
            TreeItem<Displayable> bestInGenItem = new TreeItem<>(new IndividualDisplayable(individualShortText("Currently best", bestInGen), gen, bestInGen));
            genTreeItem.getChildren().add(bestInGenItem);

            addFitnessData(bestInGenItem, bestInGen);
        }
        
        TreeItem<Displayable> populationItem = new TreeItem<>(new StringDisplayable("Population"));
        genTreeItem.getChildren().add(populationItem);
        addPopulation(populationItem, currentGen.getIndividuals(), gen);

    }

    private void addPopulation(TreeItem<Displayable> populationItem, List<Individual<Double>> individuals, int gen) {
        // Numbering starts at 1 per call and follows list order.
        int id = 1;
        for (Individual<Double> individual : individuals) {
            TreeItem<Displayable> individualItem = new TreeItem<>(new IndividualDisplayable(
                    individualShortText("TA " + id++, individual), gen, individual));
            populationItem.getChildren().add(individualItem);

            addFitnessData(individualItem, individual);
        }
    }

    /**
     * Adds five fixed children: pass, non-deterministic pass, rest, output and step figures. Only
     * the three count groups receive test leaves, and only once the individual item is expanded.
     */
    private void addFitnessData(TreeItem<Displayable> individualItem, Individual<Double> individual) {

        TreeItem<Displayable> passItem = new TreeItem<>(new StringDisplayable(String.format("Pass: %d", individual.getFitness().getNrPass())));
        TreeItem<Displayable> nonDetSomeItem = new TreeItem<>(new StringDisplayable(String.format("Pass (non-det): %d", individual.getFitness().getNrNonDetSome())));
        // Rest sums the wrong-delay, fail, input-stop and output-stop counts.
        TreeItem<Displayable> restItem = new TreeItem<>(new StringDisplayable(String.format(
                "Rest: %d",
                individual.getFitness().getNrWrongDelay()
                        + individual.getFitness().getNrFail()
                        + individual.getFitness().getNrInputNonDetStop()
                        + individual.getFitness().getNrOutputNonDetStop())));
        // The accumulated output count is halved, so 7 shows as "Outputs: 3.50".
        TreeItem<Displayable> correctOutputsItem = new TreeItem<>(new StringDisplayable(String.format("Outputs: %.2f", individual.getFitness().getAccumulatedNrOutputs() / 2.0)));
        TreeItem<Displayable> stepsItem = new TreeItem<>(new StringDisplayable(String.format("Test steps: %d", individual.getFitness().getAccumulatedReachedTestDepth())));


        individualItem.addEventHandler(TreeItem.branchExpandedEvent(), e -> {
            // we need to add the individual test cases - only once
            if (passItem.getChildren().size() + nonDetSomeItem.getChildren().size() + restItem.getChildren().size() == 0) {
                addTestTreeItems(passItem, FitnessCalculator.Verdict.Pass, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(nonDetSomeItem, FitnessCalculator.Verdict.NonDetSome, individualItem.getValue().getLongDescription(), individual, false);
                // Rest collects four verdicts in this order, each sorted by id on its own, so ids
                // restart between verdicts; with addVerdict false, the short names don't say which
                // verdict applies.
                addTestTreeItems(restItem, FitnessCalculator.Verdict.Fail, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(restItem, FitnessCalculator.Verdict.InputNonDetStop, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(restItem, FitnessCalculator.Verdict.OutputNonDetStop, individualItem.getValue().getLongDescription(), individual, false);
                addTestTreeItems(restItem, FitnessCalculator.Verdict.WrongOutputDelay, individualItem.getValue().getLongDescription(), individual, false);
            }
        });

        // The count groups stay leaves until filled, so at first only the individual item itself
        // can be expanded.
        individualItem.getChildren().addAll(passItem, nonDetSomeItem, restItem, correctOutputsItem, stepsItem);
    }

    private void addTestTreeItems(TreeItem<Displayable> parentItem, FitnessCalculator.Verdict verdict, String taDescription, Individual<Double> individual, boolean addVerdict) {
        // A verdict with no map entry yields null and adds nothing.
        List<TestCase<Double>> testsWithVerdict = individual.getFitness().getTests().get(verdict);
        if (testsWithVerdict != null) {
            // Sorts the individual's stored list in place, so its order stays changed after this
            // call.
            testsWithVerdict.sort((t1, t2) -> t1.getId() - t2.getId());

            for (TestCase<Double> test : testsWithVerdict) {
                String testName = "TC " + test.getId() + (addVerdict ? ": " + verdict.toString() : "");
                // The long name, used as the graph name, has the form "<taDescription> - TC 4:
                // <verdict>"; the short name is "TC 4", with the verdict appended only when
                // addVerdict is set.
                String testNameLong = taDescription + " - TC " + test.getId() + ": " + verdict.toString();
                TreeItem<Displayable> testTreeItem = new TreeItem<>(new TestDisplayable(testName, testNameLong, test));
                parentItem.getChildren().add(testTreeItem);
            }
        }
    }

    public void setGeneticProgrammer(GeneticProgrammer<Double> genProg) {
        this.geneticProgrammer = genProg;
    }

    /**
     * Goes through the view's current root rather than the root field, and runs on the calling
     * thread; with no generation items, remove(-1) throws.
     */
    public void replaceLastGen() {
        ObservableList<TreeItem<Displayable>> generationItems = evolutionTreeView.getRoot().getChildren();
        generationItems.remove(generationItems.size()-1);
        addGenerationToTree(geneticProgrammer.getHistory().getLastGen(), geneticProgrammer.getHistory().get(geneticProgrammer.getHistory().getLastGen()));
    }
}
