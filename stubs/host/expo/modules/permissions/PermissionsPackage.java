/*
 * Stand-in for the Expo package expo.modules.permissions (an Android library built with Gradle), as
 * BasePackageList registers it with the host.
 */
package expo.modules.permissions;

import org.unimodules.core.interfaces.Package;

public class PermissionsPackage implements Package {
}
