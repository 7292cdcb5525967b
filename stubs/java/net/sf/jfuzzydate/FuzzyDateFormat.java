// Stand-in for jfuzzydate's FuzzyDateFormat: hands out the small FuzzyDateFormatter stand-in.
package net.sf.jfuzzydate;

public final class FuzzyDateFormat {

	private FuzzyDateFormat() {
	}

	public static FuzzyDateFormatter getInstance() {
		return new FuzzyDateFormatter();
	}
}
