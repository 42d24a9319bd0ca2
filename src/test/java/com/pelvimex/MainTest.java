/*
 * Drives Main.main against a real window with mocked serial ports. port() builds a mock that
 * records every written command as a UTF-8 string in sent and captures the listener Main registers
 * in listeners; start() stubs SerialPort.getCommPorts and runs main; reply() pushes board text
 * into that listener. Tests then check Main's static fields. Main.selectedPort is reset before
 * each test and all frames are disposed after it. The window-closing case runs in a child JVM so
 * its exit code can be observed.
 */
package com.pelvimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * Runs Main.main with a real window (under Xvfb); only the serial ports are mocks. The board's
 * replies are fed to the listener that Main registers, and what Main writes is read back.
 */
public class MainTest {
    /**
     * Commands written per port, in order. The map and each synchronized list are touched from the
     * test thread and from Main's timer threads.
     */
    private final Map<SerialPort, List<String>> sent = new ConcurrentHashMap<>();
    /**
     * Filled by the addDataListener stub. reply() on a port Main never registered a listener for
     * would throw NullPointerException.
     */
    private final Map<SerialPort, SerialPortDataListener> listeners = new ConcurrentHashMap<>();

    @Before
    public void noPortSelected() {
        // selectedPort is static, so without this reset a port from an earlier test would still be
        // selected when main runs again.
        Main.selectedPort = null;
    }

    @After
    public void closeWindows() {
        // Disposing every frame keeps one test's window out of the next; comboBox() reads whatever
        // Main.panel currently holds.
        for (Frame frame : Frame.getFrames())
            frame.dispose();
    }

    private SerialPort port(String description) {
        final SerialPort port = mock(SerialPort.class);
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        sent.put(port, lines);
        when(port.getPortDescription()).thenReturn(description);
        // Reporting the port as open makes Main treat the mock as usable after openPort.
        when(port.isOpen()).thenReturn(true);
        // Records the bytes and returns the requested length, a full write: "M552\n" with length 5
        // returns 5.
        when(port.writeBytes(any(byte[].class), anyInt())).thenAnswer(invocation -> {
            lines.add(new String((byte[]) invocation.getArgument(0), StandardCharsets.UTF_8));
            return invocation.getArgument(1);
        });
        // Keeps the listener so reply() can call it directly and reports success to Main.
        when(port.addDataListener(any())).thenAnswer(invocation -> {
            listeners.put(port, invocation.getArgument(0));
            return true;
        });
        return port;
    }

    /** The static mock acts only on this thread, the one that calls Main.main. */
    private static void start(SerialPort... ports) {
        // Closing the static mock once main returns limits the stub to startup; getCommPorts
        // yields the given ports in the given order.
        try (MockedStatic<SerialPort> serialPort = mockStatic(SerialPort.class)) {
            serialPort.when(SerialPort::getCommPorts).thenReturn(ports);
            Main.main(new String[0]);
        }
    }

