/*
 * Fills a TreeView with one branch per iteration of an ActiveGeneticProgrammer. As a listener on
 * the announced iteration number, it adds each newly announced iteration on the JavaFX thread.
 * Every branch gets a HypothesisTreeViewUpdater that places the hypothesis under it once set. It
 * also gets a Generations child fed by a new TreeViewUpdater registered on the programmer's
 * genetic programmer. setActiveGeneticProgrammer must be called before any change arrives.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.gen_prog.ActiveGeneticProgrammer;
import at.ixdavan.tdl.gen_prog.storage.Iteration;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Class required for updating the ActiveGenProg ui elements.
 * This Updater inserts for each iteration of ActiveGenProgr an additional TreeViewUpdater that needs to be synchronised.
 */
public class ActiveTreeViewUpdater extends TreeViewUpdater{

    private TreeView<Displayable> evolutionTreeView;
    private TreeItem<Displayable> root;
    private  ActiveGeneticProgrammer<Double> activeGeneticProgrammer;

    public ActiveGeneticProgrammer<Double> getActiveGeneticProgrammer() {
        return activeGeneticProgrammer;
    }

    public ActiveTreeViewUpdater(TreeView<Displayable> evolutionTreeView) {
        super(evolutionTreeView);
        this.evolutionTreeView = evolutionTreeView;
        // The root is created once here; reset only clears its children, so the root label stays.
        root = new TreeItem<Displayable>(new StringDisplayable("Iterations"));
        this.evolutionTreeView.setRoot(root);
    }

    @Override
    public void reset() {
        root.getChildren().clear();
    }

    public void setActiveGeneticProgrammer(ActiveGeneticProgrammer<Double> genProg) {
        this.activeGeneticProgrammer = genProg;
    }

    @Override
    public void changed(ObservableValue <? extends Number> observable, Number oldValue, Number newValue) {
        Platform.runLater(() -> {
            // Covers every iteration after the old value up to the new one, e.g. old 2 and new 5
            // adds 3, 4 and 5, so skipped announcements lose nothing; runLater keeps the tree
            // changes on the JavaFX application thread.
            for (int iter = oldValue.intValue() + 1; iter <= newValue.intValue(); iter++) {
                Iteration<Double> currentIter = activeGeneticProgrammer.getHistory().get(iter);
                addIterationToTree(iter, currentIter);
            }
        });
    }

    private void addIterationToTree(int iter, Iteration<Double> currentIter) {
        TreeItem<Displayable> iterTreeItem = new TreeItem<> (new StringDisplayable("Iter. " + iter));
        root.getChildren().add(iterTreeItem);
        HypothesisTreeViewUpdater hypothesisTreeViewUpdater = new HypothesisTreeViewUpdater(iterTreeItem, currentIter);
        // If the hypothesis is already set, registering fires the listener at once, so a branch
        // added late still shows it.
        currentIter.addHypothesisListener(hypothesisTreeViewUpdater);

        TreeItem<Displayable> generationsTreeItem = new TreeItem<> (new StringDisplayable("Generations"));
        iterTreeItem.getChildren().add(generationsTreeItem);

        TreeViewUpdater treeViewUpdater = new TreeViewUpdater(evolutionTreeView, generationsTreeItem);
        activeGeneticProgrammer.getGenProg().addHistoryListener(treeViewUpdater);
        treeViewUpdater.setGeneticProgrammer(activeGeneticProgrammer.getGenProg());
    }
}
