/*
 * Fixed set of three values: male, female and unknown.
 */
package kr.pelvara.common;

public enum  Gender {
    MALE, FEMALE, UNKNOWN
}
