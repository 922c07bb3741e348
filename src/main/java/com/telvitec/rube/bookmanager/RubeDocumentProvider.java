/*
 * Exposes the books folder through the Storage Access Framework as one root whose document id is
 * the books directory path. Each query builds a MatrixCursor from File objects, using the caller's
 * projection or the default one. Child listings keep only folders and .png files. openDocument
 * opens the file named by the id in the requested mode. notifyBooksChanged tells observers that
 * the listing or the roots changed.
 */
package com.telvitec.rube.bookmanager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import com.telvitec.rube.R;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.Book;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the books folder. Document ids are absolute file paths: a book is a folder of
 * "<id>.png" pages.
 */
public class RubeDocumentProvider extends DocumentsProvider {

    private static final String AUTHORITY = "com.telvitec.rube.storageprovider.documents";

    private static final String[] ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS};

    private static final String[] DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS};

    /**
     * Notifies both the books dir's child listing and the roots, so an open picker reloads the
     * book folders and the root entry.
     */
    public static void notifyBooksChanged() {
        ContentResolver resolver = AppState.getContext().getContentResolver();
        resolver.notifyChange(DocumentsContract.buildChildDocumentsUri(AUTHORITY,
                Book.getBooksDir(AppState.getContext()).getAbsolutePath()), null);
        resolver.notifyChange(DocumentsContract.buildRootsUri(AUTHORITY), null);
    }

    private static void addFile(MatrixCursor cursor, File file) {
        String name = file.getName();
        // Anything that is neither a folder nor a .png is labelled image/jpeg, so a.jpg and a file
        // with no extension both report image/jpeg.
        String mimeType = file.isDirectory() ? Document.MIME_TYPE_DIR
                : name.endsWith(".png") ? "image/png" : "image/jpeg";
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_DISPLAY_NAME, name)
                .add(Document.COLUMN_MIME_TYPE, mimeType)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, 0);
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because every query reads the file system when it runs.
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : ROOT_PROJECTION);
        // The root id and its top document id are the same path, so browsing starts at the books
        // dir.
        String booksDir = Book.getBooksDir(getContext()).getAbsolutePath();
        result.newRow().add(Root.COLUMN_ROOT_ID, booksDir)
                .add(Root.COLUMN_DOCUMENT_ID, booksDir)
                .add(Root.COLUMN_TITLE, getContext().getString(R.string.app_name))
                .add(Root.COLUMN_FLAGS, 0);
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_PROJECTION);
        addFile(result, new File(documentId));
        return result;
    }

    /**
     * Lists the book folders of the books dir, or the pages of a book.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_PROJECTION);
        // Files such as config.json in a book folder are not .png and are left out.
        for (File file : new File(parentDocumentId).listFiles()) {
            if (file.isDirectory() || file.getName().endsWith(".png"))
                addFile(result, file);
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // The mode string, for example "r" or "w", is turned into open flags, so this one call
        // serves both reads and writes.
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
