package com.melvarex.readerpdfproto.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ReaderUtils {

    /**
     * Reads a plain text file of the issue folder.
     */
    public static String readClearDataFromLocalFile(String directory, String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(directory, fileName).toPath()), StandardCharsets.UTF_8);
    }
}
