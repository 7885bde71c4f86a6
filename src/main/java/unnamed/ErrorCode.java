/*
 * Error codes that a ReportEntry prints in brackets before its detail text.
 */
package unnamed;

public enum ErrorCode {
    EUA010, EUA020, EUA025, EUA110, EUA130, EUA150, EUA170, EUA180, EUA190
}
