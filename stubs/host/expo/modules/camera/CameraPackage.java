/*
 * Stand-in for the Expo package expo.modules.camera (an Android library built with Gradle), as
 * BasePackageList registers it with the host.
 */
package expo.modules.camera;

import org.unimodules.core.interfaces.Package;

public class CameraPackage implements Package {
}
