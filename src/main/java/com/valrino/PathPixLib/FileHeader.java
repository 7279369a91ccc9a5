/*
 * Reads and writes a file header made of a four-byte marker, a header version byte, a data version
 * byte, and a data size stored as an int for versions 0 and 2 and as an unsigned short for 1 and
 * 4. Version 0 has no data version byte and is followed by eight skipped bytes. Each failure
 * records an ErrorCode name in errorMessage and raises the flag that hasError reports. readHeader
 * parses from a reader, and writeHeader writes out the stored fields.
 */
package com.valrino.PathPixLib;

import java.io.DataOutputStream;

public class FileHeader
{
	public FileHeader(String marker,int headerVersion,int dataVersion,int dataSize)
	{
		this.marker = marker;
		this.headerVersion = headerVersion;
		this.dataVersion = dataVersion;
		this.dataSize = dataSize;
	}

	@SuppressWarnings("SameParameterValue")
	private FileHeader(boolean ppsFormat)
	{
		this.ppsFormat = ppsFormat;
	}


	// Total header length in bytes for the given header version
	public static int dataSizeBytes(int headerVersion)
	{
		// Example: version 0 is 4 marker + 1 version + 4 size + 8 skipped = 17 bytes, versions 1
		// and 4 are 4+1+1+2 = 8, and version 2 is 4+1+1+4 = 10. Any other version gives 0.
		int result = 0;
		switch (headerVersion)
		{
			case 0:
				result = 17;
				break;
			case 1:
			case 4:
				result = 8;
				break;
			case 2:
				result = 10;
				break;
		}
		return result;
	}

	/**
	 * The parse result is not returned, so callers check hasError.
	 */
	static FileHeader readHeader(PuzzleData reader,boolean ppsFormat)
	{
		FileHeader result = new FileHeader(ppsFormat);
		result.parseHeader(reader);
		return result;
	}

	private enum ErrorCode
	{
		NO_ERROR,
		UNKNOWN_MARKER,
		UNKNOWN_HEADER_VERSION,
		CANNOT_READ_HEADER,
		CANNOT_READ_HEADER_VERSION,
		CANNOT_READ_MARKER,
		CANNOT_READ_DATA_VERSION,
		CANNOT_READ_DATA_SIZE,
		CANNOT_WRITE_HEADER_VERSION,
		CANNOT_WRITE_MARKER,
		CANNOT_WRITE_DATA_VERSION,
		CANNOT_WRITE_DATA_SIZE
	}

	/**
	 * failed is only ever raised, so an error stays reported, while errorMessage keeps the latest
	 * code.
	 */
	private void setError(ErrorCode code)
	{
		this.errorMessage = code.name();
		this.failed |= (code != ErrorCode.NO_ERROR);
	}

	private void setError(ErrorCode code,String message)
	{
		this.errorMessage = code.name()+"; "+message;
		this.failed |= (code != ErrorCode.NO_ERROR);
	}

	private String marker = "";
	private int headerVersion = -1;
	private int dataVersion = -1;
	private int dataSize = -1;

	private boolean ppsFormat = false;

	private String errorMessage = "";
	private boolean failed = false;

	private boolean parseHeader(PuzzleData reader)
	{
		// The local flag stops later reads once a step fails, and setError records the same
		// failure on the object.
		boolean failed = false;

		byte[] bytes = new byte[4];
		final int markerOctets = 4;
		int octets = reader.readBytes(bytes);
		if ( reader.isError() )
		{
			setError(ErrorCode.CANNOT_READ_MARKER);
			failed = true;
		}
		if ( !failed && (octets != markerOctets) )
		{
			setError(ErrorCode.CANNOT_READ_MARKER,"found "+octets+" bytes");
			failed = true;
		}
		if ( !failed )
		{
			marker = new String(bytes);
		}
		if ( !failed )
		{
			headerVersion = reader.readByte();
			if ( reader.isError() )
			{
				setError(ErrorCode.CANNOT_READ_HEADER_VERSION);
				failed = true;
			}
		}
		// With ppsFormat, a "PPS " marker with version 4, 5 or 6 is a version 0 header whose
		// version byte is really the data version, so no separate data version byte is read.
		if ( !failed && ppsFormat )
		{
			if ( marker.equals("PPS ") )
			{
				switch ( headerVersion )
				{
					case 4:
					case 5:
					case 6:
						dataVersion = headerVersion;
						headerVersion = 0;
						break;
				}
			}
		}
		if ( !failed )
		{
			switch (headerVersion)
			{
				case 0:
				case 1:
				case 2:
				case 4:
					// OK
					break;
				default:
				{
					setError(ErrorCode.UNKNOWN_HEADER_VERSION,"found headerVersion "+ headerVersion);
					failed = true;
					break;
				}
			}
		}
		if ( !failed && (headerVersion != 0) )
		{
			dataVersion = reader.readByte();
			if ( reader.isError() )
			{
				setError(ErrorCode.CANNOT_READ_DATA_VERSION);
				failed = true;
			}
		}
		if ( !failed )
		{
			switch (headerVersion)
			{
				case 0:
				case 2:
					dataSize = reader.readInt();
					break;
				case 1:
				case 4:
					// Masked to 0–65535, so a stored 0xFFFF becomes 65535 rather than -1.
					dataSize = (reader.readShort() & 0x0000FFFF);
					break;
			}
		}
		if ( !failed )
		{
			if ( reader.isError() )
			{
				setError(ErrorCode.CANNOT_READ_DATA_SIZE);
				failed = true;
			}
		}
		if ( !failed && (headerVersion == 0) )
		{
			// Long.BYTES is 8, the trailing bytes that dataSizeBytes counts for version 0.
			reader.skip(Long.BYTES);
		}
		return !failed;
	}

	public boolean hasError()
	{
		return this.failed;
	}

	/**
	 * Writes the marker, header version and data version, then the size. Only versions 1, 2 and 4
	 * have a size case, so any other version sets UNKNOWN_HEADER_VERSION after the first three
	 * fields are written.
	 */
	public boolean writeHeader(ChunkWriter writer,DataOutputStream file)
	{
		writer.writeString(file,marker);
		boolean failed = writer.hasError();
		if ( failed )
		{
			setError(ErrorCode.CANNOT_WRITE_MARKER);
		}
		if ( !failed )
		{
			writer.writeByte(file,headerVersion);
			failed = writer.hasError();
			if ( failed )
			{
				setError(ErrorCode.CANNOT_WRITE_HEADER_VERSION);
			}
		}
		if ( !failed )
		{
			writer.writeByte(file,dataVersion);
			failed = writer.hasError();
			if ( failed )
			{
				setError(ErrorCode.CANNOT_WRITE_DATA_VERSION);
			}
		}
		if ( !failed )
		{
			switch(headerVersion)
			{
				case 1:
				case 4:
				{
					writer.writeShort(file,dataSize);
					failed = writer.hasError();
					if ( failed )
					{
						setError(ErrorCode.CANNOT_WRITE_DATA_SIZE);
					}
					break;
				}
				case 2:
				{
					writer.writeInt(file,dataSize);
					failed = writer.hasError();
					if ( failed )
					{
						setError(ErrorCode.CANNOT_WRITE_DATA_SIZE);
					}
					break;
				}
				default:
					setError(ErrorCode.UNKNOWN_HEADER_VERSION,"found "+headerVersion);
					failed = true;
					break;
			}
		}
		return !failed;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public int getDataVersion()
	{
		return dataVersion;
	}

	public int getHeaderVersion()
	{
		return headerVersion;
	}

	public String getMarker()
	{
		return marker;
	}

}//FileHeader
