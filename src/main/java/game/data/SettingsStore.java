/*
 * Runs the link on one worker thread while the game thread polls it. begin opens a server socket
 * or prepares to try bonded devices. run accepts or connects, then reads length-prefixed frames
 * into the received queue, and receive hands them out one at a time. send writes from the caller's
 * thread under a lock on the output stream. stateText may hold %s, filled from stateParam, the
 * other device's name. clear or a new begin retires the worker by replacing the worker field,
 * which the thread checks before it acts.
 */
package game.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import app.data.Packet;
import norvovia.android.GameActivityBase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

/**
 * The two-device link of the Bluetooth versus mode, over RFCOMM: the host waits for the other
 * device, the other side connects to a paired device. Frames (as GameClient builds them) travel
 * whole, each after its 2-byte length. State: -1 failed, 0 idle, 1 pairing, 2 linked.
 */
public class SettingsStore implements Runnable
{
  /**
   * Both sides must use this same id: the host registers it and the other side connects to it.
   */
  static final UUID SERVICE_ID = UUID.fromString("6c1e0b52-3f7a-4d8e-9b21-5a0f3c9d7e14");
  static final String SERVICE_NAME = "Versus";

  /**
   * Written by both threads through setState; volatile so that the game thread sees the worker's
   * changes.
   */
  private volatile int state;
  private volatile String stateText = "";
  private volatile String stateParam = "";
  private boolean host;
  private BluetoothServerSocket server;
  private BluetoothSocket socket;
  private DataOutputStream output;
  /**
   * The current link thread; a thread that no longer matches it stops acting.
   */
  private Thread worker;
  /**
   * Frames in arrival order; Vector's synchronised methods let the worker add while the game
   * thread removes.
   */
  private final Vector received = new Vector();

  // starts hosting (or connecting); false when Bluetooth is off or missing
  public boolean begin(boolean host)
  {
    // Calling clear first means a second begin drops any link in progress.
    clear();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      return false;
    }
    this.host = host;
    if (host) {
      try {
        // Opening the server socket on the caller's thread means a failure returns false at once
        // instead of setting state -1.
        server = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_ID);
      } catch (IOException e) {
        return false;
      }
      setState(1, "Waiting for the other player...", "");
    } else {
      // stateParam stays empty until connect names the device it tries.
      setState(1, "Connecting to %s...", "");
    }
    worker = new Thread(this);
    worker.start();
    return true;
  }

  // asks to keep this device visible to the other one for the given seconds
  public void schedule(int seconds)
  {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null || GameActivityBase.activity == null) {
      return;
    }
    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds);
    GameActivityBase.activity.startActivity(intent);
  }

  public int getState()
  {
    return state;
  }

  public String getStateText()
  {
    return stateText;
  }

  public String getStateParam()
  {
    return stateParam;
  }

  public void send(byte[] data, int length)
  {
    DataOutputStream out = output;
    // Frames are dropped without notice unless the link is up.
    if (state != 2 || out == null) {
      return;
    }
    try {
      // The lock keeps one frame's length and body together when several threads send.
      synchronized (out) {
        // The length goes as 2 bytes and is read back with readUnsignedShort, so a length from 0
        // to 65535 travels.
        out.writeShort(length);
        out.write(data, 0, length);
        out.flush();
      }
    } catch (IOException e) {
      fail("Bluetooth connection lost.");
    }
  }

  // the next frame that came in, into packet; false when none is waiting
  public boolean receive(Packet packet)
  {
    if (received.isEmpty()) {
      return false;
    }
    // Oldest frame first: the packet grows to fit it, and reading starts at offset 0.
    byte[] frame = (byte[]) received.remove(0);
    packet.ensureCapacity(frame.length);
    System.arraycopy(frame, 0, packet.data, 0, frame.length);
    packet.size = frame.length;
    packet.offset = 0;
    return true;
  }

  public void clear()
  {
    Thread old = worker;
    // worker is cleared before the sockets close, so the old thread's IOException from the closed
    // socket finds worker != self and does not overwrite the idle state with a failure.
    worker = null;
    closeAll();
    received.removeAllElements();
    setState(0, "", "");
    if (old != null) {
      old.interrupt();
    }
  }

  // the link thread: pairs, then reads frames until the link ends
  public void run()
  {
    Thread self = Thread.currentThread();
    try {
      BluetoothSocket link = host ? accept() : connect();
      // worker != self means that clear or a newer begin took over while this thread was blocked.
      if (link == null || worker != self) {
        return;
      }
      socket = link;
      output = new DataOutputStream(link.getOutputStream());
      DataInputStream input = new DataInputStream(link.getInputStream());
      // stateParam keeps the name that accept or connect set.
      setState(2, "Connected to %s", stateParam);
      while (worker == self) {
        // Each frame is a 2-byte unsigned length followed by that many bytes; readFully blocks
        // until the whole body is in.
        int length = input.readUnsignedShort();
        byte[] frame = new byte[length];
        input.readFully(frame);
        received.addElement(frame);
      }
    } catch (IOException e) {
      if (worker == self) {
        // The message depends on whether the link was ever made.
        fail(state == 2 ? "Bluetooth connection lost." : "Can't connect to the other device.");
      }
    }
  }

  private BluetoothSocket accept() throws IOException
  {
    BluetoothServerSocket listening = server;
    BluetoothSocket link = listening.accept();
    // Only one connection is taken: the server socket closes after the first accept.
    listening.close();
    server = null;
    // the client side names the paired device it connects to (connect)
    stateParam = deviceName(link.getRemoteDevice());
    return link;
  }

  // tries the paired devices one by one
  private BluetoothSocket connect() throws IOException
  {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    adapter.cancelDiscovery();
    for (Iterator it = adapter.getBondedDevices().iterator(); it.hasNext();) {
      BluetoothDevice device = (BluetoothDevice) it.next();
      // Naming each device as it is tried lets the %s text follow the attempts.
      stateParam = deviceName(device);
      BluetoothSocket link = device.createRfcommSocketToServiceRecord(SERVICE_ID);
      try {
        link.connect();
        return link;
      } catch (IOException e) {
        // A failed device's socket is closed and the next bonded device tried; the first that
        // answers wins.
        link.close();
      }
    }
    // Only the current worker reports the failure, so a retired thread leaves the state alone.
    if (worker == Thread.currentThread()) {
      fail("No paired device to connect to.");
    }
    return null;
  }

  private static String deviceName(BluetoothDevice device)
  {
    String name = device.getName();
    // Falls back to the hardware address when the device has no known name.
    return name != null ? name : device.getAddress();
  }

  private void fail(String text)
  {
    closeAll();
    // stateParam is kept so the failure text can still name the device.
    setState(-1, text, stateParam);
  }

  private void setState(int state, String text, String param)
  {
    // state is written last, so a reader that sees the new volatile state also sees the text set
    // before it.
    stateText = text;
    stateParam = param;
    this.state = state;
  }

  private void closeAll()
  {
    // Close errors are ignored, and the fields are set to null in any case.
    try {
      if (server != null) {
        server.close();
      }
    } catch (IOException e) {
    }
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
    }
    server = null;
    socket = null;
    output = null;
  }
}
