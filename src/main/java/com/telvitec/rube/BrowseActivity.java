package com.telvitec.rube;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvitec.rube.bookmanager.BookNameDialog;
import com.telvitec.rube.bookmanager.BookPagesAdapter;
import com.telvitec.rube.bookmanager.RubeDocumentProvider;
import com.telvitec.rube.book.Book;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.util.Interpolators;
import com.telvitec.rube.util.IoUtils;
import com.telvitec.rube.util.PageSelectionListener;
import com.telvitec.rube.util.ViewUtils;
import com.telvitec.rube.view.ActionableToastBar;
import com.telvitec.rube.view.BitmapView;
import com.telvitec.rube.view.CanvasView;
import com.telvitec.rube.view.DragGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages of one book as a grid, with a drop-down of all books, and zooms between the grid
 * and the full-size page. Book folders are the subdirectories of the current book's parent
 * directory.
 */
public class BrowseActivity extends Activity implements ActionBar.OnNavigationListener,
        View.OnApplyWindowInsetsListener, View.OnClickListener, AdapterView.OnItemClickListener,
        EventBus.Listener {
    private ArrayAdapter<String> navAdapter;
    ActionableToastBar toastBar;

    Book book;
    BookPagesAdapter bookAdapter;

    /** The view used to animate the current page zooming in from or out to
     * the cell in the grid that represents it. */
    BitmapView zoomAnimView;

    /** The grid view that contains all the saved pages we can go back to. */
    DragGridView gridView;

    /** If we need to animate zooming in from/to the grid view. */
    boolean animating;

    /** If the selected book was the current one before it got deleted. */
    private boolean wasCurrent=false;

    /** Handles selecting and deleting pages in the grid. */
    private final AbsListView.MultiChoiceModeListener multiChoiceListener=new PageSelectionListener() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId()==R.id.delete_pages) {
                final SparseBooleanArray items=gridView.getCheckedItemPositions();
                List<Integer> toDel=new ArrayList<>();
                // The loop goes from the highest checked position down, so removing a page never
                // shifts the positions still to be removed.
                for (int i=items.size()-1;i >= 0;i--) {
                    if (items.valueAt(i)) {
                        final int pos=items.keyAt(i);
                        toDel.add(pos);
                        bookAdapter.remove(bookAdapter.getItem(pos));
                    }
                }

                // Checked positions are read before the mode finishes, because onDestroyActionMode
                // clears the choices.
                mode.finish();
                // If every page was selected, the first page is kept and dropped from the delete
                // list, so a book never ends up with no pages.
                if (bookAdapter.isEmpty()) {
                    toDel.remove(Integer.valueOf(0));
                    bookAdapter.add(book.pages.get(0));
                }

                if (!toDel.isEmpty()) {
                    // The full page list is copied before deletePages so that undo can restore the
                    // original order.
                    final List previousPages=new ArrayList<>(book.pages);
                    book.deletePages(toDel);
                    final int count=toDel.size();
                    toastBar.show(getString(R.string.msg_pages_deleted,count),new Runnable() {
                        @Override
                        public void run() {
                            // Undo: put the deleted pages back.
                            book.restorePages(previousPages);
                            bookAdapter.clear();
                            bookAdapter.addAll(book.pages);
                        }
                    });
                }
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Selection needs at least two pages.
            if (bookAdapter.getCount()<2) return false;

            MenuInflater inflater=mode.getMenuInflater();
            inflater.inflate(R.menu.book_list_select,menu);
            // If any other toasts are showing right now, hide them.
            toastBar.hide();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Choice-mode changes are posted so they run after the action mode has finished
            // tearing down.
            gridView.clearChoices();
            bookAdapter.notifyDataSetChanged();

            // Go back to long-click.
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.enableLongClick();
                    gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    gridView.setMultiChoiceModeListener(null);
                }
            });
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {

            // The title is the number of checked cells, for example "3".
            mode.setTitle(Integer.toString(gridView.getCheckedItemCount()));
        }
    };

    @Override
    public void onBackPressed() {
        // If we're animating, ignore this so we don't override the end action.
        if (!animating) {
            finish();
            overridePendingTransition(0,android.R.anim.fade_out);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // The stable insets pad the grid and toast bar so they stay clear of the system bars. The
        // top is left at 0.
        gridView.setPadding(insets.getStableInsetLeft(),0,
                insets.getStableInsetRight(),insets.getStableInsetBottom());
        toastBar.setPadding(insets.getStableInsetLeft(),0,
                insets.getStableInsetRight(),0);
        ((ViewGroup.MarginLayoutParams) toastBar.getLayoutParams()).bottomMargin=insets
                .getStableInsetBottom();
        return v.onApplyWindowInsets(insets);
    }

    @Override
    public void onClick(View v) {
        // The tag must hold the cell's Integer position. A null or non-Integer tag throws on this
        // cast.
        int pos=(int) v.getTag();
        // In multi-select mode a click toggles the cell. Otherwise the click starts multi-select
        // with this cell checked and long-click turned off.
        if (gridView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE_MODAL) {
            final SparseBooleanArray checked=gridView.getCheckedItemPositions();
            gridView.setItemChecked(pos,!checked.get(pos));
        } else {
            // Activate multi choice mode.
            gridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(multiChoiceListener);
            gridView.setOnItemLongClickListener(null);
            gridView.setItemChecked(pos,true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        book=BookManager.getCurrent();

        gridView=findViewById(R.id.grid);
        Point size=ViewUtils.getRealSize(this);
        int w=size.x, h=size.y;
        toastBar=findViewById(R.id.toast_bar);

        // Populate the grid view with all the book pages, and their thumbnails.
        bookAdapter=new BookPagesAdapter(this,book.store,this);
        // Thumbnails and columns are a quarter of the real screen size; for example, 1080x1920
        // gives 270x480. This matches the 0.25 zoom scale used in both animations.
        bookAdapter.setThumbnailSize(w/4,h/4);

        bookAdapter.addAll(book.pages);
        gridView.setOnItemClickListener(this);
        gridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        gridView.enableLongClick();
        gridView.setColumnWidth(w/4);
        gridView.setAdapter(bookAdapter);

        // Add all the options in the nav drop down.
        navAdapter=new ArrayAdapter<>(this,R.layout.book_spinner_item);
        navAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // current stays -1 if the open book's folder is not listed.
        int current=-1;
        File bookDir=book.dir;
        for (File f : bookDir.getParentFile().listFiles()) {
            if (f.equals(bookDir)) {
                // Set before the add, so the count equals the index this folder is about to get.
                current=navAdapter.getCount();
            }

            if (f.isDirectory()) navAdapter.add(f.getName());
        }

        ActionBar bar=getActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setListNavigationCallbacks(navAdapter,this);
        bar.setSelectedNavigationItem(current);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        // Set the correct size on the zoom anim view.
        zoomAnimView=findViewById(R.id.zoom_anim_view);
        // Sized to the full real screen so that scale 1 covers the screen exactly.
        zoomAnimView.getLayoutParams().height=h;
        zoomAnimView.getLayoutParams().width=w;

        // The extra defaults to true, so an intent without it still animates.
        if (getIntent().getBooleanExtra("anim",true)) {
            zoomAnimView.setBitmap(CanvasView.sharedBitmap);

            // Prepare the zoom anim view for its intro.
            animating=true;

            // Scroll to the current page and run the animation as soon as the grid lays out.
            gridView.setSelection(BookManager.getPageIndex());
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first so the intro runs only on the first layout pass.
                            gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            animateBackToGrid();
                        }
                    });

            // Prevent any transition animations from occurring.
            overridePendingTransition(0,0);

            // Clear the extra so the animation does not run again when the activity is recreated.
            getIntent().putExtra("anim",false);
        } else {
            // Hide the zoom anim view.
            zoomAnimView.setAlpha(0f);
        }

        // Apply the window insets to the grid and the toast bar.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(this);

        // Only event 6 is received here. Its data is treated as a pair of old and new book names.
        EventBus.register(this,new int[] {6});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.book_list,menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        bookAdapter.release();
        // Backups of the book shown last are dropped when the screen goes away.
        book.clearBackups();
        EventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(int event,Object data) {
        switch (event) {
        case 6:
            Pair<String,String> p=(Pair<String,String>) data;
            int pos=navAdapter.getPosition(p.first);
            // A renamed entry keeps its place in the drop-down. Names not in the list are ignored.
            if (pos>=0) {
                navAdapter.remove(p.first);
                navAdapter.insert(p.second,pos);
            }

            // If the renamed book is the current book, update the reference.
            if (book.dir.getName().equals(p.first)) {
                book=BookManager.findBook(p.second);
            }
            break;
        }
    }

    /** Deletes the currently selected book from the file system and navAdapter,
     * and selects a new one. */
    void deleteCurrentBook() {
        int selected=getActionBar().getSelectedNavigationIndex();
        String toDelete=navAdapter.getItem(selected);
        String current=BookManager.getCurrent().dir.getName();
        // Computed before the selection changes, because onNavigationItemSelected reads and then
        // clears this flag.
        wasCurrent=current.equals(toDelete);
        navAdapter.remove(toDelete);

        // Delete the book folder.
        File f=new File(book.dir.getParent(),toDelete);
        IoUtils.deleteAsync(f);

        // Select a neighbouring book, clamped to the list bounds.
        selected=Math.max(0,Math.min(selected,navAdapter.getCount()-1));
        getActionBar().setSelectedNavigationItem(selected);
        // Called directly so the grid reloads even when the selected index does not change, such
        // as after deleting an entry in the middle.
        onNavigationItemSelected(selected,selected);

        // Let the document provider know the books changed.
        RubeDocumentProvider.notifyBooksChanged();
    }

    @Override
    public boolean onNavigationItemSelected(int position,long id) {
        // Only reload when a different book is selected.
        String name=navAdapter.getItem(position);
        // The old book's backups are cleared, and their undo toast hidden, before switching.
        if (!book.dir.getName().equals(name)) {
            toastBar.hide();
            book.clearBackups();
            book=BookManager.findBook(name);
            bookAdapter.clear();
            bookAdapter.setStore(book.store,true);
            bookAdapter.addAll(book.pages);

            // If the previous book was the current one, select the new book.
            if (wasCurrent) {
                BookManager.select(book);
                wasCurrent=false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        switch (item.getItemId()) {
        case R.id.new_book:
            // Show the dialog to create the new book.
            new BookNameDialog(this,false) {
                @Override
                public int onNameEntered(String name) {
                    return createBook(name);
                }
            };
            break;
        case R.id.edit_book:
            // Delete is only enabled when more than one book exists.
            new BookNameDialog(this,navAdapter.getCount()>1) {
                @Override
                public int onNameEntered(String newName) {
                    return BookManager.renameBook(book.dir.getName(),newName);
                }

                @Override
                protected void onDelete() {
                    deleteCurrentBook();
                }
            }.setInitialName(book.dir.getName());
            break;
        default:
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent,View view,int position,
                            long id) {
        // Clicks during a zoom animation are ignored, so only one animation ever drives finish().
        if (!animating) {
            EventBus.post(28);

            BookManager.select(position,book);

            toastBar.hide();

            // Set the zoom anim view to have its bitmap.
            animating=true;
            getActionBar().hide();
            BitmapView bitmapView=view.findViewById(R.id.bitmap_view);
            zoomAnimView.setBitmap(bitmapView.getBitmap());

            // Align zoom anim view to this view.
            int[] location=new int[2];
            view.getLocationOnScreen(location);
            // The view scales around its centre, so at 0.25 each edge moves in by 0.375 of the
            // size. With a width of 1080 that is 405, and subtracting it lines the scaled left
            // edge up with the cell.
            zoomAnimView.setTranslationX(
                    location[0]-zoomAnimView.getWidth()*.375f);
            zoomAnimView.setTranslationY(
                    location[1]-zoomAnimView.getHeight()*.375f);
            zoomAnimView.setScaleX(.25f);
            zoomAnimView.setScaleY(.25f);
            zoomAnimView.setAlpha(1);
            zoomAnimView.setVisibility(View.VISIBLE);
            // It zooms to full screen in 250 ms, then closes with a fade.
            zoomAnimView.animate().setDuration(250).translationX(0).translationY(0).scaleX(1).scaleY(1)
                    .setInterpolator(Interpolators.getFastOutSlowIn())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(0,android.R.anim.fade_out);
                        }
                    }).start();
        }
    }

    /**
     * Returns 0 on success, or a string resource id describing the error. A new book is added last
     * and becomes selected.
     */
    int createBook(String name) {
        // Attempt to make the folder.
        File newFolder=new File(book.dir.getParent(),name);
        int result=0;
        if (!newFolder.exists()) {
            if (!newFolder.mkdir()) result=R.string.error_new_book;
            else {
                navAdapter.add(name);
                getActionBar().setSelectedNavigationItem(navAdapter.getCount()-1);
                // Let the document provider know the books changed.
                RubeDocumentProvider.notifyBooksChanged();
            }
        } else {
            result=R.string.error_book_exists;
        }

        return result;
    }

    void animateBackToGrid() {
        // The position is relative to the first visible cell. The zoom-out only runs when the
        // current page's cell is on screen; otherwise the overlay is just hidden.
        final int index=BookManager.getPageIndex()-gridView.getFirstVisiblePosition();
        if (index>=0 && index<gridView.getChildCount()) {
            final View v=gridView.getChildAt(index);
            BitmapView bitmapView=v.findViewById(R.id.bitmap_view);

            // Align zoom anim view to this view.
            int[] location=new int[2];
            bitmapView.getLocationInWindow(location);
            zoomAnimView.setTranslationX(
                    -getIntent().getIntExtra("scrollX",0));
            zoomAnimView.setTranslationY(
                    -getIntent().getIntExtra("scrollY",0));
            zoomAnimView.animate().setDuration(300).translationX(location[0]-zoomAnimView.getWidth()*.375f)
                    .translationY(location[1]-zoomAnimView.getHeight()*.375f)
                    .scaleX(.25f).scaleY(.25f).setInterpolator(Interpolators.getFastOutSlowIn())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the flag re-enables back and cell clicks. The overlay then
                            // fades out over 200 ms.
                            animating=false;
                            zoomAnimView.animate().alpha(0).setDuration(200);
                        }
                    });
        } else {
            animating=false;
            zoomAnimView.setAlpha(0);
        }
    }

    /**
     * Writes the grid's current order, for example after dragging cells, back into the book.
     */
    public void saveOrder() {
        // Store the adapter's page order in the book.
        List order=new ArrayList<>();
        int count=bookAdapter.getCount();
        for (int i=0;i<count;i++) {
            order.add(bookAdapter.getItem(i));
        }
        book.reorderPages(order);
    }
}
