/*
 * Runs device commands through the inherited client against a remote execution host and adds file
 * transfer around the calls. Commands that take local paths first upload the file, or a compressed
 * folder, through FileTransferService and record a remote mapping before delegating to the
 * superclass. Replies flagged for download are fetched back, and their local path is stored under
 * "source". Device-selection methods always throw, and video-recording methods only return a
 * message. Report generation stores a test id as a per-thread system property, and releasing the
 * client also hands it back to the GridClient given at construction.
 */
package com.torlelin.client;

import com.torlelin.client.file.transfer.ConnectionInfo;
import com.torlelin.client.file.transfer.DownloadInfo;
import com.torlelin.client.file.transfer.FileTransferService;
import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

@SuppressWarnings("unchecked")
class ExecutionClient extends Client {
    private ILogger logger;
    /**
     * May be null; releaseClient then only logs instead of returning the device.
     */
    private GridClient gridClient;
    private String sessionId;
    /**
     * Built once in the constructor and passed to every upload and download.
     */
    private ConnectionInfo connectionInfo;

    ExecutionClient(GridClient gridClient, String ehmHostOrIp, int ehmPort, boolean secured, String sessionId, String urlPathPrefix) {
        super(ehmHostOrIp, ehmPort, secured, sessionId, urlPathPrefix);
        this.gridClient = gridClient;
        this.sessionId = sessionId;
        // replaceAll turns a session id such as a:b:c into a_b_c for transfers, while the
        // sessionId field keeps the original form.
        this.connectionInfo = new ConnectionInfo(ehmHostOrIp, sessionId.replaceAll(":", "_"), ehmPort, urlPathPrefix, secured);
        this.logger = Utils.initDefaultLogger(Level.INFO);
    }

    @Override
    public void setDevice(String device) {
        // Device selection is refused here: the helper always throws an InternalException with
        // INTERNAL_ERROR.
        handleNotAuthorizedMethodExecutionException("setDevice");
    }

    @Override
    public String waitForDevice(String query, int timeout) {
        // Never returns normally, because the helper throws first.
        return handleNotAuthorizedMethodExecutionException("waitForDevice");
    }

    @Override
    public String addDevice(String serialNumber, String deviceName) {
        return handleNotAuthorizedMethodExecutionException("addDevice");
    }

    @Override
    public String getDevicesInformation() {
        return handleNotAuthorizedMethodExecutionException("getDevicesInformation");
    }

    
    @Override
    public void startVideoRecord() {
        // Only logs at DEBUG; no recording starts and no exception is raised.
        handleNotAuthorizedMethodExecutionWarning("startVideoRecord");
    }

    @Override
    public String stopVideoRecord(){
        // Returns the explanatory message text itself in place of a recording result.
        return  handleNotAuthorizedMethodExecutionWarning("stopVideoRecord");
    }

    @Override
    public String setReporter(String reporterName, String inputDirectory) {
        // The directory returned by Utils is what gets passed on and returned, so the caller
        // receives that path rather than the input path.
        String testReportDirectory = Utils.createTestReportDirectory(inputDirectory);
        super.setReporter(reporterName,  testReportDirectory);
        return testReportDirectory;
    }

    @Override
    public String setReporter(String reporterName, String inputDirectory, String testName) {
        String testReportDirectory = Utils.createTestReportDirectory(inputDirectory);
        super.setReporter(reporterName,  testReportDirectory, testName);
        return testReportDirectory;
    }

    @Override
    public void setProjectBaseDirectory(String projectBaseDirectory) {
        // The upload runs before the superclass call. A failure other than InternalException is
        // only logged, so the superclass is still called with the local path.
        uploadFolderToRemoteMachine(projectBaseDirectory, Utils.getProjectBaseDirectoryFileFilter());
        super.setProjectBaseDirectory(projectBaseDirectory);
    }

    @Override
    public boolean install(String path, boolean instrument, boolean keepData) {
        // Uploading first records the remote mapping before the install command is sent; a missing
        // local file throws USER_INPUT_ERROR and no install is attempted.
        uploadFileToRemoteMachine(path);
        return super.install(path, instrument, keepData);
    }

    @Override
    public boolean installWithCustomKeystore(String path, boolean instrument, boolean keepData, String keystorePath, String keystorePassword, String keyAlias, String keyPassword) {
        // A missing keystore stops the call before the application is uploaded.
        uploadFileToRemoteMachine(keystorePath);
        uploadFileToRemoteMachine(path);
        return super.installWithCustomKeystore(path, instrument, keepData, keystorePath, keystorePassword, keyAlias, keyPassword);
    }

