/*
 * Stand-in for the Expo/unimodules core interface (an Android library built with Gradle): the
 * packages that BasePackageList hands to the host implement it.
 */
package org.unimodules.core.interfaces;

/**
 * Declares none of the real interface's module factory methods.
 */
public interface Package {
}
