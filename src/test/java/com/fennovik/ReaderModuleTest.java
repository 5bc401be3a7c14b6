/*
 * Robolectric tests that drive the "IDCardReader" native module, a ReaderPresenter, against a
 * simulated reader loaded from a card properties file and reached over a simulated Bluetooth link
 * at ADDRESS. A stub event emitter records each emitted event name and map in a shared list, while
 * callbacks and promises append their outcomes to a second list in call order. Tests call module
 * methods, then consume events by name with await, which blocks until the event arrives. tearDown
 * releases the module before stopping the link.
 */
package com.fennovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fennovik.generated.BasePackageList;
import com.fennovik.presenter.IReaderPresenter;
import com.fennovik.presenter.ReaderPresenter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubs.reader.SimulatedBluetoothLink;
import stubs.reader.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderModuleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Discards its arguments; used where a test does not check that outcome.
     */
    private static final Callback NONE = args -> { };

    /**
     * Each entry is {name, map or null}; the list is also the monitor that the emitter and await
     * synchronize and wait on.
     */
    private final List<Object[]> events = new ArrayList<>();
    /**
     * Holds callback results as "kind:last-arg" strings and promise outcomes in call order, so
     * tests can compare the whole list at once.
     */
    private final List<Object> answers = new ArrayList<>();
    private SimulatedReader reader;
    private SimulatedBluetoothLink link;
    private ReaderPresenter module;

    @Before
    public void setUp() throws Exception {
        reader = SimulatedReader.fromFile(new File("stubs/sample-card.properties"));
        // The link exposes the reader as the remote device at ADDRESS, which is why
        // connectBTDevice(ADDRESS) can find it.
        link = SimulatedBluetoothLink.start(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), reader);
        ReactApplicationContext ctx = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        ctx.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            synchronized (events) {
                // Converting to a HashMap lets the tests compare plain maps; null data stays null.
                events.add(new Object[] {name, data == null ? null : ((WritableMap) data).toHashMap()});
                events.notifyAll();
            }
        });
        // The module is picked by name, and module stays null if no module has that name.
        for (NativeModule m : new ReaderPackage().createNativeModules(ctx)) {
            if (m.getName().equals("IDCardReader")) {
                module = (ReaderPresenter) m;
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        module.releaseSource(NONE, NONE);
        link.stop();
    }

    /** Takes the first event of that name not taken yet, waiting up to 5 s for it. */
    private Map<String, Object> await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            while (true) {
                // Scans oldest first, so events of the same name are taken in the order they were
                // emitted.
                for (Iterator<Object[]> it = events.iterator(); it.hasNext(); ) {
                    Object[] event = it.next();
                    if (event[0].equals(name)) {
                        // The taken event is removed, so a second await for the same name gets the
                        // next one.
                        it.remove();
                        return (Map<String, Object>) event[1];
                    }
                }
                long left = end - System.currentTimeMillis();
                // Fails once the 5 s deadline has passed; the message reports how many events are
                // still untaken.
                assertTrue("no " + name + " in " + events.size() + " events", left > 0);
                // wait releases the monitor so the emitter can add events, and the loop rescans
                // after each wake-up or timeout.
                events.wait(left);
            }
        }
    }

    private Callback answer(String kind) {
        // Only the last argument is kept, e.g. answer("ok") called with ("x") records "ok:x".
        return args -> answers.add(kind + ":" + args[args.length - 1]);
    }

    private Promise promise() {
        return new Promise() {
            public void resolve(Object value) {
                answers.add(((WritableMap) value).toHashMap());
            }

            public void reject(String message) {
                answers.add("reject:" + message);
            }
        };
    }

    private void assertLog(String log, int code) throws InterruptedException {
        // Log lines arrive as "onCardRemoved2" events carrying a log text and a code.
        Map<String, Object> line = await("onCardRemoved2");
        assertEquals(log, line.get("log"));
        assertEquals(code, line.get("code"));
    }

    private void startAndAwaitOpen() throws InterruptedException {
        // The success callback is NONE, so only a connection error would show up in answers.
        module.connectBTDevice(ADDRESS, answer("error"), NONE);
        module.beginStartReadCard(answer("error"), answer("ok"));
        Map<String, Object> result = await("onStartReadCardResult");
        assertEquals(0, result.get("errorCode"));
        assertEquals(false, result.get("isHave_inner_reader"));
        assertLog("SDT_OpenPort ret=0", 0);
    }

    @Test
    public void basePackageListHasTheSixExpoPackages() {
        List<String> names = new ArrayList<>();
        for (Object p : new BasePackageList().getPackageList()) {
            names.add(p.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("BarCodeScannerPackage", "CameraPackage", "ConstantsPackage",
                "FileSystemPackage", "ImageLoaderPackage", "PermissionsPackage"), names);
    }

    @Test
    public void bindsTheReader() {
        module.connectBTDevice(ADDRESS, answer("error"), answer("ok"));
        module.connectBTDevice(ADDRESS, answer("error"), answer("ok"));
        module.hadConnectedBTDevice(promise());
        Map<String, Object> device = new HashMap<>();
        device.put("name", "iDR Bluetooth Reader");
        device.put("id", ADDRESS);
        assertEquals(Arrays.asList("ok:操作成功", "ok:绑定成功", device), answers);
    }

    @Test
    public void refusesWithoutBinding() {
        module.beginStartReadCard(answer("error"), answer("ok"));
        module.hadConnectedBTDevice(promise());
        module.connectBTDevice("not-an-address", answer("error"), answer("ok"));
        module.hadConnectedBTDevice(promise());
        // Four answers are expected: one from beginStartReadCard, one from each
        // hadConnectedBTDevice call, and one from connectBTDevice with the malformed address.
        assertEquals(4, answers.size());
        assertEquals(Arrays.asList("error:没有绑定蓝牙", "reject:蓝牙未连接"), answers.subList(0, 2));
        // Only the prefix is checked, because the error text for the bad address is not fixed
        // here.
        assertTrue(answers.get(2).toString().startsWith("error:"));
        assertEquals("reject:蓝牙未连接", answers.get(3));
    }

    @Test
    public void readsACardFromTheStart() throws Exception {
        assertNotNull(module);
        startAndAwaitOpen();
        reader.placeCard();
        // The serial arrives as a string in the form Arrays.toString gives a byte array.
        assertEquals("[4, -95, -78, -61]", await("onReaderStopped").get("cardSn"));
        Map<String, Object> card = await("onReadSuccess");
        assertEquals(true, card.get("isSuccess"));
        assertEquals("张三丰", card.get("name"));
        assertEquals("男", card.get("gender"));
        assertEquals("汉", card.get("nation"));
        assertEquals("19900307", card.get("birthday"));
        assertEquals("北京市东城区景山前街4号", card.get("address"));
        assertEquals("11010119900307001X", card.get("id"));
        assertLog("read ID card ret=0", 0);
        reader.removeCard();
        await("onCardRemoved");
        module.stopReadCard(answer("error"), answer("ok"));
        await("onReaderThreadExitEvent");
        module.releaseSource(answer("error"), answer("ok"));
        assertFalse(EventBus.getDefault().isRegistered(module));
        // The three answers come from beginStartReadCard inside startAndAwaitOpen, then from
        // stopReadCard and releaseSource.
        assertEquals(Arrays.asList("ok:操作成功", "ok:操作成功", "ok:操作成功"), answers);
    }

    @Test
    public void sendCmdRunsOneStepAtATime() throws Exception {
        startAndAwaitOpen();
        // The reading thread is stopped before the card is placed, so the card is read only
        // through the manual commands below.
        module.stopReadCard(NONE, NONE);
        await("onReaderThreadExitEvent");
        reader.placeCard();
        module.sendCmd(IReaderPresenter.CMD_OPEN);
        assertEquals(0, await("onStartReadCardResult").get("errorCode"));
        assertLog("SDT_OpenPort ret=0", 0);
        // Walks every command from CMD_FIND to CMD_CLOSE inclusive, which relies on the constants
        // being consecutive ints; each step must log "sendCmd <n> ret=0" before the next is sent.
        for (int cmd = IReaderPresenter.CMD_FIND; cmd <= IReaderPresenter.CMD_CLOSE; cmd++) {
            module.sendCmd(cmd);
            assertLog("sendCmd " + cmd + " ret=0", 0);
        }
        assertEquals("张三丰", await("onReadSuccess").get("name"));
    }
}
