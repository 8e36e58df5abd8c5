/*
 * Pins down how a DRCAppletEvent turns its entries into HTML through getHtmlScreenString(): the
 * edit cursor, the flag letters, the order of the title and lines, the brackets of icon text and
 * value ranges, and how an update shares entries with the event it was built from. Each test fills
 * an event through newText, newIcon or newValue followed by setValue, then looks for fragments of
 * the page.
 */
package net.fennero.drcApplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules by which one screen is rendered as HTML.
 */
public class DRCAppletEventTest {

	/**
	 * Every event gets the screen id "s1", which the title test expects back as screenID="s1".
	 */
	private static DRCAppletEvent event(int id) {
		DRCAppletEvent event = new DRCAppletEvent();
		event.setId(id);
		event.setScreenId("s1");
		return event;
	}

	@Test
	public void theEditCursorMarksTheCharacterAtCposOrAnUnderscoreAtTheEnd() {
		// For "abc" with cpos 1, the cursor highlights "b". For "x<y" with cpos 3, which is its
		// length, an underscore is drawn after the text. With cpos -1 no cursor is drawn, and the
		// null flags are accepted.
		DRCAppletEvent edit = event(DRCAppletEvent.ID_EDIT);
		edit.newText("line0", "", 1).setValue("abc");
		edit.newText("line1", "i", 3).setValue("x<y");
		edit.newText("line2", null, -1).setValue("plain");
		String html = edit.getHtmlScreenString();
		assertTrue(html, html.contains("<td>a<font bgcolor=\"blue\"><b>b</b></font>c</td><td></td></tr>"));
		assertTrue(html, html.contains("x&lt;y<font color=\"blue\"><b>_</b></font></td>"));
		assertTrue(html, html.contains("<td>plain</td><td></td></tr>"));
	}

	@Test
	public void flagsHighlightTheValueAndChooseTheKind() {
		// The flag "s" gives a yellow cell. The letters "pl", "l" and "d" put PL_TRK, PL_LST or
		// FOLDER into the second cell, and "d" also makes the text bold.
		DRCAppletEvent browse = event(DRCAppletEvent.ID_BROWSE);
		browse.newText("line0", "s", -1).setValue("selected");
		browse.newText("line1", "pl", -1).setValue("track");
		browse.newText("line2", "l", -1).setValue("list");
		browse.newText("line3", "d", -1).setValue("folder");
		String html = browse.getHtmlScreenString();
		String kind = "</td><td bgcolor=\"#f0f8ff\"><font color=\"blue\"><small>";
		assertTrue(html, html.contains("<td bgcolor=\"yellow\">selected</td><td bgcolor=\"#f0f8ff\"></td>"));
		assertTrue(html, html.contains("track" + kind + "PL_TRK"));
		assertTrue(html, html.contains("list" + kind + "PL_LST"));
		assertTrue(html, html.contains("<b>folder</b>" + kind + "FOLDER"));
	}

	@Test
	public void theTitleComesFirstAndTheLinesStopAtTheFirstGap() {
		// Lines are added as line1, line0, line3, then the title. The page still lists the title,
		// then line0, then line1. The title's & and quotes come out escaped, and line3 is dropped
		// because no line2 exists.
		DRCAppletEvent browse = event(DRCAppletEvent.ID_BROWSE);
		browse.newText("line1", null, -1).setValue("second");
		browse.newText("line0", null, -1).setValue("first");
		browse.newText("line3", null, -1).setValue("after the gap");
		browse.newText("title", null, -1).setValue("Music & \"more\"");
		String html = browse.getHtmlScreenString();
		assertTrue(html, html.contains("<i>browse</i></td><td>screenID=\"s1\"</td>"));
		int title = html.indexOf("<b><big>Music &amp; &quot;more&quot;</big></b>");
		assertTrue(html, title > 0 && title < html.indexOf("first"));
		assertTrue(html, html.indexOf("first") < html.indexOf("second"));
		assertFalse(html, html.contains("after the gap"));
	}

	@Test
	public void iconAndValueRowsShowTheirTextAndRangeOnlyWhenGiven() {
		// Icon text is shown in brackets only when it is not null. A range is shown only when min
		// and max are not Integer.MIN_VALUE and Integer.MAX_VALUE, the defaults the parser gives
		// to missing attributes.
		DRCAppletEvent status = event(DRCAppletEvent.ID_STATUS);
		status.newIcon("repeat", "all").setValue("on");
		status.newIcon("shuffle", null).setValue("off");
		status.newValue("volume", 0, 100).setValue(40);
		status.newValue("track", Integer.MIN_VALUE, Integer.MAX_VALUE).setValue(3);
		String html = status.getHtmlScreenString();
		String value = "</td><td bgcolor=\"#f0f8ff\"><b>";
		assertTrue(html, html.contains("<i>repeat</i>[all]" + value + "on</b>"));
		assertTrue(html, html.contains("<i>shuffle</i>" + value + "off</b>"));
		assertTrue(html, html.contains("<i>volume</i>[0,100]" + value + "40</b>"));
		assertTrue(html, html.contains("<i>track</i>" + value + "3</b>"));
	}

	@Test
	public void anUpdateSharesItsEntriesWithTheEventBeforeIt() {
		DRCAppletEvent view = event(DRCAppletEvent.ID_PLAY);
		view.newText("line0", null, -1).setValue("old");
		view.newText("line1", null, -1).setValue("kept");
		// The copy starts as an update with the same screen id and no texts of its own.
		// getScreenText still finds line1 in the view, so "changed" shows up in the view's page.
		// newText gives the update its own line0, which replaces "old" only on the update's page.
		DRCAppletEvent update = new DRCAppletEvent(view);
		assertEquals(DRCAppletEvent.TYPE_UPDATE, update.getEventType());
		assertEquals("s1", update.getScreenId());
		assertTrue(update.getTexts().isEmpty());
		update.getScreenText("line1").setValue("changed");
		update.newText("line0", null, -1).setValue("new");
		assertEquals(1, update.getTexts().size());
		String before = view.getHtmlScreenString();
		String after = update.getHtmlScreenString();
		assertTrue(before, before.contains("old") && before.contains("changed"));
		assertTrue(after, after.contains("<i>play</i>") && after.contains("new") && !after.contains("old"));
	}
}
