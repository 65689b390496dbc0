/*
 * Writes bytes into a caller-supplied array at a moving position; writes past the end throw, and
 * setPosition can rewind or skip.
 */
package app.data;

class ByteWriter {
	byte [] buffer;
	int	position;

	public ByteWriter(byte [] buffer)
	{
		this.buffer = buffer;
		position = 0;
	}
	ByteWriter writeByte(int i)
	{
		buffer[position++] =(byte) (i);
		return this;
	}
	public void writeBytes(byte [] a, int of, int len)
	{
		System.arraycopy(a, of, buffer, position, len);
		position += len;
	}
	public void setPosition(int i)
	{
		position = i;
	}
}
