/*
 * Empty abstract class that declares no fields or methods.
 */
package com.raven.ravensdk;

public abstract class RavenSdkBase {
}
