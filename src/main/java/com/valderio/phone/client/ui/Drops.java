package com.valderio.phone.client.ui;

import java.nio.file.Path;

/** Receives a file dropped onto the screen. */
@FunctionalInterface
public interface Drops {
    /**
     * Called with the path of the file dropped onto the screen.
     */
    void dropped(Path file);
}
