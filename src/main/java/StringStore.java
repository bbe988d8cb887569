/*
 * Saves and loads a list of strings as a single record in a MIDP RecordStore. open opens or
 * creates the named store and returns the one shared instance. writeStrings and readStrings use
 * the store kept in a static field and close it when they finish, so open must be called again
 * before each read or write. The record holds a one-byte count followed by each string in modified
 * UTF-8.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class StringStore {
    private static StringStore m_Instance = null;
    private static RecordStore m_recordStore = null;

    private StringStore() {
    }

    /**
     * Returns null when the store cannot be opened; the instance itself holds no state.
     */
    public static StringStore open(String recordName) {
        try {
            m_recordStore = RecordStore.openRecordStore(recordName, true);
            if (m_Instance == null) {
                m_Instance = new StringStore();
            }
            return m_Instance;
        } catch (Exception e) {
            System.out.println(">---------openRecordStore():m_Instance is null!!!");
            return null;
        }
    }

    public static boolean writeStrings(String[] ss) {
        if (m_recordStore == null) {
            System.out.println(">---------WriteData():m_recordStore is null!!!");
            return false;
        }
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            int len = ss.length;
            // Only the low 8 bits are written, and readStrings reads them back as a signed byte,
            // so a list must hold at most 127 strings to be read back.
            dos.writeByte(len);
            for (int i = 0; i < len; ++i) {
                dos.writeUTF(ss[i]);
            }
            byte[] data = baos.toByteArray();
            // The first record added to an empty store gets id 1, so later writes replace that
            // same record.
            if (m_recordStore.getNumRecords() == 0) {
                m_recordStore.addRecord(data, 0, data.length);
            } else {
                m_recordStore.setRecord(1, data, 0, data.length);
            }
            baos.close();
            dos.close();
            m_recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println(">-----------WriteData(): " + e.getMessage());
            return false;
        } finally {
            try {
                if (m_recordStore != null) {
                    m_recordStore.closeRecordStore();
                }
                if (baos != null) {
                    baos.close();

                }
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns null when open has not succeeded, when the store holds no records, or when reading
     * fails.
     */
    public static String[] readStrings() {
        if (m_recordStore == null) {
            return null;
        }
        try {
            if (m_recordStore.getNumRecords() == 0) {
                m_recordStore.closeRecordStore();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ByteArrayInputStream bais = null;
        DataInputStream dais = null;
        try {
            bais = new ByteArrayInputStream(m_recordStore.getRecord(1));
            dais = new DataInputStream(bais);
            int i = 0;
            // The leading byte sizes the array, and that many UTF strings follow it.
            String[] ss = new String[dais.readByte()];
            while (i < ss.length) {
                ss[i] = dais.readUTF();
                ++i;
            }
            bais.close();
            dais.close();
            m_recordStore.closeRecordStore();
            return ss;
        } catch (Exception e) {
            System.out.println(">---------readData():Exception: " + e.getMessage());
        } finally {
            try {
                if (m_recordStore != null) {
                    m_recordStore.closeRecordStore();
                }
                if (bais != null) {
                    bais.close();
                }
                if (dais != null) {
                    dais.close();
                }
            } catch (Exception e2) {
            }
        }
        return null;
    }
}
