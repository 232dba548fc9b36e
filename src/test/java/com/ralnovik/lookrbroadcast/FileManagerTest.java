/*
 * Exercises FileManager's download, unzip and file helpers against the stub server, a local socket
 * that cuts responses short, and zips built in a temporary folder. Downloads land in the plugin
 * folder under the external data path. A zip already on disk is returned without a new request,
 * and unzipping extracts it into a folder named after the zip.
 */
package com.ralnovik.lookrbroadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileManager's plugin zip and file calls, against the server's plugin/pack.zip. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * A fresh temporary folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void pluginZipIsDownloadedReusedUnpackedAndReplaced() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String plugin = RalnovikUtils.getExternalDataPath() + "plugin/";
        String url = RalnovikUtils.getHost() + "/plugin/pack.zip";

        // With the flag false the zip is downloaded into the plugin folder and its absolute path
        // is returned; the bytes must match the server's copy.
        String zip = FileManager.donwloadZip(app, url, false);
        assertEquals(new File(plugin + "pack.zip").getAbsolutePath(), zip);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/plugin/pack.zip").toPath()),
                Files.readAllBytes(new File(zip).toPath()));

        // The log offset shows the next two calls make no request: with true the existing zip is
        // offered as a URL on port 12345 under /ralnovik/, and with false its file path comes
        // back.
        long offset = TestSupport.serverLogSize();
        assertEquals("http://localhost:12345/ralnovik/plugin/pack.zip", FileManager.donwloadZip(app, url, true));
        assertEquals(zip, FileManager.donwloadZip(app, url, false));
        assertFalse(TestSupport.serverLogSince(offset).contains("/plugin/pack.zip"));

        assertEquals("file:///sdcard/ralnovik/plugin/pack/index.html", FileManager.unzipMCD(zip, "index.html"));
        assertTrue(read(plugin + "pack/index.html").contains("Plugin page"));
        assertEquals("h1 { color: #2e7d32; }\n", read(plugin + "pack/css/style.css"));
        assertEquals("", FileManager.unzipMCD(zip, "missing.html"));

        // another zip empties the folder's files first; the server has no other.zip
        assertEquals("", FileManager.donwloadZip(app, RalnovikUtils.getHost() + "/plugin/other.zip", false));
        assertFalse(new File(zip).exists());
    }

    @Test
    public void unzipWritesNestedEntriesAndSkipsThoseOutsideItsFolder() throws Exception {
        File zip = mTemp.newFile("evil.zip");
        File pack = new File(mTemp.getRoot(), "pack");
        File sibling = mTemp.newFolder("pack2");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // pack2 starts with the same letters as pack, so entries that resolve into it must be
            // rejected too; a plain prefix comparison of paths would let them through.
            for (String name : new String[] {"../outside.txt", "../pack2/inside-sibling.txt", "sub/", "sub/ok.txt", "css/style.css"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }

        // unzip still returns true when it skips entries, and it creates css/ even though the zip
        // lists no folder entry for it.
        assertTrue(FileManager.unzip(zip.getPath(), pack.getPath() + "/"));
        assertEquals("sub/ok.txt", read(pack + "/sub/ok.txt"));
        assertEquals("a folder the zip does not list is made", "css/style.css", read(pack + "/css/style.css"));
        assertFalse(new File(mTemp.getRoot(), "outside.txt").exists());
        assertEquals(0, sibling.list().length);
        // A zip that does not exist gives false.
        assertFalse(FileManager.unzip(new File(mTemp.getRoot(), "none.zip").getPath(), pack.getPath() + "/"));
    }

    /** Answers a request with part of a chunked body, then drops the connection. */
    private static void dropMidBody(Socket socket) {
        try (Socket closing = socket) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Reads request headers up to the blank line that ends them; a connection closed early
            // makes readLine return null and throw, which the catch absorbs.
            while (!request.readLine().isEmpty()) {
            }
            // 64 is hex for a 100-byte chunk, but only ten bytes follow before the socket closes,
            // so the client always gets a truncated body.
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                    + "64\r\n0123456789").getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void aDroppedDownloadLeavesNoFileBehind() throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        Thread serving = new Thread(() -> {
            try {
                // The accept loop ends when server.close makes accept throw.
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> dropMidBody(socket)).start();
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread, so the accept loop cannot keep the JVM alive.
        serving.setDaemon(true);
        serving.start();
        String dir = mTemp.getRoot().getPath() + "/";
        String url = "http://localhost:" + server.getLocalPort() + "/pack.zip";

        // A failed download returns an empty string and removes the partial file; the second call
        // shows that a repeated attempt fails the same way.
        assertEquals("", FileManager.downloadFile(RuntimeEnvironment.getApplication(), url, dir, "pack.zip", false));
        assertFalse(new File(dir, "pack.zip").exists());
        assertEquals("", FileManager.downloadFile(RuntimeEnvironment.getApplication(), url, dir, "pack.zip", false));
        server.close();
    }

    @Test
    public void mediaFilesUrlsAndCopies() throws Exception {
        File dir = mTemp.newFolder("media");
        for (String name : new String[] {"a.png", "b.JPG", "c.Jpg", "d.mp4", "e.jpeg", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }
        // The expected list leaves out notes.txt and c.Jpg and gives the rest in descending name
        // order.
        assertEquals(Arrays.asList(new File(dir, "e.jpeg"), new File(dir, "d.mp4"), new File(dir, "b.JPG"),
                new File(dir, "a.png")), FileManager.getFiles(dir));
        assertTrue(FileManager.getFiles(null).isEmpty());

        // The surrounding quotes and the query string are stripped from the URL.
        assertEquals("http://host/a.png", FileManager.filterURL("\"http://host/a.png?size=2\""));

        // 3000 bytes of one value; both copy methods must reproduce them exactly.
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        File src = mTemp.newFile("src.bin");
        Files.write(src.toPath(), data);
        File copy = new File(dir, "copy.bin");
        File channelCopy = new File(dir, "channel.bin");
        FileManager.copy(src, copy);
        FileManager.copyFileUsingFileChannels(src, channelCopy);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        assertArrayEquals(data, Files.readAllBytes(channelCopy.toPath()));
    }
}