    private void reply(SerialPort port, String text) {
        // The event is delivered synchronously on the test thread, so an assertion right after
        // reply() already sees Main's reaction.
        listeners.get(port).serialEvent(new SerialPortEvent(port, SerialPort.LISTENING_EVENT_DATA_RECEIVED,
                text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Waits for Main's timers to write the given number of commands; returns the wait in ms. */
    private long waitForSent(SerialPort port, int count) throws InterruptedException {
        long began = System.currentTimeMillis();
        // Polls every 20 ms for up to 15 s. The assert below fails both when too few and when too
        // many commands were written.
        while (sent.get(port).size() < count && System.currentTimeMillis() - began < 15000)
            Thread.sleep(20);
        assertEquals(count, sent.get(port).size());
        return System.currentTimeMillis() - began;
    }

    private static JComboBox<?> comboBox() {
        // Returns the first combo box on the panel, or fails the test when there is none.
        for (Component component : Main.panel.getComponents())
            if (component instanceof JComboBox)
                return (JComboBox<?>) component;
        throw new AssertionError("no combo box");
    }

    private static void assertFieldsEnabled(boolean enabled) {
        assertEquals(enabled, Main.networkSSID.isEnabled());
        assertEquals(enabled, Main.networkPassword.isEnabled());
        assertEquals(enabled, Main.connectButton.isEnabled());
    }

    @Test
    public void startListsDuetPortsOpensTheFirstAndAsksItsStatus() {
        SerialPort first = port("Duet");
        SerialPort second = port("Duet");
        start(first, second);
        // Ten components mean five label/control pairs.
        assertEquals("five rows of label and control", 10, Main.panel.getComponentCount());
        assertEquals(2, comboBox().getItemCount());
        // The combo box items are the SerialPort objects themselves, not their descriptions.
        assertSame(second, comboBox().getItemAt(1));
        verify(first).openPort();
        verify(second, never()).openPort();
        // Only the first port is opened, and exactly one status query is sent to it.
        assertEquals(Arrays.asList("M552\n"), sent.get(first));
        assertFieldsEnabled(false);
    }

    @Test
    public void startWithoutDuetShowsRedMessageAndSendsNothing() {
        SerialPort other = port("USB Serial Port");
        start(other);
        assertEquals(Color.RED, Main.labelConnectWithCredentials.getForeground());
        assertTrue(Main.labelConnectWithCredentials.getText()
                .contains("USB kablosunu bağlayıp uygulamayı tekrar çalıştırın."));
        assertEquals(0, comboBox().getItemCount());
        assertFieldsEnabled(false);
        verify(other, never()).openPort();
        assertTrue(sent.get(other).isEmpty());
    }

    @Test
    public void offReplySwitchesWifiOffAndAsksAgainAfterFiveSeconds() throws Exception {
        SerialPort duet = port("Duet");
        start(duet);
        reply(duet, "WiFi module is disabled\n");
        assertEquals(Arrays.asList("M552\n", "M552 S0\n"), sent.get(duet));
        assertEquals("Kapalı 5 saniye", Main.networkStatus.getText());
        assertFieldsEnabled(false);
        // The third command must take at least 4900 ms: the five-second delay with 100 ms of slack
        // for timing.
        assertTrue(waitForSent(duet, 3) >= 4900);
        assertEquals("M552\n", sent.get(duet).get(2));
    }

    @Test
    public void statusReplyRule() {
        SerialPort idle = port("Duet");
        start(idle);
        reply(idle, "WiFi module is idle\n");
        assertEquals("İnaktif", Main.networkStatus.getText());
        assertFieldsEnabled(true);
        // Only the first reply after a command is read: a later one changes nothing.
        reply(idle, "WiFi module is disabled\n");
        assertEquals("İnaktif", Main.networkStatus.getText());
        // The ignored reply caused no write; only the first M552 is recorded.
        assertEquals(1, sent.get(idle).size());

        SerialPort connected = port("Duet");
        start(connected);
        reply(connected, "WiFi module is connected to access point Ev\n");
        assertEquals("Bağlı", Main.networkStatus.getText());
        assertFieldsEnabled(false);

        // A reply in two pieces: "le\n" arrives while the first is handled, as the port's next
        // event unless Main reads it itself.
        SerialPort pieces = port("Duet");
        final boolean[] readByMain = {false};
        // Fills Main's buffer with the rest of the line and returns 3, flagging that Main read it
        // itself. Otherwise the test delivers "le\n" as a second event, and either path must end
        // in İnaktif.
        when(pieces.readBytes(any(byte[].class), anyInt())).thenAnswer(invocation -> {
            readByMain[0] = true;
            System.arraycopy("le\n".getBytes(StandardCharsets.UTF_8), 0, invocation.getArgument(0), 0, 3);
            return 3;
        });
        start(pieces);
        reply(pieces, "WiFi module is id");
        if (!readByMain[0])
            reply(pieces, "le\n");
        assertEquals("İnaktif", Main.networkStatus.getText());
        assertFieldsEnabled(true);
    }

    @Test
    public void connectStoresNetworkThenSwitchesWifiOnAndAsksAgainAfterTenSeconds() throws Exception {
        SerialPort duet = port("Duet");
        start(duet);
        reply(duet, "WiFi module is idle\n");
        // Quotes in SSID and password test escaping: each " is doubled inside the quoted M587
        // argument, so Atölye "5G" becomes "Atölye ""5G""".
        Main.networkSSID.setText("Atölye \"5G\"");
        Main.networkPassword.setText("gizli\"1");
        // Clicking on the event thread through invokeAndWait makes the click's write finish before
        // the assertions run.
        EventQueue.invokeAndWait(() -> Main.connectButton.doClick());
        assertFieldsEnabled(false);
        assertEquals(Arrays.asList("M552\n", "M587 S\"Atölye \"\"5G\"\"\" P\"gizli\"\"1\"\n"), sent.get(duet));
        // The ok to M587 triggers M552 S1; the second ok starts the ten-second wait before the
        // next M552, checked against 9900 ms.
        reply(duet, "ok\n");
        assertEquals("M552 S1\n", sent.get(duet).get(2));
        assertEquals("İnaktif 10 saniye", Main.networkStatus.getText());
        reply(duet, "ok\n");
        assertTrue(waitForSent(duet, 4) >= 9900);
        assertEquals("M552\n", sent.get(duet).get(3));
        reply(duet, "WiFi module is connected to access point Atölye \"5G\"\n");
        assertEquals("Bağlı", Main.networkStatus.getText());
    }

    @Test
    public void choosingAnotherPortClosesTheOldAndOpensTheNew() throws Exception {
        SerialPort first = port("Duet");
        SerialPort second = port("Duet");
        start(first, second);
        // A combo box selection made on the event thread. Close and listener removal are checked
        // at least once, since Main may call them more than once.
        EventQueue.invokeAndWait(() -> comboBox().setSelectedIndex(1));
        verify(first, atLeastOnce()).removeDataListener();
        verify(first, atLeastOnce()).closePort();
        verify(second).openPort();
        assertSame(second, Main.selectedPort);
        reply(second, "WiFi module is idle\n");
        assertEquals("İnaktif", Main.networkStatus.getText());
    }

    @Test
    public void closingTheWindowClosesThePortAndExitsWithZero() throws Exception {
        // Same Java and classpath as this test. Stderr is merged into the output so failures show
        // everything the child printed.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), CloseWindow.class.getName())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = child.getInputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, which also waits for the child to finish writing.
        for (int n; (n = in.read(buffer)) > 0; )
            output.write(buffer, 0, n);
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        // CloseWindow exits with 3 if closing the window did not end the JVM, so 0 shows that Main
        // itself exited.
        assertEquals(output.toString(), 0, child.exitValue());
        // The marker comes from the closePort stub, proving Main closed the port before exiting.
        assertTrue(output.toString(), output.toString().contains("port closed"));
    }

    /** Run in a child JVM: starts Main on a mocked Duet port and closes its window as a user does. */
    public static class CloseWindow {
        public static void main(String[] args) throws Exception {
            SerialPort duet = mock(SerialPort.class);
            when(duet.getPortDescription()).thenReturn("Duet");
            when(duet.isOpen()).thenReturn(true);
            // Prints a marker on stdout so the parent process can see that closePort was called.
            doAnswer(invocation -> {
                System.out.println("port closed");
                return true;
            }).when(duet).closePort();
            start(duet);
            // Main's window is taken as the first frame of this fresh JVM.
            final Frame frame = Frame.getFrames()[0];
            // WINDOW_CLOSING is what the window system sends when a user clicks close; dispatching
            // it on the event thread runs Main's handler there.
            EventQueue.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            // Reached only if closing the window did not exit; 3 tells the parent that Main never
            // called exit.
            System.exit(3);
        }
    }
}
