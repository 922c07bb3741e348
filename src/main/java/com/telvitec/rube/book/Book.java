/*
 * Keeps a book's ordered list of page numbers and the index of the current page, and stores both
 * as JSON in config.json inside the book's own directory. The FrameFiles store is handed the same
 * pages list and is used to map positions or page numbers to page files. Deleting pages renames
 * their files with a trailing underscore, restorePages renames them back, and clearBackups removes
 * those renamed files for good. insertPage, deletePages, restorePages and reorderPages each end
 * with save, and some post an event when the active book's current index moves.
 */
package com.telvitec.rube.book;

import android.content.Context;
import android.text.TextUtils;

import com.telvitec.rube.Logger;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.FrameFiles;
import com.telvitec.rube.util.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * This class manages a Book with multiple pages.<br>
 * Each page is identified by a number; deleted numbers leave holes
 * and new pages take the first unused number.
 */
public class Book {
	public final File dir;	
	public final FrameFiles store;
	/**
	 * Page numbers in display order, so a page's index is its position here; numbers need not be
	 * contiguous.
	 */
	public final List<Integer> pages;
	public final File configFile;
	int pageIndex; // index of the current page in pages
	
	public static File getBooksDir(Context context) {
		return context.getExternalFilesDir("books");
	}
	
	Book(String name) {
		dir = new File(getBooksDir(AppState.getContext()), name);
		dir.mkdirs();
		pages = new ArrayList<>();
		store = new FrameFiles(dir, pages);
		configFile = new File(dir, "config.json");
		loadConfig();
	}
	private void broadcastIfActive() {
		if (BookManager.getCurrent().dir.equals(dir)) {
			EventBus.post(5, 0);
		}
	}
	private void loadConfig() {
		try {
			// Any failure, such as a missing file, bad JSON or a non-numeric entry, falls back to
			// one page 0 at index 0.
			JSONObject config = new JSONObject(IoUtils.readString(new FileInputStream(configFile)));
			this.pageIndex = config.getInt("page");
			// page_list is comma-joined, so "0,2,1" gives pages [0, 2, 1].
			for (String page : config.getString("page_list").split(",")) {
				this.pages.add(Integer.parseInt(page));
			}
		} catch (Exception e) {
			this.pageIndex = 0;
			this.pages.clear();
			this.pages.add(0);
		}
		if (this.pages.isEmpty()) {
			this.pages.add(0);
		}
		// A stored index beyond the list, for example after the list was edited outside this
		// class, falls back to the first page.
		if (pageIndex >= pages.size()) {
			pageIndex = 0;
		}
	}
	///////////////////// Persistence ///////////////////
	
	public final void save() {
		try {
			String config = new JSONObject()
					.put("page", pageIndex)
					.put("page_list", pageListString())
					.toString();
			IoUtils.writeToFile(configFile, new ByteArrayInputStream(config.getBytes()));
		} catch (Exception e) {
			Logger.logError(e);
		}
	}
	
	/////////////////// Pages ///////////////////////////
	
	final void insertPage() {
		// first unused page number
		int page = 0;
		// Linear search for the lowest free number: pages [0, 1, 3] gives 2.
		for (int i = 0; ; i++) {
			if (!pages.contains(i)) {
				page = i;
				break;
			}
		}
		// The new page goes right after the current one and becomes current: pages [0, 1, 3] at
		// index 1 become [0, 1, 2, 3] at index 2.
		pageIndex++;
		if (pageIndex < pages.size())
			pages.add(pageIndex, page);
		else
			pages.add(page);
		save();
	}

	/** Delete pages from a list but do not delete their file */
	public final void deletePages(List<Integer> indexesToDelete) {
		// The arguments are positions in pages, not page numbers; removing every page would leave
		// no current page.
		if (indexesToDelete.size() == pages.size())
			throw new RuntimeException("Cannot delete all pages");
		// Removing from the highest position down keeps the lower positions still valid; this
		// sorts the caller's list in place.
		Collections.sort(indexesToDelete, Collections.reverseOrder());
		// Remembers the current page number so its new position can be found after the removals.
		Integer anchor = pages.get(pageIndex);
		for (int index : indexesToDelete) {
			File file = store.fileAt(index);
			if (file.exists()) {
				// Renamed rather than deleted so restorePages can bring them back
				file.renameTo(new File(file.getAbsolutePath() + "_"));
			}
			// The primitive int selects List.remove by position, not by value.
			pages.remove(index);
		}
		pageIndex = pages.indexOf(anchor);
		// The current page itself was deleted, so the first page becomes current.
		if (pageIndex < 0) {
			pageIndex = 0;
			broadcastIfActive();
		}
		save();
	}

	public String pageListString() {
		return TextUtils.join(",", pages);
	}
	public final void restorePages(List<Integer> oldPages) {
		// Restoring only adds pages back, so every page still present must appear in the old list.
		for (int page : pages) {
			if (!oldPages.contains(page))
				throw new RuntimeException("Invalid restore page list");
		}
		int newIndex = oldPages.indexOf(pages.get(pageIndex));
		List<Integer> pagesToReborn = new ArrayList<>(oldPages);
		// What remains are the page numbers deleted since oldPages was taken.
		pagesToReborn.removeAll(pages);
		for (int page : pagesToReborn) {
			File dest = store.fileFor(page);
			// An existing page file is never overwritten by its backup.
			if (!dest.exists()) {
				File src = new File(dest.getAbsolutePath() + "_");
				if (src.exists())
					src.renameTo(dest);
			}
		}
		pages.clear();
		pages.addAll(oldPages);
		// An event is posted only when the current page lands at a different index.
		if (newIndex != pageIndex) {
			pageIndex = newIndex;
			broadcastIfActive();
		}
		save();
	}
	public final void clearBackups() {
		if (!dir.exists()) return;
		
		// Removes every underscore-suffixed backup, after which restorePages can no longer bring
		// the deleted files back.
		for (File file : dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.endsWith("_"));
			}
		})) {
			file.delete();;
		}
	}
	public final void reorderPages(List<Integer> newOrder) {
		// The new order must have the same size and contain only numbers already in pages.
		if (newOrder.size() != pages.size() || !pages.containsAll(newOrder))
			throw new RuntimeException("Invalid page list");
		Integer anchor = pages.get(pageIndex);
		// The current page keeps its identity and its index follows it to its new position; no
		// event is posted.
		pageIndex = newOrder.indexOf(anchor);
		pages.clear();
		pages.addAll(newOrder);
		save();
	}
}