    @Override
    public void startAudioPlay(String audioFile) {
        uploadFileToRemoteMachine(audioFile);
        super.startAudioPlay(audioFile);
    }

    @Override
    public void simulateCapture(String picturePath) {
        uploadFileToRemoteMachine(picturePath);
        super.simulateCapture(picturePath);
    }

    @Override
    public String generateReport() {
        // Goes through this class's execute, so a download flagged in the reply is handled too,
        // and the text then sets the test id.
        Map<String,Object> result = execute("generateReport");
        String text = (String)result.get("text");
        setTestId(text);
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient) {
        Map<String,Object> result = execute("generateReport", releaseClient);
        String text = (String)result.get("text");
        setTestId(text);
        return text;
    }

    @Override
    public String generateReport(boolean releaseClient, String propFilePath) {

        Map<String,Object> result = execute("generateReport", releaseClient, propFilePath);
        String text = (String)result.get("text");
        setTestId(text);
        return text;
    }

    @Override
    public void releaseClient() {
        // The superclass release runs first; if it throws, releaseDeviceFromExecution is skipped.
        super.releaseClient();
        if (gridClient != null) {
            logger.log(Level.DEBUG,"The method releaseClient try to releaseDeviceFromExecution", null);
            gridClient.releaseDeviceFromExecution(this);
        } else {
            logger.log(Level.DEBUG,"The method releaseClient failed to releaseDeviceFromExecution, gridClient is null", null);
        }
    }

    @Override
    public void getRemoteFile(String remoteLocation, int timeout, String localFile) throws Exception {
        String destination = Utils.getDestinationDirectory(remoteLocation, localFile);
        downloadFileFromRemoteMachine(new DownloadInfo(destination, remoteLocation));
    }

    /**
     * Every remote call passes through here. When the reply has download-file equal to
     * Boolean.TRUE, the file described by the last command result is fetched and its local path
     * replaces "source". An XmlRpcException cause is rewrapped as a Connectivity Exception with
     * INTERNAL_ERROR, and other InternalExceptions are rethrown unchanged.
     */
    @Override
    protected Map<String, Object> execute(String methodName, Object... args) {
        try {
            Map<String, Object> mapResult = super.execute(methodName, args);
            if (toDownloadFile(mapResult)) {
                String downloadDestination = downloadFileFromRemoteMachine();
                // A null destination leaves the reply's own source value in place.
                if (downloadDestination != null) {
                    mapResult.put("source", downloadDestination);
                }
            }
            return mapResult;
        } catch (InternalException e) {
            if (e.getCause() != null && e.getCause() instanceof XmlRpcException) {
                // The original XmlRpcException is kept as the cause of the new exception.
                throw new InternalException(e.getCause(), "Connectivity Exception", InternalException.INTERNAL_ERROR);
            }
            throw e;
        }
    }

    private void setTestId(String text) {
        // A null report text leaves the system properties untouched.
        if (text == null) {
            return;

        }
        if (text.toLowerCase().startsWith("http://") || text.toLowerCase().startsWith("https://")) {
            int index = text.lastIndexOf('/');
            if (index >= 0) {
                String testId = text.substring(index + 1);
                System.setProperty("test.id." + Thread.currentThread().getId(), testId);
                // manager.url is set only once per JVM; later reports from any thread do not
                // overwrite it.
                if (System.getProperty("manager.url") == null) {
                    System.setProperty("manager.url", text.split("\\/\\#")[0]);
                }
            }

        }
    }

    private boolean toDownloadFile(Map<String, Object> mapResult) {
        // Matches only a Boolean true value, so a missing key or any other value means no
        // download.
        return mapResult != null && mapResult.get("download-file") != null &&
                mapResult.get("download-file").equals(Boolean.TRUE);
    }

    private String downloadFileFromRemoteMachine() {
        // The download keys come from the last command result map, not from the map passed to
        // execute.
        Map<String, Object> map = getLastCommandResultMap();
        String clientFile = (String) map.get("client-file");
        String remoteMachineFile = (String) map.get("remote-file");
        Boolean toDecompressFile = (Boolean) map.get("decompress-file");

        if (checkDownloadParameters(clientFile, remoteMachineFile)) {
            return downloadFileFromRemoteMachine(new DownloadInfo(clientFile, remoteMachineFile, toDecompressFile));
        } else {
            // When a path is missing, the remote path is returned as is; if it is non-null,
            // execute stores it as source so it can be fetched later with getRemoteFile.
            return remoteMachineFile;
        }
    }

