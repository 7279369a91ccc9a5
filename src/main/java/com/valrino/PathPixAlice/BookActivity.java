package com.valrino.PathPixAlice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.valrino.PathPixLib.BaseGameActivity;
import com.valrino.PathPixLib.PuzzleRecord;
import com.valrino.PathPixLib.PuzzleStore;
import com.valrino.PixLib.StringUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <p>
 * Activity class for pages of book content.
 *
 * Shows the book index, a chapter, or a puzzle's place in a chapter.  The page scripts get
 * puzzle solved state through puzzData() and solvedPuzzles(); "puzzle:" links open the
 * puzzle in the Select screen.
 * </p>
 */
public abstract class BookActivity extends BaseGameActivity {

  public static class BookViews {
    public WebView  webView;
    public ImageButton closeButton;
  }

  private BookViews views;
  private int chapterNum = 0;
  private int pageNum = 0;
  private float scrollPct = -1f;
  private boolean restoring = false; // True if restoring saved state, scroll position is reapplied once.

  /**
   * Scroll offset below the view's top, as a fraction of content height. For example, top 0,
   * scrollY 600 and content height 2400 give 0.25. onPageFinished applies the inverse.
   */
  private float scrollFraction(WebView view) {
    float top = view.getTop();
    float height = view.getContentHeight();
    return (view.getScrollY() - top) / height;
  }

  protected abstract BookViews getBookViews();

  @Override
  public void onConfigurationChanged(final Configuration config) {
    super.onConfigurationChanged(config);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle storedState) {
    super.onCreate(storedState);

    /*
     * get access to screen elements.
     */
    views = getBookViews();

    /*
     * set up screen.
     */
    views.closeButton.setOnClickListener(closeListener);
    // A null bundle means a fresh launch, so chapter and page come from the extras that
    // AliceBookConfig.openBook puts in the intent.
    if (storedState == null) {
      // first load: use the requested chapter and puzzle.
      Bundle extras = getIntent().getExtras();
      chapterNum = extras.getInt("chnum", 0);
      pageNum = extras.getInt("pnum", 0);
      restoring = false;
    }
    else {
      chapterNum = storedState.getInt("chnum", 0);
      pageNum = storedState.getInt("pnum", 0);
      scrollPct = storedState.getFloat("scrollPct", -1f);
      // Set so that onPageFinished reapplies scrollPct once, after the first page load only.
      restoring = true;
    }

    String content;
    // Chapter 0 loads the index. Page 0 loads the top of a chapter. Otherwise the page jumps to
    // the puzzle's anchor: chapter 2, page 5 gives "aliceCh2.html#alice5".
    if (chapterNum == 0) {
      content = "file:///android_asset/book/alice-index.html";
    }
    else if(pageNum == 0) {
      content = String.format(Locale.US, "file:///android_asset/book/aliceCh%d.html", chapterNum);
    }
    else {
      content = String.format(Locale.US,
              "file:///android_asset/book/aliceCh%d.html#alice%d", chapterNum, pageNum);
    }

    WebSettings bws = views.webView.getSettings();
    bws.setJavaScriptEnabled(true);

    // Registered before loadUrl so page scripts can reach "Android" during the first load.
    views.webView.addJavascriptInterface(new PuzzleBridge(), "Android"); // puzzle status for page scripts.
    views.webView.loadUrl(content);
    views.webView.setWebViewClient(new BookWebViewClient()); // handle puzzle links and page changes.


  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("chnum", chapterNum);
    outState.putInt("pnum", pageNum);
    // Saves the live scroll fraction rather than scrollPct, which onPageFinished resets to -1.
    outState.putFloat("scrollPct", scrollFraction(views.webView));
  }

  /**
   * <p>
   * Picture javascript interface.
   * </p>
   */
  public class PuzzleBridge {
    /**
     * <p>
     * Get current puzzle, first puzzle of the chapter and solved flags of the chapter's puzzles.
     * </p>
     */
    @JavascriptInterface
    public String puzzData() {
      // Result is [pageNum, firstPage, flag...], with one 0/1 flag per puzzle in the chapter.
      // Chapter 2 covers puzzles 4-7, so page 5 could give "[5,4,0,1,0,0]". For chapter 0, start
      // and end are both 0, so the loop reads record 0 once.
      int start = AliceBookConfig.chapterStartPage(chapterNum);
      int end = AliceBookConfig.chapterEndPage(chapterNum);
      ArrayList<String> stats = new ArrayList<>();
      stats.add(Integer.toString(pageNum));
      stats.add(Integer.toString(start));
      for (int i = start; i <= end; i++) {
        stats.add(PuzzleStore.getRecord(i).getState() == PuzzleStore.PuzzleState.SOLVED ? "1" : "0");
      }
      return "[" + StringUtil.join(",", stats) + "]";
    }

