/*
 * Declares an empty final class with no fields, methods or state.
 */
package ru.zaldaza.kidcontrol;

public final class Endpoints$$ExternalSyntheticBackport0 {
}
