package com.evtator.plsy.device.sdk;

import static org.junit.Assert.assertEquals;

import com.evtator.idr.version.iDRVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.terminal.EvtatorServer;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final File OUT = new File("/data/local/tmp/evtator_client_out.log");

    @After
    public void removeOutput() {
        OUT.delete();
    }

    @Test
    public void foregroundCommandReturnsOutputCutToLimit() throws IOException {
        assertEquals("one\ntwo", Shell.exec_cmd_forground("echo one; echo two", 0));
        assertEquals("one\nt", Shell.exec_cmd_forground("echo one; echo two", 5));
    }

    @Test
    public void clientCallWithoutClientReturnsEmpty() {
        assertEquals("", Shell.evtator_client_exec("echo hello", -1));
    }

    @Test
    public void serverRunsSentCommandsAndLeavesOutput() throws Exception {
        try (EvtatorServer server = EvtatorServer.start(23)) {
            Shell.evtator_client_exec_socket("echo from server", -1);
            assertEquals("from server\n", awaitOutput("from server\n"));

            Shell.send_cmd_to_evtator_server("SIGNATURE echo direct >" + OUT);
            assertEquals("direct\n", awaitOutput("direct\n"));
        }
    }

    @Test
    public void versionText() {
        iDRVersion version = new iDRVersion();
        assertEquals("IDR-READER-0100-7544", version.getVersion());
        assertEquals("0100", version.getMajorVersion());
        assertEquals("20210726175951", version.getBuildTime());
        assertEquals("7544", version.getSvnRevision());
        assertEquals("IDR-READER", version.getTerminalModel());
    }

    // The server runs the command after Shell has returned: wait in real time for its output file.
    private static String awaitOutput(String expected) throws Exception {
        long deadline = System.nanoTime() + 5_000_000_000L;
        String text = null;
        while (System.nanoTime() < deadline) {
            try {
                text = new String(Files.readAllBytes(OUT.toPath()));
                if (expected.equals(text)) {
                    break;
                }
            } catch (NoSuchFileException e) {
                text = null;
            }
            Thread.sleep(20);
        }
        return text;
    }
}
