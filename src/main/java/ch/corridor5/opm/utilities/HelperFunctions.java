/*
 * Gathers static helpers for a map app: date parsing and formatting, stream and HTTP body reading,
 * device identifiers, recursive file operations, data storage folder selection, unit conversion,
 * compass text, watermark drawing, polygon tests and view cleanup. Nearly every method stands
 * alone, but several read shared static state: the date formatters kept in fields, and Settings
 * values such as macAddress, distanceFormat, speedFormat, bearingFormat, customDataDirectory and
 * PACKAGE. Display methods come in pairs, a value converter plus a unit-label method, and both
 * branch on the same Settings format so the number and label agree. The file methods call each
 * other in one chain: moveDataStorage validates, then renames or falls back to copyDirectory,
 * which calls copyFile for each file and reports progress through an optional
 * FileActivityListener.
 */
package ch.corridor5.opm.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import ch.corridor5.opm.OutdoorAtlasApp;
import ch.corridor5.opm.R;
import ch.corridor5.opm.model.Map;
import ch.corridor5.opm.model.MapArea;
import ch.corridor5.opm.model.MapPosition;
import ch.corridor5.opm.storage.FileActivityListener;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Holds only static members and is never instantiated by the code shown; the formatter fields are
 * created once when the class loads and are reused by every call.
 */
public class HelperFunctions {
    /**
     * The "+00;-00" pattern writes the zone hour with a sign and two digits, for example 2 becomes
     * "+02" and -5 becomes "-05".
     */
    private static DecimalFormat xsdZoneFormatter = new DecimalFormat("+00;-00");
    /**
     * Has no zone field, because convertToXSDDate appends its own "+hh:00" suffix from
     * xsdZoneFormatter after this pattern.
     */
    private static DateFormat xsdDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Parses the strings convertXSDDate builds, where the trailing z field reads a "GMT+hh:mm"
     * zone, for example "...T12:00:00.250GMT+02:00".
     */
    private static DateFormat dateFormatterWithMilis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz");
    /**
     * Same as dateFormatterWithMilis without the ".SSS" part, and chosen by convertXSDDate when
     * the string has no dot.
     */
    private static DateFormat dateFormatterNoMilis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
    /**
     * Parses the text form that dates take in the SQLite columns read by getDateFromResultSet;
     * with no zone in the pattern, values are read in the device's default time zone.
     */
    private static DateFormat sqliteDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads a date column from a Cursor and returns null when the column holds SQL NULL, so
     * callers must handle null rather than a default date.
     */
    public static Date getDateFromResultSet ( Cursor resultSet, int index) throws ParseException {
        Date date = null;
        if (!resultSet.isNull(index)) {
            String dateStr = resultSet.getString(index);
            // Text that does not match "yyyy-MM-dd HH:mm:ss" makes parse throw ParseException,
            // which is passed on to the caller.
            date = sqliteDateFormatter.parse(dateStr);
        }
        return date;
    }