    /**
     * <p>
     * Get status for all puzzles.
     * </p>
     */
    @JavascriptInterface
    public String solvedPuzzles() {
      // One slot more than the puzzle count, so index 0 is included and flags[n] belongs to puzzle
      // n.
      String[] flags = new String[PuzzleRecord.getPuzzleCount() + 1];
      for (int f = 0; f < flags.length; f++) {
        flags[f] = PuzzleStore.getRecord(f).getState() == PuzzleStore.PuzzleState.SOLVED ? "1" : "0";
      }
      return StringUtil.join(",", flags);
    }

    /**
     * Page script log calls land here and the text is discarded.
     */
    @JavascriptInterface
    public void jlog(String text) {
    }
  }

  /**
   * Clears activities above Select and finishes the book, so the book is not left on the back
   * stack.
   */
  private void openPuzzleSelect(int puzzleNum) {
    Intent retInt = new Intent(this, Screen.Select.getTargetClass());
    Bundle extras = new Bundle();
    extras.putInt("puzznum", puzzleNum);
    extras.putBoolean("startIfNotSolved", true);
    retInt.putExtras(extras);
    retInt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivityForResult(retInt, Screen.Select.requestCode);
    finish();
  }

  private final class BookWebViewClient extends WebViewClient {
    /**
     * Returns true only for "puzzle:" links, which the WebView must not load. For "file:" links it
     * only tracks the chapter and returns false, so the WebView still loads them.
     */
    private boolean handleUrl(Uri uri) {
      boolean handled = false;
      String scheme = uri.getScheme();
      if (scheme != null) {
        if (scheme.equals("puzzle")) {
          // The last path segment must be a decimal puzzle number, or parseInt throws.
          String ss = uri.getLastPathSegment();
          // puzzle link: open the puzzle in Select.
          openPuzzleSelect(Integer.parseInt(ss));
          handled = true;
        }
        else if (scheme.equals("file")) {
          // The last path segment excludes any "#alice" fragment, so pageNum cannot be recovered
          // from the URL.
          String currPath = uri.getLastPathSegment();

          if (currPath.startsWith("alice-index")) {
            pageNum = chapterNum = 0; // back at the index.
          }
          else if (currPath.startsWith("aliceCh")) {
            pageNum = 0;
            // Skips the 7 letters of "aliceCh": "aliceCh12.html" gives "12".
            String num = currPath.substring(7, currPath.indexOf("."));
            chapterNum = Integer.parseInt(num);
          }
        }
      }
      return handled;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // restore scroll position to where user last had it.
      if (restoring) {
        // Cleared before anything else so that later link navigations do not scroll.
        restoring = false;
        // A fraction of 0 or less means top of page or nothing saved, so no scroll is needed.
        if (scrollPct > 0) {
          // jump to saved position, for restoring interrupted session.
          final float fraction = scrollPct;
          view.postDelayed(new Runnable() {
            @Override
            public void run() {
              // Inverse of scrollFraction, using the content height at run time. Height 2400, top
              // 0 and fraction 0.25 give y = 600.
              int delta = Math.round(view.getContentHeight() * fraction);
              int y = delta + view.getTop();
              view.scrollTo(0, y);
            }
          }, 500);

        }
      }
      // Reset after every page load, so the saved position applies only to the restored page.
      scrollPct = -1f; // short term value, don't save.
      super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
    {
      Uri uri = request.getUrl();
      return handleUrl(uri);
    }

    /**
     * The older String overload is routed through the same handler, so puzzle links behave the
     * same on every API level.
     */
    @Override
    public boolean shouldOverrideUrlLoading (WebView view, String target)
    {
      Uri uri = Uri.parse(target);
      return handleUrl(uri);
    }
  }
}