    /**
     * Returns true only when both paths are non-empty. The remote path is checked first, so when
     * both are missing only the remote-path message is logged.
     */
    private boolean checkDownloadParameters(String clientFile, String remoteMachineFile) {
        if (remoteMachineFile == null || remoteMachineFile.isEmpty()) {
            logger.log(Level.DEBUG,"Error: No remote machine file destination found at download request", null);
            return false;
        } else if (clientFile == null || clientFile.isEmpty()) {
            logger.log(Level.DEBUG, "There is no download destination specified, file location on remote machine: " + remoteMachineFile + ", you can download the file via 'getRemoteFile' method", null);
            return false;
        }
        return true;
    }

    private String downloadFileFromRemoteMachine(DownloadInfo downloadInfo) {
        // An empty destination skips the transfer and returns the remote path, the same fallback
        // as in checkDownloadParameters.
        if (downloadInfo.getFileDestination().isEmpty()) {
            logger.log(Level.DEBUG, "File download destination not specified, you can download the file through 'getRemoteFile' method, file location on remote machine: " + downloadInfo.getFilePathOnRemoteMachine(), null);
            return downloadInfo.getFilePathOnRemoteMachine();
        }
        // Returns the local path that FileTransferService reports for the download.
        return FileTransferService.downloadFileFromRemoteMachine(downloadInfo, connectionInfo);
    }

    private void uploadFolderToRemoteMachine(String folderToUpload, FileFilter fileFilter) {
        File compressedFileToUpload = null;
        try {
            // The folder is compressed into a single file first, and the finally block deletes
            // that file whether or not the upload succeeds.
            compressedFileToUpload = Utils.compressFolder(folderToUpload, fileFilter);
            String relativePathOnRemoteMachine = FileTransferService.uploadFolderToRemoteMachine(compressedFileToUpload, connectionInfo);
            // Maps the local folder to the relative remote path returned by the upload.
            setRemoteFileMapping(folderToUpload, relativePathOnRemoteMachine);
        } catch (InternalException e) {
            logger.log(Level.WARN, "Failed to upload folder: " + folderToUpload + "; " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.WARN, "Failed to upload folder: " + folderToUpload + "; " + e.getMessage(), e);
        } finally {
            Utils.deleteFileOrDirectory(compressedFileToUpload);
        }
    }

    private void uploadFileToRemoteMachine(String path) {
        // Values that Utils does not treat as file paths reach the superclass unchanged, with no
        // upload or mapping.
        if (!Utils.isFilePath(path)) {
            return;
        }
        File fileToUpload = new File(path);
        if (fileToUpload.exists()) {
            String relativeApplicationPathOnRemoteMachine = FileTransferService.uploadFileToRemoteMachine(fileToUpload, connectionInfo);
            setRemoteFileMapping(path, relativeApplicationPathOnRemoteMachine);
        } else {
            handleFileNotExistError(path);
        }
    }

    private void handleFileNotExistError(String path) {
        String errorMessage = "File: " + path + " not exists.";
        logger.log(Level.WARN, errorMessage, null);
        // Uses USER_INPUT_ERROR so a bad local path is reported as caller input, distinct from
        // INTERNAL_ERROR.
        throw new InternalException(null, errorMessage, InternalException.USER_INPUT_ERROR);
    }

    private String handleNotAuthorizedMethodExecutionException(String methodName) {
        String errorMessage = String.format("The method %s could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        // Declared to return String but always throws, which lets String-returning overrides write
        // return handleNotAuthorizedMethodExecutionException(...).
        throw new InternalException(null, errorMessage, InternalException.INTERNAL_ERROR);
    }

    private String handleNotAuthorizedMethodExecutionWarning(String methodName) {
        String errorMessage = String.format("The method %s currently could not be called from Grid Execution Client", methodName);
        logger.log(Level.DEBUG, errorMessage, null);
        return errorMessage;
    }

    /**
     * Returns the session id as given to the constructor, colons included.
     */
    String getSessionId() {
        return sessionId;
    }
}
