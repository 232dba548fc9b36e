/*
 * Local file helpers for media and plugin archives. They list image and video files in a folder,
 * copy files, download a URL into the external data path while feeding DownloadProgressManager,
 * and unpack zips into one folder per archive under the plugin folder. donwloadZip and
 * downloadFile return an absolute path or the local HTTP prefix plus the file name, chosen by
 * isURLPath, and an empty string on failure. unzipMCD extracts only when the wanted file is not
 * already there. Most I/O failures are printed and shown through the return value;
 * copyFileUsingFileChannels throws them.
 */
package com.ralnovik.lookrbroadcast;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.TextUtils;

public class FileManager {
    /**
     * Only the saved file's name is appended to this prefix, never a subfolder.
     */
    private static final String FILEPATH_FOR_HTML = "http://localhost:12345/ralnovik/plugin/";
    /**
     * Joined to RalnovikUtils.getExternalDataPath() by plain concatenation, so that path must end
     * with a separator.
     */
    private static final String PLUGIN_FOLDER = "plugin/";

    /**
     * Only the direct children of the folder are checked. Extensions match in all-lower or
     * all-upper case only, so "a.Jpg" is dropped. The list is sorted by path in descending order,
     * so "b.png" comes before "a.jpg". A null root or an unreadable folder gives an empty list.
     */
    public static List<File> getFiles(File root) {
        List<File> files = new ArrayList<File>();

        if (root != null) {
            File files_[] = root.listFiles();
            if (files_ != null) {
                for (File file : files_) {
                    if (file.getName().endsWith(".png") || file.getName().endsWith(".PNG"))
                        files.add(file);
                    else if (file.getName().endsWith(".jpg") || file.getName().endsWith(".JPG"))
                        files.add(file);
                    else if (file.getName().endsWith(".jpeg") || file.getName().endsWith(".JPEG"))
                        files.add(file);
                    else if (file.getName().endsWith(".mp4") || file.getName().endsWith(".MP4"))
                        files.add(file);
                }
                Collections.sort(files, Collections.reverseOrder());
            }
        }

        return files;
    }

    /**
     * Overwrites any existing dst. IOExceptions are printed, not returned, so callers get no
     * failure signal.
     */
    public static void copy(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            try {
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the whole source in one transferFrom call into the start of dest. Exceptions reach
     * the caller, and whichever channels were opened are closed.
     */
    public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }
    }

    /**
     * Download a zip file into the plugin folder, return its path
     *
     * @param context
     * @param zipFilePath
     * @param isURLPath return a local http URL instead of the file path
     * @return result path
     */
    public static String donwloadZip(Context context, String zipFilePath, boolean isURLPath) {

        // For example, ".../pkg/show.zip" gives "show.zip".
        String filename = getFileNameWithExtend(zipFilePath);

        String MCDdir = RalnovikUtils.getExternalDataPath() + PLUGIN_FOLDER;
        String filepath = "";
        File temp = new File(MCDdir);
        // If the folder is missing, it is created and the download follows. If the file already
        // exists, its path is returned without downloading. Otherwise the folder is cleared first;
        // File.delete leaves non-empty subfolders, such as unzip output, in place.
        if (!temp.exists()) {
            temp.mkdirs();
        } else {
            File temp1 = new File(MCDdir + filename);
            if (temp1.exists()) {
                if (isURLPath) {
                    filepath = FILEPATH_FOR_HTML + filename;
                } else {
                    filepath = temp1.getAbsolutePath();
                }
                return filepath;
            } else {
                // clean plugin folder
                if (temp.isDirectory()) {
                    String[] children = temp.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(temp, children[i]).delete();
                    }
                }
            }
        }

