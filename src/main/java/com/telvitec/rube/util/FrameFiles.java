package com.telvitec.rube.util;

import java.io.File;
import java.util.List;

/**
 * Maps frame ids to "<id>.png" in one directory. List position is the frame's index.
 */
public class FrameFiles {
    private final List<Integer> frameIds;
    private final File directory;

    public FrameFiles(File directory, List<Integer> frameIds) {
        this.directory = directory;
        this.frameIds = frameIds;
    }

    /**
     * Gets the index ({@link Integer}) of the given file.
     *
     * @param file File to find the index of.
     * @return Index of the file or -1 if not found.
     */
    public int indexOfFile(File file) {
        String name = file.getName();
        // An optional ".png" is stripped. A non-numeric name throws NumberFormatException.
        Integer id = Integer.parseInt(name.endsWith(".png") ? name.substring(0, name.length() - ".png".length()) : name);

        return frameIds.indexOf(id);
    }

    public final File fileAt(int index) {
        return fileFor(frameIds.get(index));
    }

    /**
     * The id need not be in the list.
     */
    public final File fileFor(int id) {
        return new File(directory, id + ".png");
    }

}
