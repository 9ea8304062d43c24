/*
 * Runs the train evaluation and then the light evaluation with the same arguments; if the train
 * run throws, the light run never starts.
 */
package at.ixdavan.tdl.gen_prog.eval;

public class EvalTrainAndLight {
    public static void main(String[] args) throws Exception {
        EvalTrain.main(args);
        EvalLight.main(args);
    }
}
