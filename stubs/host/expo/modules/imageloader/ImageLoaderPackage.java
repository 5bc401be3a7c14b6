/*
 * Stand-in for the Expo package expo.modules.imageloader (an Android library built with Gradle), as
 * BasePackageList registers it with the host.
 */
package expo.modules.imageloader;

import org.unimodules.core.interfaces.Package;

public class ImageLoaderPackage implements Package {
}
