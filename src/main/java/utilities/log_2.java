/*
 * Empty package-private class with no fields or methods.
 */
package utilities;

class log_2 {}
