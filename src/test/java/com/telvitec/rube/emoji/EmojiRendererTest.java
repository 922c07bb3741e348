/*
 * Renders one hand-built Frame at 90 pixels with EmojiRenderer and checks single pixels. The frame
 * holds a filled square, a stroked outline and a closed group with one child. Each is expected in
 * its stroke's kind, used as a colour, and pixels outside every shape stay transparent.
 */
package com.telvitec.rube.emoji;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.telvitec.rube.Messages.Frame;
import com.telvitec.rube.Messages.Stroke;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiRendererTest {
	private static Stroke shape(int colour, float... commands) {
		Stroke stroke = new Stroke();
		stroke.kind = colour;
		stroke.xs = commands;
		return stroke;
	}

	private static float[] square(float from, float to) {
		// Thirteen commands: opcode 0 with corner (from, from), opcode 2 with each other corner in
		// turn, and a lone 1 to end.
		return new float[]{0, from, from, 2, to, from, 2, to, to, 2, from, to, 1};
	}

	@Test
	public void drawsFillsOutlinesAndMovedClippedGroupsInTheirColours() {
		Stroke outline = shape(0xFF445566, 0, 25, 5, 2, 40, 5);
		outline.visible = true;
		outline.weight = 2;
		Stroke group = shape(0, square(0, 10));
		group.closed = true;
		group.ys = new float[]{1, 0, 20, 0, 1, 20};
		group.children = new Stroke[]{shape(0xFF778899, square(0, 20))};
		Frame frame = new Frame();
		frame.items = new Stroke[]{shape(0xFF112233, square(5, 20)), outline, group};

		Bitmap bitmap = new EmojiRenderer().renderEmoji(90, frame);
		assertEquals(0xFF112233, bitmap.getPixel(20, 20));
		assertEquals(0xFF445566, bitmap.getPixel(64, 9));
		// At x 64, rows 9 and 10 both lie on the outline, whose weight is 2.
		assertEquals(0xFF445566, bitmap.getPixel(64, 10));
		assertEquals(0xFF778899, bitmap.getPixel(50, 50));
		assertEquals(0, bitmap.getPixel(70, 70));
		assertEquals(0, bitmap.getPixel(4, 4));
	}
}
