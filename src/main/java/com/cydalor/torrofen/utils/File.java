/*
 * Saves objects as JSON with Gson and loads them back, on top of plain text file read and write
 * helpers. read swallows every error and returns null, so deserialize yields null for a missing or
 * unreadable file.
 */
package com.cydalor.torrofen.utils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class File {

    public static void serialize(String filename, Object obj) throws IOException {
        // Always overwrites, so the file holds only the latest object.
        write(filename, new Gson().toJson(obj), true);
    }

    /**
     * With overwrite false, data is written only when the file does not yet exist, and an existing
     * file is left untouched.
     */
    public static void write(String filename, String data, boolean overwrite) throws IOException {
        if (overwrite) {
            try (FileWriter fw = new FileWriter(filename)) {
                fw.write(data);
            }
        } else {
            java.io.File file = new java.io.File(filename);
            if (!file.exists()) {
                try (FileWriter fw = new FileWriter(filename)) {
                    fw.write(data);
                }
            }
        }
    }

    public static Object deserialize(String filename, Class<?> type) {
        return new Gson().fromJson(read(filename), type);
    }

    public static String read(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line terminators, so the text "a\nb" comes back as "ab"; JSON
                // still parses because newlines there are only whitespace.
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
