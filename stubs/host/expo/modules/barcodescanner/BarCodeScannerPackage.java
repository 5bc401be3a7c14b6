/*
 * Stand-in for the Expo package expo.modules.barcodescanner (an Android library built with Gradle), as
 * BasePackageList registers it with the host.
 */
package expo.modules.barcodescanner;

import org.unimodules.core.interfaces.Package;

public class BarCodeScannerPackage implements Package {
}
