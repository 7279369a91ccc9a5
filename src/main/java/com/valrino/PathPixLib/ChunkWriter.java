/*
 * Collects binary values in an in-memory buffer, then save writes them to a file behind a header.
 * The header carries the marker, header version, data version and data size. The stream overloads
 * let FileHeader write the header through the same error tracking, since save passes this writer
 * to writeHeader. Every write returns a success flag. failed stays set once any step fails, while
 * errorMessage holds only the latest error. The expected order is construct, check hasError, write
 * values, save, then reset to release the buffers.
 */
package com.valrino.PathPixLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encapsulates binary file creation and writing.
 *
 * IOExceptions are trapped here and recorded with a meaningful code.
 *
 */
public class ChunkWriter {

    /**
     * The constant's name becomes errorMessage, with extra detail appended by the two-argument
     * setError.
     */
    private enum WriteError {
        NO_ERROR,
        WRITEBYTE_FAILED,
        WRITEBYTES_FAILED,
        WRITEFLOAT_FAILED,
        WRITESHORT_FAILED,
        WRITEINT_FAILED,
        UNKNOWN_HEADER_VERSION,
        ILLEGAL_MARKER,
        CANNOT_WRITE_MARKER,
        CANNOT_WRITE_HEADER_VERSION,
        CANNOT_WRITE_DATA_VERSION,
        CANNOT_WRITE_DATA_SIZE,
        CANNOT_WRITE_CHECKSUM,
        NO_OUTPUT_STREAM,
        CANNOT_WRITE_HEADER,
        INCORRECT_DATA_SIZE,
        CANNOT_WRITE_DATA,
        CANNOT_CLOSE_FILE
    }

    private String errorMessage = "";
    /**
     * Sticky: a later successful call never clears it; only reset does.
     */
    private boolean failed = false;

    private String marker;
    private int headerVersion;
    private int dataVersion;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    private byte[] data;
    private int dataSize;

    /**
     * Creates a new ChunkWriter object.
     *
     * Has an error state if the given marker is not 4 characters long.
     *
     * @param marker four-character file marker
     * @param headerVersion version number of the header
     * @param dataVersion version number of the data
     */
    ChunkWriter(final String marker, final int headerVersion, final int dataVersion) {
        // The marker must be exactly 4 characters. On any other length no buffer or stream is
        // created, so callers must check hasError before writing.
        if (marker.length() != 4) {
            setError(WriteError.ILLEGAL_MARKER, " '" + marker + "'");
        }
        else {
            this.marker = marker;
            this.headerVersion = headerVersion;
            this.dataVersion = dataVersion;
            // An initial capacity of 100000 bytes; the buffer still grows past it if needed.
            this.buffer = new ByteArrayOutputStream(100000);
            this.out = new DataOutputStream(buffer);
        }
    }

    private void setError(WriteError err) {
        this.errorMessage = err.name();
        this.failed |= err != WriteError.NO_ERROR;
    }

    private void setError(WriteError err, String message) {
        this.errorMessage = err.name() + "; " + message;
        this.failed |= err != WriteError.NO_ERROR;
    }

    boolean hasError() {
        return this.failed;
    }

    boolean writeFloat(float value) {
        return writeFloat(this.out, value);
    }

    boolean writeByte(int value) {
        return writeByte(this.out, value);
    }

    /**
     * DataOutputStream writes the float's 4 IEEE-754 bytes, high byte first.
     */
    boolean writeFloat(DataOutputStream out, float value) {
        boolean bRet = false;
        try {
            out.writeFloat(value);
            bRet = true;
        } catch (IOException e) {
            setError(WriteError.WRITEFLOAT_FAILED);
        }
        return bRet;
    }

    boolean writeByte(DataOutputStream out, int value) {
        boolean bRet = false;
        try {
            out.writeByte(value);
            bRet = true;
        } catch (IOException e) {
            setError(WriteError.WRITEBYTE_FAILED);
        }
        return bRet;
    }

    boolean writeString(DataOutputStream out, String s) {
        boolean bRet = false;
        try {
            // writeBytes keeps only the low 8 bits of each char and writes no length, so the
            // reader must know the string's size.
            out.writeBytes(s);
            bRet = true;
        } catch (IOException e) {
            setError(WriteError.WRITEBYTES_FAILED);
        }
        return bRet;
    }

    boolean save(File f) {

        FileOutputStream fout;
        try {
            // The file is created or truncated before anything is written. If it cannot be opened,
            // no bytes are written and the buffer is kept.
            fout = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            setError(WriteError.NO_OUTPUT_STREAM);
            return false;
        }
        // Snapshots the buffered bytes; their count is what the header records as data size.
        this.data = buffer.toByteArray();
        this.dataSize = this.data.length;

        // The header goes into its own small buffer, so nothing reaches the file unless
        // writeHeader succeeds completely.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
        DataOutputStream out = new DataOutputStream(buf);
        FileHeader hdr = new FileHeader(this.marker, this.headerVersion, this.dataVersion, this.dataSize);

        boolean bRet = hdr.writeHeader(this, out);

        if (bRet) {
            try {
                buf.writeTo(fout); // write the header bytes to the file
            } catch (IOException e) {
                setError(WriteError.CANNOT_WRITE_HEADER);
                bRet = false;
            }
        }

        try {
            out.close();
        } catch (IOException e) {
            // ignore
        }

        if (bRet) {
            // make sure the number of data bytes written matches the given size
            if (this.data.length != this.dataSize) {
                setError(WriteError.INCORRECT_DATA_SIZE, "given " + this.dataSize + ", written " + this.data.length);
                bRet = false;
            }
        }
        if (bRet) {
            try {
                // The data follows the header directly, so the file is header bytes then data
                // bytes.
                fout.write(this.data);      // write the data bytes to the file
            } catch (IOException e) {
                setError(WriteError.CANNOT_WRITE_DATA);
                bRet = false;
            }
        }

        try {
            fout.close();
        } catch (IOException e) {
            // A close failure after an earlier error keeps the first error message, but the result
            // is still false.
            if (bRet) setError(WriteError.CANNOT_CLOSE_FILE);
            bRet = false;
        }

        return bRet;
    }

    boolean writeString(String s) {
        return writeString(this.out, s);
    }

    /**
     * After reset, out, buffer and data are null, so further writes or another save need a new
     * ChunkWriter.
     */
    void reset() {
        if (this.out != null) {
            try {
                this.out.close();
            } catch (IOException e) {
                // ignore
            }
        }
        // release buffers for garbage collection
        this.out = null;
        this.buffer = null;
        this.data = null;
        this.errorMessage = "";
        this.failed = false;
    }

    /**
     * Writes the low 16 bits high byte first, e.g. 0x12345 is written as 0x23 0x45.
     */
    boolean writeShort(DataOutputStream out, int value) {
        boolean bRet = false;
        try {
            out.writeShort(value);
            bRet = true;
        } catch (IOException e) {
            setError(WriteError.WRITESHORT_FAILED);
        }
        return bRet;
    }

    /**
     * Writes 4 bytes, high byte first.
     */
    boolean writeInt(DataOutputStream out, int value) {
        boolean bRet = false;
        try {
            out.writeInt(value);
            bRet = true;
        } catch (IOException e) {
            setError(WriteError.WRITEINT_FAILED);
        }
        return bRet;
    }
}
