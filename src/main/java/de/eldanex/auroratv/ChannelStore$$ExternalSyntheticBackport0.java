/*
 * Declares an empty final class in this package with no members.
 */
package de.eldanex.auroratv;

public final class ChannelStore$$ExternalSyntheticBackport0 {}
