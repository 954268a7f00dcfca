package com.torlelin.manager.api;

/**
 * Constant list of query field names used by the Reporter server.
 */
public class ManagerFieldsConstants {
	public static final String ASSERT = "assert";
	public static final String CAUSE = "cause";

	/**
	 * The field is named "name", not "testName", so callers must use this constant rather than the
	 * Java identifier.
	 */
	public static final String TEST_NAME = "name";
	public static final String START_TIME = "startTime";
	public static final String DURATION = "duration";
	public static final String STATUS = "status";
	public static final String PACKAGE = "package";
	/**
	 * Dotted names address nested attributes of the device, so a renamed constant must keep the
	 * full path the server matches on.
	 */
	public static final String DEVICE_NAME = "device.name";
	/**
	 * Device OS name, e.g. Android/iOS
	 */
	public static final String DEVICE_OS = "device.os";
	public static final String DEVICE_SERIAL_NUMBER = "device.serialNumber";
	public static final String DEVICE_MANUFACTURE = "device.manufacture";
	public static final String DEVICE_MODEL = "device.model";
	/**
	 * Device OS full version, e.g. 11.4, 12.0
	 */
	public static final String DEVICE_VERSION = "device.version";
	/**
	 * Device OS major version, e.g. 10, 11, 12
	 */
	public static final String DEVICE_MAJOR_VERSION = "device.majorVersion";
	public static final String DEVICE_SCREEN_SIZE = "device.screenSize";
	/**
	 * For Web tests browser name, e.g. Chrome, Safari
	 */
	public static final String BROWSER_NAME = "browserName";
	/**
	 * For Web tests browser full version in format x.y.z, e.g. 91.0.4472.101
	 */
	public static final String BROWSER_VERSION = "browserVersion";
	public static final String OS_NAME = "os.name";
	public static final String PLATFORM = "platform";
	/**
	 * Automation framework, e.g. Appium, Selenium
	 */
	public static final String TEST_FRAMEWORK = "test.framework";
	/**
	 * Test type as given for each execution, Mobile, Emulator, Web
	 */
	public static final String TEST_TYPE = "test.type";
	/**
	 * Execution user
	 */
	public static final String USER = "user";
	public static final String BUNDLE_ID = "bundleId";
	/**
	 * For Android tests application version from manifest file
	 */
	public static final String APPLICATION_VERSION = "app.version";
	/**
	 * For Android tests application package from manifest file
	 */
	public static final String APPLICATION_PACKAGE = "app.package";

	/**
	 * This key uses an underscore where the other field names use camelCase, so it cannot be
	 * derived from the rest.
	 */
	public static final String REPORT_API_ID = "report_api_id";

	/**
	 * Status values are matched as exact strings, so the capitalization must stay as written.
	 */
	public static final String STATUS_PASSED = "Passed";
	public static final String STATUS_FAILED = "Failed";
	public static final String STATUS_SKIPPED = "Skipped";
	public static final String STATUS_INCOMPLETE = "Incomplete";

	//value of TEST_TYPE field
	public static final String TYPE_MOBILE = "Mobile";
	public static final String TYPE_EMULATOR= "Emulator";
	public static final String TYPE_WEB = "Web";
}
