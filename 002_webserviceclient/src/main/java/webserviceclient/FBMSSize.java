package webserviceclient;

/**
 * <b>FBMSSize</b><br>
 * A size in bytes, shown human readable (e.g. in table cells).
 */
public class FBMSSize implements Comparable<FBMSSize>
{
	/** Size in bytes. */
	private long fileSizeInByte = 0;

	/**
	 * Constructs a size.
	 * @param fileSizeInByte The size in bytes.
	 * @return The constructed FBMSSize instance.
	 */
	public static FBMSSize construct(long fileSizeInByte)
	{
		FBMSSize size = new FBMSSize();
		size.fileSizeInByte = fileSizeInByte;
		return size;
	}

	/** Size in bytes. */
	public static long getFileSizeInByte(FBMSSize size)
	{
		return size.fileSizeInByte;
	}

	@Override
	public int compareTo(FBMSSize other)
	{
		return Long.compare(this.fileSizeInByte, other.fileSizeInByte);
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof FBMSSize) && ((FBMSSize) o).fileSizeInByte == this.fileSizeInByte;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(this.fileSizeInByte);
	}

	/** Human readable size (bytes, KB, MB, GB in the current language). */
	@Override
	public String toString()
	{
		return GeneralHelper.getSizeText(this.fileSizeInByte, FBMSStringBuilder.construct(20));
	}
}
