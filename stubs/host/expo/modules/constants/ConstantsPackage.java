/*
 * Stand-in for the Expo package expo.modules.constants (an Android library built with Gradle), as
 * BasePackageList registers it with the host.
 */
package expo.modules.constants;

import org.unimodules.core.interfaces.Package;

public class ConstantsPackage implements Package {
}
