/*
 * A small Swing window finds the serial ports whose description is exactly "Duet", opens one and
 * sets up its WiFi by writing G-code lines (M552, M552 S0, M552 S1, M587). It reads the replies as
 * newline-terminated text. All state is static and shared: the selected port, the widgets, the
 * type of the last command sent and a receive buffer. Each send method sets sendDataType before
 * writing, and the port's data listener uses that type to interpret the next complete reply and
 * then resets it to EMPTY. Some replies trigger further commands, which schedule a delayed status
 * query and a per-second countdown on one shared Timer.
 */
package com.pelvimex;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class Main {
    /**
     * Each create*Row method adds a label and then a control, so the order of calls in main fixes
     * the order of the rows.
     */
    static JPanel panel;

    /**
     * Records which command was written last, so the data listener knows how to read the reply
     * that follows.
     */
    enum SEND_DATA_TYPE {
        EMPTY,
        NETWORK_STATUS,
        NETWORK_CONNECT_CREDENTIALS,
        ENABLE_WIFI,
        NETWORK_IDLE,
    }

    /*
     * Kendi yardımcı fonksiyonlarımız
     * */
    public static byte[] convertStringToByteArray(String str) {
        // UTF-8 on every system, so non-ASCII text in the SSID or password reaches the board intact.
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String convertByteArrayToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The description must match exactly. With no match the result is an empty array, which leaves
     * selectedPort null.
     */
    public static SerialPort[] findDuetSerialPorts() {
        ArrayList<SerialPort> duetComPorts = new ArrayList<>();
        SerialPort[] comPorts = SerialPort.getCommPorts();
        for (SerialPort tempPort : comPorts)
            if (tempPort.getPortDescription().equals("Duet")) {
                duetComPorts.add(tempPort);
            }
        SerialPort retArray[] = new SerialPort[duetComPorts.size()];
        for (int i = 0, len = duetComPorts.size(); i < len; i++) {
            retArray[i] = duetComPorts.get(i);
        }
        return retArray;
    }

    /**
     * Does nothing when no port is selected or the port is already closed. The listener is removed
     * before the port closes.
     */
    private static void closePort() {
        if (selectedPort != null && selectedPort.isOpen()) {
            selectedPort.removeDataListener();
            selectedPort.closePort();
        }
    }

    private static void openPort(SerialPort port) {
        if (port != null) {
            port.openPort();
            port.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_RECEIVED)
                        return;
                    // A reply can arrive in several data events, so it is gathered until its line ends.
                    receivedText += convertByteArrayToString(event.getReceivedData());
                    // Without a newline the text stays buffered for the next event. If one event
                    // carries several lines, the whole buffer is matched as one reply.
                    if (!receivedText.contains("\n"))
                        return;
                    String str = receivedText;
                    receivedText = "";
                    // The reply is interpreted according to the last command sent
                    switch (sendDataType) {
                        case EMPTY: {
                            break;
                        }
                        // Once the credentials are stored, the fields stay disabled and WiFi is
                        // switched on. enableWifi then schedules its own status query.
                        case NETWORK_CONNECT_CREDENTIALS: {
                            enableConnectionWithCredentials(false);
                            enableWifi();
                            break;
                        }
                        case ENABLE_WIFI:
                            break;
                        case NETWORK_IDLE:
                            break;
                        case NETWORK_STATUS: {
                            // These phrases are checked before "idle", so a reply containing both
                            // is treated as off. The off case sends M552 S0, whose delayed status
                            // query can repeat this branch for as long as the reply keeps
                            // matching.
                            if (str.contains("disabled") || str.contains("changing mode") || str.contains("no known networks found")) {
                                networkStatus.setText("Kapalı");
                                enableConnectionWithCredentials(false);
                                setNetworkIdle();
                            } else if (str.contains("idle")) {
                                networkStatus.setText("İnaktif");
                                enableConnectionWithCredentials(true);
                            } else {
                                networkStatus.setText("Bağlı");
                                enableConnectionWithCredentials(false);
                            }
                            break;
                        }

                    }
                    // Reset after each reply, so only the first reply after a command is interpreted
                    // and later ones fall into EMPTY until the next command sets the type again.
                    sendDataType = SEND_DATA_TYPE.EMPTY;

                }
            });
        }

    }

    /**
     * Stays null when no Duet port exists. The send methods write to it without a check, and main
     * only calls getNetworkStatus when it is set.
     */
    static SerialPort selectedPort = null;
    static SerialPort[] duetComPorts = null;
    static JLabel networkStatus;
    static JTextField networkSSID;
    static JTextField networkPassword;
    static JButton connectButton;
    static JLabel labelConnectWithCredentials;
    /**
     * Written by the send methods and read and reset in the port's data listener.
     */
    static SEND_DATA_TYPE sendDataType = SEND_DATA_TYPE.EMPTY;
    /**
     * Holds partial reply text until a newline arrives, then is emptied.
     */
    static String receivedText = "";

    public static void main(String[] args) {
        final JFrame frame = new JFrame("PelviMex Bağlantı Yardımcısı");

        frame.setSize(450, 300);

        duetComPorts = findDuetSerialPorts();
//        Panel
        panel = new JPanel();
        // Zero rows with two columns lets the grid grow one row per label/control pair, with
        // 10-pixel gaps.
        panel.setLayout(new GridLayout(0, 2, 10, 10));
        createFirstRow(frame);
//        Network Status
        createSecondRow(frame);
//        Network SSID
        createThirdRow(frame);
//        Network Password
        createFourthRow(frame);
//        Connect Button
        createFifthRow(frame);

        // Credential entry starts disabled. Only a status reply containing "idle" enables it.
        enableConnectionWithCredentials(false);

        if (selectedPort == null) {

            labelConnectWithCredentials.setForeground(Color.RED);
            // The html wrapper lets the label wrap this long message within its grid cell.
            labelConnectWithCredentials.setText("<html>USB kablosunu bağlayıp uygulamayı tekrar çalıştırın.<html>");
        } else {
            getNetworkStatus();
        }

        frame.getContentPane().add(panel);
        addMargin(panel);

        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent winEvt) {
                // The port is closed before the process exits.
                closePort();
                System.exit(0);

            }
        });

    }

    /**
     * The SSID field, password field and button are always switched together.
     */
    private static void enableConnectionWithCredentials(boolean enabled) {
        networkSSID.setEnabled(enabled);
        networkPassword.setEnabled(enabled);
        connectButton.setEnabled(enabled);
    }

    // One timer thread runs every countdown tick and status poll.
    private static final Timer timer = new Timer();
    /**
     * timerLeft and currentText are shared between getNetworkStatusWithDelay and refreshProgress
     * and are changed on the timer's thread.
     */
    private static int timerLeft;
    private static String currentText;

    /**
     * The query runs 100 ms after the countdown's last tick. For millis = 5000 the label shows 5,
     * 4, 3, 2, 1 and 0 at one-second steps, and the status query goes out at 5100 ms.
     */
    private static void getNetworkStatusWithDelay(int millis) {
        timerLeft = millis;
        // The text is captured once, so each tick appends the seconds to the original status
        // rather than to the previous tick's text.
        currentText = networkStatus.getText();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        getNetworkStatus();
                    }
                },
                millis + 100
        );
        refreshProgress();
    }

    /**
     * Runs on the timer's thread, not the Swing event thread. It reschedules itself each
     * second until timerLeft drops below zero.
     */
    private static void refreshProgress() {
        // Integer division truncates, so a value such as 2500 would display as 2.
        networkStatus.setText(currentText + " " + timerLeft / 1000 + " saniye");
        timerLeft -= 1000;
        if (timerLeft >= 0)
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            refreshProgress();
                        }
                    },
                    1000
            );
    }

    private static void setNetworkIdle() {
        sendDataType = SEND_DATA_TYPE.NETWORK_IDLE;
        // The reply to this command is not interpreted. The result is read by the status query
        // scheduled 5 seconds later.
        byte[] byteData = convertStringToByteArray("M552 S0\n");
        selectedPort.writeBytes(byteData, byteData.length);
        getNetworkStatusWithDelay(5000);
    }

    private static void getNetworkStatus() {
        sendDataType = SEND_DATA_TYPE.NETWORK_STATUS;
        // The reply is handled by the NETWORK_STATUS branch of the data listener.
        byte[] byteData = convertStringToByteArray("M552\n");
        selectedPort.writeBytes(byteData, byteData.length);

    }

    private static void enableWifi() {
        sendDataType = SEND_DATA_TYPE.ENABLE_WIFI;
        byte[] byteData = convertStringToByteArray("M552 S1\n");
        selectedPort.writeBytes(byteData, byteData.length);
        // The status is checked 10 seconds later, and the label counts down the seconds until
        // then.
        getNetworkStatusWithDelay(10000);
    }

    private static void connectWifiWithCredentials(String ssid, String password) {
        sendDataType = SEND_DATA_TYPE.NETWORK_CONNECT_CREDENTIALS;
        // Double quotes inside a G-code string are escaped by doubling them
        byte[] byteData = convertStringToByteArray("M587 S\"" + ssid.replace("\"", "\"\"") + "\" P\""
                + password.replace("\"", "\"\"") + "\"\n");
        selectedPort.writeBytes(byteData, byteData.length);
    }

    private static void createFifthRow(JFrame frame) {
        labelConnectWithCredentials = new JLabel("");
        connectButton = new JButton("Bağlan");
        connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The fields are read before they are disabled. They stay disabled while the reply
                // is awaited, and the listener keeps them disabled afterwards.
                String ssid = networkSSID.getText();
                String password = networkPassword.getText();
                enableConnectionWithCredentials(false);
                connectWifiWithCredentials(ssid, password);
            }
        });
        panel.add(labelConnectWithCredentials);
        panel.add(connectButton);
    }

    private static void createFourthRow(JFrame frame) {
        JLabel labelPassword = new JLabel("Kablosuz Bağlantı Şifresi ");
        networkPassword = new JTextField();
        panel.add(labelPassword);
        panel.add(networkPassword);
    }

    private static void createThirdRow(JFrame frame) {
        JLabel labelSSID = new JLabel("Kablosuz Bağlantı Adı ");
        networkSSID = new JTextField();
        panel.add(labelSSID);
        panel.add(networkSSID);
    }

    private static void createSecondRow(JFrame frame) {
        JLabel labelNetworkStatus = new JLabel("WiFi Bağlantısı ");
        networkStatus = new JLabel("");
        panel.add(labelNetworkStatus);
        panel.add(networkStatus);
    }

    private static void createFirstRow(JFrame frame) {
        JLabel labelComPort = new JLabel("Com Portları ");
//        CreateComBox
        JComboBox<SerialPort> comboComPorts = new JComboBox<SerialPort>(duetComPorts);
        comboComPorts.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // A change fires DESELECTED for the old item and then SELECTED for the new one.
                // The state is not checked, so the old port is reopened briefly and the new port
                // is the one left open.
                closePort();
                selectedPort = (SerialPort) e.getItem();
                openPort(selectedPort);
            }
        });
        // With no ports nothing is opened and selectedPort stays null, which main reports in red.
        if (duetComPorts.length > 0) {
            selectedPort = duetComPorts[0];
            openPort(selectedPort);
        }

//        Add Them
        panel.add(labelComPort);
        panel.add(comboComPorts);
    }

    private static void addMargin(JComponent comp) {
        Border border = comp.getBorder();
        Border margin = new EmptyBorder(10, 10, 10, 10);
        // Keeps the panel's existing border outside and adds 10 pixels of padding inside it on
        // every side.
        comp.setBorder(new CompoundBorder(border, margin));
    }
}
