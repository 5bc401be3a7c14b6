/*
 * Supplies React Native with its single native module, a ReaderPresenter.
 */
package com.fennovik;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fennovik.presenter.ReaderPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The package the host app registers to load the "IDCardReader" module.
 */
public class ReaderPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new presenter bound to the given React context.
        modules.add(new ReaderPresenter(reactContext));
        return modules;
    }
}
