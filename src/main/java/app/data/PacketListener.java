/*
 * Every method is a no-op default: the boolean hooks return false, getCount returns 0 and both
 * read methods return an empty string.
 */
package app.data;

public class PacketListener {
	public void onOpen() {
	}

	public void onEvent(int event) {
	}

	public boolean onRead(final Packet packet) {
		return false;
	}

	public boolean onFlag(boolean flag) {
		return false;
	}

	public boolean onData(byte[] buffer, int offset) {
		return false;
	}

	public int getCount() {
		return 0;
	}

	public String readLine() {
		return "";
	}

	public String readString() {
		return "";
	}
}
