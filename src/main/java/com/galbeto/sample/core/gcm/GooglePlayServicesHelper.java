/*
 * An empty class with no members, so it does nothing.
 */
package com.galbeto.sample.core.gcm;

public class GooglePlayServicesHelper {
}
