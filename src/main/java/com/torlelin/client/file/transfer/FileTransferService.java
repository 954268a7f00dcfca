package com.torlelin.client.file.transfer;

import java.io.File;

/**
 * File transfer between a grid client and its node. Uploads return the path on the node that the
 * node answers; a download returns the local path.
 */
public class FileTransferService {

	public static String uploadFileToRemoteMachine(File file, ConnectionInfo connectionInfo) {
		// false leaves the uploaded file as is. The folder variant passes true so the node unpacks
		// the zip.
		return new UploadFile(connectionInfo, file, false).executeRequest();
	}

	public static String uploadFolderToRemoteMachine(File zip, ConnectionInfo connectionInfo) {
		return new UploadFile(connectionInfo, zip, true).executeRequest();
	}

	/**
	 * Returns the local path, or the unzip result when DownloadInfo asks for decompression.
	 */
	public static String downloadFileFromRemoteMachine(DownloadInfo downloadInfo, ConnectionInfo connectionInfo) {
		return new DownloadFile(connectionInfo, downloadInfo).executeRequest();
	}
}
