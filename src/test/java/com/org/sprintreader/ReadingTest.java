/*
 * Exercises the reader on files written to Books under the external storage, on clipboard text and
 * on shared text. The tests cover choosing files, plain-text, windows-1251 and EPUB books, holding
 * and tapping to read, a fling, the seek bar and the context views, bookmarks, rotation and loads
 * that fail. Most tests write a book, mark the intro as seen, launch, pick the book in the file
 * chooser and press Read. WORDS gives each word's position, so a test can compare where the reader
 * stands.
 */
package com.org.sprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest
{
	/**
	 * Mixes accents, an ellipsis, curly quotes, an en dash and hyphens, which the context view is
	 * expected to show in plain forms.
	 */
	private static final String STORY = "reading, Naïve café… “quoted” words – state-of-the-art here. ";

	/**
	 * Line ends become spaces before the split, so each element is one word as the reader shows
	 * it, with its punctuation attached. The trailing empty string is dropped by split, leaving 8
	 * story words plus 100 numbered ones, 108 in all.
	 */
	private static final List<String> WORDS = Arrays.asList((STORY + App.numbered(100)).replace("\n", " ").split(" "));

	private MyActivity activity;

	private static void write(String name, byte[] data) throws IOException
	{
		File file = new File(Environment.getExternalStorageDirectory(), "Books/" + name);
		// FileOutputStream does not create folders, so Books, and Old for the nested file, are
		// made first.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	private void read()
	{
		activity.findViewById(R.id.readButton).performClick();
		App.waitForReader(activity);
	}

	private void openBook(String name, String text, Charset charset) throws IOException
	{
		write(name, text.getBytes(charset));
		App.introSeen();
		activity = App.launch();
		// Main lists folders with a trailing slash, so Books/ is the entry for the folder.
		App.chooseBook(activity, "Books/", name);
		read();
	}

	private String shown()
	{
		return App.word(activity).replace("|", "");
	}

	private String context(int id)
	{
		return App.text(activity, id).getText().toString();
	}

	@Test
	public void fileChooserOpensFoldersAndHandsBackTheChosenBook() throws IOException
	{
		write("a.txt", "A book.".getBytes(StandardCharsets.UTF_8));
		write("Old/notes.pdf", new byte[1]);
		App.introSeen();
		activity = App.launch();
		App.chooseBook(activity, "Books/", "Old/", "../", "a.txt");
		// Going into Old and back through ../ exercises the parent entry; the menu is expected to
		// show the path relative to storage.
		assertEquals("Books/a.txt", context(R.id.selectedTextView));
		assertTrue(activity.findViewById(R.id.selectedTextView).isShown());

		App.chooseBook(activity, "Books/", "Old/", "notes.pdf");
		// A file that is neither .epub nor .txt is refused with a toast, and the earlier choice
		// stops showing.
		assertEquals("File must be .epub or .txt", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.findViewById(R.id.selectedTextView).isShown());
	}

	@Test
	public void txtBookOpensOnItsFirstWordAndReadsWhileHeld() throws IOException
	{
		openBook("story.txt", STORY + App.numbered(60), StandardCharsets.UTF_8);
		assertEquals("re|a|ding,", App.word(activity));
		// The context below is expected to show the ellipsis as three dots, straight quotes, a
		// hyphen for the dash, and a space after each hyphen of state-of-the-art.
		assertTrue(context(R.id.downBgTextView).contains("Naïve café... \"quoted\" words - state- of- the- art here."));

		View area = activity.findViewById(R.id.downButton);
		// Holding at x 300 reads forward; moving the looper clock 600 ms runs the delayed posts,
		// after which the speed reads 450 wpm.
		App.touch(area, MotionEvent.ACTION_DOWN, 300, 100);
		App.later(600);
		assertEquals("450 wpm", context(R.id.screenWpmTV));
		App.until(() -> shown().equals("here."));
		// Between here. and w0 the left part is expected to go invisible for a while, at the
		// sentence end.
		App.until(() -> activity.findViewById(R.id.leftText).getVisibility() == View.INVISIBLE);
		App.until(() -> shown().equals("w0"));
		App.touch(area, MotionEvent.ACTION_UP, 300, 100);
		// Releasing stops the reader: 200 ms later it still shows w0, with the left part visible
		// again.
		App.pass(200);
		assertTrue(activity.findViewById(R.id.leftText).isShown());
		assertEquals("w0", shown());

		// Holding near the left edge at x 5 reads backwards, and 2500 ms is expected to be enough
		// to get back to the first word.
		App.hold(activity, 5, 2500);
		assertEquals("reading,", shown());

		String before = shown();
		// A tap at x 200, down and up with no hold, starts reading on its own; a second tap stops
		// it, which shows as the word not changing over 500 ms.
		App.touch(area, MotionEvent.ACTION_DOWN, 200, 100);
		App.touch(area, MotionEvent.ACTION_UP, 200, 100);
		App.pass(2500);
		assertTrue(WORDS.indexOf(shown()) > WORDS.indexOf(before));
		App.touch(area, MotionEvent.ACTION_DOWN, 200, 100);
		App.touch(area, MotionEvent.ACTION_UP, 200, 100);
		App.pass(300);
		String stopped = shown();
		App.pass(500);
		assertEquals(stopped, shown());
	}

	/** Real time from the first word on screen to the second, while held. */
	private long span(String from, String to)
	{
		App.until(() -> shown().equals(from));
		// Timing starts only once from is on screen, so the span covers just the words between the
		// two.
		long start = System.currentTimeMillis();
		App.until(() -> shown().equals(to));
		return System.currentTimeMillis() - start;
	}

	@Test
	public void wordsAfterASentenceEndKeepTheirPace()
	{
		// Only w39 ends a sentence here, because every other line end after a tenth word becomes a
		// plain space.
		activity = App.readClipboard(App.numbered(100).replace(".\n", " ").replace("w39 ", "w39. "));
		View area = activity.findViewById(R.id.downButton);
		App.touch(area, MotionEvent.ACTION_DOWN, 300, 100);
		App.later(600);
		// Each span covers twenty words, one before the sentence end and one after it; the later
		// span may be at most a quarter longer.
		long before = span("w10", "w30");
		long after = span("w50", "w70");
		App.touch(area, MotionEvent.ACTION_UP, 300, 100);
		assertTrue(after + " ms after the sentence end, " + before + " ms before", after < before * 1.25);
	}

	@Test
	public void flingSeekBarAndContextMoveThroughTheBook() throws IOException
	{
		openBook("story.txt", STORY + App.numbered(100), StandardCharsets.UTF_8);

		View upper = activity.findViewById(R.id.upButton);
		// A quick upward fling on the upper area, 140 px in 40 ms, is expected to move the text so
		// that the lower context starts at w9.
		App.touch(upper, MotionEvent.ACTION_DOWN, 100, 150, 0);
		App.touch(upper, MotionEvent.ACTION_MOVE, 100, 100, 20);
		App.touch(upper, MotionEvent.ACTION_UP, 100, 10, 40);
		App.idle();
		assertTrue(context(R.id.downBgTextView).startsWith(" w9.\n w10 w11"));

		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar);
		// The middle of the bar is expected to land at an index from 51 to 59 of WORDS, near the
		// middle of its 108 words.
		App.drag(bar, 0.5f);
		int at = WORDS.indexOf(shown());
		assertTrue(at > 50 && at < 60);
		App.pass(300);
		// After 300 ms the upper context ends with the word two before the current one, the lower
		// context starts at the current word, and the upper view is fully opaque.
		assertTrue(context(R.id.upBgTextView).endsWith(" " + WORDS.get(at - 2)));
		assertTrue(context(R.id.downBgTextView).startsWith(" " + WORDS.get(at) + " "));
		assertEquals(1f, activity.findViewById(R.id.upBgTextView).getAlpha(), 0f);
	}

	@Test
	public void windows1251BookIsDecoded() throws IOException
	{
		// Cyrillic text written as windows-1251 bytes must come out with the first word split
		// correctly and the rest readable in the context.
		openBook("kniga.txt", "Книга, которую вы сейчас читаете, написана простым русским языком. Мы проверяем, что "
				+ "программа правильно определяет кодировку текста и показывает каждое слово целиком. Чтение "
				+ "должно быть быстрым и удобным для каждого человека, который любит хорошие книги.",
				Charset.forName("windows-1251"));
		assertEquals("К|н|ига,", App.word(activity));
		assertTrue(context(R.id.downBgTextView).contains(" написана простым русским языком."));
	}

	private static void epub(String name) throws IOException
	{
		ByteArrayOutputStream book = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(book))
		{
			// A minimal EPUB: container.xml points at book.opf, whose spine lists c2 before c1,
			// while toc.ncx lists c1, with a nested part, before c2.
			String[][] entries = {
				{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
						+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
						+ "full-path=\"book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"book.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" "
						+ "unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two"
						+ "</dc:title><dc:identifier id=\"id\">two</dc:identifier></metadata><manifest><item id=\"ncx\" "
						+ "href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.xhtml\" "
						+ "media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" "
						+ "media-type=\"application/xhtml+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c2\"/>"
						+ "<itemref idref=\"c1\"/></spine></package>"},
				{"toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
						+ "<head/><docTitle><text>Two</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\">"
						+ "<navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/><navPoint id=\"n1a\" playOrder=\"2\">"
						+ "<navLabel><text>Part</text></navLabel><content src=\"c1.xhtml#part\"/></navPoint></navPoint>"
						+ "<navPoint id=\"n2\" playOrder=\"3\"><navLabel><text>Two</text></navLabel><content "
						+ "src=\"c2.xhtml\"/></navPoint></navMap></ncx>"},
				{"c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body><p>Opening chapter "
						+ "<b>bold</b> words.</p></body></html>"},
				{"c2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head></head><body><p>Closing chapter "
						+ "<i>last</i> words.</p></body></html>"}};
			for (String[] entry : entries)
			{
				// Entries are written in array order, with mimetype first.
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		write(name, book.toByteArray());
	}

	@Test
	public void epubIsReadInTableOfContentsOrderWithoutHtml() throws IOException
	{
		epub("two.epub");
		App.introSeen();
		activity = App.launch();
		App.chooseBook(activity, "Books/", "two.epub");
		read();
		// Reading starts in c1 although the spine puts c2 first, so the table of contents order is
		// followed, and the bold and italic tags leave only their words.
		assertEquals("Op|e|ning", App.word(activity));
		assertTrue(context(R.id.downBgTextView).replaceAll("\\s+", " ")
				.startsWith(" Opening chapter bold words. Closing chapter last words."));
	}

	@Test
	public void aBookThatCannotBeReadLeavesTheMenuAndNoCache() throws IOException
	{
		write("gone.txt", "Gone book.".getBytes(StandardCharsets.UTF_8));
		epub("gone.epub");
		App.introSeen();
		activity = App.launch();
		for (String name : new String[] {"gone.txt", "gone.epub"})
		{
			// Each book is chosen and then deleted before Read, so its load fails; the reader must
			// end on the menu and leave no private file of that name.
			App.chooseBook(activity, "Books/", name);
			assertTrue(new File(Environment.getExternalStorageDirectory(), "Books/" + name).delete());
			activity.findViewById(R.id.readButton).performClick();
			App.waitForMenu(activity);
			assertEquals("menu", activity.currentScreen);
			assertFalse(activity.getFileStreamPath(name).exists());
		}
	}

	@Test
	public void bookmarkResumesFromTheCachedBookAndAnotherBookStartsAtItsOwnStart() throws IOException
	{
		// The book has 300 numbered words, and holding for 1500 ms is expected to move past w0.
		openBook("long.txt", App.numbered(300), StandardCharsets.UTF_8);
		App.hold(activity, 300, 1500);
		String last = shown();
		assertNotEquals("w0", last);
		activity.onBackPressed();
		assertEquals("menu", activity.currentScreen);
		// Deleting the source after backing out shows that the resumed read comes from the app's
		// own copy, and that it returns to the last word shown.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Books/long.txt").delete());
		read();
		assertEquals(last, shown());

		// The position moves near the end before another book is chosen, to check that the new
		// book still starts at its own first word.
		App.drag((SeekBar) activity.findViewById(R.id.seekBar), 0.9f);
		activity.onBackPressed();
		write("short.txt", "Short book here.".getBytes(StandardCharsets.UTF_8));
		App.chooseBook(activity, "Books/", "short.txt");
		read();
		assertEquals("Short", shown());
	}

	@Test
	public void rotatingTheReaderOrVisitingTheSettingsKeepsTheWord() throws IOException
	{
		openBook("story.txt", STORY + App.numbered(60), StandardCharsets.UTF_8);
		App.hold(activity, 300, 1000);
		String last = shown();
		// Rotation keeps the same activity on the reader with the same word, and reading then goes
		// on from there.
		App.rotate();
		assertSame(activity, App.controller.get());
		assertEquals("screen", activity.currentScreen);
		assertEquals(last, shown());
		App.hold(activity, 300, 3000);
		assertNotEquals(last, shown());

		last = shown();
		// A trip to the settings and back must also leave the word unchanged.
		activity.findViewById(R.id.settingsButton).performClick();
		activity.onBackPressed();
		assertEquals(last, shown());
	}

	@Test
	public void clipboardTextOpensInTheReaderAndAnEmptyOneStaysOnTheMenu()
	{
		App.introSeen();
		activity = App.launch();
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is cleared first, so the first press is expected to end on the menu, and
		// 200 ms more checks that it stays there.
		clipboard.clearPrimaryClip();
		activity.findViewById(R.id.readFromClipboardButton).performClick();
		App.waitForMenu(activity);
		App.pass(200);
		assertEquals("menu", activity.currentScreen);

		clipboard.setPrimaryClip(ClipData.newPlainText("", "Clipboard text to read."));
		activity.findViewById(R.id.readFromClipboardButton).performClick();
		App.waitForReader(activity);
		assertEquals("Cl|i|pboard", App.word(activity));
	}

	@Test
	public void sharedTextOpensStraightInTheReader()
	{
		App.introSeen();
		// A text/plain ACTION_SEND intent opens the reader at once, on the first word, with the
		// context filled.
		activity = App.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Shared words from another app."));
		App.waitForReader(activity);
		assertEquals("Sh|a|red", App.word(activity));
		assertFalse(context(R.id.downBgTextView).isEmpty());
	}
}
