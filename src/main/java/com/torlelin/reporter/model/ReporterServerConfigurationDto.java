/*
 * Carries Reporter server configuration values as public fields, with no methods or validation.
 */
package com.torlelin.reporter.model;

public class ReporterServerConfigurationDto {
	public boolean cloudIntegration;
	public String cloudUrl;
	public String version;
	public String tabName;
	public int maxKeys;
	public boolean userAddToDashboard;
	public int testsFilterValueLimit;
}
