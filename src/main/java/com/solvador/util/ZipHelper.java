/*
 * Packs a directory tree into a zip archive and extracts zip archives into a directory, with
 * optional per-entry progress reports through a StatusListener and a shared cancelled flag.
 * Extraction reads entries in order from a ZipInputStream and checks each name with resolveEntry
 * so it lands inside the target directory. writeEntryToFile then streams the bytes out, and when a
 * listener is given, a separate ZipFile pass first counts the entries for the progress total.
 * Compression lists the tree with collectFiles and writes one entry for each file and each empty
 * directory. The entry points that take arguments overwrite sourcePath, targetPath and
 * progressListener, and the field-driven methods read them, so concurrent calls on one instance
 * share that state. IOExceptions are reported to MXPReportHandler and rethrown, except in the
 * stream-based extractors, which only report and log.
 */
package com.solvador.util;

import android.util.Log;

import com.wellevel.mxp.module.comm.callback.KeyValuePair.StatusListener;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipHelper {
	/**
	 * Zip archive path: extractArchive reads it as input, but zipDirectory writes its output
	 * archive to it.
	 */
	private String sourcePath;
	/**
	 * Directory path: the destination for extractArchive, but the tree being compressed by
	 * zipDirectory.
	 */
	private String targetPath;
	/**
	 * The zip and unzip loops check this at the start of each entry. Each loop clears it before
	 * starting and again when it stops on it, so a cancel only affects the run in progress.
	 */
	private boolean cancelled;
	private int pendingCount;
	/**
	 * Receives onStatus calls; the entry points copy their listener argument here before looping.
	 */
	private StatusListener progressListener;
	
	public ZipHelper() {
		cancelled = false;
		sourcePath = null;
		targetPath = null;
		progressListener = null;
	}
	
	private ZipHelper(String sourceArg, String targetArg) {
		cancelled = false;
		sourcePath = sourceArg;
		targetPath = targetArg;
		progressListener = null;
	}
	
	private ZipHelper(String sourceArg, String targetArg, StatusListener onStatusListener) {
		cancelled = false;
		sourcePath = sourceArg;
		targetPath = targetArg;
		progressListener = onStatusListener;
	}
	
	// Makes the running zip or unzip loop stop before its next entry
	private void cancel() {
		cancelled = true;
	}
	
	/**
	 * Depth-first walk that appends every file and directory below src, but not src itself, with
	 * each directory placed before its contents. src must be a directory, because the result of
	 * listFiles is iterated without a null check.
	 */
	private void collectFiles(File src, List<File> list) {
		File[] files = src.listFiles();
		for (File file : files) {
			list.add(file);
			if (file.isDirectory()) {
				collectFiles(file, list);
			}
		}
	}
	
	/**
	 * Returns the total byte length of the regular files under src, recursing into subdirectories;
	 * directories themselves add nothing. For a plain file it returns just that file's length.
	 */
	private long computeSize(File src) {
		long size = 0;
		if (src.isFile()) {
			size = src.length();
		} else {
			File[] files = src.listFiles();
			for (File file : files) {
				if (file.isFile()) {
					size = size + file.length();
				} else {
					size = size + computeSize(file);
				}
			}
		}
		return size;
	}
	
	/**
	 * Scales the archive's length by 1.5 and truncates: a 1000-byte archive yields 1500.
	 */
	private long estimateUnzippedSize() {
		return (long) (new File(sourcePath).length() * 1.5);
	}
	
	/**
	 * Divides the byte total of the targetPath tree by 1.3 and truncates: 1300 bytes of files
	 * yields 1000.
	 */
	private long estimateZipSize() {
		return (long) (computeSize(new File(targetPath)) / 1.3);
	}
	
	/**
	 * Extracts the archive at sourcePath into the targetPath directory, taking its input from the
	 * fields. Entries are processed in stream order. A cancel stops before the next entry and
	 * returns normally, leaving whatever was already written on disk.
	 */
	private void extractArchive() throws IOException {
		String src = sourcePath;
		String dest = targetPath;
		StatusListener onStatusListener = progressListener;
		
		ZipInputStream zipIn = null;
		
		try {
			zipIn = new ZipInputStream(new FileInputStream(new File(src)));
			int count = -1;
			boolean isCallback = false;
			cancelled = false;
			if (onStatusListener != null) {
				progressListener = onStatusListener;
				// A second, random-access open of the same file is needed only to learn the total
				// entry count, which the sequential stream cannot give up front; it is closed at
				// once.
				ZipFile zipFile = new ZipFile(src);
				count = zipFile.size();
				zipFile.close();
				isCallback = true;
			}
			File destDir = new File(dest);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			ZipEntry entry = zipIn.getNextEntry();
			
			int fileNum = 0;
			while (entry != null) {
				
				if (cancelled) {
					cancelled = false;
					return;
				}
				
				String filePath = entry.getName();
				// Names that would resolve outside destDir are rejected before any directory or
				// file is created for them.
				File filePathTemp = resolveEntry(destDir, filePath);
				if (entry.isDirectory()) {
					File dir = new File(filePathTemp.getAbsolutePath());
					dir.mkdirs();
				} else {
					// Parent directories are created here because an archive may list a file
					// without a separate entry for its folder.
					File dir = new File(filePathTemp.getParent());
					dir.mkdirs();
					writeEntryToFile(zipIn, filePathTemp);
				}
				if (isCallback) {
					// fileNum counts directory entries as well as files, like ZipFile.size, so
					// when all 5 entries of an archive are reached the last report is 5 of 5.
					progressListener.onStatus(++fileNum, count, filePath);
				}
				entry = zipIn.getNextEntry();
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			// The failure is reported, then rethrown so the caller still sees it; the finally
			// block closes the stream either way.
			throw ex;
		} finally {
			if (zipIn != null) {
				zipIn.close();
			}
		}
	}

	/**
	 * Public entry point that stores src, dest and the listener in the fields, then runs the same
	 * loop as extractArchive on local copies. Progress numbers are 1-based over all entries. When
	 * no listener is given, no ZipFile pass is made and count stays -1.
	 */
	public final void unzip(File src, File dest, StatusListener onStatusListener) throws IOException {
		sourcePath = src.toString();
		targetPath = dest.toString();
		progressListener = onStatusListener;
		
		String sourcePathTemp = sourcePath;
		String targetPathTemp = targetPath;
		StatusListener progressListenerTemp = progressListener;
		
		ZipInputStream zipIn = null;
		
		try {
			zipIn = new ZipInputStream(new FileInputStream(new File(sourcePathTemp)));
			int count = -1;
			boolean isCallback = false;
			cancelled = false;
			if (progressListenerTemp != null) {
				progressListener = progressListenerTemp;
				ZipFile zipFile = new ZipFile(sourcePathTemp);
				count = zipFile.size();
				zipFile.close();
				isCallback = true;
			}
			File destDir = new File(targetPathTemp);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			ZipEntry entry = zipIn.getNextEntry();
			
			int fileNum = 0;
			while (entry != null) {
				
				// Returning from inside the try still runs the finally block, so the stream is
				// also closed on cancel.
				if (cancelled) {
					cancelled = false;
					return;
				}
				
				String filePath = entry.getName();
				File filePathTemp = resolveEntry(destDir, filePath);
				if (entry.isDirectory()) {
					File dir = new File(filePathTemp.getAbsolutePath());
					dir.mkdirs();
				} else {
					File dir = new File(filePathTemp.getParent());
					dir.mkdirs();
					writeEntryToFile(zipIn, filePathTemp);
				}
				if (isCallback) {
					progressListener.onStatus(++fileNum, count, filePath);
				}
				entry = zipIn.getNextEntry();
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			throw ex;
		} finally {
			if (zipIn != null) {
				zipIn.close();
			}
		}
	}
	
	/**
	 * Compresses the directory at targetPath into a new zip written at sourcePath, the reverse of
	 * how extractArchive reads the same fields. The output file is created or truncated before the
	 * tree is listed.
	 */
	private void zipDirectory() throws IOException {
		String src = sourcePath;
		String dest = targetPath;
		StatusListener onStatusListener = progressListener;
		
		
		cancelled = false;
		File file = new File(dest);
		FileOutputStream fileOutputStream = null;
		ZipOutputStream zipOutputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileOutputStream = new FileOutputStream(src);
			zipOutputStream = new ZipOutputStream(fileOutputStream);
			List<File> fileList = new ArrayList<File>();
			// The list holds directories as well as files, so numFiles below counts both.
			collectFiles(file, fileList);
			
			boolean isCallback = false;
			int numFiles = -1;
			int index = 0;
			if (onStatusListener != null) {
				progressListener = onStatusListener;
				isCallback = true;
				numFiles = fileList.size();
			}
			
			for (File fileTemp : fileList) {
				if (cancelled) {
					cancelled = false;
					break;
				}
				
				// Only empty directories get their own entry, since a non-empty one is implied by
				// its files' paths.
				if (fileTemp.isDirectory()) {
					if (fileTemp.list().length == 0) {
						// The name is the canonical path with the base directory and one separator
						// cut off, plus a trailing separator to mark a directory: base /d and
						// directory /d/a/empty give a/empty/.
						String entryName = fileTemp.getCanonicalPath().substring(file.getCanonicalPath().length() + 1, fileTemp.getCanonicalPath().length()) + File.separator;
						ZipEntry zipEntry = new ZipEntry(entryName);
						zipOutputStream.putNextEntry(zipEntry);
						zipOutputStream.closeEntry();
					}
				} else {
					fileInputStream = new FileInputStream(fileTemp);
					String entryName = fileTemp.getCanonicalPath().substring(file.getCanonicalPath().length() + 1, fileTemp.getCanonicalPath().length());
					ZipEntry zipEntry = new ZipEntry(entryName);
					zipOutputStream.putNextEntry(zipEntry);
					byte[] buff = new byte[1024 * 4];
					int len = 0;
					// read returns -1 at end of file; the copy moves data in 4 KiB chunks.
					while ((len = fileInputStream.read(buff)) >= 0) {
						zipOutputStream.write(buff, 0, len);
					}
					zipOutputStream.closeEntry();
					try {
						fileInputStream.close();
					} catch (Exception exception) {
						MXPReportHandler.getInstance().reportException(exception);
						exception.printStackTrace();
					}
					// Progress is reported after the file's entry is closed, with a 0-based index
					// that counts only files: with 3 files and 2 directories the calls get 0, 1
					// and 2 out of 5.
					if (isCallback) {
						progressListener.onStatus(index, numFiles, fileTemp.toString());
						index = index + 1;
					}
				}
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			throw ex;
		} finally {
			// Closing the zip stream finishes the archive, so a run stopped by cancel still leaves
			// a zip of the entries written so far. Close errors are ignored here so they do not
			// replace an exception already propagating.
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (IOException exception) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException exception) {
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Argument-taking form of zipDirectory: srcArg is the zip file to write and destArg the
	 * directory to compress. Both are also stored in the fields.
	 */
	private void compressDirectory(String srcArg, String destArg, StatusListener onStatusListener) throws IOException {
		sourcePath = srcArg;
		targetPath = destArg;
		progressListener = onStatusListener;
		
		String sourcePathTemp = sourcePath;
		String targetPathTemp = targetPath;
		StatusListener progressListenerTemp = progressListener;
		
		cancelled = false;
		File file = new File(targetPathTemp);
		FileOutputStream fileOutputStream = null;
		ZipOutputStream zipOutputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileOutputStream = new FileOutputStream(sourcePathTemp);
			zipOutputStream = new ZipOutputStream(fileOutputStream);
			List<File> fileList = new ArrayList<File>();
			collectFiles(file, fileList);
			
			boolean isCallback = false;
			int numFiles = -1;
			int index = 0;
			if (progressListenerTemp != null) {
				progressListener = progressListenerTemp;
				isCallback = true;
				numFiles = fileList.size();
			}
			
			for (File fileTemp : fileList) {
				if (cancelled) {
					cancelled = false;
					break;
				}
				
				if (fileTemp.isDirectory()) {
					if (fileTemp.list().length == 0) {
						String entryName = fileTemp.getCanonicalPath().substring(file.getCanonicalPath().length() + 1, fileTemp.getCanonicalPath().length()) + File.separator;
						ZipEntry zipEntry = new ZipEntry(entryName);
						zipOutputStream.putNextEntry(zipEntry);
						zipOutputStream.closeEntry();
					}
				} else {
					fileInputStream = new FileInputStream(fileTemp);
					String entryName = fileTemp.getCanonicalPath().substring(file.getCanonicalPath().length() + 1, fileTemp.getCanonicalPath().length());
					ZipEntry zipEntry = new ZipEntry(entryName);
					zipOutputStream.putNextEntry(zipEntry);
					byte[] buff = new byte[1024 * 4];
					int len = 0;
					while ((len = fileInputStream.read(buff)) >= 0) {
						zipOutputStream.write(buff, 0, len);
					}
					zipOutputStream.closeEntry();
					try {
						fileInputStream.close();
					} catch (Exception exception) {
						MXPReportHandler.getInstance().reportException(exception);
						exception.printStackTrace();
					}
					if (isCallback) {
						progressListener.onStatus(index, numFiles, fileTemp.toString());
						index = index + 1;
					}
				}
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			throw ex;
		} finally {
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (IOException exception) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException exception) {
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Copies the bytes of the entry the stream is positioned on into filePath, overwriting any
	 * existing file, and returns filePath. ZipInputStream.read returns -1 at the end of the
	 * current entry, not of the whole archive, so the caller can continue with getNextEntry.
	 */
	private static File writeEntryToFile(ZipInputStream zipIn, File filePath) throws IOException {
		FileOutputStream fileOutputStream = null;

		try {
			fileOutputStream = new FileOutputStream(filePath);
			int byteArrayLen = 4 * 1024;
			byte[] result = new byte[byteArrayLen];
			
			int sizeRead = zipIn.read(result);
			while (sizeRead != -1) {
				fileOutputStream.write(result, 0, sizeRead);
				sizeRead = zipIn.read(result);
				
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			throw ex;
		} finally {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}

		return filePath;
	}
	
	/**
	 * Resolves entryName under baseDir and throws IOException if its canonical form leaves
	 * baseDir, so a name such as ../x is refused. Both paths are canonicalized, so symbolic links
	 * and . or .. segments are compared after resolution.
	 */
	private static File resolveEntry(File baseDir, String entryName) throws IOException {
		File target = new File(baseDir, entryName);
		String basePath = new File(baseDir, ".").getCanonicalPath();
		String targetCanonical = target.getCanonicalPath();
		// The trailing separator keeps a sibling such as /out2/x from matching base /out; a base
		// that already ends in a separator, such as the root, is used as is.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// A name that resolves to baseDir itself, such as a/.., is allowed.
		if (!targetCanonical.equals(basePath) && !targetCanonical.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		}
		return target;
	}
	
	/**
	 * Same extraction as extractArchive, but driven by arguments. Only the listener is stored in
	 * the field, and the local variable of the same name shadows it, which is why the field is
	 * reached through this.
	 */
	private void unzipFile(String srcArg, String destArg, StatusListener onStatusListener) throws IOException {
		String src = srcArg;
		String dest = destArg;
		StatusListener progressListener = onStatusListener;
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new FileInputStream(new File(src)));
			int count = -1;
			boolean isCallback = false;
			cancelled = false;
			if (progressListener != null) {
				this.progressListener = progressListener;
				ZipFile zipFile = new ZipFile(src);
				count = zipFile.size();
				zipFile.close();
				isCallback = true;
			}
			File destDir = new File(dest);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			ZipEntry entry = zipIn.getNextEntry();
			
			int fileNum = 0;
			while (entry != null) {
				
				if (cancelled) {
					cancelled = false;
					return;
				}
				
				String filePath = entry.getName();
				File filePathTemp = resolveEntry(destDir, filePath);
				if (entry.isDirectory()) {
					File dir = new File(filePathTemp.getAbsolutePath());
					dir.mkdirs();
				} else {
					File dir = new File(filePathTemp.getParent());
					dir.mkdirs();
					writeEntryToFile(zipIn, filePathTemp);
				}
				if (isCallback) {
					this.progressListener.onStatus(++fileNum, count, filePath);
				}
				entry = zipIn.getNextEntry();
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			throw ex;
		} finally {
			if (zipIn != null) {
				zipIn.close();
			}
		}
	}
	
	/**
	 * Same compression as zipDirectory, driven by arguments: srcArg names the zip to create and
	 * destArg the directory whose contents are stored. The paths are not stored in the fields.
	 */
	private void zipFile(String srcArg, String destArg, StatusListener onStatusListener) throws IOException {
		String src = srcArg;
		String dest = destArg;
		StatusListener progressListener = onStatusListener;
		
		cancelled = false;
		File file = new File(dest);
		FileOutputStream fileOutputStream = null;
		ZipOutputStream zipOutputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileOutputStream = new FileOutputStream(src);
			zipOutputStream = new ZipOutputStream(fileOutputStream);
			List<File> fileList = new ArrayList<File>();
			collectFiles(file, fileList);
			
			boolean isCallback = false;
			int numFiles = -1;
			int index = 0;
			if (progressListener != null) {
				this.progressListener = progressListener;
				isCallback = true;
				numFiles = fileList.size();
			}
			
			for (File fileTemp : fileList) {
				if (cancelled) {
					cancelled = false;
					break;
				}
				
				if (fileTemp.isDirectory()) {
					if (fileTemp.list().length == 0) {
						String entryName = fileTemp.getCanonicalPath().substring(file.getCanonicalPath().length() + 1, fileTemp.getCanonicalPath().length()) + File.separator;
						ZipEntry zipEntry = new ZipEntry(entryName);
						zipOutputStream.putNextEntry(zipEntry);
						zipOutputStream.closeEntry();
					}
				} else {
					fileInputStream = new FileInputStream(fileTemp);
					String entryName = fileTemp.getCanonicalPath().substring(file.getCanonicalPath().length() + 1, fileTemp.getCanonicalPath().length());
					ZipEntry zipEntry = new ZipEntry(entryName);
					zipOutputStream.putNextEntry(zipEntry);
					byte[] buff = new byte[1024 * 4];
					int len = 0;
					while ((len = fileInputStream.read(buff)) >= 0) {
						zipOutputStream.write(buff, 0, len);
					}
					zipOutputStream.closeEntry();
					try {
						fileInputStream.close();
					} catch (Exception exception) {
						MXPReportHandler.getInstance().reportException(exception);
						exception.printStackTrace();
					}
					if (isCallback) {
						this.progressListener.onStatus(index, numFiles, fileTemp.toString());
						index = index + 1;
					}
				}
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			throw ex;
		} finally {
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (IOException exception) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException exception) {
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Extracts from an already open stream into filePath, without progress reports or cancel
	 * checks. Any failure, including a rejected entry name, is reported and logged but not thrown,
	 * so the caller cannot tell a partial result from a complete one. Closing the ZipInputStream
	 * also closes the stream passed in.
	 */
	private void unzipStream(FileInputStream fileInputStream, File filePath) {
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(fileInputStream);
			ZipEntry entry = zipIn.getNextEntry();
			while (entry != null) {
				String outputPath = entry.getName();
				File outputFile = resolveEntry(filePath, outputPath);
				if (entry.isDirectory()) {
					File tempFile = new File(outputFile.getAbsolutePath());
					tempFile.mkdirs();
				} else {
					File tempFile = new File(outputFile.getParent());
					tempFile.mkdirs();
					writeEntryToFile(zipIn, outputFile);
				}
				entry = zipIn.getNextEntry();
			}
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportException(ex);
			Log.e("Decompress", "unzip", ex);
		} finally {
			if (zipIn != null) {
				try {
					zipIn.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Extracts from an open stream into filePath; with a null callback it behaves like
	 * unzipStream, failures included. Otherwise the callback is told after each file, not each
	 * directory, with a 1-based number and the caller-supplied count, since the stream gives no
	 * total. Both values are cast to int, so values above Integer.MAX_VALUE wrap.
	 */
	public final void unzipStreamWithProgress(FileInputStream fileInputStream, File filePath, StatusListener callback, long count) {
		ZipInputStream zipIn = null;
		StatusListener progress = callback;
		long num = 0;
		if (progress == null) {
			try {
				zipIn = new ZipInputStream(fileInputStream);
				ZipEntry entry = zipIn.getNextEntry();
				while (entry != null) {
					String outputPath = entry.getName();
					File outputFile = resolveEntry(filePath, outputPath);
					if (entry.isDirectory()) {
						File tempFile = new File(outputFile.getAbsolutePath());
						tempFile.mkdirs();
					} else {
						File tempFile = new File(outputFile.getParent());
						tempFile.mkdirs();
						writeEntryToFile(zipIn, outputFile);
					}
					entry = zipIn.getNextEntry();
				}
			} catch (Exception ex) {
				MXPReportHandler.getInstance().reportException(ex);
				Log.e("Decompress", "unzip", ex);
			} finally {
				if (zipIn != null) {
					try {
						zipIn.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			try {
				zipIn = new ZipInputStream(fileInputStream);
				ZipEntry entry = zipIn.getNextEntry();
				while (entry != null) {
					String outputPath = entry.getName();
					File outputFile = resolveEntry(filePath, outputPath);
					if (entry.isDirectory()) {
						File tempFile = new File(outputFile.getAbsolutePath());
						tempFile.mkdirs();
					} else {
						File tempFile = new File(outputFile.getParent());
						tempFile.mkdirs();
						writeEntryToFile(zipIn, outputFile);
						num += 1;
						callback.onStatus((int) num, (int) count, entry.getName());
					}
					entry = zipIn.getNextEntry();
				}
			} catch (Exception ex) {
				MXPReportHandler.getInstance().reportException(ex);
				Log.e("Decompress", "unzip", ex);
			} finally {
				if (zipIn != null) {
					try {
						zipIn.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
