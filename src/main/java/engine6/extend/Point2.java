/*
 * A mutable float pair; set narrows double inputs to float.
 */
package engine6.extend;

public class Point2 {

	public float x;
	public float y;

	public void set(double newX, double newY) {
		x = (float) newX;
		y = (float) newY;
	}

	@Override
	public String toString() {
		return "x=" + x + ", y=" + y;
	}

}
