/*
 * Stand-in for the terminal's local command server (a program of the vendor's terminal) that
 * Shell.send_cmd_to_evtator_server and Shell.evtator_client_exec_socket talk to on 127.0.0.1:23.
 * Each connection sends one text, "<signature> <commands>" (Shell wraps it in double quotes); the
 * signature word is not checked and the commands after it run with sh -c, one connection at a time;
 * the connection is closed once they have run.
 * Binds to 127.0.0.1 only. Run main([port]) (default 23), or start(port) in-process and close() it.
 */
package stubs.terminal;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EvtatorServer implements Closeable {
    private final ServerSocket server;
    private final Thread thread = new Thread(this::serve, "evtator-server");

    private EvtatorServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static EvtatorServer start(int port) throws IOException {
        EvtatorServer s = new EvtatorServer(port);
        s.thread.setDaemon(true);
        s.thread.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        EvtatorServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 23);
        System.out.println("evtator server stand-in listening on 127.0.0.1:" + s.server.getLocalPort());
        s.thread.join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                run(new String(client.getInputStream().readAllBytes()));
            } catch (IOException | InterruptedException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void run(String text) throws IOException, InterruptedException {
        text = text.trim();
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        int space = text.indexOf(' ');
        if (space > 0) {
            new ProcessBuilder("sh", "-c", text.substring(space + 1)).inheritIO()
                    .redirectInput(new File("/dev/null")).start().waitFor();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
