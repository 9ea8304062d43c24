/*
 * Shared type for words, exposing only their length.
 */
package at.ixdavan.tdl.util.data;

public interface Word {

	public int length();
	
}
