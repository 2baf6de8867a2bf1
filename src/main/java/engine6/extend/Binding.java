package engine6.extend;

/**
 * Replaces a part of an animation when it is drawn: the part named key (at index match, or any
 * index when match is below 0) is drawn as target at index.
 */
public final class Binding {
	public String key;
	public int match;
	public String target;
	public int index;

	public Binding() {
	}

	public Binding(String key, int match, String target, int index) {
		this.key = key;
		this.match = match;
		this.target = target;
		this.index = index;
	}
}
