/*
 * Turns text specs into android Path objects and caches each result by its spec string. A spec is
 * zero or more expressions, each followed by "; ", then a space-separated script of commands M, L,
 * C, A and X plus R count ... E loops. PathExecutor walks the script and evaluates each numeric
 * token as an Expression with @ bound to the current loop iteration, starting at 1. Expressions
 * may call earlier ones as F followed by a digit, passing the rest of the token as their @ value.
 */
package com.telvitec.rube.morph;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * This class can create {@link Path} shapes using a string language that can be use to create shapes programmatically.<br>
 * This language support creation of a path with optional loops<br>
 *
 */
public class PathParser {

	/**
	 * An expression without '@' is evaluated once in the constructor; any other is re-evaluated on
	 * every call.
	 */
	private class Expression {
		private final String toks;
		private final boolean constant;
		/**
		 * Holds the cached result of a constant expression, or the current @ binding of any other
		 * expression.
		 */
		private float value;

		public Expression(String input) {
			toks = input;
			constant = (input.indexOf('@') < 0);
			if (constant)
				value = evaluate(toks);
		}

		// scalar value @ is substituted with it
		public float evaluateWith(float val) {
			if (constant)
				return value;
			// Binds @ before evaluating; F calls into other Expression instances use their own
			// bindings.
			value = val;
			return evaluate(toks);
		}

		// recursive/dumb math evaluator
		public float evaluate(String str) {
			float val;
			// Splits at the first '+', then '-', '*' and '/', so addition binds loosest and
			// "8-2-1" gives 8-(2-1) = 7. Only positions above zero count, so "-1/2" splits at '/'
			// and gives -1 / 2 = -0.5.
			int pos = str.indexOf('+');
			if (pos > 0) {
				val = evaluate(str.substring(0, pos)) + evaluate(str.substring(pos + 1));
			} else if ((pos = str.indexOf('-')) > 0) {
				val = evaluate(str.substring(0, pos)) - evaluate(str.substring(pos + 1));
			} else if ((pos = str.indexOf('*')) > 0) {
				val = evaluate(str.substring(0, pos)) * evaluate(str.substring(pos + 1));
			} else if ((pos = str.indexOf('/')) > 0) {
				val = evaluate(str.substring(0, pos)) / evaluate(str.substring(pos + 1));
			} else {
				// Only a token without operators reaches here, so "s@/2" is split first and means
				// sin(@)/2; angles are in degrees.
				switch (str.charAt(0)) {
				case 's':
					val = (float) Math.sin(evaluate(str.substring(1)) * Math.PI / 180);
					break; // sin()
				case 'c':
					val = (float) Math.cos(evaluate(str.substring(1)) * Math.PI / 180);
					break; // cos()
				case 'r':
					val = (float) Math.sqrt(evaluate(str.substring(1)));
					break; // sqrt()
				case '@':
					val = value;
					break; // Scalar parameter
				case 'F':
					// A single digit indexes ops, so only the first ten expressions are reachable;
					// "F1F2@" evaluates ops[1] with @ set to ops[2] of the current @. A constant
					// expression is evaluated while ops is still being filled, so any F it uses
					// must point to a lower index.
					Expression e = ops[str.charAt(1) - '0'];
					if (e.constant) {
						val = e.value; // constant
					} else {	
						val = e.evaluateWith(evaluate(str.substring(2)));
					}
					break;
				default:
					// Anything else is parsed as a plain number.
					val = Float.valueOf(str);
				}
			}
			return val;
		}
	}

