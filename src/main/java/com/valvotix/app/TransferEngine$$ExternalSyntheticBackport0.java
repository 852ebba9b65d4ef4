/*
 * Declares an empty final class that has no members or behavior.
 */
package com.valvotix.app;

public final class TransferEngine$$ExternalSyntheticBackport0 {
}
