/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.velnotix.systems.main;

public final /* synthetic */ class LiveAccessibleActivity$$ExternalSyntheticApiModelOutline0 {

}
