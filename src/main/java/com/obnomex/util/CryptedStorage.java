package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted store of values and blobs addressed by integer keys, kept in memory and written to one
 * file. The file is AES-GCM encrypted with the key the caller derives, so a file written with
 * another key (or damaged) fails to load instead of giving wrong data.
 * <p>
 * File layout: magic "P4CS", format version, 12 byte IV, then the encrypted payload (entry count,
 * then key, length and bytes of each entry). Strings are kept as UTF-8 bytes.
 */
public class CryptedStorage {

    private static final int MAGIC = 0x50344353; // "P4CS"
    private static final int VERSION = 1;
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to the sealed payload.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private final File file;
    private final byte[] key;
    /**
     * TreeMap keeps keys sorted, so entries are always written in ascending key order.
     */
    private final Map<Integer, byte[]> values = new TreeMap<Integer, byte[]>();

    private boolean autoCreate = false;
    private boolean enabled = true;

    /**
     * A storage named name in the app's private files directory.
     */
    public CryptedStorage(Context context, String name, byte[] key) {
        this(new File(context.getFilesDir(), name), key);
    }

    /**
     * A storage at the given file path.
     */
    public CryptedStorage(String path, byte[] key) {
        this(new File(path), key);
    }

    private CryptedStorage(File file, byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("storage key missing");
        }
        this.file = file;
        // Copied so later changes to the caller's array do not change the key. AES needs 16, 24 or
        // 32 bytes; any other length fails in encode or decode, so load and save return false.
        this.key = key.clone();
    }

    /**
     * With autoCreate a storage whose file does not exist yet loads as empty instead of failing.
     */
    public void setAutoCreate(boolean autoCreate) {
        this.autoCreate = autoCreate;
    }

    /**
     * A disabled storage keeps its values in memory only: load and save leave the file alone.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * Replaces the values in memory with the file's contents. Returns false when the file is
     * missing (unless autoCreate is set) or cannot be decrypted; the values in memory are then
     * left as they are.
     */
    public synchronized boolean load() {
        if (!enabled) {
            return false;
        }
        if (!file.exists()) {
            // With autoCreate this returns true but leaves the values in memory as they are,
            // without clearing them.
            return autoCreate;
        }
        try {
            // Decoded in full before clearing, so a failed decode leaves the old values in place.
            Map<Integer, byte[]> read = decode(readFile(file), key);
            values.clear();
            values.putAll(read);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Encrypts all values and writes them to the file.
     */
    public synchronized boolean save() {
        if (!enabled) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // Encrypted before the file is opened, because opening truncates it; a failed
            // encryption therefore leaves the old file intact.
            byte[] data = encode(values, key);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Removes every value and the file itself.
     */
    public synchronized void clear() {
        values.clear();
        if (enabled) {
            file.delete();
        }
    }

    /**
     * Loads the other storage (usually one in an older format) and takes over its values. Returns
     * false when there is none or it cannot be loaded.
     */
    public synchronized boolean loadFrom(CryptedStorage other) {
        if (other == null || other == this) {
            return false;
        }
        // This replaces the other storage's in-memory values and gives false when it is disabled.
        // Keys only present here are kept; shared keys are overwritten.
        if (!other.load()) {
            return false;
        }
        synchronized (other) {
            for (Map.Entry<Integer, byte[]> e : other.values.entrySet()) {
                // Cloned so the two storages never share value arrays.
                values.put(e.getKey(), e.getValue().clone());
            }
        }
        return true;
    }

    public synchronized boolean contains(int key) {
        return values.containsKey(key);
    }

    public synchronized String getString(int key, String defaultValue) {
        byte[] data = values.get(key);
        if (data == null) {
            return defaultValue;
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setString(int key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public synchronized boolean getBoolean(int key, boolean defaultValue) {
        byte[] data = values.get(key);
        // A value that is not exactly one byte, such as a string stored under this key, gives the
        // default.
        if (data == null || data.length != 1) {
            return defaultValue;
        }
        return data[0] != 0;
    }

    public synchronized void setBoolean(int key, boolean value) {
        values.put(key, new byte[]{(byte) (value ? 1 : 0)});
    }

    /**
     * The stored bytes, or null.
     */
    public synchronized byte[] getData(int key) {
        byte[] data = values.get(key);
        // A copy, so callers cannot change the stored bytes.
        return data == null ? null : data.clone();
    }

    /**
     * A null value removes the key.
     */
    public synchronized void putData(int key, byte[] data) {
        if (data == null) {
            values.remove(key);
        } else {
            values.put(key, data.clone());
        }
    }

    /**
     * The stored bytes as a stream, or null.
     */
    public synchronized DataInputStream readData(int key) {
        byte[] data = values.get(key);
        if (data == null) {
            return null;
        }
        // Reads the stored array directly, without copying it.
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public synchronized void removeData(int key) {
        values.remove(key);
    }

    private static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            // Presized to the file length, with at least 16 bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, f.length()));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static byte[] encode(Map<Integer, byte[]> entries, byte[] key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(plain);
        // Plaintext size is 4 plus 8 plus the length of each entry. For example, one 5-byte string
        // gives 17 bytes, 33 bytes once sealed, and a 53-byte file.
        d.writeInt(entries.size());
        for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
            d.writeInt(e.getKey());
            d.writeInt(e.getValue().length);
            d.write(e.getValue());
        }
        d.flush();

        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on every save; GCM must never reuse an IV with the same key.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain.toByteArray());

        // 20 is the header: 4 bytes of magic, 4 of version and 12 of IV.
        ByteArrayOutputStream out = new ByteArrayOutputStream(sealed.length + 20);
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(MAGIC);
        o.writeInt(VERSION);
        o.write(iv);
        o.write(sealed);
        o.flush();
        return out.toByteArray();
    }

    static Map<Integer, byte[]> decode(byte[] fileData, byte[] key) throws IOException, GeneralSecurityException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(fileData));
        // Any other version is rejected, so a layout change needs a new VERSION, and files in the
        // old layout then fail to load.
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("not a storage file");
        }
        byte[] iv = new byte[IV_LENGTH];
        in.readFully(iv);
        // 8 bytes are the magic and version ints.
        int headerLength = 8 + IV_LENGTH;

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        // A wrong key or changed bytes fail the authentication tag here.
        byte[] plain = cipher.doFinal(fileData, headerLength, fileData.length - headerLength);

        DataInputStream d = new DataInputStream(new ByteArrayInputStream(plain));
        int count = d.readInt();
        Map<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
        for (int i = 0; i < count; i++) {
            int k = d.readInt();
            // A negative length throws here; load turns that into false.
            byte[] v = new byte[d.readInt()];
            d.readFully(v);
            // For a duplicate key, the later entry wins.
            entries.put(k, v);
        }
        return entries;
    }
}
