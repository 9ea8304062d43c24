/*
 * Checks that after GenProgParameters.copy, the copy's mutator entry can be reweighted without
 * changing the original's weight of 2. The copied entry keeps the same LazyMutator instance
 * (assertSame) and the same name.
 */
package at.ixdavan.tdl.gen_prog.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import at.ixdavan.tdl.gen_prog.mutators.LazyMutator;
import at.ixdavan.tdl.gen_prog.mutators.NullMutator;

import org.junit.Test;

public class MutatorConfigTest {

    @Test
    public void copyOfGenProgParametersKeepsWeightsApart() {
        LazyMutator skip = (r, taGen, lConst) -> new NullMutator();
        GenProgParameters<Double> params = new GenProgParameters<>();
        params.addMutator(new MutatorConfig(skip, "skip", 2));
        GenProgParameters<Double> copy = params.copy();
        copy.getMutators().get(0).setWeight(5);
        assertEquals(2, params.getMutators().get(0).getWeight());
        assertSame(skip, copy.getMutators().get(0).getMutator());
        assertEquals("skip", copy.getMutators().get(0).getName());
    }
}
