/*
 * Drives the IDCardReader React Native module as a host would, against a simulated Bluetooth
 * reader loaded from a card file. A stub event emitter, registered on the context, prints each
 * event and queues its name. The module is taken from ReaderPackage, then connected, queried, and
 * started reading. The card is placed and removed while waitFor blocks until the module's events
 * report each stage. Reading is then stopped, and the module waits for its reader thread to exit
 * before its resources are released and the link is stopped.
 */
package com.fennovik;

import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fennovik.generated.BasePackageList;
import com.fennovik.presenter.ReaderPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.unimodules.core.interfaces.Package;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.reader.SimulatedBluetoothLink;
import stubs.reader.SimulatedReader;

/**
 * Example: a React Native host loads the IDCardReader module through its ReactPackage and reads
 * the card given by -Dcard (default stubs/sample-card.properties) from the simulated Bluetooth
 * reader, printing every callback and event.
 *
 *     mvn -B -q test -Dtest=ReaderModuleExample -Dcard=stubs/sample-card.properties
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderModuleExample {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The emitter adds names from whatever thread sends the events, and the test thread takes them
     * with a timeout; a blocking queue lets these two threads share the events.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        String cardFile = System.getProperty("card", "stubs/sample-card.properties");
        SimulatedReader reader = SimulatedReader.fromFile(new File(cardFile));
        SimulatedBluetoothLink link = SimulatedBluetoothLink.start(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), reader);
        System.out.println("card " + cardFile + ", simulated reader at " + ADDRESS);

        // the host: its application context, the JavaScript event emitter and the Expo packages
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The emitter is registered before the module is created, so every event the module sends
        // reaches this queue.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            System.out.println("event " + name + " " + (data == null ? "" : ((WritableMap) data).toHashMap()));
            events.add(name);
        });
        for (Package p : new BasePackageList().getPackageList()) {
            System.out.println("expo package " + p.getClass().getName());
        }
        ReaderPresenter module = null;
        // The module named IDCardReader is cast to ReaderPresenter; if several had that name, the
        // last one would win.
        for (NativeModule m : new ReaderPackage().createNativeModules(context)) {
            if (m.getName().equals("IDCardReader")) {
                module = (ReaderPresenter) m;
            }
        }
        System.out.println("module " + module.getName());

        // Each call gets an error callback first and a success callback second, and both only
        // print.
        module.connectBTDevice(ADDRESS, print("connectBTDevice error"), print("connectBTDevice"));
        module.hadConnectedBTDevice(new Promise() {
            public void resolve(Object value) {
                System.out.println("hadConnectedBTDevice " + ((WritableMap) value).toHashMap());
            }

            public void reject(String message) {
                System.out.println("hadConnectedBTDevice rejected: " + message);
            }
        });
        module.beginStartReadCard(print("beginStartReadCard error"), print("beginStartReadCard"));
        // The card is placed only after the start result arrives, so reading is under way before
        // the card appears.
        waitFor("onStartReadCardResult");
        System.out.println("-- placing the card");
        reader.placeCard();
        // Either a successful or a failed read ends this wait.
        waitFor("onReadSuccess", "onReadFail");
        System.out.println("-- removing the card");
        reader.removeCard();
        waitFor("onCardRemoved");
        module.stopReadCard(print("stopReadCard error"), print("stopReadCard"));
        // The wait for the reader thread to exit comes before releaseSource, so the thread has
        // stopped when resources are released.
        waitFor("onReaderThreadExitEvent");
        module.releaseSource(print("releaseSource error"), print("releaseSource"));
        link.stop();
    }

    /**
     * Builds a callback that prints its label followed by all its arguments.
     */
    private static Callback print(String what) {
        return args -> System.out.println(what + " " + Arrays.toString(args));
    }

    /** Waits up to 5 s for one of the events named, then until no event came for half a second. */
    private void waitFor(String... names) throws InterruptedException {
        List<String> wanted = Arrays.asList(names);
        String name;
        do {
            name = events.poll(5, TimeUnit.SECONDS);
            if (name == null) {
                fail("no " + wanted + " within 5 s");
            }
        } while (!wanted.contains(name));
        // Draining the events that follow keeps late events from this step from satisfying the
        // next waitFor.
        while (events.poll(500, TimeUnit.MILLISECONDS) != null) {
            // the events that follow it
        }
    }
}
