/*
 * Declares a type that has no fields or methods of its own.
 */
package app.data;

public class Snapshot {
}
