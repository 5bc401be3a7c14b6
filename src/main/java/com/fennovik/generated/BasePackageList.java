/*
 * Supplies the unimodule packages the app registers: barcode scanner, camera, constants, file
 * system, image loader and permissions. Each call builds new instances in a fixed-size list.
 */
package com.fennovik.generated;

import expo.modules.barcodescanner.BarCodeScannerPackage;
import expo.modules.camera.CameraPackage;
import expo.modules.constants.ConstantsPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.permissions.PermissionsPackage;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
  public List<org.unimodules.core.interfaces.Package> getPackageList() {
    return Arrays.<org.unimodules.core.interfaces.Package>asList(
          new BarCodeScannerPackage(),
          new CameraPackage(),
          new ConstantsPackage(),
          new FileSystemPackage(),
          new ImageLoaderPackage(),
          new PermissionsPackage()
      );
  }
}
