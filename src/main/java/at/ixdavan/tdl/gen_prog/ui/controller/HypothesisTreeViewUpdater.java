/*
 * Listens to an Iteration's hypothesis flag. When the flag turns true, it puts a tree item for the
 * hypothesis, with its fitness data, as the first child of the iteration's tree item.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.gen_prog.storage.Iteration;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

/**
 * Class required for updating the ActiveGenProg hypothesis in the ui elements.
 */
public class HypothesisTreeViewUpdater implements ChangeListener<Boolean> {
    private TreeItem<Displayable> hypothesisTreeViewItem;
    private Iteration<Double> iteration;

    public HypothesisTreeViewUpdater(TreeItem<Displayable> hypothesisTreeViewItem, Iteration<Double> iteration) {
        this.hypothesisTreeViewItem = hypothesisTreeViewItem;
        this.iteration = iteration;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // A change to false adds nothing.
        if (newValue) {
            addHypothesis();
        }
    }

    private void addHypothesis() {
        // Generation number 0 is passed, so the long description reads Generation 0 - followed by
        // the short text.
        TreeItem<Displayable> bestItem = new TreeItem<Displayable>(new IndividualDisplayable(TreeViewUtil.individualShortText("Hypothesis", iteration.getHypothesis())
                , 0, iteration.getHypothesis()));
        TreeViewUtil.addFitnessData(bestItem, iteration.getHypothesis());
        // Index 0 keeps the hypothesis first among the iteration's children, whatever was added
        // before or after it.
        hypothesisTreeViewItem.getChildren().add(0, bestItem);
    }
}
