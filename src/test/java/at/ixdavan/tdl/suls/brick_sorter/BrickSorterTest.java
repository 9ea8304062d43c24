package at.ixdavan.tdl.suls.brick_sorter;

import static org.junit.Assert.assertEquals;

import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class BrickSorterTest {

    /** The two runs of BrickSorter's main: the same inputs after a reset give the same outputs. */
    @Test
    public void runsAfterResetGiveTheSameOutputs() {
        BrickSorter bs = new BrickSorter();
        List<Pair<Double, Action>> first = run(bs);
        assertEquals(new Action("red", false), first.get(0).getRight());
        assertEquals(3.47, first.get(0).getLeft(), 1e-9);
        assertEquals(new Action("black", false), first.get(1).getRight());
        assertEquals(3.99, first.get(1).getLeft(), 1e-9);
        assertEquals(2, first.size());
        assertEquals(first, run(bs));
    }

    private List<Pair<Double, Action>> run(BrickSorter bs) {
        List<Pair<Double, Action>> outputs = new ArrayList<>();
        bs.reset();
        outputs.addAll(bs.delay(2.47));
        bs.executeInput(new Action("ok_red", true));
        outputs.addAll(bs.delay(0.52));
        bs.executeInput(new Action("ok_black", true));
        outputs.addAll(bs.delay(0.05));
        bs.executeInput(new Action("ok_black", true));
        outputs.addAll(bs.delay(0.1));
        bs.executeInput(new Action("ok_red", true));
        outputs.addAll(bs.delay(4.0));
        return outputs;
    }
}
