/*
 * Writes MB chunks of random text to a file, each chunk being the bytes of a 1024*1024-character
 * random string, and prints each chunk index as progress.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IOService;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Generate a test file for various tests
 * 
 *
 */
public class GenerateTestFile {
    
    public GenerateTestFile(int MB, File outfile) throws Exception {
        FileOutputStream fos = new FileOutputStream(outfile);
        try {
        for (int i=0; i< MB; ++i) {
            byte []out = (IOService.getRandomString(1024*1024).getBytes());
            fos.write(out, 0, out.length);
            System.out.print(i+",");
        }
        } finally {
            // Runs even when a write fails, so the file handle is always released.
            fos.close();
        }
    }
    
    public static void main(String []args) throws Exception {
        // Usage int MB, File outfile
        new GenerateTestFile(Integer.parseInt(args[0]), new File(args[1]));
    }
}
