/*
 * Empty package-private class with no members or behavior.
 */
package com.prinevia.location;

class EmptyLocationStub {
}
