/*
 * Local file helpers for deleting directory contents, packing a directory tree into a zip archive,
 * extracting an archive, and reading or writing whole text files. zip walks the source tree
 * through the recursive zipEntry, naming each entry by its path relative to the source folder;
 * unzip streams each entry through unzipEntry after checking that its resolved path stays inside
 * the target directory. The text helpers catch exceptions, print them and report failure through
 * their return value.
 */
package net.velrotor.koreabusappcore.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {
	
	/**
	 * Chunk size in bytes when copying data into and out of zip streams.
	 */
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Deflate level on the 0 to 9 scale passed to ZipOutputStream.setLevel.
	 */
	private static final int COMPRESSION_LEVEL = 8;

	/**
	 * Deletes only the direct children of filePath; a non-empty subfolder stays because its
	 * File.delete fails silently, and the base goes only when requested and then empty.
	 */
	public static final void deleteAllFiles(String filePath, boolean includingBasePath) {
		File base = new File(filePath);
		if (base.exists()) {
			File[] files = base.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			if (includingBasePath) {
				base.delete();
			}
		}
	}

	/**
	 * Removes the tree depth first, children before their parent, and returns whether path itself
	 * was deleted, which is false when it did not exist.
	 */
	public static boolean deleteDirectory(File path) {
		if(path.exists()) {
			File[] Files = path.listFiles();
			if (Files != null) {
				for (int i=0; i<Files.length; i++) {
					if(Files[i].isDirectory()) {
						deleteDirectory(Files[i]);
					} else {
						Files[i].delete();
					}
				}
			}
		}
		return path.delete();
	}
	
	public static void zip(String source, String target) throws Exception {
		File sourceFile = new File(source);
		
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ZipOutputStream zos = null;

		try {
			fos = new FileOutputStream(target);
			bos = new BufferedOutputStream(fos);
			zos = new ZipOutputStream(bos);
			zos.setLevel(COMPRESSION_LEVEL);

			zipEntry(sourceFile, source, zos);

			zos.finish();
		} finally {
			if (zos != null) {
				zos.close();
			}
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
		}
	}
	
	private static void zipEntry(File sourceFile, String sourceFolder, ZipOutputStream zos) throws Exception {
		if (sourceFile.isDirectory()) {
			// Directories named .metadata, in any letter case, are skipped with everything inside
			// them.
			if(sourceFile.getName().equalsIgnoreCase(".metadata")) {
				return;
			}
			File[] fileArray = sourceFile.listFiles();
			for(int i=0; i<fileArray.length; i++) {
				zipEntry(fileArray[i], sourceFolder, zos);
			}
		} else {
			BufferedInputStream bis = null;
			try {
				String sFilePath = sourceFile.getPath();
				// Cuts off the source prefix and its separator, so source /data/app and file
				// /data/app/db/a.txt give entry db/a.txt.
				String zipEntryName = sFilePath.substring(sourceFolder.length() + 1, sFilePath.length());

				bis = new BufferedInputStream(new FileInputStream(sourceFile));
				ZipEntry zentry = new ZipEntry(zipEntryName);
				zentry.setTime(sourceFile.lastModified());
				zos.putNextEntry(zentry); 

				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				while((len = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
					zos.write(buffer, 0, len); 
				}
				zos.closeEntry();
			} finally {
				if (bis != null) {
					bis.close();
				}
			}
		}
	}

	/**
	 * Extracts every entry under unzipDir; lowercasing happens before the name is resolved, so the
	 * path check sees the final name.
	 */
	@SuppressWarnings("resource")
    public static void unzip(File zip, File unzipDir, boolean strToLowerCase) throws Exception {
        ZipInputStream zis = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zip);
            zis = new ZipInputStream(fis);
            ZipEntry zipentry = null;
            while((zipentry = zis.getNextEntry()) != null) {
                String filename = zipentry.getName();
                if (strToLowerCase) {
                	filename = filename.toLowerCase();
                }

                // reject entries that resolve outside the target directory
                File file = new File(unzipDir.getCanonicalFile(), filename);
                String basePath = unzipDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // The separator suffix also blocks prefix siblings: with base /data/out, entry
                // ../outside/x resolves to /data/outside/x, which starts with /data/out but not
                // /data/out/, so it is rejected; the exception ends extraction and leaves files
                // already written.
                if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)){
                	throw new SecurityException();
                }

                if (zipentry.isDirectory()) {
                    file.mkdirs();
                } else {
                    File dir = file.getParentFile();
                    // Creates missing parent folders, since a file entry may come without a
                    // preceding entry for its directory.
                    if (!dir.isDirectory() && !dir.exists()) {
                    	dir.mkdirs();
                    }

                    unzipEntry(zis, file);
                }
            }
        } finally {
            if (zis != null) {
                zis.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
	}

	/**
	 * Copies the current entry's bytes until the stream reports the entry's end, overwriting any
	 * existing file, and returns the same file.
	 */
	protected static File unzipEntry(ZipInputStream zis, File file) throws Exception {
		 FileOutputStream fos = null;
	     try {
	    	 fos = new FileOutputStream(file);
	    	 int len = 0;
	    	 byte[] buffer = new byte[BUFFER_SIZE];
	
	    	 while((len = zis.read(buffer)) != -1) {
	    		 fos.write(buffer, 0, len);
	    	 }
	     }  finally {
	    	 if (fos != null) {
	    		 fos.close();
	    	 }
	     }
	
	     return file;
	}
	
	public static boolean writeToFile(File file, String value) {
		boolean result = false;
		FileWriter fw = null;
		try {
			// An existing file is deleted and a missing one created first; FileWriter then creates
			// or truncates it either way.
			if (file.exists()) {
				file.delete();
			} else {
				file.createNewFile();
			}
			fw = new FileWriter(file);
			fw.write(value);
			// Set before close, so a failure while closing is ignored and success is still
			// reported.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	public static String readFile(File file) {
		String result = null;
		BufferedReader br = null;
		try {
			if (file.exists()) {
				br = new BufferedReader(new FileReader(file));
				StringBuilder sb = new StringBuilder();
				String line = null;
				boolean first = true;
				// Lines are rejoined with \n and no trailing newline, so "a\r\nb\n" reads back as
				// "a\nb"; a missing file or a read error gives null.
				while ((line = br.readLine()) != null) {
					if (!first) {
						sb.append("\n");
					}
					first = false;
					sb.append(line);
				}
				result = sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ignored) {
			}
		}
		return result;
	}

}
