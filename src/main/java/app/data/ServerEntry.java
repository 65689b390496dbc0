/*
 * Named entry holding up to 100 strings, an index and rank.
 */
package app.data;

public class ServerEntry
{
	public String name;
	public String entries[];
	public int index;
	public int rank;

	public ServerEntry()
	{
		entries = new String[100];
	}
}
