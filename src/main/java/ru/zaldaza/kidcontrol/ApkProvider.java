/*
 * Serves APK files from the app's cache/update directory to other apps through content URIs. dir
 * creates and returns that directory, and uriFor puts a file name as the URI's last segment. Every
 * read goes through fileFor, which accepts only names matching NAME_RE that are existing regular
 * files there. openFile gives read-only descriptors, query reports name and size, and the write
 * methods do nothing.
 */
package ru.zaldaza.kidcontrol;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

/**
 * Отдаёт скачанный APK через content://-URI.
 *
 * Защита:
 *  - имя файла — строгий белый список (^KidControl-\d[\d.]{0,15}\.apk$):
 *    никакого path traversal и «..»;
 *  - отдаётся только файл из кэша приложения (/cache/update/);
 *  - единственный режим — read-only («r»), писать в наш кэш снаружи нельзя.
 */
public final class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "ru.example.kidcontrol.apk";
    /**
     * A name that passes contains no slash, so it always resolves directly inside dir. For
     * example, KidControl-1.2.3.apk passes, while ../KidControl-1.apk and KidControl-.apk fail.
     */
    private static final java.util.regex.Pattern NAME_RE =
            java.util.regex.Pattern.compile("^KidControl-[0-9][0-9.]{0,15}\\.apk$");

    /** Папка кэша для скачанных APK. */
    static java.io.File dir(Context ctx) {
        java.io.File d = new java.io.File(ctx.getCacheDir(), "update");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /**
     * Nothing is checked here; a name that NAME_RE rejects produces a URI that openFile and query
     * will refuse.
     */
    static Uri uriFor(String fileName) {
        return Uri.parse("content://" + AUTHORITY + "/" + fileName);
    }

    private java.io.File fileFor(Uri uri) throws java.io.FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !NAME_RE.matcher(name).matches()) {
            throw new java.io.FileNotFoundException();
        }
        java.io.File f = new java.io.File(dir(getContext()), name);
        // A directory or an absent file fails the same way as a bad name.
        if (!f.isFile()) throw new java.io.FileNotFoundException();
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Any mode other than exactly r, such as rw or w, is refused before the file is looked up.
        if (!"r".equals(mode)) throw new java.io.FileNotFoundException();
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String order) {
        // Projection, selection and order are ignored. The result is always a single row of
        // display name and byte length, or null when fileFor fails.
        try {
            java.io.File f = fileFor(uri);
            MatrixCursor c = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (java.io.FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
