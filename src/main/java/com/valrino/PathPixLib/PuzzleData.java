/*
 * Reads a whole file into memory and parses its header with FileHeader.readHeader, which receives
 * this object; the position it leaves becomes the start of the data. The header's data size then
 * bounds every later read through dataEnd. Reads are big-endian, and a short read returns 0 or -1
 * and sets the error flag, which stays set until the next load. The failed flag is only set by
 * callers and also ends isFinished.
 */
package com.valrino.PathPixLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A whole puzzle or save file held in memory: a FileHeader followed by big-endian data. The
 * header's marker, header version and data version are exposed as magic, kind and version.
 *
 * A read past the end of the data sets the sticky error flag and returns 0 (-1 for readBytes).
 * Offsets given to readFlag are relative to the start of the data, just after the header.
 */
public class PuzzleData
{
	private byte[] bytes = null;
	/**
	 * An absolute index into bytes; the header sits before dataStart.
	 */
	private int position = 0;
	private int dataStart = 0;
	private int dataEnd = 0;
	private FileHeader header = null;
	/**
	 * Cleared only by load.
	 */
	private boolean error = false;
	private boolean failed = false;

	public PuzzleData()
	{
	}

	/**
	 * Reads the stream to its end, closes it and parses the header. False when the stream cannot
	 * be read, the header cannot be parsed, or the file is shorter than the header's data size.
	 */
	public boolean load(InputStream in, boolean ppsFormat)
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		try
		{
			try
			{
				int n;
				while ((n = in.read(chunk)) != -1)
					buffer.write(chunk, 0, n);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return false;
		}
		bytes = buffer.toByteArray();
		position = 0;
		// During header parsing the end is the whole file, so the header reads can reach any byte.
		dataEnd = bytes.length;
		error = false;
		failed = false;

		header = FileHeader.readHeader(this, ppsFormat);
		if (header.hasError())
			return false;
		// Everything after the position the header parse stopped at counts as data.
		dataStart = position;
		int size = header.getDataSize();
		// Rejects a data size larger than the bytes left: a 100-byte file with a 16-byte header
		// and a size of 90 fails, since only 84 remain.
		if (size < 0 || size > bytes.length - dataStart)
			return false;
		// Bytes past dataStart + size stay loaded but can never be read.
		dataEnd = dataStart + size;
		return true;
	}

	public boolean load(File file, boolean ppsFormat)
	{
		InputStream in;
		try
		{
			in = new FileInputStream(file);
		}
		catch (IOException e)
		{
			return false;
		}
		// load(InputStream) closes the stream whether or not the read succeeds.
		return load(in, ppsFormat);
	}

	/**
	 * Drops the loaded bytes.
	 */
	public void release()
	{
		bytes = null;
		position = 0;
		dataStart = 0;
		dataEnd = 0;
	}

	public String getMagic()
	{
		return header.getMarker();
	}

	/**
	 * The header version, also read as the link encoding of a save: 0 for a legacy "PPS " save
	 * (1-based link codes), non-zero for the current format (0-based direction ordinals).
	 */
	public int getKind()
	{
		return header.getHeaderVersion();
	}

	public int getVersion()
	{
		return header.getDataVersion();
	}

	/**
	 * The unsigned byte at offset from the start of the data, without moving; -1 outside the data.
	 */
	public int readFlag(int offset)
	{
		int index = dataStart + offset;
		// A negative offset is rejected so the header bytes before dataStart cannot be reached.
		if (offset < 0 || index >= dataEnd)
			return -1;
		return bytes[index] & 0xFF;
	}

	/**
	 * True once the data has failed or has been read to its end.
	 */
	public boolean isFinished()
	{
		return failed || position >= dataEnd;
	}

	public void setFailed()
	{
		failed = true;
	}

	public boolean isFailed()
	{
		return failed;
	}

	public boolean isError()
	{
		return error;
	}

	/**
	 * Done with this puzzle: moves to the end of the data.
	 */
	public void skipToEnd()
	{
		position = dataEnd;
	}

	public void skip(int count)
	{
		// A negative count is treated as zero, and the position stops at dataEnd without setting
		// the error flag.
		position = Math.min(position + Math.max(count, 0), dataEnd);
	}

	public byte readByte()
	{
		if (position >= dataEnd)
		{
			error = true;
			return 0;
		}
		return bytes[position++];
	}

	public short readShort()
	{
		if (dataEnd - position < 2)
		{
			error = true;
			return 0;
		}
		// Big-endian: the bytes 0x01 0x02 give 258.
		int value = ((bytes[position] & 0xFF) << 8) | (bytes[position + 1] & 0xFF);
		position += 2;
		// The cast keeps the sign, so 0xFF 0xFE gives -2.
		return (short) value;
	}

	public int readInt()
	{
		if (dataEnd - position < 4)
		{
			error = true;
			return 0;
		}
		int value = ((bytes[position] & 0xFF) << 24)
				| ((bytes[position + 1] & 0xFF) << 16)
				| ((bytes[position + 2] & 0xFF) << 8)
				| (bytes[position + 3] & 0xFF);
		position += 4;
		return value;
	}

	public int readBytes(byte[] buffer)
	{
		return readBytes(buffer, 0, buffer.length);
	}

	/**
	 * Copies up to length bytes and returns how many were copied; -1 (and the error flag) when
	 * nothing is left to read.
	 */
	public int readBytes(byte[] buffer, int offset, int length)
	{
		int available = dataEnd - position;
		// A request for zero bytes returns 0 even at the end and does not set the error flag.
		if (length > 0 && available <= 0)
		{
			error = true;
			return -1;
		}
		// Copies only what is left, so the return can be smaller than length.
		int count = Math.min(length, available);
		System.arraycopy(bytes, position, buffer, offset, count);
		position += count;
		return count;
	}
}
