/*
 * Appends strings back to back: each write moves the packet's offset to length, writes there, and
 * keeps the new offset, so data holds every string from 0 up to length.
 */
package norvovia.android;

import app.data.Packet;

/**
 * The key/value strings setup() moves from the old preferences into the settings file, written
 * the way the options file holds them (Packet.writeString); length is the number of bytes used.
 */
class SettingsBuffer
{
	private final Packet packet = new Packet(16384);
	final byte[] data = packet.data;
	int length;

	void writeString(String value)
	{
		packet.offset = length;
		packet.writeString(value);
		length = packet.offset;
	}
}
