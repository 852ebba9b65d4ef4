/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.valvotix.app;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
