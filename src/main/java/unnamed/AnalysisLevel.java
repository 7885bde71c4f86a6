/*
 * Analysis depth setting; DeepAnalysis is its only value.
 */
package unnamed;

public enum AnalysisLevel {
    DeepAnalysis
}
