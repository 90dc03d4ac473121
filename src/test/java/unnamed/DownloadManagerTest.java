/*
 * Tests that the download list survives a trip through a record store: enqueue stores the tasks
 * and load reads them back into DownloadManager.tasks. A one-time setup backs record stores with
 * MicroEmulator's in-memory store. Both tests share the static task list, so each clears it first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** The download list kept in a RecordStore (MicroEmulator's in-memory store). */
public class DownloadManagerTest {

    @BeforeClass
    public static void recordStores() {
        final MemoryRecordStoreManager manager = new MemoryRecordStoreManager();
        // The proxy answers only getRecordStoreManager and returns null for every other emulator
        // method.
        MicroEmulator emulator = (MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getRecordStoreManager") ? manager : null;
                    }
                });
        manager.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
    }

    @Test
    public void taskListIsReadBackAfterPersist() {
        DownloadManager.tasks.removeAllElements();
        DownloadManager.enqueue(new String[] {"http://127.0.0.1/f.zip", null, "2048", "f.zip", null, null},
                "/root1/dl/", (byte) 0);
        // Cleared so the task found after load can only come from the store.
        DownloadManager.tasks.removeAllElements();
        DownloadManager.load();

        assertEquals(1, DownloadManager.tasks.size());
        Task t = (Task) DownloadManager.tasks.elementAt(0);
        assertEquals("http://127.0.0.1/f.zip", t.url);
        // The path joins the folder and the file name: "/root1/dl/" + "f.zip".
        assertEquals("/root1/dl/f.zip", t.getPath());
        assertEquals(2048, t.total);
    }

    @Test
    public void exitStopsTheUnfinishedTasks() {
        DownloadManager.tasks.removeAllElements();
        DownloadManager.enqueue(new String[] {"http://127.0.0.1/g.bin", null, null, null, null, null},
                "/root1/", (byte) 0);
        // Persisting with true stores the unfinished task so that load reads it back as STOPPED.
        DownloadManager.persist(DownloadManager.tasks, true);
        DownloadManager.load();

        Task t = (Task) DownloadManager.tasks.elementAt(0);
        // With no name given, the name comes from the address's last segment.
        assertEquals("g.bin", t.fileName);
        assertEquals(Task.STOPPED, t.state);
    }
}
