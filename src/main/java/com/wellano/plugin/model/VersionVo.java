/*
 * Plain holder for version data: the latest version, its download URL and the lowest version, all
 * as strings. Only getters and setters, with no parsing, comparison or validation.
 */
package com.wellano.plugin.model;

/**
 * 版本信息vo
 */
public class VersionVo {
    /**
     * 最新版本号
     */
    private String latestVersion;
    /**
     * 最新版本下载url
     */
    private String latestVersionUrl;
    /**
     * 最低版本号
     */
    private String lowestVersion;

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getLatestVersionUrl() {
        return latestVersionUrl;
    }

    public void setLatestVersionUrl(String latestVersionUrl) {
        this.latestVersionUrl = latestVersionUrl;
    }

    public String getLowestVersion() {
        return lowestVersion;
    }

    public void setLowestVersion(String lowestVersion) {
        this.lowestVersion = lowestVersion;
    }
}
