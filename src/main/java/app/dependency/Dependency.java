/*
 * A type with no members, taken as an argument by ThreeArgTarget.
 */
package app.dependency;

public class Dependency {
}
