/*
 * Memberless type that serves as the second parameter of GameKeyListener's package constructor.
 */
package unnamed;

final class EmptyHolder {
}
