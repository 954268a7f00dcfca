package com.torlelin.client.file.transfer;

public class DownloadInfo {
	private String fileDestination;
	private String filePathOnRemoteMachine;
	private boolean decompressedFile;

	public DownloadInfo(String fileDestination, String filePathOnRemoteMachine) {
		this(fileDestination, filePathOnRemoteMachine, false);
	}

	public DownloadInfo(String fileDestination, String filePathOnRemoteMachine, Boolean decompressedFile) {
		this.fileDestination = fileDestination;
		this.filePathOnRemoteMachine = filePathOnRemoteMachine;
		if (decompressedFile == null)
			this.decompressedFile = false;
		else
			this.decompressedFile = decompressedFile;
	}

	public String getFileDestination() {
		return fileDestination;
	}

	public void setFileDestination(String fileDestination) {
		this.fileDestination = fileDestination;
	}

	public String getFilePathOnRemoteMachine() {
		return filePathOnRemoteMachine;
	}

	public void setFilePathOnRemoteMachine(String filePathOnRemoteMachine) {
		this.filePathOnRemoteMachine = filePathOnRemoteMachine;
	}

	public boolean toDecompressFile() {
		return decompressedFile;
	}

	public void setDecompressedFile(boolean decompressedFile) {
		this.decompressedFile = decompressedFile;
	}
}
