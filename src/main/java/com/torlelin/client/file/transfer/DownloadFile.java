package com.torlelin.client.file.transfer;

import com.torlelin.client.Utils;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a file from the node. The body is saved to a temp file named by the "file-name"
 * response header, copied to the requested destination, and optionally unzipped there.
 */
public class DownloadFile extends FileTransfer {

	private static final String FILE_PATH_REMOTE_MACHINE = "file-path";
	private static final String FILE_NAME = "file-name";
	private DownloadInfo downloadInfo;

	public DownloadFile(ConnectionInfo connectionInfo, DownloadInfo downloadInfo) {
		super(connectionInfo);
		// The remote path travels as additional info under "file-path". The local destination
		// stays in downloadInfo.
		addAdditionalInfo(FILE_PATH_REMOTE_MACHINE, downloadInfo.getFilePathOnRemoteMachine());
		this.downloadInfo = downloadInfo;
	}

	@Override
	protected HttpUriRequest buildRequest(String url) {
		return new HttpGet(url);
	}

	@Override
	protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException {
		InputStream in = null;
		FileOutputStream out = null;

		// Only the last name in the header is used, so the file stays in the temp directory
		String fileName = new File(getFileName(httpResponse)).getName();
		File tempDownloadedFile = new File(Utils.getTempDirectory(), fileName);

		try {
			in = httpResponse.getEntity().getContent();
			out = new FileOutputStream(tempDownloadedFile);

			IOUtils.copy(in, out);
		} catch (Exception e) {
			_log.log(Level.WARN, e.getMessage(), e);
			throw e;
		} finally {
			// The nested finally still closes the output stream if closing the input throws. This
			// keeps the temp file from staying open before it is copied.
			try {
				if (in != null) {
					in.close();
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		// copyTempFileToRequestedLocation tries to delete the temp file whether the copy succeeds
		// or fails.
		String fileLocation = copyTempFileToRequestedLocation(tempDownloadedFile);

		// With decompression, the returned path is whatever Utils.unzipFile returns, not the
		// copied file.
		if (downloadInfo.toDecompressFile()) {
			fileLocation = Utils.unzipFile(downloadInfo.getFileDestination(), fileLocation);
		}

		return fileLocation;

	}

	private String copyTempFileToRequestedLocation(File tempDownloadedFile) throws IOException {
		File downloadDestination = getDestinationFile(tempDownloadedFile);

		try {
			_log.log(Level.DEBUG, "Copy from temp location: " + tempDownloadedFile.toString() + "to: " + downloadDestination.toString(), null);
			FileUtils.copyFile(tempDownloadedFile, downloadDestination);
		} catch (IOException e) {
			_log.log(Level.WARN, "Failed to copy file from temp location to " + tempDownloadedFile.toString() + e.getMessage(), e);
			throw e;
		} finally {
			// Runs on both success and failure, so a failed copy still removes the temp file.
			Utils.deleteFileOrDirectory(tempDownloadedFile);
		}

		return downloadDestination.getAbsolutePath();
	}

	private File getDestinationFile(File tempDownloadedFile) {
		// A destination named "0" is renamed before checking whether it is a directory
		File downloadDestination = Utils.prepareDownloadDestination(downloadInfo.getFileDestination());
		// An existing directory gets the file under its downloaded name. Any other destination is
		// used as the target file path itself.
		if (downloadDestination.isDirectory()) {
			return new File(downloadInfo.getFileDestination(), tempDownloadedFile.getName());
		} else {
			return new File(downloadInfo.getFileDestination());
		}
	}

	private String getFileName(HttpResponse httpResponse) {
		try {
			// Only the first "file-name" header is read. A missing header gives an empty array,
			// and indexing it ends up as the IllegalArgumentException below.
			return httpResponse.getHeaders(FILE_NAME)[0].getValue();
		} catch (Exception e) {
			throw new IllegalArgumentException("Not found file location at http response", e);
		}
	}

	@Override
	protected String handleFailureResponse(HttpResponse httpResponse) throws IOException {
		String msg = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		_log.log(Level.WARN, "Downloading file error " + msg, null);

		// This method never returns normally. Every failure response becomes a RuntimeException
		// carrying the UTF-8 body.
		throw new RuntimeException("Could not download file : " + msg);
		
	}

	@Override
	protected String getContext() throws IllegalArgumentException {
		return "fileDownload";
	}

}
