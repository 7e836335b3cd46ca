// Stand-in for an obfuscated class that hands the code one of its hidden values by index (the
// village's screenshot set-up dresses grandma in it). The hidden values are not reproduced: c(i)
// answers an opaque key that names the index.
package s2;

public final class y_2 {
	private y_2() {
	}

	public static String c(int index) {
		return "y_2:" + index;
	}
}
