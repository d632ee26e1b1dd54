/*
 * Declares an empty abstract class with no members or behaviour.
 */
package utils;

public abstract class AbstractUtils {

}
