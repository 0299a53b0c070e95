/*
 * Runs a mutually authenticated key exchange over a pair of byte streams, then carries application
 * data in encrypted, length-framed records. connect swaps hello messages, has each side sign the
 * shared transcript with its long-term P-256 key, derives directional AES-GCM secrets by ECDH and
 * HKDF, confirms the keys, and asks a Verifier to accept the peer before returning. After that the
 * public input and output streams pass through RecordInput and RecordOutput, which call readRecord
 * and writeRecord. Those share per-direction sequence counters that pick both the GCM nonce and
 * the epoch key, and any failed record operation closes the channel and zeroes its key material.
 */
package com.selvenia.swiftdrop.web.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WebSecureChannel implements Closeable {
    /**
     * Written first in every hello, and decode rejects a hello unless it matches exactly.
     */
    private static final String MAGIC = "Peerhopper Web Security";
    /**
     * 65536 bytes: the largest plaintext in one record and the size of the output buffer;
     * readRecord rejects larger lengths.
     */
    private static final int LIMIT = 64 * 1024;

    /**
     * Receives the transcript with the signer's own role byte appended; the result is checked as
     * SHA256withECDSA against the identity key sent in the hello, and at most 80 bytes are read.
     */
    public interface Signer {
        byte[] sign(byte[] transcript) throws Exception;
    }

    /**
     * Called once, after key confirmation; its answer is sent to the peer, and the handshake fails
     * unless both sides answer true.
     */
    public interface Verifier {
        boolean verify(Peer peer) throws Exception;
    }

    public static final class Peer {
        public final String id;
        public final String name;
        public final String fingerprint;
        public final String verificationCode;

        /**
         * fingerprint is uppercase hex of SHA-256 over the encoded identity key, so 64 characters;
         * verificationCode is the hex transcript hash, which is identical on both ends when both
         * saw the same hellos.
         */
        Peer(String id, String name, byte[] identity, byte[] transcriptHash) throws Exception {
            this.id = id;
            this.name = name;
            this.fingerprint = hex(hash(identity));
            this.verificationCode = hex(transcriptHash);
        }
    }

    /**
     * Parsed fields of a peer hello, plus its raw bytes for the transcript.
     */
    private static final class Hello {
        String id, name;
        byte[] identity, ephemeral, bytes;
    }

    public static WebSecureChannel connect(InputStream input, OutputStream output, boolean initiator, String session,
            String ownId, String ownName, byte[] ownIdentity, Signer signer, Verifier verifier) throws Exception {
        KeyPair ephemeral = null;
        byte[] shared = null, keys = null;
        WebSecureChannel channel = null;
        try {
            // Only 16 to 128 letters, digits, underscores or hyphens pass, and this is checked
            // before anything is sent.
            if (!session.matches("[A-Za-z0-9_-]{16,128}")) throw new IOException("Invalid session");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            ephemeral = generator.generateKeyPair();
            // Role 1 is the initiator and 2 the responder; the role is carried in the hello, the
            // signature input and the key confirmation.
            int role = initiator ? 1 : 2;
            byte[] own = hello(role, session, ownId, ownName, ownIdentity, ephemeral.getPublic().getEncoded());
            // Decoding our own hello applies the limits the peer will apply, so an id over 128
            // bytes or with control characters fails here, before anything is sent.
            decode(own, session, role);
            DataInputStream in = new DataInputStream(input);
            DataOutputStream out = new DataOutputStream(output);
            byte[] peerHello;
            // The initiator speaks first; the responder checks the initiator's hello before
            // revealing its own.
            if (initiator) {
                writeBlob(out, own);
                out.flush();
                peerHello = readBlob(in, 2048);
            } else {
                peerHello = readBlob(in, 2048);
                decode(peerHello, session, 1);
                writeBlob(out, own);
                out.flush();
            }
            Hello peer = decode(peerHello, session, initiator ? 2 : 1);
            ByteArrayOutputStream transcriptBytes = new ByteArrayOutputStream();
            DataOutputStream transcript = new DataOutputStream(transcriptBytes);
            // The order is fixed as label, initiator hello, responder hello, so both sides build
            // identical bytes and the same binding hash.
            writeBlob(transcript, utf("Peerhopper Web handshake v1"));
            writeBlob(transcript, initiator ? own : peerHello);
            writeBlob(transcript, initiator ? peerHello : own);
            byte[] material = transcriptBytes.toByteArray();
            byte[] binding = hash(material);
            // Appending the role means a signature made by one side cannot be replayed as the
            // other's; the peer's signature is checked with the peer's role byte.
            writeBlob(out, signer.sign(join(material, new byte[] {(byte) role})));
            out.flush();
            // 80 bytes leaves room for a DER-encoded P-256 ECDSA signature, which is at most 72
            // bytes.
            byte[] signature = readBlob(in, 80);
            Signature verifySignature = Signature.getInstance("SHA256withECDSA");
            verifySignature.initVerify(key(peer.identity));
            verifySignature.update(material);
            verifySignature.update((byte) (initiator ? 2 : 1));
            if (!verifySignature.verify(signature)) throw new IOException("Peer signature rejected");
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(ephemeral.getPrivate());
            agreement.doPhase(key(peer.ephemeral), true);
            shared = agreement.generateSecret();
            // Using the transcript hash as salt ties the 72 bytes of keys to this exact exchange.
            keys = hkdf(shared, binding, utf("Peerhopper Web keys v1"), 72);
            Arrays.fill(shared, (byte) 0);
            shared = null;
            // The constructor copies its slices out of keys, which is why keys can be wiped right
            // after.
            channel = new WebSecureChannel(input, output, keys, binding, initiator);
            Arrays.fill(keys, (byte) 0);
            keys = null;
            // Each side sends its own role encrypted and expects the peer's, which only succeeds
            // if both derived the same keys.
            channel.writeRecord(new byte[] {(byte) role});
            byte[] confirmed = channel.readRecord();
            if (confirmed.length != 1 || confirmed[0] != (initiator ? 2 : 1)) throw new IOException("Key confirmation rejected");
            channel.peer = new Peer(peer.id, peer.name, peer.identity, binding);
            boolean trusted = verifier.verify(channel.peer);
            // 1 accepts and 2 refuses; the answer is sent even on refusal so the peer learns the
            // outcome, then both sides throw unless both sent 1.
            channel.writeRecord(new byte[] {(byte) (trusted ? 1 : 2)});
            byte[] authorized = channel.readRecord();
            if (!(trusted && authorized.length == 1 && authorized[0] == 1)) throw new IOException("Identity verification rejected");
            // Set last, so only the responder acknowledges, and only records read through input
            // after the handshake.
            channel.flowAcknowledgements = !initiator;
            return channel;
        } catch (Exception error) {
            // Closing the channel also closes both wire streams and zeroes its keys; without a
            // channel the streams are closed directly before rethrowing.
            if (channel != null) channel.close();
            else {
                try { input.close(); } catch (Exception ignored) {}
                try { output.close(); } catch (Exception ignored) {}
            }
            throw error;
        } finally {
            // Wipes the ECDH secret and key block on every exit path.
            if (shared != null) Arrays.fill(shared, (byte) 0);
            if (keys != null) Arrays.fill(keys, (byte) 0);
        }
    }

    /**
     * Layout: magic, version 1, role byte, session, id, name, identity key, ephemeral key, 32
     * random bytes, transport code 2 and "wss"; strings and keys are length-prefixed blobs.
     */
    private static byte[] hello(int role, String session, String id, String name, byte[] identity, byte[] ephemeral) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        writeBlob(data, utf(MAGIC));
        data.writeInt(1);
        data.writeByte(role);
        writeBlob(data, utf(session));
        writeBlob(data, utf(id));
        writeBlob(data, utf(name));
        writeBlob(data, identity);
        writeBlob(data, ephemeral);
        // The random bytes make each hello unique, so the transcript and binding differ between
        // connections.
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        data.write(nonce);
        data.writeInt(2);
        writeBlob(data, utf("wss"));
        // Matches the 2048-byte limit the peer uses when reading a hello.
        if (output.size() > 2048) throw new IOException("Oversized hello");
        return output.toByteArray();
    }

    /**
     * Parses a hello with the same layout as hello and rejects the wrong magic, version, role,
     * session or trailing data.
     */
    private static Hello decode(byte[] bytes, String session, int role) throws Exception {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        if (!string(data, 64).equals(MAGIC) || data.readInt() != 1 || data.readUnsignedByte() != role) {
            throw new IOException("Security mode/version/role rejected");
        }
        if (!string(data, 128).equals(session)) throw new IOException("Session mismatch");
        Hello hello = new Hello();
        hello.id = string(data, 128);
        hello.name = string(data, 128);
        if (hello.id.trim().isEmpty() || hello.name.trim().isEmpty() || hasControl(hello.id + hello.name)) {
            throw new IOException("Invalid identity");
        }
        hello.identity = readBlob(data, 128);
        hello.ephemeral = readBlob(data, 128);
        // Called only for validation, so a key that is not a P-256 public key fails here; the
        // return values are unused.
        key(hello.identity);
        key(hello.ephemeral);
        // The random bytes are skipped, not checked.
        data.readFully(new byte[32]);
        // On a byte-array stream available() is exactly the unread count, so zero means no
        // trailing bytes.
        if (data.readInt() != 2 || !string(data, 8).equals("wss") || data.available() != 0) {
            throw new IOException("Downgrade or transport rejected");
        }
        hello.bytes = bytes;
        return hello;
    }

    /**
     * True for any character below 0x20 or equal to 0x7f; other characters, including non-ASCII,
     * pass.
     */
    private static boolean hasControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) < 0x20 || value.charAt(index) == 0x7f) return true;
        }
        return false;
    }

    /**
     * Parses an X.509-encoded public key and accepts it only if its domain parameters match
     * secp256r1.
     */
    private static ECPublicKey key(byte[] encoded) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
        if (!(key instanceof ECPublicKey)) throw new IOException("EC key required");
        ECPublicKey ecKey = (ECPublicKey) key;
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec expected = parameters.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec actual = ecKey.getParams();
        // Each field is compared, so a key on another curve, which still parses as an EC key, is
        // refused.
        if (!actual.getCurve().equals(expected.getCurve())
                || !actual.getGenerator().equals(expected.getGenerator())
                || !actual.getOrder().equals(expected.getOrder())
                || actual.getCofactor() != expected.getCofactor()) throw new IOException("P-256 required");
        return ecKey;
    }

    private final InputStream wireInput;
    private final OutputStream wireOutput;
    private final byte[] binding, sendSecret, receiveSecret, sendPrefix, receivePrefix;
    /**
     * Counts records per direction; each value selects a nonce and an epoch key, so both sides
     * must stay in step.
     */
    private long sendSequence = 0, receiveSequence = 0;
    /**
     * volatile so a close from one thread is seen by checkOpen in another.
     */
    private volatile boolean closed = false;
    private boolean flowAcknowledgements = false;
    public Peer peer;
    private final RecordInput recordInput = new RecordInput();
    private final RecordOutput recordOutput = new RecordOutput();
    public final DataInputStream input = new DataInputStream(recordInput);
    public final DataOutputStream output = new DataOutputStream(recordOutput);

    // Key material: two 32-byte traffic secrets followed by two 4-byte nonce prefixes.
    private WebSecureChannel(InputStream wireInput, OutputStream wireOutput, byte[] keys, byte[] binding, boolean initiator) {
        this.wireInput = wireInput;
        this.wireOutput = wireOutput;
        this.binding = binding;
        this.sendSecret = Arrays.copyOfRange(keys, initiator ? 0 : 32, initiator ? 32 : 64);
        this.receiveSecret = Arrays.copyOfRange(keys, initiator ? 32 : 0, initiator ? 64 : 32);
        this.sendPrefix = Arrays.copyOfRange(keys, initiator ? 64 : 68, initiator ? 68 : 72);
        this.receivePrefix = Arrays.copyOfRange(keys, initiator ? 68 : 64, initiator ? 72 : 68);
    }

    /**
     * Serves bytes from one decrypted record at a time and fetches the next only when the current
     * one is used up.
     */
    private final class RecordInput extends InputStream {
        byte[] plain = new byte[0];
        int position = 0;

        @Override
        public int read() throws IOException {
            checkOpen();
            // readRecord never returns an empty record, so after receive plain[position] exists;
            // end of stream shows up as an IOException, never as -1.
            if (position == plain.length) receive();
            return plain[position++] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            checkBounds(buffer.length, offset, length);
            checkOpen();
            if (length == 0) return 0;
            if (position == plain.length) receive();
            // Returns at most the rest of the current record, so reads can be short; callers that
            // need an exact count use readFully.
            int read = Math.min(length, plain.length - position);
            System.arraycopy(plain, position, buffer, offset, read);
            position += read;
            return read;
        }

        private void receive() throws IOException {
            // Wipes the previous plaintext before replacing it.
            Arrays.fill(plain, (byte) 0);
            try {
                plain = readRecord();
                position = 0;
                // The responder acknowledges every received record.
                if (flowAcknowledgements) writeRecord(new byte[] {0x10});
            } catch (Exception error) {
                throw new IOException("Secure input ended", error);
            }
        }

        @Override
        public void close() {
            WebSecureChannel.this.close();
        }
    }

    /**
     * Collects bytes and sends them as one record per flush or whenever the buffer reaches LIMIT.
     */
    private final class RecordOutput extends OutputStream {
        byte[] buffer = new byte[LIMIT];
        int count = 0;

        @Override
        public void write(int value) throws IOException {
            checkOpen();
            // Nothing reaches the wire until the buffer is full or flush is called, so callers
            // must flush to send.
            if (count == LIMIT) flush();
            buffer[count++] = (byte) value;
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            checkBounds(data.length, offset, length);
            while (length > 0) {
                checkOpen();
                if (count == LIMIT) flush();
                int copy = Math.min(length, LIMIT - count);
                System.arraycopy(data, offset, buffer, count, copy);
                count += copy;
                offset += copy;
                length -= copy;
            }
        }

        @Override
        public void flush() throws IOException {
            checkOpen();
            if (count == 0) return;
            // The copy gives writeRecord an array of exactly count bytes.
            byte[] record = Arrays.copyOf(buffer, count);
            try {
                writeRecord(record);
                // count is reset only on success; a failed writeRecord has already closed the
                // channel.
                count = 0;
            } catch (Exception error) {
                throw new IOException("Secure output ended", error);
            } finally {
                Arrays.fill(record, (byte) 0);
                Arrays.fill(buffer, (byte) 0);
            }
        }

        @Override
        public void close() {
            WebSecureChannel.this.close();
        }
    }

    /**
     * synchronized so writes, including the acknowledgements sent from receive, never share a
     * sequence number and therefore a nonce.
     */
    private synchronized void writeRecord(byte[] plain) throws Exception {
        checkOpen();
        // 0x100000000 is 2^32, the record limit per direction.
        if (plain.length < 1 || plain.length > LIMIT || sendSequence >= 0x100000000L) {
            close();
            throw new IOException("Invalid record");
        }
        // Wire format: 4-byte big-endian plaintext length, then ciphertext and 16-byte tag; the
        // length is also authenticated, so altering it fails the tag.
        byte[] length = ByteBuffer.allocate(4).putInt(plain.length).array();
        byte[] nonce = nonce(sendPrefix, sendSequence);
        byte[] epochKey = epochKey(sendSecret, sendPrefix, sendSequence);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(epochKey, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(binding);
            cipher.updateAAD(length);
            byte[] sealed = cipher.doFinal(plain);
            wireOutput.write(length);
            wireOutput.write(sealed);
            wireOutput.flush();
            // Advanced only after the record is sent, keeping the sequence in step with the peer.
            sendSequence++;
        } catch (Exception error) {
            close();
            throw error;
        } finally {
            Arrays.fill(epochKey, (byte) 0);
        }
    }

    /**
     * Reads, authenticates and decrypts one record, closing the channel on any failure.
     */
    private byte[] readRecord() throws Exception {
        checkOpen();
        if (receiveSequence >= 0x100000000L) {
            close();
            throw new IOException("Sequence exhausted");
        }
        try {
            DataInputStream source = new DataInputStream(wireInput);
            byte[] lengthBytes = new byte[4];
            source.readFully(lengthBytes);
            int length = ByteBuffer.wrap(lengthBytes).getInt();
            if (length < 1 || length > LIMIT) throw new IOException("Invalid encrypted length");
            // GCM output is as long as the plaintext plus a 128-bit tag, so 16 bytes are added.
            byte[] sealed = new byte[length + 16];
            source.readFully(sealed);
            byte[] epochKey = epochKey(receiveSecret, receivePrefix, receiveSequence);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(epochKey, "AES"),
                        new GCMParameterSpec(128, nonce(receivePrefix, receiveSequence)));
                cipher.updateAAD(binding);
                cipher.updateAAD(lengthBytes);
                // A wrong tag, key or sequence throws here, and the catch below closes the
                // channel.
                byte[] plain = cipher.doFinal(sealed);
                receiveSequence++;
                return plain;
            } finally {
                Arrays.fill(epochKey, (byte) 0);
            }
        } catch (Exception error) {
            close();
            throw error;
        }
    }

    // A new traffic key is derived for every block of 4096 records.
    private byte[] epochKey(byte[] secret, byte[] prefix, long sequence) throws Exception {
        return hkdf(secret, binding, join(utf("Peerhopper Web traffic epoch v1"), prefix,
                ByteBuffer.allocate(8).putLong(sequence / 4096).array()), 16);
    }

    /**
     * 4-byte prefix plus 8-byte sequence gives the 12-byte GCM nonce, unique while the sequence
     * stays below 2^32.
     */
    private static byte[] nonce(byte[] prefix, long sequence) {
        return ByteBuffer.allocate(12).put(prefix).putLong(sequence).array();
    }

    private void checkOpen() throws IOException {
        if (closed) throw new IOException("Channel closed");
    }

    private static void checkBounds(int length, int offset, int count) {
        // Comparing offset with length - count avoids the overflow that offset + count could hit.
        if (offset < 0 || count < 0 || offset > length - count) throw new IndexOutOfBoundsException();
    }

    /**
     * Reads a big-endian int length and then that many bytes; zero or over-limit lengths are
     * refused, so empty strings and keys fail too.
     */
    private static byte[] readBlob(DataInputStream input, int limit) throws IOException {
        int length = input.readInt();
        if (length < 1 || length > limit) throw new IOException("Invalid blob");
        byte[] data = new byte[length];
        input.readFully(data);
        return data;
    }

    private static void writeBlob(DataOutputStream output, byte[] data) throws IOException {
        output.writeInt(data.length);
        output.write(data);
    }

    /**
     * Decodes strictly as UTF-8, throwing on malformed bytes; the limit counts bytes, not
     * characters.
     */
    private static String string(DataInputStream input, int limit) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(readBlob(input, limit))).toString();
    }

    private static byte[] utf(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hash(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /**
     * Two uppercase hex digits per byte, so 32 bytes give 64 characters.
     */
    private static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02X", item & 0xff));
        return output.toString();
    }

    private static byte[] join(byte[]... values) {
        int length = 0;
        for (byte[] value : values) length += value.length;
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, result, offset, value.length);
            offset += value.length;
        }
        return result;
    }

    /**
     * HKDF with HMAC-SHA256: extract keys HMAC with the salt, expand chains blocks T(i) =
     * HMAC(prk, T(i-1) || info || i). For 72 bytes three 32-byte blocks give 96, truncated to 72;
     * for 16 one block is enough.
     */
    private static byte[] hkdf(byte[] input, byte[] salt, byte[] info, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(input);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] block = new byte[0];
        for (int counter = 1; output.size() < length; counter++) {
            mac.update(block);
            mac.update(info);
            block = mac.doFinal(new byte[] {(byte) counter});
            output.write(block);
        }
        Arrays.fill(prk, (byte) 0);
        Arrays.fill(block, (byte) 0);
        return Arrays.copyOf(output.toByteArray(), length);
    }

    /**
     * Idempotent through the closed flag; zeroes secrets, prefixes, binding and both stream
     * buffers, then closes the wire streams and ignores errors.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        for (byte[] secret : new byte[][] {sendSecret, receiveSecret, sendPrefix, receivePrefix, binding,
                recordInput.plain, recordOutput.buffer}) {
            Arrays.fill(secret, (byte) 0);
        }
        try { wireInput.close(); } catch (Exception ignored) {}
        try { wireOutput.close(); } catch (Exception ignored) {}
    }
}
