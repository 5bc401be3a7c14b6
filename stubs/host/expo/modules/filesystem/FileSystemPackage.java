/*
 * Stand-in for the Expo package expo.modules.filesystem (an Android library built with Gradle), as
 * BasePackageList registers it with the host.
 */
package expo.modules.filesystem;

import org.unimodules.core.interfaces.Package;

public class FileSystemPackage implements Package {
}
