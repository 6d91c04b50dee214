/*
 * Collects static helpers: a boolean-array check, file hashing to lowercase hex, character-shift
 * and reverse string transforms, an installed-app listing with a shell fallback, and a system-app
 * test based on install dates. PackageUtils.isSystemApp uses DateUtils.clean to reduce times to
 * day boundaries. It caches the reference date of the built-in packages in a static field for the
 * rest of the process.
 */
package com.renneza.deepdetective;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("all")
public class Utility {
    /**
     * Checks if all items of a defined array are true.
     *
     * @param array The requested array.
     * @return Returns true if all items of the defined array are true, otherwise false.
     */
    public static boolean areAllTrue(boolean[] array) {
        // An empty array yields true, since no item is false.
        for (boolean b : array) if (!b) return false;
        return true;
    }

    private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first; for example 0x1A gives "1a" and -1
     * (0xFF) gives "ff", so the output is twice the input length.
     */
    private static String byte2HexFormatted(byte[] arr) {
        char[] hexChars = new char[arr.length * 2];

        for (int i = 0; i < arr.length; i++) {
            int b = arr[i];
            int index = i * 2;

            // Masking with 0xFF first drops the sign extension of negative bytes, so the shifted
            // index stays between 0 and 15.
            hexChars[index] = HEX_ARRAY[(b & 0xFF) >>> 4];
            hexChars[index + 1] = HEX_ARRAY[b & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * algorithm is a MessageDigest algorithm name such as "SHA-256". Returns "" for an empty or
     * missing file, an unknown algorithm or a read error, so callers cannot tell these cases apart.
     */
    public static String calculateSHA(String algorithm, File file) {
        // File.length also returns 0 for a file that does not exist, so this one check covers the
        // missing case before any stream is opened.
        if (file.length() == 0)
            return "";
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }

        InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException ignored) {
            return "";
        }

        byte[] bytes = new byte[8192];
        int byteCount;

        try {
            // read returns -1 at the end of the stream and never 0 with a non-empty buffer, so the
            // loop stops only at the end or on an exception.
            while ((byteCount = inputStream.read(bytes)) > 0)
                messageDigest.update(bytes, 0, byteCount);
            return byte2HexFormatted(messageDigest.digest());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    /**
     * Shifts each UTF-16 code unit down by one, so "b" becomes "a"; the char cast wraps U+0000 to
     * U+FFFF, which makes increase its exact inverse.
     */
    public static String decrease(String text) {
        StringBuilder builder = new StringBuilder();
        for (char character : text.toCharArray()) {
            builder.append((char) (character - 1));
        }
        return builder.toString();
    }

    public static String increase(String text) {
        StringBuilder builder = new StringBuilder();
        for (char character : text.toCharArray()) {
            builder.append((char) (character + 1));
        }
        return builder.toString();
    }

    /**
     * Asks the PackageManager first; if that throws, it builds the list from the output of the pm
     * list packages shell command instead.
     */
    public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getInstalledApplications(flags);
        } catch (Exception ignored) {
            List<ApplicationInfo> result = new ArrayList<>();

            BufferedReader reader = null;
            try {
                Process proc = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each output line has the form package:name; the text after the first colon
                    // is taken, and a line without a colon is taken whole because indexOf returns
                    // -1.
                    String packageName = line.substring(line.indexOf(':') + 1);
                    // A name the PackageManager cannot resolve throws and jumps to the catch
                    // below, ending the loop; the entries gathered until then are still returned.
                    ApplicationInfo ai = packageManager.getApplicationInfo(packageName, flags);
                    result.add(ai);
                }
                proc.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }
    }

    public static class DateUtils extends android.text.format.DateUtils {
        /**
         * Returns midnight, in the default time zone, at the start of the day after the given
         * time: 15:30 on one day becomes 00:00 of the next. Formatting to yyyyMMdd and parsing
         * back drops the time of day; if parsing fails, the unmodified input time is returned.
         */
        static Date clean(long date) {
            Date firstInstallTimeDate;

            final Calendar instance = Calendar.getInstance();
            instance.setTime(new Date(date));
            instance.add(Calendar.DAY_OF_YEAR, 1);
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            try {
                firstInstallTimeDate = sdf.parse(sdf.format(instance.getTime()));
            } catch (final ParseException e) {
                firstInstallTimeDate = new Date(date);
            }

            return firstInstallTimeDate;
        }
    }

    public static class PackageUtils {
        /**
         * Reference date from getSystemInstallDate, computed on the first isSystemApp call that
         * gets past the flag test and reused afterwards.
         */
        private static Date beforeInstallTime;

        /**
         * Tries a fixed chain of built-in packages in order and uses the first one found; if none
         * is installed, the current moment is used without clean applied.
         */
        private static Date getSystemInstallDate(PackageManager packageManager) {
            Date result;
            try {
                result = DateUtils.clean(packageManager.getPackageInfo("com.android.settings", 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                try {
                    result = DateUtils.clean(packageManager.getPackageInfo("com.android.systemui", 0).firstInstallTime);
                } catch (PackageManager.NameNotFoundException e1) {
                    try {
                        result = DateUtils.clean(packageManager.getPackageInfo("com.android.bluetooth", 0).firstInstallTime);
                    } catch (PackageManager.NameNotFoundException e2) {
                        try {
                            result = DateUtils.clean(packageManager.getPackageInfo("com.android.mtp", 0).firstInstallTime);
                        } catch (PackageManager.NameNotFoundException e3) {
                            try {
                                result = DateUtils.clean(packageManager.getPackageInfo("com.android.shell", 0).firstInstallTime);
                            } catch (PackageManager.NameNotFoundException e4) {
                                try {
                                    result = DateUtils.clean(packageManager.getPackageInfo("com.android.phone", 0).firstInstallTime);
                                } catch (PackageManager.NameNotFoundException e5) {
                                    result = new Date();
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        public static boolean isSystemApp(PackageManager packageManager, ApplicationInfo applicationInfo) {
            // Null input counts as a system app, as does any app carrying the system or
            // updated-system flag.
            if (applicationInfo == null) return true;

            if ((applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0)
                return true;

            try {
                Date firstInstallTime;
                if (beforeInstallTime == null)
                    beforeInstallTime = getSystemInstallDate(packageManager);
                firstInstallTime = DateUtils.clean(packageManager.getPackageInfo(applicationInfo.packageName, 0).firstInstallTime);
                // Both sides went through clean, so an app installed on the same day as the
                // reference package compares equal and is treated as system; any lookup failure
                // falls through to false.
                if (firstInstallTime.compareTo(beforeInstallTime) <= 0)
                    return true;
            } catch (Exception ignored) {
            }

            return false;
        }
    }
}
