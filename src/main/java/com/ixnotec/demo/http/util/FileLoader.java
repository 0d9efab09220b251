/*
 * Reads a whole file into memory at once; an unreadable file throws IOException.
 */
package com.ixnotec.demo.http.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileLoader {

    public static byte[] load(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
