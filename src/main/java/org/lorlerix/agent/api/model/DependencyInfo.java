/*
 * Holds one dependency's identity and file path, the dependencies nested under it, and the
 * vulnerability result the analysis sets on it. Only sha1, artifactId and systemPath come from the
 * constructor; version and scope have no setter here and stay null.
 */
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

/**
 * A dependency of the analysed application: its file, its identity and, after the analysis, its
 * vulnerability result.
 */
public class DependencyInfo {
    private String sha1;
    private String artifactId;
    private String version;
    private String scope;
    private String systemPath;
    /**
     * Starts as an empty list; setChildren replaces the whole collection rather than adding to it.
     */
    private Collection<DependencyInfo> children = new ArrayList<>();
    /**
     * Null until setVulnerabilityAnalysisResult is called.
     */
    private VulnerabilityAnalysisResult vulnerabilityAnalysisResult;

    public DependencyInfo(String sha1, String artifactId, String systemPath) {
        this.sha1 = sha1;
        this.artifactId = artifactId;
        this.systemPath = systemPath;
    }

    public String getSha1() {
        return sha1;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getScope() {
        return scope;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public Collection<DependencyInfo> getChildren() {
        return children;
    }

    public void setChildren(Collection children) {
        this.children = children;
    }

    public VulnerabilityAnalysisResult getVulnerabilityAnalysisResult() {
        return vulnerabilityAnalysisResult;
    }

    public void setVulnerabilityAnalysisResult(VulnerabilityAnalysisResult vulnerabilityAnalysisResult) {
        this.vulnerabilityAnalysisResult = vulnerabilityAnalysisResult;
    }
}
