package com.torlelin.client.file.transfer;

import com.torlelin.client.log.Level;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

/**
 * Posts a file's raw bytes as the request body. The node learns the file's name from the
 * "file-name" additional info.
 */
public class UploadFile extends FileTransfer {

	private static final String FILE_NAME = "file-name";
	private static final String DECOMPRESS_FILE = "decompress-file";
	private File file;

	/**
	 * @param decompressFile whether the node unpacks the file, a zipped folder, after upload
	 */
	public UploadFile(ConnectionInfo connectionInfo, File file, boolean decompressFile) {
		super(connectionInfo);
		addAdditionalInfo(FILE_NAME, file.getName());
		// "decompress-file" is sent only when true, so its absence means no unpacking.
		if (decompressFile) {
			addAdditionalInfo(DECOMPRESS_FILE, "true");
		}
		this.file = file;
	}

	@Override
	protected HttpUriRequest buildRequest(String url) {
		HttpPost post = new HttpPost(url);
		// FileEntity reads the file when the request is sent, so the file must still exist at
		// execution time.
		post.setEntity(new FileEntity(file));
		return post;
	}

	@Override
	protected String handleSuccessResponse(HttpResponse httpResponse) throws IOException {
		// The UTF-8 success body is the path on the node, which the upload methods return.
		return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	}

	@Override
	protected String handleFailureResponse(HttpResponse httpResponse) throws IOException {
		String msg = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		_log.log(Level.WARN, "Uploading file error " + msg, null);

		// Always throws, so callers only ever get a path back from a successful upload.
		throw new RuntimeException("Could not upload file : " + msg);
	}

	@Override
	protected String getContext() throws IllegalArgumentException {
		return "fileUpload";
	}
}
