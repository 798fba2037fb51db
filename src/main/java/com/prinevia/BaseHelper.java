/*
 * Declares BaseHelper, a package-private class with no members.
 */
package com.prinevia;

class BaseHelper {
}
