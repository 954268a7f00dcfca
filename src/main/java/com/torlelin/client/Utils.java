package com.torlelin.client;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Utils {
	private static ILogger logger = initDefaultLogger(Level.INFO);
	/**
	 * Shared, and only used inside the synchronized getNextReportTestDirectory.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss");

	private static ThreadLocal<Map<File, String>> filenameSubstitutions = new ThreadLocal<Map<File, String>>();
	private static File REPORT_DIRECTORY = null;

	public static File getTempDirectory() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

    /**
     * Under the user home, or the temp directory if home is missing; only the last level is
     * created.
     */
    private static File generateReportDirectory(){
        File reportParentDir = getUserDirectory();

        File reportDir = new File(reportParentDir, "seetest-reports");
        if (!reportDir.exists()) {
            reportDir.mkdir();
        }
        return reportDir;
    }

    private static File getUserDirectory() {
        File reportParentDir = new File(System.getProperty("user.home"));
        if (!reportParentDir.exists()) {
            reportParentDir = getTempDirectory();
        }
        return reportParentDir;
    }

    /**
     * Relative paths resolve under the report directory; each call returns a new folder.
     */
    public static String createTestReportDirectory(String inputDirectory){
	    File reportDir = new File(inputDirectory);
	    if(!reportDir.isAbsolute()){
	        reportDir = new File(getReportDirectory(), inputDirectory);
        }

        File testDir = getNextReportTestDirectory(reportDir);
        if (!testDir.exists()) {
            testDir.mkdirs();
        }
        return testDir.getAbsolutePath();
    }

    /**
     * Created on first use under the class lock.
     */
    private static File getReportDirectory(){
        if (REPORT_DIRECTORY == null) {
            synchronized (Utils.class) {
                if (REPORT_DIRECTORY == null) {
                    REPORT_DIRECTORY = generateReportDirectory();
                }
            }
        }
        return REPORT_DIRECTORY;
    }

    /**
     * First "grid-test_<time>", then ".1", ".2"... until an unused name is found.
     */
    private synchronized static File getNextReportTestDirectory(File reportDir) {
        int version = 1;
        String testName = "grid-test_" + dateFormat.format(new Date());
        File testDir = new File(reportDir, testName);
        while (testDir.exists()) {
            testDir = new File(reportDir, testName + "." + version);
            version++;
        }
        return testDir;
    }

	/**
	 * Top-level entries passing the filter are copied to a temp folder and zipped. The temp folder
	 * is deleted even on failure; the zip "<uuid>.zip" stays in the temp directory for the caller.
	 */
	public static File compressFolder(String directoryPath, FileFilter fileFilter) throws IOException {
		checkValidDirectoryPath(directoryPath);

		File directoryFile = new File(directoryPath);
		File tempDir = getUniqueTempDirectory();

		File[] filesToUpload = directoryFile.listFiles(fileFilter);

		try {
			copyOriginalFilesToTempDirectory(tempDir, filesToUpload);
			return generateZipFile(tempDir);
		} finally {
			deleteFileOrDirectory(tempDir);
		}
	}

	/**
	 * e.g. remote "/sdcard/a.png" and existing directory "/tmp" give "/tmp/a.png"; otherwise
	 * localFile is used as the file path.
	 */
	public static String getDestinationDirectory(String/* url */remoteLocation,
			String/* file or dir */localFile) {
		File destination = new File(localFile);
		if (destination.isDirectory()) {
			File remoteFile = new File(remoteLocation);
			destination = new File(localFile, remoteFile.getName());
		}
		return destination.getAbsolutePath();
	}

	/**
	 * A base name of "0" becomes "0##", e.g. "0.apk" becomes "0##.apk".
	 */
	public static File prepareDownloadDestination(String downloadDestination) {
		String fileName = new File(downloadDestination).getName();

		if (isZeroNamedFile(fileName)) {
			String newFileName = "0##." + FilenameUtils.getExtension(fileName);
			downloadDestination = downloadDestination.replace(fileName, newFileName);
		}

		return new File(downloadDestination);
	}

	private static boolean isZeroNamedFile(String fileName) {
		return "0".equals(FilenameUtils.getBaseName(fileName));
	}

	public static boolean isFilePath(String path) {
		return new File(path).exists();
	}

	public static void deleteFileOrDirectory(File target) {
		if (target==null) {
			return;
		}
		try {
			if (target.isDirectory()) {				
				FileUtils.deleteDirectory(target);
			} else {
				target.delete();
			}
			logger.log(Level.DEBUG, "Successfuly delete: " + target.toString(), null);
		} catch (IOException e) {
			logger.log(Level.ERROR, "Failed to delete: " + target.toString() + "; " + e.getMessage(), e);
		}
	}
	
	private static File generateZipFile(File tempSessionDir) throws IOException {
		File zipFile = new File(System.getProperty("java.io.tmpdir"), tempSessionDir.getName() + ".zip");
		zip(tempSessionDir, zipFile);
		return zipFile;
	}

	private static void copyOriginalFilesToTempDirectory(File tempSessionDir, File[] filesToUpload) throws IOException {
		for (File file : filesToUpload) {
			File targetFile = new File(tempSessionDir.getAbsolutePath(), file.getName());
			if (file.isDirectory()) {
				FileUtils.copyDirectory(file, targetFile);
			} else {
				FileUtils.copyFile(file, targetFile);
			}
		}
	}

	private static File getUniqueTempDirectory() {
		return new File(getTempDirectory(), UUID.randomUUID().toString());
	}

	private static void checkValidDirectoryPath(String path) {
		File directoryFile = new File(path);

		if (!directoryFile.exists()) {
			throw new InternalException(null, String.format("Directory %s does not exist", path),
					InternalException.USER_INPUT_ERROR);
		}

		if (!directoryFile.isDirectory()) {
			throw new InternalException(null, String.format("%s is not a directory", path),
					InternalException.USER_INPUT_ERROR);
		}
	}

	/**
	 * Skips only directories named "scenarios" or "scenes"; files with those names are kept.
	 */
	public static FileFilter getProjectBaseDirectoryFileFilter() {
		return new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return !pathname.isDirectory()
						|| (!pathname.getName().equals("scenarios") && !pathname.getName().equals("scenes"));
			}

		};
	}

	/**
	 * Depth-first over a stack; names are relative to directory, so the root itself gets no entry.
	 */
	private static void zip(File directory, File zipfile) throws IOException {
		URI base = directory.toURI();
		Deque<File> queue = new LinkedList<File>();
		queue.push(directory);
		OutputStream out = new FileOutputStream(zipfile);
		// Tracks the outermost stream so closing it also finishes the zip once the ZipOutputStream
		// exists.
		Closeable cleanMe = out;
		try {
			ZipOutputStream zout = new ZipOutputStream(out);
			cleanMe = zout;
			while (!queue.isEmpty()) {
				directory = queue.pop();
				for (File kid : directory.listFiles()) {
					String name = createEntryName(base, kid);
					if (kid.isDirectory()) {
						queue.push(kid);
						// Directory entries must end with "/" to be read as directories.
						name = name.endsWith("/") ? name : name + "/";
						zout.putNextEntry(new ZipEntry(name));
					} else {
						zout.putNextEntry(new ZipEntry(name));
						copy(kid, zout);
						zout.closeEntry();
					}
				}
			}
		} finally {
			cleanMe.close();
		}
	}

	/**
	 * The zip source is deleted afterwards, whether or not extraction succeeded; existing files
	 * are overwritten.
	 */
	public static String unzipFile(String destination, String zipSource) {
		File zipFile = new File(zipSource);
		try {
			File destinationFile = new File(destination);

			unzipFile(zipFile, destinationFile, true);

			return destinationFile.getAbsolutePath();
		} catch (Exception e) {
			logger.log(Level.ERROR, "Failed to unzip file: " + zipSource, e);
			throw new InternalException(e, "Failed to unzip file: " + zipSource, InternalException.OPERATION_FAILURE);
		} finally {
			deleteFileOrDirectory(zipFile);
		}
	}

	private static void unzipFile(File zipfile, File directory, boolean overwrite) throws IOException {
		ZipFile zfile = new ZipFile(zipfile);
		try {
			// The trailing separator keeps a sibling such as "/out2" from matching the prefix
			// "/out".
			String directoryPath = directory.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(directory, entry.getName());
				// Entries like "../x" resolve outside the target and stop the whole extraction.
				if (!file.getCanonicalPath().startsWith(directoryPath)) {
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					if (!file.exists() || overwrite) {
						InputStream in = zfile.getInputStream(entry);
						try {
							copy(in, file);
						} finally {
							in.close();
						}
					}
				}
			}
		} finally {
			try {
				zfile.close();
			} catch (Exception e) {
			}
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads until -1; the stream is left open for the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		while (true) {
			int readCount = in.read(buffer);
			if (readCount < 0) {
				break;
			}
			out.write(buffer, 0, readCount);
		}
	}

	private static void copy(File file, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
	}

	private static String createEntryName(URI base, File kid) {
		// A per-thread substitution name takes precedence over the relative path.
		String s = currentFilenameSubstitutions().get(kid);
		if (s != null)
			return s;
		return base.relativize(kid.toURI()).getPath();
	}

	private static Map<File, String> currentFilenameSubstitutions() {
		Map<File, String> fileStringMap = filenameSubstitutions.get();
		if (fileStringMap == null) {
			fileStringMap = new HashMap<File, String>();
			filenameSubstitutions.set(fileStringMap);
		}
		return fileStringMap;
	}

	/**
	 * sessionId is used as a regular expression; every match is removed.
	 */
	public static String removeSessionID(String str, String sessionId) {
		return str.replaceAll(sessionId, "");
	}

	public static ILogger initDefaultLogger(final Level loggerLevel) {
		ILogger logger = new ILogger() {

			@Override
			public void log(Level level, Object msg, Throwable trw) {

				if (level == null) {
					System.err.println("Message logged with null Level: " + msg);
					return;
				}

				Date date = new Date();
				// Levels at or above loggerLevel in Level's declaration order pass; ALL, DEBUG,
				// INFO go to stdout, the rest to stderr.
				if (level.compareTo(loggerLevel) >= 0) {
					switch (level) {
					case ALL:
					case DEBUG:
					case INFO:
						System.out.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
						if (trw != null) {
							trw.printStackTrace(System.out);
						}
						break;
					case ERROR:
					case FATAL:
					case WARN:
						System.err.println(date + " [" + Thread.currentThread().getName() + "] " + msg);
						if (trw != null) {
							trw.printStackTrace(System.err);
						}
						break;
					default:
						break;
					}
				}
			}
		};

		return logger;
	}

	/**
	 * Null gives "", and "" or "/" also end as ""; "api/" gives "/api". Only one trailing slash is
	 * removed.
	 */
	public static String fixUrlPathPrefix(String urlPathPrefix) {
		if (urlPathPrefix == null) {
			return "";
		}
		if (!urlPathPrefix.startsWith("/")) {
			urlPathPrefix = "/" + urlPathPrefix;
		}
		if (urlPathPrefix.endsWith("/")) {
			urlPathPrefix = urlPathPrefix.substring(0, urlPathPrefix.length() - 1);
		}
		return urlPathPrefix;
	}

}
