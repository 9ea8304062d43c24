/*
 * Drives BrickSorter through reset, executeInput and delay and checks the time-stamped outputs
 * each delay returns. Stamps count from the last reset, not from the start of the delay call, so
 * the lists from consecutive delays join into one trace. A constructor argument scales the event
 * times.
 */
package at.ixdavan.tdl.suls.brick_sorter;

import static org.junit.Assert.assertEquals;

import at.ixdavan.tdl.util.data.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

public class BrickSorterTest {

    /** The two runs of BrickSorter's main: the same inputs after a reset give the same outputs. */
    @Test
    public void runsAfterResetGiveTheSameOutputs() {
        BrickSorter bs = new BrickSorter();
        // Trace of run: ok_red enters at 2.47 and red! is stamped 2.47 + 1.0 = 3.47; ok_black
        // enters at 2.47 + 0.52 = 2.99 and black! comes at 3.99. Both arrive in the final delay,
        // which spans 3.14 to 7.14, and the inputs at 3.04 and 3.14 add nothing.
        List<Pair<Double, Action>> first = run(bs);
        assertEquals(new Action("red", false), first.get(0).getRight());
        assertEquals(3.47, first.get(0).getLeft(), 1e-9);
        assertEquals(new Action("black", false), first.get(1).getRight());
        assertEquals(3.99, first.get(1).getLeft(), 1e-9);
        assertEquals(2, first.size());
        // run resets first, so this second call checks that reset restores the starting state.
        assertEquals(first, run(bs));
    }

    /** The piston's return after an eject keeps what happened meanwhile: red! comes once. */
    @Test
    public void pistonReturnKeepsTheOutputsSinceTheEject() {
        BrickSorter bs = new BrickSorter();
        bs.reset();
        bs.executeInput(new Action("ok_black", true));
        // A list of its own, so the second delay's outputs can be appended to it.
        List<Pair<Double, Action>> outputs = new ArrayList<>(bs.delay(8.0));
        bs.executeInput(new Action("ok_red", true));
        // This delay runs from 8 to 20: ok_red at 8 gives red! at 9 beside the eject at 9, and
        // remove_black follows at 10.
        outputs.addAll(bs.delay(12.0));
        assertEquals(Arrays.asList(ImmutablePair.of(1.0, new Action("black", false)),
                ImmutablePair.of(9.0, new Action("eject", false)), ImmutablePair.of(9.0, new Action("red", false)),
                ImmutablePair.of(10.0, new Action("remove_black", false))), outputs);
    }

    /** With the multiplier 1 every event takes its full time, the eject too (at 3 + 25). */
    @Test
    public void ejectScalesWithTheMultiplier() {
        BrickSorter bs = new BrickSorter(1.0);
        bs.reset();
        bs.executeInput(new Action("ok_black", true));
        // With multiplier 1, black! comes 3.0 after ok_black at 0 and remove_black at 30.
        assertEquals(Arrays.asList(ImmutablePair.of(3.0, new Action("black", false)),
                ImmutablePair.of(28.0, new Action("eject", false)),
                ImmutablePair.of(30.0, new Action("remove_black", false))), bs.delay(40.0));
    }

    /**
     * Resets the sorter, then interleaves inputs with delays that sum to 7.14 and collects all
     * outputs in order.
     */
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
