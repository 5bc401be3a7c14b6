/*
 * Checks Shell's command runners under Robolectric: foreground output with a character limit, the
 * client call without a client, and socket calls served by a stub EvtatorServer. It also checks
 * the text fields that iDRVersion reports.
 */
package com.evtator.plsy.device.sdk;

import static org.junit.Assert.assertEquals;

import com.evtator.idr.version.iDRVersion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.terminal.EvtatorServer;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Written by the direct server command and deleted after each test.
     */
    private static final File OUT = new File("/data/local/tmp/evtator_client_out.log");

    @After
    public void removeOutput() {
        OUT.delete();
    }

    @Test
    public void foregroundCommandReturnsOutputCutToLimit() throws IOException {
        // The trailing newline is dropped; limit 0 keeps everything, limit 5 keeps the first five
        // characters "one\nt".
        assertEquals("one\ntwo", Shell.exec_cmd_forground("echo one; echo two", 0));
        assertEquals("one\nt", Shell.exec_cmd_forground("echo one; echo two", 5));
    }

    @Test
    public void clientCallWithoutClientReturnsEmpty() {
        // With no client present the call gives an empty string.
        assertEquals("", Shell.evtator_client_exec("echo hello", -1));
    }

    @Test
    public void serverCallsReturnEachCommandsOwnOutput() throws Exception {
        try (EvtatorServer server = EvtatorServer.start(23)) {
            // The sleep checks that each call waits for its own command's output; -1 keeps the
            // whole output.
            assertEquals("first\n", Shell.evtator_client_exec_socket("sleep 0.3; echo first", -1));
            // Here the limit keeps the last four characters: "second\n" has seven, leaving
            // "ond\n".
            assertEquals("ond\n", Shell.evtator_client_exec_socket("echo second", 4));

            // The server runs the redirect itself, so the output is checked in the file.
            Shell.send_cmd_to_evtator_server("SIGNATURE echo direct >" + OUT);
            assertEquals("direct\n", new String(Files.readAllBytes(OUT.toPath())));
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
}
