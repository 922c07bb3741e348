/*
 * Contract for puzzle generators: build drawables for a canvas size using a Random, or be
 * cancelled.
 */
package com.telvitec.rube.puzzle;

import android.graphics.Point;

import com.telvitec.rube.util.CanvasDrawable;

import java.io.IOException;
import java.util.List;
import java.util.Random;

public interface PuzzleSource {

    List<CanvasDrawable> generate(Point size, Random random) throws IOException;

    void cancel();

}
