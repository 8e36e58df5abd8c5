/*
 * Holds one screen state of the remote device: texts, icons and values, each keyed by id, plus the
 * view id, a screen id and the creation time. A view event starts empty, and an update event made
 * from a previous event copies that event's items into its own maps. The new* methods add or
 * replace items in those maps and also add them to per-event lists of what this event changed.
 * getHtmlScreenString renders the whole screen state as an HTML table for the applet's pane.
 */
package net.fennero.drcApplet;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DRCAppletEvent implements Serializable {

	private static final long serialVersionUID = 3764606146153297334L;

	protected static final int UNDEFINED = -1;

	public static final int TYPE_VIEW = 1;

	public static final int TYPE_UPDATE = 2;

	public static final int ID_CONFIG = 1;

	public static final int ID_BROWSE = 2;

	public static final int ID_PLAY = 3;

	public static final int ID_STATUS = 4;

	public static final int ID_EDIT = 5;

	public static final int ID_MSG = 6;

	public static final int ID_WELCOME = 7;
	
	public static final int ID_HOME = 8;
	
	/**
	 * Set at construction and shown in the table header as HH:mm:ss.SSS.
	 */
	private long timeInMilis = -1;

	private String screenId = null;

	private int id = UNDEFINED;

	private int type = UNDEFINED;

	/**
	 * Only the items created through new* on this event; the screen maps below also hold items
	 * carried over from a previous event.
	 */
	private ArrayList<Text> lastUpdateTexts = new ArrayList<Text>();

	private ArrayList<Icon> lastUpdateIcons = new ArrayList<Icon>();
	
	private ArrayList<Value> lastUpdateValues = new ArrayList<Value>();
	
	private HashMap<String,Text> screenTexts = new HashMap<String, Text>();

	private HashMap<String,Icon> screenIcons = new HashMap<String, Icon>();
	
	private HashMap<String,Value> screenValues = new HashMap<String, Value>();
	
	public DRCAppletEvent() {
		timeInMilis = System.currentTimeMillis();
		type = TYPE_VIEW;
	}

	/**
	 * Puts the previous event's Text, Icon and Value objects themselves into the new maps, so a
	 * setValue on one of them is seen through both events. The lastUpdate lists start empty, so
	 * they show only what this update adds.
	 */
	public DRCAppletEvent(DRCAppletEvent previousEvent) {
		this();
		type = TYPE_UPDATE;
		for (Icon iconAux : previousEvent.getScreenIcons()) {
			screenIcons.put(iconAux.getId(), iconAux);
		}
		for (Value valueAux : previousEvent.getScreenValues()) {
			screenValues.put(valueAux.getId(), valueAux);
		}
		for (Text textAux : previousEvent.getScreenTexts()) {
			screenTexts.put(textAux.getId(), textAux);
		}
		screenId = previousEvent.getScreenId();
		id = previousEvent.getId();
	}
	
	public int getEventType() {
		return type;
	}

	public long getTimeInMilis() {
		return timeInMilis;
	}

	public void setScreenId(String newScreenId) {
		screenId = newScreenId;
	}

	public String getScreenId() {
		return screenId;
	}

	public void setId(int newID) {
		id = newID;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this event.
	 */
	public ArrayList<Text> getTexts() {
		return lastUpdateTexts;
	}

	public ArrayList<Icon> getIcons() {
		return lastUpdateIcons;
	}
	
	public ArrayList<Value> getValues() {
		return lastUpdateValues;
	}
	
	public Icon getScreenIcon(String iconId) {
		return screenIcons.get(iconId);
	}
	
	public Text getScreenText(String textId) {
		return screenTexts.get(textId);
	}
	
	public Value getScreenValue(String valueId) {
		return screenValues.get(valueId);
	}
	
	/**
	 * Array order follows the HashMap's iteration order, which is unspecified.
	 */
	public Icon[] getScreenIcons() {
		Icon[] result = new Icon[screenIcons.size()];
		int i = 0;
		for (Icon icon : screenIcons.values()) {
			result[i] = icon;
			i++;
		}
		return result;
	}
	
	public Text[] getScreenTexts() {
		Text[] result = new Text[screenTexts.size()];
		int i = 0;
		for (Text text : screenTexts.values()) {
			result[i] = text;
			i++;
		}
		return result;
	}
	
	public Value[] getScreenValues() {
		Value[] result = new Value[screenValues.size()];
		int i = 0;
		for (Value value : screenValues.values()) {
			result[i] = value;
			i++;
		}
		return result;
	}
	
	/**
	 * The new icon replaces any map entry with the same id and is appended to the update list. Its
	 * value starts as null, and getHtmlScreenString escapes icon values, so setValue must be
	 * called before rendering.
	 */
	public Icon newIcon(String iconId, String iconText) {
		Icon newIcon = new Icon(iconId, iconText);
		if (screenIcons.containsKey(newIcon.getId())) {
			screenIcons.remove(newIcon.getId());
		}
		if (lastUpdateIcons.contains(newIcon)) {
			lastUpdateIcons.remove(newIcon);
		}
		screenIcons.put(newIcon.getId(), newIcon);
		lastUpdateIcons.add(newIcon);
		return newIcon;
	}

	/**
	 * Same replace-and-record rule as newIcon. The value starts as null and must be set before
	 * rendering, because every branch of getHtmlTextString escapes it.
	 */
	public Text newText(String textId, String textFlags, int textCpos) {
		Text newText = new Text(textId, textFlags, textCpos);
		if (screenTexts.containsKey(newText.getId())) {
			screenTexts.remove(newText.getId());
		}
		if (lastUpdateTexts.contains(newText)) {
			lastUpdateTexts.remove(newText);
		}
		screenTexts.put(newText.getId(), newText);
		lastUpdateTexts.add(newText);
		return newText;
	}
	
	/**
	 * Same replace-and-record rule as newIcon. The current value stays -1 until setValue is
	 * called.
	 */
	public Value newValue(String valueId, int minValue, int maxValue) {
		Value newValue = new Value(valueId, minValue, maxValue);
		if (screenValues.containsKey(newValue.getId())) {
			screenValues.remove(newValue.getId());
		}
		if (lastUpdateValues.contains(newValue)) {
			lastUpdateValues.remove(newValue);
		}
		screenValues.put(newValue.getId(), newValue);
		lastUpdateValues.add(newValue);
		return newValue;
	}

	/**
	 * Builds one table row: an id cell, a value cell, then a tag cell. The value cell is yellow
	 * when the flags contain "s", shaded on odd rowCounter values, and otherwise plain.
	 */
	private String getHtmlTextString(Text text, int rowCounter) {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<tr><td bgcolor=\"#f0f8ff\"><small>" +
				getSafeHTMLString(text.getId()) + "</small></td>");
		if (text.getFlags() != null && text.getFlags().contains("s")) {
			strBuilder.append("<td bgcolor=\"yellow\">");
		} else if (rowCounter % 2 == 1) {
			strBuilder.append("<td bgcolor=\"#f0f8ff\">");
		} else {
			strBuilder.append("<td>");
		}
		// On the edit screen, a cpos of 0 or more marks a cursor: the character there is bold and
		// blue, drawn in blue when the flags contain "i" and on a blue background otherwise. For
		// example, "abc" with cpos 1 gives "a", a highlighted "b", then "c"; with cpos 3 it gives
		// "abc" followed by a highlighted "_". This branch reads the flags without a null check
		// and cuts the value at cpos, so it needs non-null flags and cpos no greater than the
		// value's length.
		if (this.id == ID_EDIT) {
			if (text.cpos >= 0) {
				strBuilder.append(getSafeHTMLString(text.getValue().substring(0, text.getCpos())));
				if (text.getFlags().contains("i")) {
					strBuilder.append("<font color=\"blue\"><b>");
				} else {
					strBuilder.append("<font bgcolor=\"blue\"><b>");
				}
				if (text.getCpos() < text.getValue().length()) {
					strBuilder.append(getSafeHTMLString(String.valueOf(text.getValue().charAt(
							text.getCpos()))) + "</b></font>");					
					strBuilder.append(getSafeHTMLString(text
							.getValue().substring(text.getCpos() + 1)) + "</td><td></td></tr>");
				} else {
					strBuilder.append("_</b></font>");
					strBuilder.append("</td><td></td></tr>");
				}
			} else {
				strBuilder.append(getSafeHTMLString(text.getValue())
						+ "</td><td></td></tr>");
			}
		} else if (text.getFlags() != null && text.getFlags().contains("p")) {
			strBuilder.append(getSafeHTMLString(text.getValue())
					+ "</td><td bgcolor=\"#f0f8ff\"><font color=\"blue\"><small>PL_TRK</small></font></td></tr>");
		} else if (text.getFlags() != null && text.getFlags().contains("l")) {
			strBuilder.append(getSafeHTMLString(text.getValue())
					+ "</td><td bgcolor=\"#f0f8ff\"><font color=\"blue\"><small>PL_LST</small></font></td></tr>");
		} else if (text.getFlags() != null && text.getFlags().contains("d")) {
			strBuilder.append("<b>" + getSafeHTMLString(text.getValue())
					+ "</b></td><td bgcolor=\"#f0f8ff\"><font color=\"blue\"><small>FOLDER</small></font></td></tr>");
		} else if (text.getId().equals("title")) {
			strBuilder.append("<b><big>" + getSafeHTMLString(text.getValue())
					+ "</big></b></td><td bgcolor=\"#f0f8ff\"></td></tr>");
		} else {
			strBuilder.append(getSafeHTMLString(text.getValue())
					+ "</td><td bgcolor=\"#f0f8ff\"></td></tr>");
		}
		strBuilder.trimToSize();
		return strBuilder.toString();
	}
	
	/**
	 * Rows come out in this order: the header, title, then line0, line1 and onward, then other
	 * texts, icons and values. rowCounter grows as rows are added and decides which rows are
	 * shaded.
	 */
	public String getHtmlScreenString() {
		StringBuilder strBuilder = new StringBuilder();
		int rowCounter = 0;
		Text textAux = null;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

		strBuilder.append("<table><tr bgcolor=\"#d0d8dd\"><td><font color=\"#404040\"><i>");
		// An id outside the known constants leaves the view name empty.
		switch (id) {
		case ID_CONFIG:
			strBuilder.append("config");
			break;
		case ID_BROWSE:
			strBuilder.append("browse");
			break;
		case ID_PLAY:
			strBuilder.append("play");
			break;
		case ID_STATUS:
			strBuilder.append("status");
			break;
		case ID_EDIT:
			strBuilder.append("edit");
			break;
		case ID_MSG:
			strBuilder.append("msg");
			break;
		case ID_WELCOME:
			strBuilder.append("welcome");
			break;
		case ID_HOME:
			strBuilder.append("home");
			break;
		}
		strBuilder.append("</i></td><td>screenID=\""+ getScreenId() +"\"</td><td>"+
				df.format(new Date(getTimeInMilis()))+"</font></td></tr>");
		textAux = screenTexts.get("title");
		if (textAux != null) {
			strBuilder.append(getHtmlTextString(textAux, rowCounter));
		}
		// Stops at the first missing lineN, leaving rowCounter one past it: with line0 and line1
		// present, rowCounter ends at 3. Any later lineN after that gap is never shown.
		do {
			textAux = screenTexts.get("line" + rowCounter);
			if (textAux != null) {
				strBuilder.append(getHtmlTextString(textAux, rowCounter));
			}
			rowCounter++;
		} while (textAux != null);
		// Texts whose id contains "title" or "line" anywhere are left out here, so an id such as
		// "subtitle" is not rendered at all.
		for (Text text : screenTexts.values()) {
			if (!text.getId().contains("title")
					&& !text.getId().contains("line")) {
				strBuilder.append(getHtmlTextString(text, rowCounter));
				rowCounter++;
			}
		}
		for (Icon icon : screenIcons.values()) {
			strBuilder.append("<tr><td bgcolor=\"#f0f8ff\"><small>ICON :</small></td>");
			if (rowCounter % 2 == 1) {
				strBuilder.append("<td bgcolor=\"#f0f8ff\">");
			} else {
				strBuilder.append("<td>");
			}
			strBuilder.append("<i>" + getSafeHTMLString(icon.getId()) + "</i>");
			if (icon.getText() != null) {
				strBuilder.append("["+ getSafeHTMLString(icon.getText()) + "]");
			}
			strBuilder.append("</td><td bgcolor=\"#f0f8ff\"><b>"+ getSafeHTMLString(icon.getValue()) + "</b></td></tr>");
			rowCounter++;
		}
		for (Value value : screenValues.values()) {
			strBuilder.append("<tr><td bgcolor=\"#f0f8ff\"><small>VALUE:</small></td>");
			if (rowCounter % 2 == 1) {
				strBuilder.append("<td bgcolor=\"#f0f8ff\">");
			} else {
				strBuilder.append("<td>");
			}
			strBuilder.append("<i>" + getSafeHTMLString(value.getId()) + "</i>");
			// The range is shown only when it is narrower than the full int range, so a value
			// built with Integer.MIN_VALUE and Integer.MAX_VALUE prints without brackets.
			if (value.getMinValue() != Integer.MIN_VALUE || value.getMaxValue() != Integer.MAX_VALUE) {
				strBuilder.append("["+ value.getMinValue() + "," + value.getMaxValue() +"]");
			}
			strBuilder.append("</td><td bgcolor=\"#f0f8ff\"><b>"+ value.getValue() + "</b></td></tr>");
			rowCounter++;
		}
		strBuilder.append("</table>");
		strBuilder.trimToSize();
		return strBuilder.toString();
	}

	public String getHtmlReportString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("<h2>DRC event report:</h2>");
		strBuilder.append(getHtmlScreenString());
		strBuilder.trimToSize();
		return strBuilder.toString();
	}

	/**
	 * A null argument throws NullPointerException from replace, so every string passed here must
	 * be set.
	 */
	private String getSafeHTMLString(String str) {
		// "&" is escaped first so the entities added afterwards stay intact
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">",
				"&gt;").replace("\"", "&quot;");
	}

	/**
	 * A non-static inner class, so each instance belongs to the DRCAppletEvent that created it.
	 */
	public class Text {

		private String id = null;

		private String flags = null;

		/**
		 * Cursor position within the value; a negative number means no cursor is drawn on the edit
		 * screen.
		 */
		private int cpos = -1;

		private String value = null;

		public Text(String textId, String textFlags, int textCpos) {
			id = textId;
			flags = textFlags;
			cpos = textCpos;
		}

		public String getId() {
			return id;
		}

		public String getFlags() {
			return flags;
		}

		public int getCpos() {
			return cpos;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String textValue) {
			value = textValue;
		}
	}

	public class Icon {

		private String id = null;

		private String text = null;

		private String value = null;

		public Icon(String iconId, String iconText) {
			id = iconId;
			text = iconText;
		}

		public String getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String iconValue) {
			value = iconValue;
		}

	}

	public class Value {

		private String id = null;

		private int min = -1;

		private int max = -1;

		private int value = -1;
		
		public Value(String valueId, int minValue, int maxValue) {
			id = valueId;
			min = minValue;
			max = maxValue;
		}
		
		public String getId() {
			return id;
		}
		
		public int getValue() {
			return value;
		}

		public int getMaxValue() {
			return max;
		}

		public int getMinValue() {
			return min;
		}
	
		public void setValue(int currentValue) {
			value = currentValue;
		}
	}
}
