package com.prinevia.logging;

/**
 * Declares no members and is visible only within this package.
 */
class PermissionPlaceholder
{
}
