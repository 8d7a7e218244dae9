/*
 * Provides file helpers that compare two files' contents byte by byte and read a whole file into
 * memory.
 */
package com.lorvevel.android.lib.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static boolean contentEquals(File file1, File file2) throws IOException {
        boolean flag = false;
        long len1 = file1.length();
        long len2 = file2.length();
        // Files of different lengths return false without being opened. For equal lengths, both
        // streams advance one byte at a time in step. The first mismatch returns false, and
        // reaching the end of file1 returns true.
        if (len1 == len2) {
            try (InputStream in1 = new FileInputStream(file1); InputStream in2 = new FileInputStream(file2)) {
                int data1, data2;
                while((data1 = in1.read()) != -1) {
                    data2 = in2.read();
                    if (data1 != data2) {
                        return false;
                    }
                }
                return true;

            }
        }
        return flag;
    }

    /**
     * The whole file's bytes.
     */
    public static byte[] readAll(File file) throws IOException {
        // The buffer is sized from file.length(), and readFully must fill it completely or it
        // throws EOFException.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

}
