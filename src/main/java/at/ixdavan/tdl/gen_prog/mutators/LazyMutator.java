package at.ixdavan.tdl.gen_prog.mutators;

import at.ixdavan.tdl.gen_prog.RandomTAGenerator;

import java.util.Random;

/**
 * Used to create mutators only once per generation (faster than creating new mutators all the time).
 */
@FunctionalInterface
public interface LazyMutator {
    
    /**
     * Implementations may ignore arguments they do not need.
     */
    Mutator createMutator(Random randSource, RandomTAGenerator taGen, int largestConstant);

}
