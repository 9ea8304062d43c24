/*
 * Keeps a JavaFX tree of generations in step with a numeric counter it listens to; each rise adds
 * one item per new generation, read from the genetic programmer's history. Each generation item
 * holds the best-so-far individual, then the global and the local (failing) populations.
 * TreeViewUtil supplies their fitness details and the lazily loaded test cases.
 * setGeneticProgrammer must be called before the counter changes, since changed reads the
 * programmer directly.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.gen_prog.storage.Generation;
import at.ixdavan.tdl.gen_prog.storage.PopulationHistory;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class TreeViewUpdater implements ChangeListener<Number> {

    private TreeView<Displayable> evolutionTreeView;
    private TreeItem<Displayable> root;
    private GeneticProgrammer<Double> geneticProgrammer;

    public GeneticProgrammer<Double> getGeneticProgrammer() {
        return geneticProgrammer;
    }

    public TreeViewUpdater(TreeView<Displayable> evolutionTreeView) {
        this.evolutionTreeView = evolutionTreeView;

        root = new TreeItem<>(new StringDisplayable("Generations"));
        this.evolutionTreeView.setRoot(root);
    }

    /**
     * This root is used as given and is not installed on the view; the caller decides where it
     * sits.
     */
    public TreeViewUpdater(TreeView<Displayable> evolutionTreeView, TreeItem<Displayable> root) {
        this.evolutionTreeView = evolutionTreeView;
        this.root = root;
    }

    /**
     * Drops all generation items but keeps the root.
     */
    public void reset() {
        root.getChildren().clear();
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

        // The history that changed: active learning gives the programmer a new one per iteration,
        // possibly before the FX thread runs this.
        PopulationHistory<Double> history = geneticProgrammer.getHistory();
        Platform.runLater(() -> {
            // Adds generations oldValue+1 through newValue inclusive, so going from 3 to 5 adds
            // Gen. 4 and Gen. 5; a drop or no change adds nothing.
            for (int gen = oldValue.intValue() + 1; gen <= newValue.intValue(); gen++) {
                Generation<Double> currentGen = history.get(gen);
                addGenerationToTree(gen, currentGen);
            }
        });

    }

    private void addGenerationToTree(int gen, Generation<Double> currentGen) {
        TreeItem<Displayable> genTreeItem = new TreeItem<>(new StringDisplayable("Gen. " + gen));
        root.getChildren().add(genTreeItem);

        // The label reads "Best overall (new)", or names the generation the best came from, such
        // as "Best overall (2)", and is followed by its fitness.
        TreeItem<Displayable> bestItem = new TreeItem<>(new IndividualDisplayable(
                TreeViewUtil.individualShortText("Best overall" + (currentGen.isBestNew() ? " (new)" : " (" + currentGen.getGenOfBest() + ")"), currentGen.getBest()),
                gen, currentGen.getBest()));
        genTreeItem.getChildren().add(bestItem);

        TreeViewUtil.addFitnessData(bestItem, currentGen.getBest());

        TreeItem<Displayable> populationItem = new TreeItem<>(new StringDisplayable("Global Population"));
        genTreeItem.getChildren().add(populationItem);
        addPopulation(populationItem, currentGen.getIndividuals(), gen);

        TreeItem<Displayable> failingPopulationItem = new TreeItem<>(new StringDisplayable("Local Population"));
        genTreeItem.getChildren().add(failingPopulationItem);
        // The failing individuals go under the "Local Population" label.
        addPopulation(failingPopulationItem, currentGen.getFailingIndividuals(), gen);

    }

    private void addPopulation(TreeItem<Displayable> populationItem, List<Individual<Double>> individuals, int gen) {
        // Numbering restarts at 1 for each population and follows list order.
        int id = 1;
        for (Individual<Double> individual : individuals) {
            TreeItem<Displayable> individualItem = new TreeItem<>(new IndividualDisplayable(
                    TreeViewUtil.individualShortText("TA " + id++, individual),
                    gen, individual));
            populationItem.getChildren().add(individualItem);

            TreeViewUtil.addFitnessData(individualItem, individual);
        }
    }

    public void setGeneticProgrammer(GeneticProgrammer<Double> genProg) {
        this.geneticProgrammer = genProg;
    }

    /**
     * Needs at least one generation item under this updater's root. Unlike changed, this does not
     * go through Platform.runLater.
     */
    public void replaceLastGen() {
        // The rebuilt item is appended where the removed one was, since both are last; its
        // generation number comes from the history's last generation, not from the removed item.
        ObservableList<TreeItem<Displayable>> generationItems = root.getChildren();
        generationItems.remove(generationItems.size() - 1);
        addGenerationToTree(geneticProgrammer.getHistory().getLastGen(), geneticProgrammer.getHistory().get(geneticProgrammer.getHistory().getLastGen()));
    }
}
