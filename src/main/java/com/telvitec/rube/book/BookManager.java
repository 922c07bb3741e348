/*
 * Holds the current Book in static state and routes selection, paging and renaming through it.
 * loadLast has to run first, since the other methods dereference current. Selection keeps the
 * chosen book's directory name under "last_used_book" and the page index via Book.save, and
 * navigation posts event 5 with a sub-code: 0 for select, 1 for next, 2 for previous.
 */
package com.telvitec.rube.book;

import android.util.Pair;

import com.telvitec.rube.R;
import com.telvitec.rube.bookmanager.RubeDocumentProvider;
import com.telvitec.rube.util.EventBus;

import java.io.File;

public final class BookManager {
	private static Book current;

	/**
	 * Returns 0 on success, including when both names match, or a string resource id describing
	 * the failure.
	 */
	public static int renameBook(String oldName, String newName) {
		int error = 0;
		if (oldName.equals(newName))
			return error;

		// Both names are resolved in the current book's parent directory, the books directory.
		File newFile = new File(current.dir.getParent(), newName);
		if (newFile.exists()) {
			error = R.string.error_book_exists;
		} else {
			File oldFile = new File(current.dir.getParent(), oldName);
			if (!oldFile.renameTo(newFile)) {
				error = R.string.error_renaming_book;
			} else {
				// The current Book still points at the old path, so it is replaced by a Book
				// loaded from the renamed directory.
				if (current.dir.getName().equals(oldName)) {
					BookManager.current = findBook(newName);
					AppState.prefs.edit().putString("last_used_book", BookManager.current.dir.getName()).apply();
				}
				EventBus.post(6, Pair.create(oldName, newName));
				RubeDocumentProvider.notifyBooksChanged();
			}
		}
		return error;
	}

	public static Book findBook(String name) {
		// Returns the existing instance for the current book so changes stay shared; any other
		// name gets a new Book read from disk.
		if (name.equals(current.dir.getName()))
			return current;
		return new Book(name);
	}

	public static void loadLast() {
		String lastUsedBook = AppState.prefs.getString("last_used_book", "Book 1");
		current = new Book(lastUsedBook);
	}

	private static void fireEvent(int code) {
		EventBus.post(5, code);
	}

	public static void select(int page, Book book) {
		boolean changed = false;
		if (!current.dir.equals(book.dir)) {
			current = book;
			AppState.prefs.edit().putString("last_used_book", current.dir.getName()).apply();
			changed = true;
		}
		// An out-of-range page is ignored while the book switch still takes effect.
		if (page != current.pageIndex && page >= 0 && page < current.pages.size()) {
			current.pageIndex = page;
			current.save();
			changed = true;
		}

		if (changed)
			fireEvent(0);
	}

	public static void select(Book book) {
		select(book.pageIndex, book);
	}

	public static Book getCurrent() {
		return current;
	}

	public static int getPageIndex() {
		return current.pageIndex;
	}

	public static File getCurrentPageFile() {
		return current.store.fileAt(current.pageIndex);
	}

	public static boolean hasPrevious() {
		return (getPageIndex() > 0);
	}

	public static boolean hasNext() {
		return (getPageIndex() < current.pages.size() - 1);
	}

	public static void addPage() {
		current.insertPage();
	}

	public static void nextPage() {
		if (hasNext()) {
			current.pageIndex++;
			// The event is posted before the new index is saved.
			fireEvent(1);
			current.save();
		}
	}

	public static void previousPage() {
		if (hasPrevious()) {
			current.pageIndex--;
			fireEvent(2);
			current.save();
		}
	}
}
