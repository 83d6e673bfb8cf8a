// Stand-in for Nearby Connections (see ../Nearby.java): bytes or a file sent to connected endpoints, with a random id.
package com.google.android.gms.nearby.connection;

import android.net.Uri;
import java.io.FileNotFoundException;
import java.util.UUID;

public final class Payload {
    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;
    private String fileName;

    private Payload(long id, int type, byte[] bytes, java.io.File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file == null ? null : new File(file);
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(UUID.randomUUID().getMostSignificantBits(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(java.io.File file) throws FileNotFoundException {
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        return new Payload(UUID.randomUUID().getMostSignificantBits(), Type.FILE, null, file);
    }

    /** The receiving side's copy of a file payload, under the sender's id. */
    static Payload received(long id, java.io.File copy) {
        return new Payload(id, Type.FILE, null, copy);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void close() {
    }

    public static final class Type {
        public static final int BYTES = 1;
        public static final int FILE = 2;

        private Type() {
        }
    }

    /** A file payload's file; this stand-in hands it over as a Java file, with no content Uri. */
    public static final class File {
        private final java.io.File javaFile;

        File(java.io.File javaFile) {
            this.javaFile = javaFile;
        }

        public java.io.File asJavaFile() {
            return javaFile;
        }

        public Uri asUri() {
            return null;
        }
    }
}
