/*
 * Holds one test as a list of actions with absolute timestamps, plus a lazily built list of the
 * same actions with per-step delays. Each mutator clears the cached delay list so
 * getDelayedSymbols rebuilds it from the current timestamps; equality and hashing use only the id.
 */
package at.ixdavan.tdl.driver;

import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.TimeTypeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Represents a test ance consisting of a list of delays and inputs/outputs
 */
public class TestCase<T>  {
    
    private int id = -1;
    
    public TestCase(int id) {
        this.setId(id);
    }

    private List<Pair<T,Action>> timeStampedSymbols = new ArrayList<>();
    
    /**
     * Cache for getDelayedSymbols; null means it must be rebuilt.
     */
    private List<Pair<T, Action>> delayedSymbols = null;
    
    public void addStep(T timeStamp, Action symbol) {
    	this.delayedSymbols = null;
        this.getTimeStampedSymbols().add(new ImmutablePair<>(timeStamp, symbol));
       
    }
    
    public void addStep(Pair<T, Action> step) {
    	this.delayedSymbols = null;
    	this.getTimeStampedSymbols().add(step);
    }

    @Override
    public String toString() {
        return "<" + this.getTimeStampedSymbols().stream()
                .map(this::symbolString)
                .collect(Collectors.joining(","))
               + ">";
    }

    private String symbolString(Pair<T, Action> timeStampedSymbol) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        // Double times are printed with two decimals, giving a string like <(0.00,a),(2.50,b)>.
        if(timeStampedSymbol.getLeft() instanceof Double) {
        	sb.append(String.format("%.2f", timeStampedSymbol.getLeft()));
        } else {
        	sb.append(timeStampedSymbol.getLeft());
        }
        sb.append(",");
        sb.append(timeStampedSymbol.getRight().toString());
        sb.append(")");
        return sb.toString();
    }

	public boolean containsOutput() {
		return this.getTimeStampedSymbols().stream()
				.anyMatch(timeStampedSymb -> !timeStampedSymb.getRight().isInput())
				;
	}

	/**
	 * Returns the backing list itself, so additions made through it change this case but do not
	 * clear the cached delay list.
	 */
	public List<Pair<T, Action>> getTimeStampedSymbols() {
		return timeStampedSymbols;
	}

	@Override
	public int hashCode() {
		// The hash depends only on id, matching equals: two cases with the same id are equal
		// whatever their steps.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		@SuppressWarnings("rawtypes")
		TestCase other = (TestCase) obj;
		if (id != other.id)
			return false;
		return true;
	}

	/**
	 * Stores the given list itself rather than a copy.
	 */
	public void setTimeStampedSymbols(List<Pair<T, Action>> timeStampedSymbols) {
		this.delayedSymbols = null;
		this.timeStampedSymbols = timeStampedSymbols;
	}

	  public int length() {
	    	return this.timeStampedSymbols.size();
	    }
	    
	    public Pair<T, Action> get(int index) {
	    	return this.timeStampedSymbols.get(index);
	    }

		public int getId() {
			return this.id;
		}

		public void setId(int id) {
			this.id = id;
		}

		/**
		 * Each delay is the gap from the previous timestamp, starting from zero: timestamps 1, 3,
		 * 3 give delays 1, 2, 0.
		 */
		public List<Pair<T, Action>> getDelayedSymbols(TimeTypeFunctions<T> timeFuncs) {
			if(this.delayedSymbols == null) {
				T currentTime = timeFuncs.zero();
				this.delayedSymbols  = new ArrayList<>();
				for(Pair<T, Action> dS : this.timeStampedSymbols) {
					this.delayedSymbols.add(Pair.of(timeFuncs.subtract(dS.getLeft(), currentTime), dS.getRight()));
					currentTime = dS.getLeft();
				}
			}
			return this.delayedSymbols;
		} 
}
