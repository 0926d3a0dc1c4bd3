/*
 * Declares the named contexts; MAIN is its only constant.
 */
package constants;

public enum Contexts {
    MAIN
}