        // Empty when the download failed.
        filepath = downloadFile(context, zipFilePath, MCDdir, filename, isURLPath);
        return filepath;
    }

    /**
     * ".../a/c.zip" gives "c.zip". A string with no '/' comes back whole, since lastIndexOf gives
     * -1. Null or empty input gives "".
     */
    public static String getFileNameWithExtend(String URLFilePath) {

        String targetfile = "";
        if (!TextUtils.isEmpty(URLFilePath))
            targetfile = URLFilePath.substring(
                    URLFilePath.lastIndexOf('/') + 1, URLFilePath.length());

        return targetfile;
    }

    /**
     * ".../a/c.zip" gives "c". The input needs a '.' after its last '/'; otherwise the substring
     * bounds are invalid and it throws.
     */
    public static String getFileName(String URLFilePath) {

        String targetfile = "";
        if (!TextUtils.isEmpty(URLFilePath))
            targetfile = URLFilePath.substring(URLFilePath.lastIndexOf('/') + 1,
                    URLFilePath.lastIndexOf("."));

        return targetfile;
    }

    /**
     * saveDir and saveFileNmae are joined by plain concatenation, so saveDir must end with a
     * separator. An existing file is returned as it is, whatever its size. Empty inputs or a
     * failed download give "".
     */
    public static String downloadFile(Context context, String URLFilePath, String saveDir,
                                      String saveFileNmae, boolean isURLPath) {
        String filePath = "";
        if (TextUtils.isEmpty(URLFilePath) || TextUtils.isEmpty(saveDir)
                || TextUtils.isEmpty(saveFileNmae))
            return filePath;
        File cache = new File(saveDir + saveFileNmae);
        if (cache.exists()) {
            if (isURLPath) {
                filePath = FILEPATH_FOR_HTML + saveFileNmae;
            } else {
                filePath = cache.getAbsolutePath();
            }
            return filePath;
        }
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(URLFilePath);
            // This connection is used only to read the content length; the bytes come from
            // url.openStream(), a separate URLConnection.
            URLConnection conection = url.openConnection();
            conection.connect();
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(saveDir + saveFileNmae);
            byte data[] = new byte[2048];
            // The total grows before any byte of this file is counted, so its percentages are
            // measured against a total that includes it.
            DownloadProgressManager.addDownloadMaxSize(conection.getContentLength());
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                // Each chunk of up to 2048 bytes is counted, and it may trigger a listener call
                // and a server update.
                DownloadProgressManager.addDownloadCurrentSize(context, count);
            }
            output.flush();

            if (isURLPath) {
                filePath = FILEPATH_FOR_HTML + saveFileNmae;
            } else {
                filePath = cache.getAbsolutePath();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // A download that broke off leaves no partial file to be taken as whole next time.
            cache.delete();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filePath;
    }

    /**
     * Deletes the files directly inside the playlist folder, but not the folder itself or
     * non-empty subfolders. It then deletes a file named ".zip" inside that folder. It returns
     * false only when an exception is thrown; a File.delete that returns false does not change the
     * result.
     */
    public static boolean deleteMCD(String playListName) {
        boolean deleteFolder = true;
        try {
            File MCDdir = new File(RalnovikUtils.getExternalDataPath() + playListName + "/");
            if (MCDdir.isDirectory()) {
                String[] children = MCDdir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(MCDdir, children[i]).delete();
                }
            }
        } catch (Exception e) {
            deleteFolder = false;
            e.printStackTrace();
        }
        try {
            File htmlFile = new File(RalnovikUtils.getExternalDataPath() + playListName + "/" + ".zip");
            if (htmlFile.exists()) {
                htmlFile.delete();
            }

        } catch (Exception e) {
            deleteFolder = false;
            e.printStackTrace();
        }
        return deleteFolder;
    }

    public static String unzipMCD(String zipFilePath, String HTMLFileName) {
        // The target is the plugin folder plus the archive's base name, for example
        // ".../plugin/show/" for "show.zip".
        String directory = RalnovikUtils.getExternalDataPath() + PLUGIN_FOLDER + FileManager.getFileName(zipFilePath) + "/";

        File MCDdir = new File(directory);
        boolean targetFileExist = false;
        // Only top-level names are compared, so the HTML file must sit at the root of the archive.
        if (MCDdir.exists() && MCDdir.isDirectory()) {
            String[] children = MCDdir.list();
            if (children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].equals(HTMLFileName)) {
                        targetFileExist = true;
                        break;
                    }
                }
            }
        }
        if (targetFileExist) {
            // The URL uses a fixed /sdcard/ralnovik/ prefix, not getExternalDataPath.
            return "file:///sdcard/ralnovik/" + PLUGIN_FOLDER + FileManager.getFileName(zipFilePath) + "/" + HTMLFileName;
        }

        // The folder is searched only when unzip reports success, and that can follow a partial
        // extraction.
        if (unzip(zipFilePath, directory) && MCDdir.exists() && MCDdir.isDirectory()) {
            String[] children = MCDdir.list();
            if (children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].equals(HTMLFileName)) {
                        targetFileExist = true;
                        break;
                    }
                }
            }
        }

        if (targetFileExist) {
            return "file:///sdcard/ralnovik/" + PLUGIN_FOLDER + FileManager.getFileName(zipFilePath) + "/" + HTMLFileName;
        }

        // Empty when the archive could not be opened or the file is not among the extracted
        // top-level names.
        return "";
    }

    public static boolean unzip(String zipFilePath, String directory) {

        boolean success = true;

        ZipInputStream zipstream = null;

        final int BUFFER = 2048;

        // only a failure to open the archive is reported as unsuccessful
        try {
            File file = new File(directory);

            if (!file.isDirectory()) {
                file.mkdirs();
            }
            zipstream = new ZipInputStream(new FileInputStream(zipFilePath));
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
            return success;
        }

        try {
            // The trailing separator matters: without it "/x/plugin/show2/a" would pass a
            // startsWith check against "/x/plugin/show".
            String rootPath = new File(directory).getCanonicalPath() + File.separator;
            ZipEntry entry = null;

            while ((entry = zipstream.getNextEntry()) != null) {

                // Plain concatenation, so directory must end with a separator; unzipMCD passes one
                // ending with "/".
                String tmp = directory + entry.getName();

                // skip entries that would be written outside the target directory
                if (!new File(tmp).getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }

                if (entry.isDirectory()) {

                    File direct = new File(tmp);

                    if (!direct.isDirectory()) {
                        direct.mkdirs();
                    }

                } else {

                    int count;
                    byte data[] = new byte[BUFFER];
                    // Existing files are overwritten, not appended to. A zip need not list the
                    // folders of its files, so the parent is made here.
                    new File(tmp).getParentFile().mkdirs();
                    FileOutputStream mFileOutputStream = new FileOutputStream(tmp, false);

                    // An error while writing ends the whole loop, so later entries are not
                    // extracted. The output stream is closed either way.
                    try {
                        while ((count = zipstream.read(data)) != -1) {
                            mFileOutputStream.write(data, 0, count);
                        }

                        zipstream.closeEntry();
                    } finally {
                        mFileOutputStream.close();
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                zipstream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Cuts at the first '?', then removes every double quote: "\"img.png?v=2" becomes "\"img.png",
     * then "img.png". Null or empty input is returned unchanged.
     */
    public static String filterURL(String imagesrc) {
        if (!TextUtils.isEmpty(imagesrc)) {
            if (imagesrc.indexOf("?") >= 0)
                imagesrc = imagesrc.substring(0, imagesrc.indexOf("?"));
            if (imagesrc.indexOf("\"") >= 0)
                imagesrc = imagesrc.replaceAll("\"", "");
        }

        return imagesrc;
    }
}