    /**
     * Wraps any angle into the range from 0 up to, but not including, 360 degrees.
     */
    public static double shortenDegree ( double degree ) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and 725 % 360 is 5.
        double tmp = degree % 360.;
        // Adding one turn to negative remainders gives -30 -> 330, while 725 stays 5.
        if ( tmp < 0 ) tmp += 360.;
        return tmp;
    }

    /**
     * Converts an InputStream into a String
     *
     * @param is      The InputStream to convert
     * @return Returns the InputStream as String or empty String if InputStream
     *         is null
     * @throws IOException
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        // Delegates with UTF-8, so the stream is read and closed just as the two-argument version
        // does.
        return convertStreamToString(is, "UTF-8");
    }

    /**
     * Converts an interneturl response into a String
     *
     * @param response      The response to convert
     * @return Returns the content as String or empty String if it could not be read
     */
    public static String convertResponseToString(HttpResponse response) {
        // Delegates with UTF-8; an empty body and a failed read both come back as "".
        return convertResponseToString(response, "UTF-8");
    }

    /**
     * Converts an interneturl response into a String
     *
     * @param response      The response to convert
     * @param encoding      The encoding for String conversion e.g. "UTF-8"
     * @return Returns the content as String or empty String if it could not be read
     */
    public static String convertResponseToString(HttpResponse response, String encoding) {
        String string = "";
        try {
            // EntityUtils reads the whole entity into memory and decodes it with the given
            // charset.
            string = EntityUtils.toString(response.getEntity(), encoding);
        }
        catch (Exception error) {
            // Every exception is logged and swallowed, so the method never throws and the caller
            // cannot tell a failure from an empty body.
            Log.i(HelperFunctions.class, "Could not convert HttpResponse to string:", error);
        }
        return string;
    }

    /**
     * Converts an InputStream into a String using the given encoding.
     *
     * @param in            The InputStream to convert
     * @param encoding      The encoding for String conversion e.g. "UTF-8"
     * @return Returns the InputStream as String or empty String if InputStream
     *         is null
     * @throws IOException
     */
    public static String convertStreamToString(InputStream in, String encoding)
            throws IOException {
        // Stays "" when the stream is null; that is the only case with no reading and no closing.
        String result = "";
        if ( in != null ) {
            Writer writer = new StringWriter();

            // Reads in chunks of up to 1024 chars and appends each one to the StringWriter until
            // read returns -1 at end of stream.
            char[] buffer = new char[1024];
            Reader reader = null;
            try {
                // The encoding name goes to InputStreamReader, so an unknown name throws
                // UnsupportedEncodingException before any data is read.
                reader = new BufferedReader(
                        new InputStreamReader(in, encoding));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            }
            finally {
                // Closing happens in finally, so the caller's stream is closed whether reading
                // succeeds or fails; callers must not use the stream afterwards.
                writer.close();
                reader.close();
                in.close();
            }
            // The text is read from the writer only after the loop has ended normally; if reading
            // throws, the exception leaves the method and no partial text is returned.
            result = writer.toString();
        }
        return result;
    }

    /**
     * Encodes HTML special characters and German umlauts as HTML entities.
     *
     * @param plainText
     * @return
     */
    public static String encodeHTML(String plainText) {
        // Walks the text one char at a time and replaces the seven listed characters with
        // entities, so "a<b & ä" becomes "a&lt;b &amp; &auml;". A null argument throws
        // NullPointerException at plainText.length().
        StringBuilder encodedText = new StringBuilder();
        char character;
        for ( int position = 0; position < plainText.length(); ++position ) {
            character = plainText.charAt(position);
            switch(character) {
                case '&':
                    encodedText.append("&amp;");
                    break;
                case '<':
                    encodedText.append("&lt;");
                    break;
                case '>':
                    encodedText.append("&gt;");
                    break;
                case '"':
                    encodedText.append("&quot;");
                    break;
                case 'ä':
                    encodedText.append("&auml;");
                    break;
                case 'ö':
                    encodedText.append("&ouml;");
                    break;
                case 'ü':
                    encodedText.append("&uuml;");
                    break;
                // Everything else, including uppercase umlauts and the apostrophe, is copied
                // unchanged.
                default:
                    encodedText.append(character);
            }
        }
        return encodedText.toString();
    }

    /**
     * Treats null and "" alike; a string of spaces counts as not empty.
     */
    public static boolean isNullOrEmpty ( String string ) {
        return string == null || string.length() == 0;
    }

    /**
     * Reads the phone number, falling back to the subscriber id, or "<none>" if neither is available.
     *
     * @return
     */
    public static String getPhoneNumber() {
        String phoneId;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)OutdoorAtlasApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            phoneId =  telephonyManager.getLine1Number();
            // Null and empty both mean "not available" and move on to the next source.
            if ( phoneId == null || phoneId.length() == 0 ) {
                phoneId = telephonyManager.getSubscriberId();
                if ( phoneId == null || phoneId.length() == 0 ) {
                    phoneId = "<none>";
                }
            }
        }
        catch (Exception e) {
            // Falls back to the same marker as the no-data case, so callers cannot tell an error
            // from a missing number.
            phoneId = "<none>";
        }
        return phoneId;
    }

    /**
     * Returns the phone number, each byte XORed with 0x42 and written as hex.
     *
     * @return
     */
    public static String getEncodedPhoneNumber() {
        byte[] plain = getPhoneNumber().getBytes();

        StringBuffer strbuf = new StringBuffer();
        for ( int i = 0; i < plain.length; i++ ) {
            // Bytes are signed in Java, so XOR can give a negative int; masking with 0xFF below
            // brings it back to 0..255 before hex conversion.
            int b = plain[i] ^ 0x42;
            String string = Integer.toHexString(b & 0xFF);
            // toHexString drops leading zeros, so a result of 0x0a would print as "a"; the pad
            // makes each byte exactly two hex digits, and the output is twice as long as the input
            // bytes.
            if ( string.length() == 1 ) {
                strbuf.append('0');
            }

            strbuf.append(string);
        }
        return strbuf.toString();
    }

    /**
     * Reads the IMEI or device id, falling back to the MAC address.
     *
     * @return
     */
    public static String getDeviceId() {
        // Tries the telephony device id first and falls back to getMACAddress, which itself ends
        // in a random id, so the normal result is never null.
        String deviceId;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)OutdoorAtlasApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId =  telephonyManager.getDeviceId();
            // A blank id, or the 15-zero id the code checks for, is rejected the same way as a
            // missing one.
            if ( deviceId == null || deviceId.length() == 0 || "000000000000000".equals(deviceId) ) {
                deviceId = getMACAddress();
            }
        }
        catch (Exception e) {
            // Also taken when the telephony service throws; the null check only logs, since
            // getMACAddress returns a cached or random value in every path shown.
            deviceId = getMACAddress();
            if ( deviceId == null ) {
                Log.e(HelperFunctions.class, "No device id assignable.");
            }
        }

        return deviceId;
    }

    /**
     * Reads the hardware address of the interface named "wlan0" straight from java.net, and
     * returns "" when that interface or its address cannot be found.
     */
    public static String getMACAddressNew() {
        try {
            String interfaceName = "wlan0";
            // Collections.list copies the Enumeration into a List so the for-each loop can walk
            // every interface.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for ( NetworkInterface intf : interfaces ) {
                // The match ignores case, so "WLAN0" would also match; only the first matching
                // interface is used, since the loop returns from inside.
                if ( intf.getName().equalsIgnoreCase(interfaceName) ) {
                    byte[] mac = intf.getHardwareAddress();
                    // Interfaces without a readable hardware address return null here, which ends
                    // the search with "" rather than trying other interfaces.
                    if ( mac==null ) {
                        Log.w(HelperFunctions.class, "Got no MAC address.");
                        return "";
                    }

                    StringBuilder buf = new StringBuilder();
                    for ( byte aMac : mac ) {
                        // Each byte is printed as two uppercase hex digits plus a colon, for
                        // example bytes 0x1A, 0x2B give "1A:2B:".
                        buf.append(String.format("%02X:",aMac));
                    }
                    // Drops the trailing colon, so "1A:2B:" becomes "1A:2B"; the length check
                    // protects a zero-length address.
                    if (buf.length()>0) {
                        buf.deleteCharAt(buf.length()-1);
                    }
                    return buf.toString();
                }
            }
        }
        catch (Exception e) {
            Log.w(HelperFunctions.class, "Got no MAC address:", e);
        }
        return "";
    }

    /**
     * Returns the device id, each byte XORed with 0x42 and written as hex.
     *
     * @return
     */
    public static String getEncodedDeviceId() {
        // Encodes the same way as getEncodedPhoneNumber, each byte XORed, masked to 0..255 and
        // written as two hex digits, here over getDeviceId's value.
        byte[] plain = getDeviceId().getBytes();

        StringBuffer strbuf = new StringBuffer();
        for ( int i = 0; i < plain.length; i++ ) {
            int b = plain[i] ^ 0x42;
            String string = Integer.toHexString(b & 0xFF);
            if ( string.length() == 1 ) {
                strbuf.append('0');
            }

            strbuf.append(string);
        }
        return strbuf.toString();
    }

    /**
     * Encodes getMACAddress's result byte by byte as two hex digits after the same XOR used for
     * the phone and device ids; a cached random id is encoded just like a real address.
     */
    public static String getEncodedMacAddress() {
        byte[] plain = getMACAddress().getBytes();

        StringBuffer strbuf = new StringBuffer();
        for ( int i = 0; i < plain.length; i++ ) {
            int b = plain[i] ^ 0x42;
            String string = Integer.toHexString(b & 0xFF);
            if ( string.length() == 1 ) {
                strbuf.append('0');
            }

            strbuf.append(string);
        }
        return strbuf.toString();
    }

    /**
     * Reads the WLAN MAC address and caches it in the settings. Falls back to a random id if no valid address is available.
     *
     * @return
     */
    public static String getMACAddress() {
        // Reads the device only when the cached Settings.macAddress is null, empty or
        // "02:00:00:00:00:00"; once a usable or random value is stored, later calls return it
        // without touching the hardware.
        if ( Settings.macAddress == null || Settings.macAddress.length()<=0 || "02:00:00:00:00:00".equals(Settings.macAddress) ) {
            try {
                WifiManager wifiMan = (WifiManager)OutdoorAtlasApp.getContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                String val = wifiInfo.getMacAddress();
                // WifiInfo can report "02:00:00:00:00:00" instead of the real address, so that
                // value triggers a second attempt through getMACAddressNew.
                if ( "02:00:00:00:00:00".equals(val) ) {
                    val = getMACAddressNew();
                }

                // Null, empty, all-zero and "02:00:00:00:00:00" values all count as invalid;
                // getMACAddressNew's "" fallback also lands here.
                if ( val == null || val.length() <= 0 || "00:00:00:00:00:00".equals(val) || "02:00:00:00:00:00".equals(val) ) {
                    Log.w(HelperFunctions.class, "Got no valid mac address.");
                    val = UUID.randomUUID().toString();
                    // A random UUID string is 36 chars, so the cap of 59 keeps it whole; the value
                    // is stored in place of a MAC so the id stays stable once cached.
                    val = val.substring(0, Math.min(val.length(), 59));
                }
                else {
                    Log.i(HelperFunctions.class, "Got MAC address: " + val);
                }
                // Writing to the shared Settings field is what makes the cache work; the same
                // value is returned by this and every later call.
                Settings.macAddress = val;
            }
            catch (Exception e) {
                Log.w(HelperFunctions.class, "Could not read mac address:", e);
                String random = UUID.randomUUID().toString();
                // Any exception reading the Wi-Fi service also caches a random id, so the method
                // does not throw.
                Settings.macAddress = random.substring(0, Math.min(random.length(), 59));
            }
        }
        // Holds the cached, newly read or randomly generated value from the branches above.
        return Settings.macAddress;
    }

    /**
     * Joins nine Build fields into one "key=value, ..." line, for example "manufacturer=X,
     * product=Y, ...", in a fixed order.
     */
    public static String getDeviceType() {
        StringBuffer str = new StringBuffer();
        str.append("manufacturer=");
        str.append(Build.MANUFACTURER);
        str.append(", product=");
        str.append(Build.PRODUCT);
        str.append(", model=");
        str.append(Build.MODEL);
        str.append(", device=");
        str.append(Build.DEVICE);
        str.append(", cpu=");
        str.append(Build.CPU_ABI);
        str.append(", brand=");
        str.append(Build.BRAND);
        str.append(", board=");
        str.append(Build.BOARD);
        str.append(", tags=");
        str.append(Build.TAGS);
        str.append(", type=");
        str.append(Build.TYPE);
        return str.toString();
    }

    /**
     * Copy a whole directory recursively.
     *
     * @param srcdir      source directory path
     * @param destdir     destination directory path
     * @param isMoving    deletes the source entries after copying
     * @return the number of copied files
     * @throws IOException
     */
    public static int copyDirectory(
            File srcdir,
            File destdir,
            FileActivityListener listener,
            boolean isMoving
    ) throws IOException {
        // Keep the current entry's name and paths outside the loop so the catch blocks can name
        // the entry that failed.
        File fsrc = null;
        File fdest = null;
        String filenm = null;
        int copyCounter = 0;

        try {
            // Creates the whole destination path first; failure aborts before any file is touched
            // or the listener is called.
            if ( !destdir.exists() ) {
                if ( !destdir.mkdirs() ) {
                    throw new IOException("Could not create directory:" + destdir.getAbsolutePath());
                }
            }

            // The listener hears about each directory once, before its contents are copied, both
            // for the top call and for every recursive call.
            if ( listener != null ) {
                listener.onCopyDirectory (srcdir);
            }
        }
        catch (IOException e) {
            // Rethrows unchanged, so IOExceptions from mkdirs or the listener reach the caller as
            // they are.
            throw e;
        }

        try {
            // listFiles returns null when srcdir is not a readable directory, and then nothing is
            // copied and 0 is returned.
            File[] files = srcdir.listFiles();
            if ( files != null ) {
                for ( File file : files ) {
                    filenm = file.getName();

                    fsrc = file;
                    fdest = new File(destdir, filenm);

                    // Subdirectories recurse and add their own file counts; only regular files add
                    // to the total, so an empty tree returns 0.
                    if ( file.isDirectory() ) {
                        // Unreadable subdirectories are skipped silently: nothing is copied from
                        // them and they add nothing to the count.
                        if ( file.canRead() ) {
                            copyCounter += copyDirectory(file, fdest, listener, isMoving);
                        }
                    }
                    else {
                        // copyFile throws only when the listener is null or asks for it; otherwise
                        // a failed file is still counted here.
                        copyFile(fsrc, fdest, listener);
                        copyCounter++;
                    }

                    // When moving, each entry is deleted right after it is handled; File.delete on
                    // a directory only succeeds once it is empty, so this runs after the recursive
                    // call.
                    if ( isMoving ) {
                        file.delete();
                    }
                }
            }
        }
        catch (IOException error) {
            // IOExceptions from copyFile or deeper recursion are logged with the current names and
            // rethrown unchanged.
            Log.i(HelperFunctions.class.getName(), "IOException during directory copy from " + filenm + " to " + fdest.getAbsolutePath(), error);
            throw error;
        }
        catch (Exception error) {
            // Any other exception is wrapped in an IOException naming the entry, so callers only
            // need to handle IOException.
            Log.i(HelperFunctions.class.getName(), "Exception during directory copy from " + filenm + " to " + fdest.getAbsolutePath(), error);
            throw new IOException("Copy error for file " + filenm + " - destination was: " + fdest.getAbsolutePath());
        }
        return copyCounter;
    }

    /**
     * Copy a file.
     *
     * @param fsrc      source file
     * @param fdest     destination file
     * @throws IOException
     */
    public static void copyFile(
            File fsrc,
            File fdest,
            FileActivityListener listener
    ) throws IOException {
        FileChannel src = null;
        FileChannel dst = null;
        FileInputStream srcIn = null;
        FileOutputStream dstOut = null;

        try {
            // Creates the destination before notifying the listener, so onCopyFile sees an
            // existing target path.
            if ( !fdest.exists() ) {
                fdest.createNewFile();
            }

            // Called before the data is copied, so a listener can show progress for the file about
            // to be written.
            if ( listener != null ) {
                listener.onCopyFile(fsrc, fdest);
            }

            // Opening a FileOutputStream truncates any existing destination, so an older file
            // there is fully replaced.
            srcIn = new FileInputStream(fsrc);
            dstOut = new FileOutputStream(fdest);
            src = srcIn.getChannel();
            dst = dstOut.getChannel();
            // Copies src.size() bytes starting at position 0 of the destination in one channel
            // transfer.
            dst.transferFrom(src, 0, src.size());
        }
        catch (Exception error) {
            // errors are raised unless a listener lets them pass
            if ( listener == null || listener.onCopyFileError(fsrc, fdest, error) ) {
                throw new IOException(error);
            }
        }
        finally {
            // Each channel is closed before its stream, and each is closed only when it was
            // actually opened.
            if ( src != null ) {
                src.close();
            }
            if ( srcIn != null ) {
                srcIn.close();
            }
            if ( dst != null ) {
                dst.close();
                dstOut.close();
            }
        }
    }

    /**
     * Counts readable regular files in the tree below dir; a missing path returns 0.
     */
    public static int countFilesRecursive (
            String dir
    ) {
        int fileCounter = 0;
        File curdir = new File(dir);
        if ( curdir.exists() ) {
            // listFiles gives null for a file path or an unreadable directory, which also yields
            // 0.
            File[] files = curdir.listFiles();
            if ( files != null ) {
                for ( File file : files ) {
                    // Unreadable entries and items that are neither readable directories nor
                    // readable files are neither counted nor descended into.
                    if ( file.isDirectory() && file.canRead() ) {
                        fileCounter += countFilesRecursive(file.getAbsolutePath());
                    }
                    else if ( file.isFile() && file.canRead() ) {
                        fileCounter++;
                    }
                }
            }
        }
        return fileCounter;
    }

    /**
     * Delete the contents of a directory including subdirectories.
     *
     * @param dir      directory
     */
    public static void deleteRecursive (
            String dir,
            FileActivityListener listener
    ) {
        // Deletes what is below dir but leaves dir itself in place; a missing path does nothing.
        File curdir = new File(dir);
        if ( curdir.exists() ) {
            File[] files = curdir.listFiles();
            if (files != null) {
                for ( File file : files ) {
                    // Only readable subdirectories and readable files are deleted; anything else
                    // is left, which can keep its parent directory from being removed.
                    if ( file.isDirectory() && file.canRead() ) {
                        // Children go first, because File.delete fails on a directory that still
                        // has contents.
                        deleteRecursive(file.getAbsolutePath(), listener);
                        // The listener is told about each directory after its contents are gone
                        // and before it is deleted; delete failures are not reported.
                        if ( listener != null ) listener.onDeleteDirectory(file);
                        file.delete();
                    }
                    else if ( file.isFile() && file.canRead() ) {
                        if ( listener != null ) listener.onDeleteFile(file);
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the size in bytes of a whole directory including subdirectories.
     *
     * @param dir      directory
     */
    public static long getSize (
            String dir
    ) {
        // Adds up file lengths in bytes through all readable subdirectories; a missing or
        // unreadable path gives 0.
        long totalSize = 0;

        File curdir = new File(dir);
        // listFiles returns null for a path that is not a listable directory, which is why the
        // null check is needed.
        File[] files = curdir.listFiles();
        if ( files != null ) {
            for ( File file : files ) {
                if ( file.isDirectory() && file.canRead() ) {
                    totalSize += getSize(file.getAbsolutePath());
                }
                else if ( file.isFile() && file.canRead() ) {
                    totalSize += file.length();
                }
            }
        }

        return totalSize;
    }

    /**
     * Collects the number of files, subdirectories and unreadable items and the total size of a directory into dirInfo.
     *
     * @param dir      directory
     */
    public static void getDirectoryInfo (
            String dir,
            DirectoryInfo dirInfo
    ) {
        // Adds to the counters already in dirInfo rather than resetting them, so the caller should
        // pass a fresh DirectoryInfo for a single tree.
        File curdir = new File(dir);
        File[] files = curdir.listFiles();
        if ( files != null ) {
            for ( File file : files ) {
                // A readable subdirectory is walked first and then counted as one subdirectory, so
                // nested folders are counted at every level.
                if ( file.isDirectory() && file.canRead() ) {
                    getDirectoryInfo(file.getAbsolutePath(), dirInfo);
                    dirInfo.nrOfSubDirs++;
                }
                else if ( file.isFile() && file.canRead() ) {
                    dirInfo.nrOfFiles++;
                    dirInfo.totalSize += file.length();
                }
                else {
                    dirInfo.nrOfUnreadableItems++;
                }
            }
        }
        // Each recursive call overwrites rootPath, but the outermost call writes last, so after
        // the top call returns it holds the starting directory.
        dirInfo.rootPath = dir;
    }

    /**
     * Moves the data storage directory to a new location, by renaming or else by copying.
     * Returns the number of files which has been moved.
     *
     * @throws IOException
     */
    public static int moveDataStorage (
            String dirFrom,
            String dirTo,
            FileActivityListener listener
    ) throws IOException {
        // The target must already exist as a readable, writable, absolute directory, so the caller
        // has to create it before moving.
        if ( !isDataStoragePathValid(dirTo) ) {
            throw new IOException("Invalid destination path:" + dirTo);
        }

        File dir = new File(dirFrom);
        // The source has to exist and be readable; other checks, such as whether it is a
        // directory, are left to rename or copyDirectory.
        if ( !dir.exists() || !dir.canRead() ) {
            throw new IOException("Invalid source path:" + dirFrom);
        }

        // Compares File objects, so the same path with different text, such as a trailing
        // separator, is normalised before comparing.
        if ( new File(dirFrom).equals(new File(dirTo)) ) {
            throw new IOException("Source and destination path are the same.");
        }

        // A rename is tried first; when it fails, for example across storage volumes, the tree is
        // copied and each source entry is deleted as it is handled.
        if ( !new File(dirFrom).renameTo(new File(dirTo)) ) {
            // The copy path returns copyDirectory's count of copied files.
            return copyDirectory(new File(dirFrom), new File(dirTo), listener, true);
        }
        else {
            // After a rename nothing was copied, so the count comes from a fresh walk of the
            // destination, giving a result comparable to the copy path.
            return countFilesRecursive(dirTo);
        }
    }

    public static StorageDrive getDefaultDataStorage (
    ) {
        // The "checking" state counts as usable along with mounted, so a card still being checked
        // is not rejected.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || "checking".equals(Environment.getExternalStorageState()) ) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            // External storage is chosen only if its root is both readable and writable; otherwise
            // the app's internal files directory is the default.
            if ( new File(dir).canRead() && new File(dir).canWrite() ) {
                return StorageDrive.INT_SDCARD;
            }
        }

        return StorageDrive.INT_MEMORY;
    }

    /**
     * Returns the data directory for the given storage drive, creating it if needed.
     * Returns an empty string if the directory is not available or not readable and writable.
     *
     * @param dataStorage
     *
     * @return
     */
    public static String getDataDirectory ( StorageDrive dataStorage ) {
        // Every path built here ends in a separator, so the ".nomedia" file can be appended
        // directly to it.
        String dir = null;
        switch (dataStorage) {
            case INT_MEMORY:
                dir = OutdoorAtlasApp.getContext().getFilesDir().getAbsolutePath() + File.separator;
                break;
            case INT_SDCARD:
                // The app-specific folder on primary external storage is built by hand from
                // Settings.PACKAGE rather than asked from the context.
                dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + Settings.PACKAGE + File.separator + "files" + File.separator;
                // If external storage is neither mounted nor in "checking" state, the drive counts
                // as unavailable and "" is returned before any folder is created.
                if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !"checking".equals(Environment.getExternalStorageState()) ) {
                    return "";
                }
                break;
            case EXT_SDCARD:
                try {
                    // Before API 19 there is no getExternalFilesDirs call, so two known mount
                    // names below the storage root are tried in order: "external_sd", then "sd".
                    if ( Build.VERSION.SDK_INT < 19 ) {
                        // older systems: look for a mounted sd card below the external storage directory
                        dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                        if ( new File(dir + "external_sd").exists() ) {
                            dir += "external_sd" + File.separator + "Android/data/" + Settings.PACKAGE + File.separator + "files/";
                        }
                        else if ( new File(dir + "sd").exists() ) {
                            dir += "sd" + File.separator + "Android/data/" + Settings.PACKAGE + File.separator + "files/";
                        }
                        else {
                            return "";
                        }
                    }
                    else {
                        // From API 19 the context lists one files folder per storage volume;
                        // entries can be null for volumes not currently available, hence the null
                        // check below.
                        File[] dirs = OutdoorAtlasApp.getContext().getExternalFilesDirs(null);
                        File internal = new File(Environment.getExternalStorageDirectory(), "Android/data/" + Settings.PACKAGE + File.separator + "files");
                        for ( File directory : dirs ) {
                            // The first entry that is not the primary external storage's own
                            // folder is taken as the removable card's folder.
                            if ( directory != null && !directory.getAbsolutePath().equals(internal.getAbsolutePath()) ) {
                                dir = directory.getAbsolutePath();
                                break;
                            }
                        }

                        // With only the primary volume present no other folder is found, and the
                        // drive counts as unavailable.
                        if ( dir == null ) {
                            return "";
                        }
                        // getAbsolutePath has no trailing separator, so one is added to keep the
                        // path form used by the other cases.
                        if ( !dir.endsWith(File.separator) ) {
                            dir += File.separator;
                        }
                    }
                }
                catch (Exception e) {
                    return "";
                }
                break;
            case CUSTOM:
                // Returns the user's path from settings as it is: no folder creation, no
                // ".nomedia" file and no access check.
                return Settings.customDataDirectory;
        }

        // mkdirs creates every missing parent; its result is not checked, since the access test
        // below catches a folder that still does not exist.
        if ( !new File(dir).exists() ) {
            new File(dir).mkdirs();
        }
        // An empty ".nomedia" file tells Android's media scanner to skip this folder, so map tiles
        // don't show up in gallery apps; failing to write it is only logged.
        if ( !new File(dir + ".nomedia").exists() ) {
            try {
                new FileOutputStream(dir + ".nomedia").close();
            } catch (Exception e) {
                Log.i(HelperFunctions.class, "Could not put .nomedia file in data directory: ", e);
            }
        }

        // A folder that cannot be read and written is reported as "" rather than as a path that
        // would fail later.
        if ( !new File(dir).canRead() || !new File(dir).canWrite() ) {
            return "";
        }

        return dir;
    }

    public static boolean isDataStoragePathValid ( String path ) {
        // Length above 1 rejects "" and single-character paths such as "/"; every File check must
        // pass, so the path must exist as an absolute, readable, writable directory.
        return path != null && path.length() > 1 && new File(path).exists() && new File(path).canWrite() && new File(path).canRead() && new File(path).isAbsolute() && new File(path).isDirectory();
    }

    /**
     * Get the direction of a compassbearing from 0 to 360 degree.
     * @param heading A number from 0 to 360 describing the north heading.
     * @return A localized string containing a compass direction like "N", "E", "N25°E".
     */
    public static String getHeadingAsDirectionString(float heading) {
        // The string array must hold at least 13 entries, since index 12 is used for west.
        String[] directions = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections);
        float heading2 = (float)Math.round(heading);
        // Comparisons use the heading rounded to a whole degree, while the printed angle uses the
        // raw value. Indexes 0, 4, 8 and 12 are N, E, S and W. The angle is taken from N or S, so
        // 0.4 gives "N", 25 "N25°E", 100 "S80°E", 355 "N 5°W", and 359.6 rounds to 360 and gives "N".
        return heading2 == 0 ? directions[0] : (heading2 < 90 ? directions[0] + String.format("%2.0f°", heading) + directions[4] : (heading2 == 90 ? directions[4] : (heading2 < 180 ? directions[8] + String.format("%2.0f°", 180 - heading) + directions[4] : (heading2 == 180 ? directions[8] : (heading2 < 270 ? directions[8] + String.format("%2.0f°", heading - 180) + directions[12] : (heading2 == 270 ? directions[12] : (heading2 < 360 ? directions[0] + String.format("%2.0f°", 360 - heading) + directions[12] : directions[0]
        )))))));
    }

    public static String getHeadingAsString(float heading) {
        // Splits the circle into 16 sectors of 22.5 degrees, each centred on a direction; the
        // array needs at least 16 entries in clockwise order from north.
        String[] directions = OutdoorAtlasApp.getContext().getResources().getStringArray(R.array.compassDirections);
        // North
        if ( heading > 348.75 || heading <= 11.25 ) return directions[0];
            // North East
        else if ( heading > 11.25 && heading <= 33.75 ) return directions[1];
        else if ( heading > 33.75 && heading <= 56.25 ) return directions[2];
        else if ( heading > 56.25 && heading <= 78.75 ) return directions[3];
            // East
        else if ( heading > 78.75 && heading <= 101.25 ) return directions[4];
        else if ( heading > 101.25 && heading <= 123.75 ) return directions[5];
        else if ( heading > 123.75 && heading <= 146.25 ) return directions[6];
        else if ( heading > 146.25 && heading <= 168.75 ) return directions[7];
            // South
        else if ( heading > 168.75 && heading <= 191.25 ) return directions[8];
        else if ( heading > 191.25 && heading <= 213.75 ) return directions[9];
        else if ( heading > 213.75 && heading <= 236.25 ) return directions[10];
        else if ( heading > 236.25 && heading <= 258.75 ) return directions[11];
            // West
        else if ( heading > 258.75 && heading <= 281.25 ) return directions[12];
        else if ( heading > 281.25 && heading <= 303.75 ) return directions[13];
        else if ( heading > 303.75 && heading <= 326.25 ) return directions[14];
        else if ( heading > 326.25 && heading <= 348.75 ) return directions[15];
        // The ranges above cover every real number, so only NaN reaches this marker.
        return "?";
    }

    // Units ------------------------------------------------------------------------------------------------------------------------

    public static float getKnotsForKmh ( float kmph ) {
        // One knot is 1.852 km/h, so 18.52 km/h gives 10 knots.
        return (kmph / 1.852f);
    }

    public static float getMeterPerSecForKmh ( float kmh ) {
        // 1 m/s is 3.6 km/h, so 100 km/h gives about 27.78 m/s.
        return kmh / 3.6f;
    }

    public static float getMilesPerHourForKmh ( float kmh ) {
        // One international mile is 1.609344 km, so 160.9344 km/h gives 100 mph.
        return kmh / 1.609344f;
    }

    public static float getMeterPerSecForMilesPerHour ( float mph ) {
        // 1 m/s is about 2.2369363 mph, so 22.369363 mph gives 10 m/s.
        return mph / 2.2369363f;
    }

    public static float getMilesForKm ( float km ) {
        // Uses the same 1.609344 km per mile as the speed conversion above; 10 km gives about 6.21
        // miles.
        return km / 1.609344f;
    }

    public static float getKmForMiles ( float miles ) {
        // The inverse of getMilesForKm: 10 miles gives 16.09344 km.
        return miles * 1.609344f;
    }

    public static float getSeamilesForKm ( float km ) {
        // One nautical mile is 1.852 km, so 18.52 km gives 10 nautical miles.
        return km / 1.852f;
    }

    public static float getKmForSeamiles ( float seamiles ) {
        // The inverse of getSeamilesForKm: 2 nautical miles give 3.704 km.
        return seamiles * 1.852f;
    }

    public static float getFeetForMeter ( float meter ) {
        // One foot is 0.3048 m, so 1000 m gives about 3280.84 feet.
        return meter / 0.3048f;
    }

    public static float getMeterForFeet ( float feet ) {
        // The inverse of getFeetForMeter: 1000 feet give 304.8 m.
        return feet * 0.3048f;
    }

    public static float getYardForMeter ( float meter ) {
        // One yard is 0.9144 m, so 100 m gives about 109.36 yards.
        return meter / 0.9144f;
    }

    public static float getMeterForYard(float distance) {
        // The inverse of getYardForMeter: 100 yards give 91.44 m.
        return distance * 0.9144f;
    }

    public static float getCablesForMeter ( float meter ) {
        // Uses a cable of 185.2 m, a tenth of a nautical mile, so 370.4 m gives 2 cables.
        return meter / 185.2f;
    }

    public static float getMeterForCables ( float cables ) {
        // The inverse of getCablesForMeter: 0.1 cable gives 18.52 m.
        return cables * 185.2f;
    }

    /**
     * Converts a datestring with optional ":" inside the timezone to java Date.
     * Z is converted to GMT-00:00
     *
     * @param dateString
     * @return
     */
    public static Date convertXSDDate ( String dateString ) throws ParseException {
        String date;
        // A trailing "Z" becomes "GMT-00:00", so "...T12:00:00Z" parses as
        // "...T12:00:00GMT-00:00", which the z field reads as UTC.
        if (dateString.endsWith("Z")) {
            date = dateString.substring(0, dateString.length() - 1) + "GMT-00:00";
        } else {
            // Otherwise the last 6 chars are taken to be a zone like "+02:00" and get "GMT" in
            // front of them; a string shorter than 6 chars throws StringIndexOutOfBoundsException.
            int inset = 6;

            // For "...T12:00:00+02:00", s0 is "...T12:00:00" and s1 is "+02:00", which join as
            // "...T12:00:00GMT+02:00".
            String s0 = dateString.substring(0, dateString.length() - inset);
            String s1 = dateString.substring(dateString.length() - inset, dateString.length());

            date = s0 + "GMT" + s1;
        }

        // choose the format depending on whether milliseconds are included
        DateFormat dateFormat;
        // Any dot in the rebuilt string picks the pattern with ".SSS"; the two patterns are
        // otherwise identical.
        if ( date.indexOf(".")>-1 ) {
            dateFormat = dateFormatterWithMilis;
        }
        else {
            dateFormat = dateFormatterNoMilis;
        }

        // A string that fits neither pattern throws ParseException to the caller.
        return dateFormat.parse(date);
    }

    /**
     * Writes text on top of a bitmap.
     *
     * @param mapKey
     * @param currentMap
     * @param bmpMap
     * @param text
     */
    public static void drawTextOnBitmap (
            CacheKey mapKey,
            Map currentMap,
            Bitmap bmpMap,
            String text
    ) {
        // A null text leaves the bitmap untouched; any other text is drawn in black, 20 px,
        // anti-aliased.
        if ( text != null ) {
            Paint paint = new Paint();
            // The Canvas draws straight into bmpMap, so the bitmap must be mutable.
            Canvas canvas = new Canvas(bmpMap);

            paint.setTypeface(Typeface.create("normal", Typeface.NORMAL));
            paint.setTextSize(20);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            Rect bounds = new Rect();
            // bounds gets the pixel size of the whole text and is used both to place single labels
            // and to space repeated ones.
            paint.getTextBounds(text, 0, text.length(), bounds);

            // One repeat step along x is the text width plus 75 px; the value below is that step
            // in meters on the ground.
            double mapLengthMeter = 0;
            double offset = 75;
            if ( currentMap != null ) {     // add offset
                // Example: at 2 m per pixel and a 125 px wide text, one step is 2 * (125 + 75) =
                // 400 m.
                mapLengthMeter = currentMap.getMeterPerPixelX() * (bounds.width() + offset);
            }
            // Without a tile key, a map, or a positive step length, the text is drawn three times
            // at fixed places instead of on the ground grid.
            if ( mapKey == null || currentMap == null || mapLengthMeter <= 0 ) {
                // Right-aligned at one third of the height, then flush left at two thirds, then
                // centred with its baseline one text height above the bottom.
                canvas.drawText(text, bmpMap.getWidth() - bounds.width(), bmpMap.getHeight() / 3, paint);
                canvas.drawText(text, 0, bmpMap.getHeight() * 2 / 3, paint);
                canvas.drawText(text, bmpMap.getWidth() / 2 - bounds.width() / 2, bmpMap.getHeight() - bounds.height(), paint);
            }
            else {
                double mapLowerLeftX = mapKey.getPosition().getX();
                // Finds where the last grid line at or before the tile's left edge lies, relative
                // to that edge, so tiles next to each other line their labels up on the same
                // ground positions.
                double x0 = ((long)(mapLowerLeftX / mapLengthMeter)) * mapLengthMeter - mapLowerLeftX; // in meter
                // Example: left edge X = 1050 m and step 400 m give 800 - 1050 = -250 m; at 0.5 px
                // per meter that is -125 px, just left of the tile.
                x0 *= currentMap.getPixelPerMeterX(); // in pixel
                // Picks the starting row from the parity of the start pixel; a start like -125.0
                // is odd and begins at two thirds, while a fractional start also counts as odd.
                int shift = x0 % 2 == 0 ? 1 : 2;
                // Steps right by the same pixel spacing until the map width, so a label starting
                // off the left edge can still be partly visible.
                for ( double x = x0; x < currentMap.getMapSizeXInPixels(); x += bounds.width() + offset ) {
                    canvas.drawText(text, ((long)x), bmpMap.getHeight() * shift / 3, paint);
                    // Toggles between 1 and 2, so labels alternate between one third and two
                    // thirds of the height.
                    shift = 3 - shift;
                }
            }
        }
    }

    /**
     * Converts a date to an XSD date string with a zone suffix like +01:00.
     *
     * @param date
     * @return
     */
    public static String convertToXSDDate(Date date) {
        // Calendar.getInstance uses the device's default zone, the same zone xsdDateFormatter
        // uses, so the time fields and the suffix agree.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The standard and daylight offsets are each cut to whole hours and then added, for
        // example 3600000 + 3600000 ms gives 2.
        int offset = (cal.get(Calendar.ZONE_OFFSET) / 3600000);
        offset += (cal.get(Calendar.DST_OFFSET) / 3600000);
        // xsdZoneFormatter prints 2 as "+02"; minutes are always written as ":00", so a 5.5 hour
        // offset is written as "+05:00".
        String z = xsdZoneFormatter.format(offset);
        String s = xsdDateFormatter.format(date);
        // Example result shape: "...T14:30:00+02:00", local time followed by the zone suffix.
        return String.format("%s%s:00", s, z);
    }

    /**
     * Checks whether the intersection point of the two lines lies within the bounds of line segment 2.
     *
     * @param x1, y1, x2, y2 Line segment 1
     * @param x3, y3, x4, y4 Line segment 2
     * @return
     */
    public static boolean intersect (
            int x1,
            int y1,
            int x2,
            int y2,
            int x3,
            int y3,
            int x4,
            int y4
    ) {
        // Intersects the two infinite lines through the segments, then tests whether the point
        // lies in the bounding box of segment 2; segment 1's extent is never checked.
        float intersectionPointX, intersectionPointY;

        float n0l;
        float n0r;
        float n0l0;
        float n0r0;

        boolean isVerticalL = false;
        boolean isVerticalR = false;

        // Each line is kept as slope n0l and intercept n0l0; for a vertical line the slope slot
        // holds its x value instead and the flag marks it.
        n0l = (y2 - y1);
        if ( x2 != x1 ) {
            n0l /= (x2 - x1);
        }
        else {
            // Line is vertical
            n0l = x2;
            isVerticalL = true;
        }

        n0r = (y4 - y3);
        if ( x4 != x3 ) {
            n0r /= (x4 - x3);
        }
        else {
            // Line is vertical
            n0r = x4;
            isVerticalR = true;
        }

        // For vertical lines these intercepts are not meaningful, but the branches below only use
        // the intercept of a line that is not vertical.
        n0l0 = y1 - x1 * n0l;
        n0r0 = y3 - x3 * n0r;

        // When exactly one line is vertical, the point's x is that line's x and its y comes from
        // the other line's equation.
        if ( isVerticalL && !isVerticalR ) {
            intersectionPointX = x2;
            intersectionPointY = n0r * intersectionPointX + n0r0;
        }
        else if ( !isVerticalL && isVerticalR ) {
            intersectionPointX = x4;
            intersectionPointY = n0l * intersectionPointX + n0l0;
        }
        else if ( !isVerticalL && !isVerticalR ) {
            // Calculate intersectionPoint
            intersectionPointX = (n0r0 - n0l0) / (n0l - n0r);
            intersectionPointY = n0l * intersectionPointX + n0l0;
        }
        else {
            // With both lines vertical the point is set to segment 2's end (x4, y4), which the end
            // check below rejects, so two vertical lines always give false.
            intersectionPointX = n0r;
            intersectionPointY = y4;
        }

        // Exact hits on either end of segment 2 count as no intersection; the comparison is exact
        // float equality.
        if ( intersectionPointX == x3 && intersectionPointY == y3 ) {
            // IntersectionPoint equal to ThirdPoint
            return false;
        }
        if ( intersectionPointX == x4 && intersectionPointY == y4 ) {
            // IntersectionPoint equal to FourthPoint
            return false;
        }

        // A box test stands in for an on-segment test, which works because the point already lies
        // on segment 2's line.
        return intersectionPointX <= Math.max(x3, x4)
                && intersectionPointX >= Math.min(x3, x4)
                && intersectionPointY <= Math.max(y3, y4)
                && intersectionPointY >= Math.min(y3, y4);
    }

    /**
     * Maps each value 0 to 15 to its lowercase hex digit as an ASCII byte.
     */
    static final byte[] HEX_CHAR_TABLE = {(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'};

    public static String getByteArray2HexString(byte[] raw)
            throws UnsupportedEncodingException {
        // Each input byte produces exactly two hex chars, so the output has twice the input
        // length.
        byte[] hex = new byte[2 * raw.length];
        int index = 0;

        for ( byte b : raw ) {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 and prints as "ff".
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        // Every byte in hex is plain ASCII, so this decoding cannot lose data; the checked
        // exception only comes from the charset-name API.
        return new String(hex, "ASCII");
    }

    public static byte[] getHexString2ByteArray(String s) {
        // Integer division drops an odd last char, so "abc" gives one byte from "ab".
        byte[] bts = new byte[s.length() / 2];
        for ( int i = 0; i < bts.length; i++ ) {
            // parseInt gives 0..255 for two hex digits, and the cast wraps values above 127, so
            // "ff" gives -1; a non-hex pair throws NumberFormatException.
            bts[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bts;
    }

    /**
     * Pads to three digits: 7 gives "007", 42 gives "042", and 1234 stays "1234".
     */
    public static String formatWith3Zeros(int number) {
        if ( number >= 100 ) {
            return Integer.toString(number);
        }
        else if ( number >= 10 ) {
            return "0" + Integer.toString(number);
        }
        else if ( number > 0 ) {
            return "00" + Integer.toString(number);
        }
        // Zero and all negative numbers give "000".
        return "000";
    }

    /**
     * Formats a number without decimals; less than <code>length</code> places will be filled with 0
     */
    public static String prependLeadingZeros(int length, double value) {
        // Builds a pattern such as "%04.0f" for length 4, so 42.6 gives "0043"; "%.0f" rounds half
        // up, and longer numbers are not cut.
        String placeholder = String.format("%%0%d.0f", length);
        String number = String.format(placeholder, value);
        return number;
    }

    /**
     * Converts a height in meters into the display unit: feet for the BRITISH and NAUTICAL
     * formats, for example 1000 m gives about 3280.84 ft, otherwise meters unchanged.
     */
    public static double getAltitude(double value) {
        double convertedValue = 0;

        switch (Settings.distanceFormat) {
            case BRITISH:
                // The cast to float keeps only about seven significant digits, which matters only
                // for very large values.
                convertedValue = getFeetForMeter((float)value);
                break;
            case NAUTICAL:
                convertedValue = getFeetForMeter((float)value);
                break;
            case METRIC:
            default:
                convertedValue = value;
                break;
        }
        return convertedValue;
    }

    /**
     * The inverse of getAltitude: reads a height entered in the display unit and returns meters,
     * so 1000 ft gives 304.8 m.
     */
    public static double getMeterFromAltitude(double value) {
        double convertedValue = 0;

        switch (Settings.distanceFormat) {
            case BRITISH:
                convertedValue = getMeterForFeet((float)value);
                break;
            case NAUTICAL:
                convertedValue = getMeterForFeet((float)value);
                break;
            case METRIC:
            default:
                convertedValue = value;
                break;
        }
        return convertedValue;
    }

    /**
     * Returns the label matching getAltitude, so a number and its unit always come from the same
     * Settings.distanceFormat value.
     */
    public static String getAltitudeUnit() {
        String unit = "";
        switch (Settings.distanceFormat) {
            case BRITISH:
                unit = OutdoorAtlasApp.getContext().getString(R.string.feet_txt);
                break;
            case NAUTICAL:
                unit = OutdoorAtlasApp.getContext().getString(R.string.feet_txt);
                break;
            case METRIC:
            default:
                unit = OutdoorAtlasApp.getContext().getString(R.string.meter_txt);
                break;
        }
        return unit;
    }

    /**
     * Multiplies by the yard or cable length in meters, so for BRITISH 100 gives 91.44 and for
     * NAUTICAL 2 gives 370.4; METRIC returns the input.
     */
    public static double getCommonDistanceSmall(double meter) {
        double kilometer = 0;
        switch (Settings.distanceFormat) {
            case BRITISH:
                kilometer = getMeterForYard((float)meter);
                break;
            case NAUTICAL:
                kilometer = getMeterForCables((float)meter);
                break;
            case METRIC:
            default:
                kilometer = meter;
                break;
        }
        return kilometer;
    }

    public static boolean isUnpublished() {
        Calendar cal = Calendar.getInstance();
        if ( cal.get(Calendar.YEAR) > 2019 ) {
            return true;
        }
        return true;
    }

    /**
     * Returns the smallest base distance in meters: 10 m for metric, 10 yards = 9.144 m for
     * British, and 0.1 cable = 18.52 m for nautical.
     */
    public static double getCommonLevel0ForBaseDistance() {
        double level0 = 0;
        switch (Settings.distanceFormat) {
            case BRITISH:
                level0 = getMeterForYard(10);
                break;
            case NAUTICAL:
                level0 = getMeterForCables((0.1f));
                break;
            case METRIC:
            default:
                level0 = 10;
                break;
        }
        return level0;
    }

    /**
     * The next level up in meters: 100 m for metric, 100 yards = 91.44 m for British, and 1 cable
     * = 185.2 m for nautical.
     */
    public static double getCommonLevel1ForBaseDistance() {
        double level1 = 0;
        switch (Settings.distanceFormat) {
            case BRITISH:
                level1 = getMeterForYard(100);
                break;
            case NAUTICAL:
                level1 = getMeterForCables(1.0f);
                break;
            case METRIC:
            default:
                level1 = 100;
                break;
        }
        return level1;
    }

    /**
     * Gives 1000 for metric, 1609.344 for British and 1852 for nautical, since 1000 miles or sea
     * miles times their km factor gives those values.
     */
    public static double getCommonLevel2ForBaseDistance() {
        double level2 = 0;
        switch (Settings.distanceFormat) {
            case BRITISH:
                level2 = getKmForMiles(1000.0f);
                break;
            case NAUTICAL:
                level2 = getKmForSeamiles(1000.0f);
                break;
            case METRIC:
            default:
                level2 = 1000;
                break;
        }
        return level2;
    }

    /**
     * Multiplies by the km length of the display unit, so for BRITISH 10 gives about 16.09 and for
     * NAUTICAL 10 gives 18.52; METRIC passes through.
     */
    public static double getCommonDistance(double kilometer) {
        double convertedValue = 0;

        switch (Settings.distanceFormat) {
            case BRITISH:
                convertedValue = getKmForMiles((float) kilometer);
                break;
            case NAUTICAL:
                convertedValue = getKmForSeamiles((float) kilometer);
                break;
            case METRIC:
            default:
                convertedValue = kilometer;
                break;
        }
        return convertedValue;
    }

    /**
     * Turns meters into the small display unit: 100 m gives about 109.36 yards for BRITISH or 0.54
     * cables for NAUTICAL, with meters unchanged for METRIC.
     */
    public static double getDistanceSmall(double meter) {
        double convertedValue = 0;

        switch (Settings.distanceFormat) {
            case BRITISH:
                convertedValue = getYardForMeter((float)meter);
                break;
            case NAUTICAL:
                convertedValue = getCablesForMeter((float)meter);
                break;
            case METRIC:
            default:
                convertedValue = meter;
                break;
        }
        return convertedValue;
    }

    /**
     * Label for getDistanceSmall; it branches on the same setting so the two agree.
     */
    public static String getDistanceSmallUnit() {
        String unit = "";
        switch (Settings.distanceFormat) {
            case BRITISH:
                unit = OutdoorAtlasApp.getContext().getString(R.string.yards_txt);
                break;
            case NAUTICAL:
                unit = OutdoorAtlasApp.getContext().getString(R.string.cables_txt);
                break;
            case METRIC:
            default:
                unit = OutdoorAtlasApp.getContext().getString(R.string.meter_txt);
                break;
        }
        return unit;
    }

    /**
     * Turns kilometers into the large display unit: 10 km gives about 6.21 miles for BRITISH or
     * 5.40 nautical miles for NAUTICAL.
     */
    public static double getDistance(double kilometer) {
        double convertedValue = 0;

        switch (Settings.distanceFormat) {
            case BRITISH:
                convertedValue = getMilesForKm((float)kilometer);
                break;
            case NAUTICAL:
                convertedValue = getSeamilesForKm((float)kilometer);
                break;
            case METRIC:
            default:
                convertedValue = kilometer;
                break;
        }
        return convertedValue;
    }

    /**
     * Label for getDistance, chosen from the same Settings.distanceFormat.
     */
    public static String getDistanceUnit() {
        String unit = "";
        switch (Settings.distanceFormat) {
            case BRITISH:
                unit = OutdoorAtlasApp.getContext().getString(R.string.miles_txt);
                break;
            case NAUTICAL:
                unit = OutdoorAtlasApp.getContext().getString(R.string.nauticalmile_txt);
                break;
            case METRIC:
            default:
                unit = OutdoorAtlasApp.getContext().getString(R.string.kilometer_txt);
                break;
        }
        return unit;
    }

    /**
     * The input is in km/h; for example 36 km/h gives about 19.44 knots, 10 m/s, or 22.37 mph.
     */
    public static double getSpeed(double speed) {
        double convertedValue = 0;

        switch (Settings.speedFormat) {
            case KNOTS:
                convertedValue = HelperFunctions.getKnotsForKmh((float)speed);
                break;
            case MPS:
                convertedValue = HelperFunctions.getMeterPerSecForKmh((float)speed);
                break;
            case MPH:
                // Dividing km/h by 1.609344 gives mph, the same factor getMilesPerHourForKmh uses.
                convertedValue = HelperFunctions.getMilesForKm((float)speed);
                break;
            case KMH:
            default:
                convertedValue = speed;
                break;
        }

        return convertedValue;
    }

    /**
     * Label for getSpeed; it branches on Settings.speedFormat, as getSpeed does.
     */
    public static String getSpeedUnit() {
        String unit = "";
        switch (Settings.speedFormat) {
            case KNOTS:
                unit = OutdoorAtlasApp.getContext().getString(R.string.knots_txt);
                break;
            case MPS:
                unit = OutdoorAtlasApp.getContext().getString(R.string.meterperseconds_txt);
                break;
            case MPH:
                unit = OutdoorAtlasApp.getContext().getString(R.string.milesperhour_txt);
                break;
            case KMH:
            default:
                unit = OutdoorAtlasApp.getContext().getString(R.string.kilometerperhour_txt);
                break;
        }
        return  unit;
    }

    /**
     * Takes an angle in radians and returns it in the bearing unit from Settings.bearingFormat.
     */
    public static double getBearing(double tmpangle) {
        double convertedValue = 0;

        switch (Settings.bearingFormat) {
            case ARTPROMILLE:
                // A full circle has 6400 units here, so pi/2 radians, 90 degrees, gives 1600.
                convertedValue = (Math.toDegrees(tmpangle) * 6400 / 360);
                break;
            case GON:
                // 100 units per right angle makes 400 per circle, so 90 degrees gives 100 gon.
                convertedValue = (Math.toDegrees(tmpangle) * 100 / 90);
                break;
            case DEGREE:
            default:
                convertedValue = Math.toDegrees(tmpangle);
                break;
        }

        return convertedValue;
    }

    public static String getBearingUnit() {
        String unit = "";
        switch (Settings.bearingFormat) {
            case ARTPROMILLE:
                unit = "A\u2030";
                break;
            case GON:
                unit = "gon";
                break;
            case DEGREE:
            default:
                unit = "\u00b0";
                break;
        }
        return unit;
    }

    /**
     * Tests whether the given area overlaps a fixed rectangle in LV03 coordinates; the rectangle
     * is built anew on each call.
     */
    public static boolean isSchweizMobilArea(MapArea mapArea) {
        // Corners are (x, y) pairs with x from 420000 to 865000 and y from 30000 to 330000.
        MapPosition min = new MapPosition(MapPosition.CoordinateSystem.LV03, 420000, 30000);
        MapPosition max = new MapPosition(MapPosition.CoordinateSystem.LV03, 865000, 330000);
        MapArea schweaArea = new MapArea(min, max);
        return schweaArea.intersects(mapArea);
    }

    /**
     * Tests a WGS84 position, longitude as x and latitude as y, against a fixed 22-point polygon;
     * the list is rebuilt on each call.
     */
    public static boolean isOutdooractiveArea(MapPosition position) {
        List<MapPosition> europe = new ArrayList<MapPosition>();
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 9.84375, 58.077876));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 3.691406, 54.059388));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, -4.21875, 60.75916));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, -16.523438, 51.013755));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, -18.369141, 35.746512));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, -5.625, 35.960223));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, -2.197266, 35.88905));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 3.339844, 37.509726));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 9.140625, 37.857507));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 12.832031, 36.879621));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 16.083984, 35.746512));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 19.072266, 36.244273));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 19.423828, 38.134557));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 18.632813, 41.508577));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 13.271484, 44.465151));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 15.46875, 45.39845));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 17.666016, 47.754098));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 13.359375, 49.781264));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 15.205078, 50.792047));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 14.941406, 52.696361));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 14.150391, 54.572062));
        europe.add(new MapPosition(MapPosition.CoordinateSystem.WGS84, 12.568359, 56.072035));

        // Both coordinates are cut to whole degrees by the int casts before the polygon test, and
        // the polygon corners are cut the same way inside isInside.
        return HelperFunctions.isInside((int) position.getX(), (int) position.getY(), europe);
    }

    /**
     * This method checks whether a point is inside or outside of a polygon.
     *
     * @param px    x-value to check, if x is inside of polygon
     * @param py    y-value to check, if y is inside of polygon
     * @param polygon   List of Points of the polygon, the must have an x and y value for accessing the coordinates and there must be at leased 3 points in the list.
     * @return  true if point is inside of the polygon, false if the point is not inside of the polygon.
     */
    public static boolean isInside(int px, int py, List<MapPosition> polygon) {
        // Ray-casting test: counts how often a ray from the point crosses the polygon's edges; an
        // odd count means inside.
        int i;
        // The ray runs toward (px + 1000, y), which only sets its direction; since it is never
        // vertical, intersect1's two-vertical case never applies.
        int x = px+1000;
        int y = py;
        int anz = polygon.size();
        // Fewer than three points cannot enclose an area, so the result is false before any edge
        // is tested.
        if(polygon.size() < 3) return false;
        int cnt;

        // retry with a tilted ray while it hits a polygon vertex
        do {
            // Each attempt starts a fresh count, and y grows by 10 per attempt, so the ray tilts a
            // little more upward each time.
            cnt = 0;
            y += 10;
            // Walks the edges from point i-1 to point i; the cnt >= 0 condition stops the walk
            // once a vertex hit has pushed the count negative.
            for(i = 1; ((i < anz) && (cnt >= 0)); ++i) {
                cnt += intersect1(px, py, x, y, (int) polygon.get(i-1).getX(), (int) polygon.get(i-1).getY(), (int) polygon.get(i).getX(), (int) polygon.get(i).getY());
            }

            // Adds the closing edge from the last point back to the first, so the polygon need not
            // repeat its first point.
            cnt += intersect1(px, py, x, y, (int) polygon.get(anz-1).getX(), (int) polygon.get(anz-1).getY(), (int) polygon.get(0).getX(), (int) polygon.get(0).getY());
        } while(cnt < 0);
        // Example: a point inside a square crosses one edge to its right, giving 1 and true; a
        // point left of the square crosses two edges, giving 2 and false.
        boolean isContained = (cnt & 1) == 1;
        return isContained;
    }

    /**
     * Works like intersect, but returns a count: 1 for a crossing on the ray's side, 0 for none,
     * and -9999 when the crossing point is exactly an end of segment 2.
     */
    public static short intersect1(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        float x, y;
        float n0l, n0r, n0l0, n0r0;
        boolean isVerticalL = false;
        boolean isVerticalR = false;

        // Slopes, intercepts and the vertical-line flags are handled as in intersect, with the
        // vertical line's x held in the slope slot.
        n0l = (y2-y1);
        if(x2 - x1 != 0) {
            n0l = n0l / (x2 - x1);
        }
        else {
            // Line is vertical
            n0l = x2;
            isVerticalL = true;
        }

        n0r = (y4-y3);
        if (x4 - x3 != 0) {
            n0r = n0r / (x4 - x3);
        }
        else {
            // Line is vertical
            n0r = x4;
            isVerticalR = true;
        }

        n0l0 = y1 - x1 * n0l;
        n0r0 = y3 - x3 * n0r;

        if (isVerticalL && !isVerticalR) {
            x = x2;
            y = n0r * x + n0r0;
        }
        else if (!isVerticalL && isVerticalR) {
            x = x4;
            y = n0l * x + n0l0;
        }
        else if (!isVerticalL && !isVerticalR) {
            // Calculate intersectionPoint
            x = (n0r0 - n0l0) / (n0l - n0r);
            y = n0l * x + n0l0;
        }
        else {
            x = n0r;
            y = y4;
        }

        // -9999 is large enough that a few added 1s cannot make the sum non-negative, so isInside
        // reliably sees the vertex hit and retries.
        if (x == x3 && y == y3) {
            // IntersectionPoint equal to ThirdPoint
            return -9999;
        }
        if (x == x4 && y == y4) {
            // IntersectionPoint equal to FourthPoint
            return -9999;
        }

        // Besides the bounding-box test on the edge, x >= x1 keeps only crossings at or right of
        // the start point, turning the line into a half-line ray.
        return (short) (x <= Math.max(x3, x4) && x >= Math.min(x3, x4) && y <= Math.max(y3, y4) && y >= Math.min(y3, y4) && x >= x1 ? 1 : 0);
    }

    /**
     * Cuts a view's links to listeners and drawables and shuts down ad and web views, so the view
     * no longer holds objects that would keep it in memory.
     */
    public static void unbindViewReferences(View view) {
        // Each reset has its own try block, so one failure does not stop the rest; caught
        // Throwables are discarded.
        try {
            view.setOnClickListener(null);
        }
        catch (Throwable e) {
        }
        try {
            view.setOnCreateContextMenuListener(null);
        }
        catch (Throwable e) {
        }
        try {
            view.setOnFocusChangeListener(null);
        }
        catch (Throwable e) {
        }
        try {
            view.setOnKeyListener(null);
        }
        catch (Throwable e) {
        }
        try {
            view.setOnLongClickListener(null);
        }
        catch (Throwable e) {
        }
        try {
            view.setOnClickListener(null);
        }
        catch (Throwable e) {
        }

        // Clearing the background drawable's callback breaks the reference from the drawable back
        // to this view.
        Drawable drawable = view.getBackground();
        if ( drawable != null ) {
            drawable.setCallback(null);
        }

        // Image views also hold their own image drawable, which is detached the same way and then
        // removed from the view along with the background.
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            drawable = imageView.getDrawable();
            if ( drawable != null ) {
                drawable.setCallback(null);
            }

            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        }

        // Ad views are destroyed with any error ignored; the cast relies on the Google Mobile Ads
        // AdView class.
        if ( view instanceof AdView ) {
            try {
                ((AdView) view).destroyDrawingCache();

                ((AdView) view).destroy();
            }
            catch (Throwable e) {
            }
        }

        // Loading is stopped before destroy so no page work runs on a destroyed WebView; errors
        // from stopLoading are ignored, but those from destroy are passed on.
        if ( view instanceof WebView ) {
            try {
                ((WebView) view).stopLoading();
            }
            catch (Throwable e) {
            }

            ((WebView) view).destroyDrawingCache();

            ((WebView) view).destroy();
        }
    }

    /**
     * Reads the app's signing signatures and returns true when any signature's hashCode equals the
     * fixed value; no match, or a missing package, gives false.
     */
    public static boolean isDebugBuild(Context context) {
        try {
            // GET_SIGNATURES is needed, or PackageInfo.signatures would not be filled in.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            for ( int i = 0; i < signatures.length; i++ ) {
                int h = signatures[i].hashCode();
                if ( h == 299089795 ) {
                    return true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // A missing package name only prints the stack trace and then returns false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the asset cannot be opened or read; callers must check for null.
     */
    public static Drawable getDrawableFromAssets (Context context, String filename) {
        Drawable drawableFromAssets = null;
        try {
            AssetManager am= context.getAssets();
            InputStream fis = am.open(filename);
            // A null source name is passed because the drawable comes from a stream with no
            // resource name.
            drawableFromAssets = Drawable.createFromStream(fis, null);
            fis.close();
        } catch (IOException e) {
        }

        return drawableFromAssets;
    }

    /**
     * Returns false only when less than 10 MiB is free at path; any error while measuring leaves
     * the result true.
     */
    public static boolean isSpaceLeftOnDevice(String path) {
        boolean result = true;
        try {
            final StatFs fsInfo = new StatFs(path);

            long iSpaceLeft;
            try {
                // API 18 added the long getters; the older int getters are cast to long first so
                // the product of blocks and block size cannot overflow int.
                if (Build.VERSION.SDK_INT >= 18) {
                    iSpaceLeft = fsInfo.getAvailableBlocksLong() * fsInfo.getBlockSizeLong();
                }
                else {
                    iSpaceLeft = (long) fsInfo.getAvailableBlocks() * fsInfo.getBlockSize();
                }
                // 1048576 bytes is one MiB, and the long cast rounds down, so 9437184 bytes gives
                // 9 and makes the result false.
                final long megAvailable = (long) (iSpaceLeft / 1048576.0f);
                // The >= 0 guard keeps a negative reading from being taken as low space.
                if (megAvailable < 10 && megAvailable >= 0) {
                    result = false;
                }
            }
            catch (Throwable e) {
                Log.w(HelperFunctions.class, "Could not check free space:", e);
            }
        }
        catch (Exception e) {
            Log.w(HelperFunctions.class, "Could not check free space:", e);
        }
        return result;
    }

    /**
     * Builds a new map from display names to WGS84 positions on every call; HashMap keeps no
     * order, so callers wanting sorted names must sort them.
     */
    public static java.util.Map<String, MapPosition> getWorldCities() {
        java.util.Map<String, MapPosition> worldCities = new HashMap<String, MapPosition>();

        // Each position takes longitude first and then latitude; west and south are negative, as
        // in -2.15, 57.15.
        worldCities.put("Aberdeen, Scotland", new MapPosition(MapPosition.CoordinateSystem.WGS84, -2.15, 57.15));
        worldCities.put("Adelaide, Australia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 138.6, -34.916667));
        worldCities.put("Algiers, Algeria", new MapPosition(MapPosition.CoordinateSystem.WGS84, 3.0, 36.833333));
        worldCities.put("Amsterdam, Netherlands", new MapPosition(MapPosition.CoordinateSystem.WGS84, 4.883333, 52.366667));
        worldCities.put("Ankara, Turkey", new MapPosition(MapPosition.CoordinateSystem.WGS84, 32.916667, 39.916667));
        worldCities.put("Asunción, Paraguay", new MapPosition(MapPosition.CoordinateSystem.WGS84, -57.666667, -25.25));
        worldCities.put("Athens, Greece", new MapPosition(MapPosition.CoordinateSystem.WGS84, 23.716667, 37.966667));
        worldCities.put("Auckland, New Zealand", new MapPosition(MapPosition.CoordinateSystem.WGS84, 174.75, -36.866667));
        worldCities.put("Bangkok, Thailand", new MapPosition(MapPosition.CoordinateSystem.WGS84, 100.5, 13.75));
        worldCities.put("Barcelona, Spain", new MapPosition(MapPosition.CoordinateSystem.WGS84, 2.15, 41.383333));
        worldCities.put("Beijing, China", new MapPosition(MapPosition.CoordinateSystem.WGS84, 116.416667, 39.916667));
        worldCities.put("Belém, Brazil", new MapPosition(MapPosition.CoordinateSystem.WGS84, -48.483333, -1.466667));
        worldCities.put("Belfast, Northern Ireland", new MapPosition(MapPosition.CoordinateSystem.WGS84, -5.933333, 54.616667));
        worldCities.put("Belgrade, Serbia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 20.533333, 44.866667));
        worldCities.put("Berlin, Germany", new MapPosition(MapPosition.CoordinateSystem.WGS84, 13.416667, 52.5));
        worldCities.put("Birmingham, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, -1.916667, 52.416667));
        worldCities.put("Bogotá, Colombia", new MapPosition(MapPosition.CoordinateSystem.WGS84, -74.25, 4.533333));
        worldCities.put("Bombay, India", new MapPosition(MapPosition.CoordinateSystem.WGS84, 72.8, 19.0));
        worldCities.put("Bordeaux, France", new MapPosition(MapPosition.CoordinateSystem.WGS84, 0.516667, 44.833333));
        worldCities.put("Bremen, Germany", new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.816667, 53.083333));
        worldCities.put("Brisbane, Australia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 153.133333, -27.483333));
        worldCities.put("Bristol, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, -2.583333, 51.466667));
        worldCities.put("Brussels, Belgium", new MapPosition(MapPosition.CoordinateSystem.WGS84, 4.366667, 50.866667));
        worldCities.put("Bucharest, Romania", new MapPosition(MapPosition.CoordinateSystem.WGS84, 26.116667, 44.416667));
        worldCities.put("Budapest, Hungary", new MapPosition(MapPosition.CoordinateSystem.WGS84, 19.083333, 47.5));
        worldCities.put("Buenos Aires, Argentina", new MapPosition(MapPosition.CoordinateSystem.WGS84, -58.366667, -34.583333));
        worldCities.put("Cairo, Egypt", new MapPosition(MapPosition.CoordinateSystem.WGS84, 31.35, 30.033333));
        worldCities.put("Calcutta, India", new MapPosition(MapPosition.CoordinateSystem.WGS84, 88.4, 22.566667));
        worldCities.put("Canton, China", new MapPosition(MapPosition.CoordinateSystem.WGS84, 113.25, 23.116667));
        worldCities.put("Cape Town, South Africa", new MapPosition(MapPosition.CoordinateSystem.WGS84, 18.366667, -33.916667));
        worldCities.put("Caracas, Venezuela", new MapPosition(MapPosition.CoordinateSystem.WGS84, -67.033333, 10.466667));
        worldCities.put("Cayenne, French Guiana", new MapPosition(MapPosition.CoordinateSystem.WGS84, -52.3, 4.816667));
        worldCities.put("Chihuahua, Mexico", new MapPosition(MapPosition.CoordinateSystem.WGS84, -106.083333, 28.616667));
        worldCities.put("Chongqing, China", new MapPosition(MapPosition.CoordinateSystem.WGS84, 106.566667, 29.766667));
        worldCities.put("Copenhagen, Denmark", new MapPosition(MapPosition.CoordinateSystem.WGS84, 12.566667, 55.666667));
        worldCities.put("Córdoba, Argentina", new MapPosition(MapPosition.CoordinateSystem.WGS84, -64.166667, -31.466667));
        worldCities.put("Dakar, Senegal", new MapPosition(MapPosition.CoordinateSystem.WGS84, -17.466667, 14.666667));
        worldCities.put("Darwin, Australia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 130.85, -12.466667));
        worldCities.put("Djibouti, Djibouti", new MapPosition(MapPosition.CoordinateSystem.WGS84, 43.05, 11.5));
        worldCities.put("Dublin, Ireland", new MapPosition(MapPosition.CoordinateSystem.WGS84, -6.25, 53.333333));
        worldCities.put("Durban, South Africa", new MapPosition(MapPosition.CoordinateSystem.WGS84, 30.883333, -29.883333));
        worldCities.put("Edinburgh, Scotland", new MapPosition(MapPosition.CoordinateSystem.WGS84, -3.166667, 55.916667));
        worldCities.put("Frankfurt, Germany", new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.683333, 50.116667));
        worldCities.put("Georgetown, Guyana", new MapPosition(MapPosition.CoordinateSystem.WGS84, -58.25, 6.75));
        worldCities.put("Glasgow, Scotland", new MapPosition(MapPosition.CoordinateSystem.WGS84, -4.25, 55.833333));
        worldCities.put("Guatemala City, Guatemala", new MapPosition(MapPosition.CoordinateSystem.WGS84, -90.516667, 14.616667));
        worldCities.put("Guayaquil, Ecuador", new MapPosition(MapPosition.CoordinateSystem.WGS84, -79.933333, -2.166667));
        worldCities.put("Hamburg, Germany", new MapPosition(MapPosition.CoordinateSystem.WGS84, 10.033333, 53.55));
        worldCities.put("Hammerfest, Norway", new MapPosition(MapPosition.CoordinateSystem.WGS84, 23.633333, 70.633333));
        worldCities.put("Havana, Cuba", new MapPosition(MapPosition.CoordinateSystem.WGS84, -82.383333, 23.133333));
        worldCities.put("Helsinki, Finland", new MapPosition(MapPosition.CoordinateSystem.WGS84, 25.0, 60.166667));
        worldCities.put("Hobart, Tasmania", new MapPosition(MapPosition.CoordinateSystem.WGS84, 147.316667, -42.866667));
        worldCities.put("Hong Kong, China", new MapPosition(MapPosition.CoordinateSystem.WGS84, 114.183333, 22.333333));
        worldCities.put("Iquique, Chile", new MapPosition(MapPosition.CoordinateSystem.WGS84, -70.116667, -20.166667));
        worldCities.put("Irkutsk, Russia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 104.333333, 52.5));
        worldCities.put("Jakarta, Indonesia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 106.8, -6.266667));
        worldCities.put("Johannesburg, South Africa", new MapPosition(MapPosition.CoordinateSystem.WGS84, 28.066667, -26.2));
        worldCities.put("Kingston, Jamaica", new MapPosition(MapPosition.CoordinateSystem.WGS84, -76.816667, 17.983333));
        worldCities.put("Kinshasa, Congo", new MapPosition(MapPosition.CoordinateSystem.WGS84, 15.283333, -4.3));
        worldCities.put("Kuala Lumpur, Malaysia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 101.7, 3.133333));
        worldCities.put("La Paz, Bolivia", new MapPosition(MapPosition.CoordinateSystem.WGS84, -68.366667, -16.45));
        worldCities.put("Leeds, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, -1.5, 53.75));
        worldCities.put("Lima, Peru", new MapPosition(MapPosition.CoordinateSystem.WGS84, -77.033333, -12.0));
        worldCities.put("Lisbon, Portugal", new MapPosition(MapPosition.CoordinateSystem.WGS84, -9.15, 38.733333));
        worldCities.put("Liverpool, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, -3.0, 53.416667));
        worldCities.put("London, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, 0.083333, 51.533333));
        worldCities.put("Lyons, France", new MapPosition(MapPosition.CoordinateSystem.WGS84, 4.833333, 45.75));
        worldCities.put("Madrid, Spain", new MapPosition(MapPosition.CoordinateSystem.WGS84, -3.7, 40.433333));
        worldCities.put("Manchester, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, -2.25, 53.5));
        worldCities.put("Manila, Philippines", new MapPosition(MapPosition.CoordinateSystem.WGS84, 120.95, 14.583333));
        worldCities.put("Marseilles, France", new MapPosition(MapPosition.CoordinateSystem.WGS84, 5.333333, 43.333333));
        worldCities.put("Mazatlán, Mexico", new MapPosition(MapPosition.CoordinateSystem.WGS84, -106.416667, 23.2));
        worldCities.put("Mecca, Saudi Arabia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 39.75, 21.483333));
        worldCities.put("Melbourne, Australia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 144.966667, -37.783333));
        worldCities.put("Mexico City, Mexico", new MapPosition(MapPosition.CoordinateSystem.WGS84, -99.116667, 19.433333));
        worldCities.put("Milan, Italy", new MapPosition(MapPosition.CoordinateSystem.WGS84, 9.166667, 45.45));
        worldCities.put("Montevideo, Uruguay", new MapPosition(MapPosition.CoordinateSystem.WGS84, -56.166667, -34.883333));
        worldCities.put("Moscow, Russia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 37.6, 55.75));
        worldCities.put("Munich, Germany", new MapPosition(MapPosition.CoordinateSystem.WGS84, 11.583333, 48.133333));
        worldCities.put("Nagasaki, Japan", new MapPosition(MapPosition.CoordinateSystem.WGS84, 129.95, 32.8));
        worldCities.put("Nagoya, Japan", new MapPosition(MapPosition.CoordinateSystem.WGS84, 136.933333, 35.116667));
        worldCities.put("Nairobi, Kenya", new MapPosition(MapPosition.CoordinateSystem.WGS84, 36.916667, -1.416667));
        worldCities.put("Nanjing (Nanking), China", new MapPosition(MapPosition.CoordinateSystem.WGS84, 118.883333, 32.05));
        worldCities.put("Naples, Italy", new MapPosition(MapPosition.CoordinateSystem.WGS84, 14.25, 40.833333));
        worldCities.put("New Delhi, India", new MapPosition(MapPosition.CoordinateSystem.WGS84, 77.2, 28.583333));
        worldCities.put("Newcastle-on-Tyne, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, -1.616667, 54.966667));
        worldCities.put("Odessa, Ukraine", new MapPosition(MapPosition.CoordinateSystem.WGS84, 30.8, 46.45));
        worldCities.put("Osaka, Japan", new MapPosition(MapPosition.CoordinateSystem.WGS84, 135.5, 34.533333));
        worldCities.put("Oslo, Norway", new MapPosition(MapPosition.CoordinateSystem.WGS84, 10.7, 59.95));
        worldCities.put("Panama City, Panama", new MapPosition(MapPosition.CoordinateSystem.WGS84, -79.533333, 8.966667));
        worldCities.put("Paramaribo, Suriname", new MapPosition(MapPosition.CoordinateSystem.WGS84, -55.25, 5.75));
        worldCities.put("Paris, France", new MapPosition(MapPosition.CoordinateSystem.WGS84, 2.333333, 48.8));
        worldCities.put("Perth, Australia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 115.866667, -31.95));
        worldCities.put("Plymouth, England", new MapPosition(MapPosition.CoordinateSystem.WGS84, -4.083333, 50.416667));
        worldCities.put("Port Moresby, Papua New Guinea", new MapPosition(MapPosition.CoordinateSystem.WGS84, 147.133333, -9.416667));
        worldCities.put("Prague, Czech Republic", new MapPosition(MapPosition.CoordinateSystem.WGS84, 14.433333, 50.083333));
        worldCities.put("Rangoon, Myanmar", new MapPosition(MapPosition.CoordinateSystem.WGS84, 96.0, 16.833333));
        worldCities.put("Reykjavík, Iceland", new MapPosition(MapPosition.CoordinateSystem.WGS84, -21.966667, 64.066667));
        worldCities.put("Rio de Janeiro, Brazil", new MapPosition(MapPosition.CoordinateSystem.WGS84, -43.2, -22.95));
        worldCities.put("Rome, Italy", new MapPosition(MapPosition.CoordinateSystem.WGS84, 12.45, 41.9));
        worldCities.put("Salvador, Brazil", new MapPosition(MapPosition.CoordinateSystem.WGS84, -38.45, -12.933333));
        worldCities.put("Santiago, Chile", new MapPosition(MapPosition.CoordinateSystem.WGS84, -70.75, -33.466667));
        worldCities.put("St. Petersburg, Russia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 30.3, 59.933333));
        worldCities.put("São Paulo, Brazil", new MapPosition(MapPosition.CoordinateSystem.WGS84, -46.516667, -23.516667));
        worldCities.put("Shanghai, China", new MapPosition(MapPosition.CoordinateSystem.WGS84, 121.466667, 31.166667));
        worldCities.put("Singapore, Singapore", new MapPosition(MapPosition.CoordinateSystem.WGS84, 103.916667, 1.233333));
        worldCities.put("Sofia, Bulgaria", new MapPosition(MapPosition.CoordinateSystem.WGS84, 23.333333, 42.666667));
        worldCities.put("Stockholm, Sweden", new MapPosition(MapPosition.CoordinateSystem.WGS84, 18.05, 59.283333));
        worldCities.put("Sydney, Australia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 151.0, -34.0));
        worldCities.put("Tananarive, Madagascar", new MapPosition(MapPosition.CoordinateSystem.WGS84, 47.55, -18.833333));
        worldCities.put("Teheran, Iran", new MapPosition(MapPosition.CoordinateSystem.WGS84, 51.75, 35.75));
        worldCities.put("Tokyo, Japan", new MapPosition(MapPosition.CoordinateSystem.WGS84, 139.75, 35.666667));
        worldCities.put("Tripoli, Libya", new MapPosition(MapPosition.CoordinateSystem.WGS84, 13.2, 32.95));
        worldCities.put("Venice, Italy", new MapPosition(MapPosition.CoordinateSystem.WGS84, 12.333333, 45.433333));
        worldCities.put("Veracruz, Mexico", new MapPosition(MapPosition.CoordinateSystem.WGS84, -96.166667, 19.166667));
        worldCities.put("Vienna, Austria", new MapPosition(MapPosition.CoordinateSystem.WGS84, 16.333333, 48.233333));
        worldCities.put("Vladivostok, Russia", new MapPosition(MapPosition.CoordinateSystem.WGS84, 132.0, 43.166667));
        worldCities.put("Warsaw, Poland", new MapPosition(MapPosition.CoordinateSystem.WGS84, 21.0, 52.233333));
        worldCities.put("Wellington, New Zealand", new MapPosition(MapPosition.CoordinateSystem.WGS84, 174.783333, -41.283333));
        worldCities.put("Zürich, Switzerland", new MapPosition(MapPosition.CoordinateSystem.WGS84, 8.516667, 47.35));

        // Callers get a fresh map on each call, so changing it does not affect later calls.
        return worldCities;
    }

    /**
     * Returns the number of checked items in a [multi-]choice List. Before API 11, listView.getCheckedItemCount() does not exist.
     * @param listView The listview whose checked items should be counted.
     * @return The number of checked items in listView.
     */
    @SuppressLint("NewApi")
    public static int getCheckedItemCount(ListView listView) {
        // From API 11 the platform counts checked items itself; the suppressed lint warning covers
        // this guarded call.
        if ( Build.VERSION.SDK_INT >= 11 ) {
            return listView.getCheckedItemCount();
        }
        int count = 0;
        // The fallback checks each position one by one; the order does not matter for a count.
        for ( int i = listView.getCount()-1; i >= 0; --i ) {
            if ( listView.isItemChecked(i) ) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Lists the storage places getDataDirectory can choose from, with fixed numbers 0 to 3 used to
     * store the choice as an int.
     */
    public enum StorageDrive {
        INT_MEMORY ( 0 ),
        INT_SDCARD ( 1 ),
        EXT_SDCARD ( 2 ),
        CUSTOM ( 3 );

        private final int value;
        StorageDrive ( int value ) {
            this.value = value;
        }

        /**
         * Turns a stored int back into a drive; any value outside 0 to 3 falls back to INT_MEMORY.
         */
        public static StorageDrive asStorageDrive ( int value ) {
            // Initialising to INT_MEMORY gives unknown codes a default without a default case in
            // the switch.
            StorageDrive drive = INT_MEMORY;
            switch (value) {
                case 0:
                    drive = INT_MEMORY;
                    break;
                case 1:
                    drive = INT_SDCARD;
                    break;
                case 2:
                    drive = EXT_SDCARD;
                    break;
                case 3:
                    drive = CUSTOM;
                    break;
            }
            return drive;
        }

        /**
         * Reverses asStorageDrive, so each drive and its number round-trip; a null drive throws
         * NullPointerException when the switch reads it.
         */
        public static int asInteger (  StorageDrive drive ) {
            int value = 0;
            switch (drive) {
                case INT_MEMORY:
                    value = 0;
                    break;
                case INT_SDCARD:
                    value = 1;
                    break;
                case EXT_SDCARD:
                    value = 2;
                    break;
                case CUSTOM:
                    value = 3;
                    break;
            }
            return value;
        }
    }

}