	/**
	 * Built-in shapes, with coordinates mostly within the unit square.
	 */
	public static final String[] specs = {
		"M 0 0 L 1 1", // "Line"
		"M 0 0 L 0 1 L 1 1 L 1 0 X", // "Square"
		"A 0 0 1 1 0 360", // "Circle"
		"M 0 1 L 1 1 L 1/2 0 X", // "Triangle"
		"M 0 0 L 0 1 L 1 1 X", // "Triangle2"
		"M 0 1/2 L 1/2 0 L 1 1/2 L 1/2 1 X", // "Rhombus"
		"1/2+s@/2; 1/2-c@/2; @*72 ; M F00 F10 R 4 L F0F2@ F1F2@ E X",
		"1/2+s@/2; 1/2-c@/2; @*60 ; M F00 F10 R 5 L F0F2@ F1F2@ E X",
		"1/2-s@/6; 1/2+c@/6; M 1 1/2 L F145 F045 L 1/2 0 L F1135 F0135 L 0 1/2 L F1225 F0225 L 1/2 1 L F1315 F0315 X", // "Star 3"
		"1/2-s@/2; 1/2-c@/2; 1/2-s@*F4; 1/2-c@*F4; 3/4-r5/4; @*72; @*72-36; M F00 F10 R 4 L F2F6@ F3F6@ L F0F5@ F1F5@ E L F2F60 F3F60 X", // "Star4 1"
		"1/2-s@/2; 1/2-c@/2; 1/2-s@*0.25/s60; 1/2-c@*0.25/s60; @*60; @*60-30; M F00 F10 R 5 L F2F5@ F3F5@ L F0F4@ F1F4@ E L F2F50 F3F50 X", // "Star4 2"
		"1/2-s@/2; 1/2-c@/2; 1/2-s@*F7; 1/2-c@*F7; @*F6*2; @*F6*2-F6; 180/7; cF6-0.5/cF6; M F00 F10 R 6 L F2F5@ F3F5@ L F0F4@ F1F4@ E L F2F50 F3F50 X", // "Star4 (7)"
		"M 0 1/4 L 0 3/4 L 2/3 3/4 L 2/3 1 L 1 1/2 L 2/3 0 L 2/3 1/4 X",
		"M 1/4 0 L 3/4 0 L 3/4 2/3 L 1 2/3 L 1/2 1 L 0 2/3 L 1/4 2/3 X", // "Arrow"
		"M 0 1/2 L 1/4 1 L 1/4 3/4 L 3/4 3/4 L 3/4 1 L 1 1/2 L 3/4 0 L 3/4 1/4 L 1/4 1/4 L 1/4 0 X",
		"M 1/2 0 L 1 1/4 L 3/4 1/4 L 3/4 3/4 L 1 3/4 L 1/2 1 L 0 3/4 L 1/4 3/4 L 1/4 1/4 L 0 1/4 X",
		"A 0 0 1 1 0 360 A .15 .15 .85 .85 32.626 -155.252 X A .15 .15 .85 .85 212.626 -155.252 X",
		"M 1/2 1/4 C 17/24 -1/3 73/48 1/4 1/2 1 C -25/48 1/4 7/24 -1/3 1/2 1/4 X",
		"M 1/3 0 L 2/3 0 L 2/3 1/3 L 1 1/3 L 1 2/3 L 2/3 2/3 L 2/3 1 L 1/3 1 L 1/3 2/3 L 0 2/3 L 0 1/3 L 1/3 1/3 X",
		"1/2+@*c@/2880; 1/2-@*s@/2880; M 1/2 1/2 R 1440 L F0@ F1@", // "Spiral"
		"@*45; 1/2+c@/3; 1/2-s@/3; @*45-17; @*45+17; A 1/4 1/4 3/4 3/4 0 360 R 8 M 1/2+cF0@/2 1/2-sF0@/2 L F1F3@ F2F3@ L F1F4@ F2F4@ X", // "8 Star"
		"r2*s60; 0.5/F0; 0.5/r2-F1*c60+1/2; A 0 0 1 1 45 270 A F2-F1 1/2-F1 F2+F1 1/2+F1 -60 -240",
		"M 0 0 L 1/3 1/3 L 1/12 1/3 L 7/12 2/3 L 5/12 2/3 L 1 1 L 3/4 3/4 L 25/28 3/4 L 1/2 5/12 L 2/3 5/12 L 1/3 0 X"
	};
	
	/**
	 * The same Path instance is returned for every request of one spec, so changing it changes it
	 * for all callers.
	 */
	private static HashMap<String, Path> cache = new HashMap<String, Path>();

	public static Path parse(String definition) {
		Path path = cache.get(definition);
		if (path == null) {
			path = new PathParser(definition).build();
			cache.put(definition, path);
		}
		return path;
	}

	final Expression[] ops;	
	final String[] tokens; // path commands and components

	private PathParser(String spec) {
		// Only the exact separator "; " splits; "@*72 ; M" yields "@*72 ", which trim cleans up,
		// and the last piece is always the script.
		String[] toks = spec.split("; "); // operators + path script
		ops = new Expression[toks.length - 1];
		for (int i = 0; i < toks.length - 1; i++)
			ops[i] = new Expression(toks[i].trim());
		// Script tokens split on single spaces, so an expression inside the script must contain
		// none.
		tokens = toks[toks.length - 1].split(" ");
	}

	public Path build() {
		Path path = new Path();
		new PathExecutor().execute(path);
		return path;
	}
		
	class PathExecutor {
		private int pos;
		/**
		 * The @ value for script tokens; it stays 0 outside any R loop.
		 */
		private float arg; // repetition variable
		
		public float nextValue() {
			// Each numeric token is parsed anew on every read so it picks up the current arg.
			return new Expression(tokens[pos++]).evaluateWith(arg);
		}
		
		public void execute(Path path) {
		
			loop: while (pos < tokens.length) {
				// A token whose first letter is not a known command is skipped.
				switch (tokens[pos++].charAt(0)) {
				case 'E':
					break loop;
				// Each pass restarts a fresh executor at the loop body with @ set to 1, 2, ...
				// count; "R 4 L F0F2@ F1F2@ E" draws four lines.
				case 'R': // repeat: R count [instructions] E, with @ set to the iteration number
					int count = (int) nextValue(); // repeat count
					PathExecutor iter = new PathExecutor();
					for (int i = 1; i <= count; i++) {
						iter.pos = pos; // start of loop
						iter.arg = i; // Set current iteration to arg
						iter.execute(path);
					}
					// After the last pass the inner executor stands just after the loop's E, so
					// execution resumes there.
					pos = iter.pos; // advance to end of loop
					break;	
				case 'C': // Bezier curve
					path.cubicTo(nextValue(), nextValue(), nextValue(), nextValue(), nextValue(), nextValue());
					break;
				case 'L': // Line
					path.lineTo(nextValue(), nextValue());
					break;
				case 'M': // Move
					path.moveTo(nextValue(), nextValue());
					break;
				case 'X': // end contour
					path.close();
					break;
				case 'A':
					// Rectangle as left, top, right, bottom, then start angle and sweep in
					// degrees; addArc starts a new contour.
					path.addArc(new RectF(nextValue(), nextValue(), nextValue(), nextValue()), nextValue(), nextValue());
					break;
				}
			}			
		}
	}
}
