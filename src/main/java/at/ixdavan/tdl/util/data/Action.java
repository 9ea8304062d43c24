package at.ixdavan.tdl.util.data;

import java.util.Objects;

/**
 * An action of a timed automaton: a symbol that is either an input or an output.
 */
public class Action {
    private String symbol;
    private boolean input;

    public Action(String symbol, boolean input) {
        this.symbol = symbol;
        this.input = input;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isInput() {
        return input;
    }

    /**
     * The symbol followed by "?" for an input and "!" for an output, as on UPPAAL edge labels.
     */
    @Override
    public String toString() {
        return symbol + (input ? "?" : "!");
    }

    @Override
    public int hashCode() {
        return Objects.hash(symbol, input);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Action other = (Action) obj;
        return input == other.input && Objects.equals(symbol, other.symbol);
    }
}
