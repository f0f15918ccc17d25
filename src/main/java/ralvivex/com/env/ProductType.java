/*
 * Enumerates the two product kinds, OFFLINE and STANDARD.
 */
package ralvivex.com.env;

public enum ProductType {
    OFFLINE,
    STANDARD
}
