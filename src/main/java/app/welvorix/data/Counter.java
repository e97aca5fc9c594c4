/*
 * Holds one public, mutable int that is set at construction and changed in place.
 */
package app.welvorix.data;

public class Counter {

	public int value = 0;

	public Counter(int value) {
		this.value = value;
	}
}
