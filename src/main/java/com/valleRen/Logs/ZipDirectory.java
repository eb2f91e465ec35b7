/*
 * Copies the regular files that sit directly inside one directory into a new zip archive.
 * Subdirectories, a file named Logging.log (in any letter case) and any file ending in .zip are
 * skipped. zipDirectory opens the output streams and passes them to addFilesToZip, which names
 * each entry by its path relative to the root and copies bytes in 1 KB chunks. Any IOException is
 * rethrown as an unchecked RuntimeException.
 */
package com.valleRen.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipDirectory {
	private static final Logger LGR = Logger.getLogger(ZipDirectory.class);

	 public static void zipDirectory(String sourceDirPath, String zipFilePath) {
	        FileOutputStream fos = null;
	        try {

	            fos = new FileOutputStream(zipFilePath);
	            ZipOutputStream zos = new ZipOutputStream(fos);

	            File sourceDir = new File(sourceDirPath);
	            // The same directory is passed as both root and source, so entry names are plain
	            // file names; the helper does not descend into subdirectories.
	            addFilesToZip(sourceDir, sourceDir, zos);

	            // Closing the zip stream writes the archive's central directory and also closes
	            // the underlying file stream.
	            zos.close();
	            fos.close();

	            System.out.println("Directory successfully zipped.");
	        } catch (IOException e) {
	            throw new RuntimeException(e);
	        }
	    
	    }

	
	    private static void addFilesToZip(File rootDir, File sourceDir, ZipOutputStream zos) throws IOException {
	        File[] files = sourceDir.listFiles();
	        byte[] buffer = new byte[1024];

	        for (File file : files) {
	            // Skipping .zip files keeps the archive from adding itself when zipFilePath lies
	            // inside the source directory.
	            if (file.isDirectory() || file.getName().equalsIgnoreCase("Logging.log")  || file.getName().toLowerCase().endsWith(".zip")  ) {
	                continue;
	            }

	            FileInputStream fis = new FileInputStream(file);
	            // Cuts off the root path plus one separator character, so root /logs and file
	            // /logs/app.txt give the entry name app.txt.
	            String entryName = file.getAbsolutePath().substring(rootDir.getAbsolutePath().length() + 1);
	            ZipEntry zipEntry = new ZipEntry(entryName);
	            zos.putNextEntry(zipEntry);

	            int bytesRead;
	            while ((bytesRead = fis.read(buffer)) != -1) {
	                zos.write(buffer, 0, bytesRead);
	            }

	            fis.close();
	        }
	    }
	
}
