/*
 * Each volume licence counts tokens of exactly one of these features.
 */
package scancommon.licensing.volumelic;

/**
 * The features whose use is counted in tokens.
 */
public enum FeatureType {
    SCAN, OCR
}
