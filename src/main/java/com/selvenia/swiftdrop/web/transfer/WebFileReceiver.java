/*
 * Runs the receiving side of a framed file transfer over a secure channel: it checks a fixed
 * header and the sender's name, reads and validates 1 to 100 file entries, then asks the Listener
 * whether to accept them. On acceptance it creates a Session from the Storage and streams each
 * file into it in declared order as length-prefixed chunks ended by a zero-length chunk, counting
 * bytes and computing a SHA-256 digest per file. After a completion byte the session is committed,
 * the hex hashes go to the Listener and an acknowledgement byte is sent. Any exception thrown
 * after the session exists but before commit rolls it back and is rethrown.
 */
package com.selvenia.swiftdrop.web.transfer;

import com.selvenia.swiftdrop.web.security.WebSecureChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class WebFileReceiver {
    /**
     * 2^40 bytes, applied both to each declared file size and to the running total of all sizes.
     */
    public static final long MAX_FILE_SIZE = 1L << 40;

    public interface Storage {
        Session create(List<FileInfo> files) throws Exception;
    }

    /**
     * receive opens index 0, 1, 2 and so on in order, closing each stream before opening the next;
     * commit follows the last file, and rollback runs only if commit has not succeeded.
     */
    public interface Session {
        OutputStream open(int index) throws Exception;

        void commit() throws Exception;

        void rollback();
    }

    public interface Listener {
        boolean accept(List<FileInfo> files) throws Exception;

        void progress(long transferred, long total);

        void committed(List<String> sha256);
    }

    public static final class FileInfo {
        public final String name;
        public final String mimeType;
        public final long size;

        FileInfo(String name, String mimeType, long size) {
            this.name = name;
            this.mimeType = mimeType;
            this.size = size;
        }
    }

    /**
     * Returns false after sending status 3 and a rejection message when the listener declines, and
     * true after commit and status 6; protocol or I/O errors propagate as exceptions.
     */
    public static boolean receive(WebSecureChannel channel, Storage storage, Listener listener) throws Exception {
        Session session = null;
        boolean committed = false;
        try {
            DataInputStream input = channel.input;
            DataOutputStream output = channel.output;
            byte[] magic = new byte[9];
            input.readFully(magic);
            // Expected header: 9 ASCII bytes, version int 2, then byte 1; anything else fails
            // before any storage is touched.
            if (!Arrays.equals(magic, "SWIFTDROP".getBytes(StandardCharsets.US_ASCII))
                    || input.readInt() != 2
                    || input.readUnsignedByte() != 1) {
                throw new IOException("Unsupported file protocol");
            }
            // The declared sender name must exactly match the name the channel holds for its peer.
            if (!string(input, 128).equals(channel.peer.name)) throw new IOException("Sender identity mismatch");
            int count = input.readInt();
            if (count < 1 || count > 100) throw new IOException("File count limit");
            List<FileInfo> files = new ArrayList<>();
            long total = 0;
            for (int i = 0; i < count; i++) {
                String name = string(input, 240);
                String mime = string(input, 160);
                long size = input.readLong();
                // Rejects empty names, "." and "..", names with surrounding whitespace or a
                // leading or trailing dot, names with path or reserved characters such as "a/b",
                // and names with control characters.
                if (name.isEmpty() || name.equals(".") || name.equals("..")
                        || !name.equals(name.trim()) || name.startsWith(".") || name.endsWith(".")
                        || name.matches(".*[<>:\"/\\\\|?*].*")
                        || name.codePoints().anyMatch(Character::isISOControl))
                    throw new IOException("Unsafe filename");
                if (mime.isEmpty() || mime.codePoints().anyMatch(Character::isISOControl)
                        || size < 0 || size > MAX_FILE_SIZE)
                    throw new IOException("Invalid file metadata");
                // addExact throws ArithmeticException rather than wrapping, and that exception
                // takes the same failure path as the IOExceptions.
                total = Math.addExact(total, size);
                if (total > MAX_FILE_SIZE) throw new IOException("Transfer size limit");
                files.add(new FileInfo(name, mime, size));
            }
            files = Collections.unmodifiableList(files);
            if (!listener.accept(files)) {
                output.writeByte(3);
                message(output, "Mottagaren avvisade \u00f6verf\u00f6ringen");
                output.flush();
                return false;
            }
            session = storage.create(files);
            // Status 2 asks the sender to start file data, and is sent only once the session
            // exists.
            output.writeByte(2);
            output.flush();

            byte[] buffer = new byte[65536];
            try {
                long transferred = 0;
                List<String> hashes = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    // Each file starts with byte 4 and its zero-based index, so a skipped or
                    // reordered file fails here.
                    if (input.readUnsignedByte() != 4 || input.readInt() != i)
                        throw new IOException("File order mismatch");
                    FileInfo file = files.get(i);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long fileBytes = 0;
                    try (OutputStream rawOutput = session.open(i)) {
                        while (true) {
                            int length = input.readInt();
                            if (length == 0) break;
                            // Subtracting from file.size avoids overflow in fileBytes + length;
                            // with size 10, fileBytes 8 and length 3, 8 > 7 rejects the chunk.
                            if (length < 1 || length > buffer.length || fileBytes > file.size - length)
                                throw new IOException("Invalid chunk or size");
                            input.readFully(buffer, 0, length);
                            rawOutput.write(buffer, 0, length);
                            digest.update(buffer, 0, length);
                            fileBytes += length;
                            transferred += length;
                            listener.progress(transferred, total);
                        }
                    }
                    // An early zero-length chunk leaves fileBytes short and fails here, after the
                    // stream is already closed.
                    if (fileBytes != file.size) throw new IOException("Incomplete file");
                    hashes.add(hex(digest.digest()));
                }
                if (input.readUnsignedByte() != 5) throw new IOException("Missing completion");
                session.commit();
                committed = true;
                listener.committed(Collections.unmodifiableList(hashes));
                output.writeByte(6);
                output.flush();
                return true;
            } finally {
                // Wipe received file data from the transfer buffer
                Arrays.fill(buffer, (byte) 0);
            }
        } catch (Exception e) {
            // Once commit has succeeded, a later failure in the listener or the final write does
            // not roll back.
            if (session != null && !committed) session.rollback();
            throw e;
        }
    }

    /**
     * Reads an int byte length between 1 and max, then decodes strictly as UTF-8, so malformed
     * bytes throw instead of being replaced.
     */
    private static String string(DataInputStream input, int max) throws Exception {
        int length = input.readInt();
        if (length < 1 || length > max) throw new IOException("Metadata limit");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    /**
     * Writes an int byte count followed by the UTF-8 bytes.
     */
    private static void message(DataOutputStream output, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking keeps the value unsigned, so byte -1 becomes 255 and prints as "ff".
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }
}
