/*
 * Tests the podcast comment room under Robolectric. Each test first writes comments straight to
 * the backend under the room name "To " + title, then opens the dialog through open(), drives it
 * with clicks, and reads rows back through the list adapter. setUp must run before open() so the
 * dialog sees ME as the device id. The uid is fresh for every test instance, so the room and the
 * texts that stored() is searched for belong to one test only, and contains() checks cannot match
 * another run's comments.
 */
package com.dorretra;

import static com.dorretra.App.backend;
import static com.dorretra.App.mainScreen;
import static com.dorretra.App.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorretra.dialog.CommentDialog;
import com.dorretra.dialog.CommentSettingDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Comment rooms: CommentDialog as Mp3List's comment button opens it, for a room of its own
 * ("To " + a fresh podcast title), against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	/**
	 * ME is written as the device's ANDROID_ID in setUp and passed as android_id when seeding, so
	 * rows seeded with ME are expected to count as the user's own; OTHER is any other id.
	 */
	private static final String ME = "5eedc0de0000a042";
	private static final String OTHER = "feedbeef00000017";
	/**
	 * JUnit builds a new instance for every test method, so each test gets its own eight
	 * characters and its own room.
	 */
	private final String uid = UUID.randomUUID().toString().substring(0, 8);
	private final String title = "Comment Test " + uid;

	@Before
	public void setUp() {
		FreshProcess.start();
		// Set before any dialog opens, so that rows seeded with ME are expected to be drawn as the
		// user's own.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ME);
		// the user has touched the screen to get here
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void roomShowsNewestLastMarksOwnRowsAndPagesOlderOnesAtTheTop() {
		// Seeds 35 rows: 34 from OTHER with stars "10" and the last from ME with "11". With a
		// first page of 30, the list should hold c6 to c35, oldest first, which leaves 35 - 30 = 5
		// older rows, c1 to c5, for the next page.
		for (int n = 1; n <= 35; n++) {
			seed(n == 35 ? ME : OTHER, "N" + n, n == 35 ? "11" : "10", "c" + n);
		}
		ListView list = open().findViewById(R.id.comment_row);
		Wait.until("first page", () -> count(list) == 30);
		assertEquals("c6", text(list, 0));
		assertEquals("c35", text(list, 29));
		View mine = row(list, 29), other = row(list, 0);
		// Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits, so only left or right is
		// compared: the own row is right-aligned and the other left-aligned, with stars "11" shown
		// as the girl icon and "10" as the boy icon.
		assertEquals(Gravity.RIGHT, ((LinearLayout) mine).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.sex_girl_small, shadowOf(mine.findViewById(R.id.iv_gender).getBackground()).getCreatedFromResId());
		assertEquals(Gravity.LEFT, ((LinearLayout) other).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.sex_boy_small, shadowOf(other.findViewById(R.id.iv_gender).getBackground()).getCreatedFromResId());
		assertEquals(Color.rgb(79, 173, 45), ((TextView) other.findViewById(R.id.nickName)).getCurrentTextColor()); // "17" % 6

		// Reaching the top is expected to prepend the five older rows, so the count grows from 30
		// to 35, c1 moves to index 0 and c6 to index 5.
		list.setSelection(0); // scrolled to the top
		Wait.until("older page", () -> count(list) == 35);
		assertEquals("c1", text(list, 0));
		assertEquals("c6", text(list, 5));
	}

	@Test
	public void sendingAsksForNicknameAndGenderThenSendsWithThem() {
		seed(OTHER, "Mina", "11", "hi");
		CommentDialog dialog = open();
		ListView list = dialog.findViewById(R.id.comment_row);
		Wait.until("room", () -> count(list) == 1);

		// No nickname has been set yet, so this first send is expected to open
		// CommentSettingDialog instead of sending; the stored() check confirms that nothing with
		// uid reached the room.
		say(dialog, "hello " + uid);
		Dialog setting = ShadowDialog.getLatestDialog();
		assertTrue(setting instanceof CommentSettingDialog);
		assertFalse(stored().contains(uid));
		((EditText) setting.findViewById(R.id.nickName)).setText("Tester");
		setting.findViewById(R.id.imb_boy).performClick();
		setting.findViewById(R.id.send_comment_btn).performClick();
		// Confirming the settings closes that dialog but does not send, which is why the say
		// button is pressed again.
		assertFalse(setting.isShowing());

		dialog.findViewById(R.id.say_comment_btn).performClick(); // the text is still there
		Wait.until("sent comment", () -> count(list) == 2);
		View row = row(list, 1);
		assertEquals("hello " + uid, text(list, 1));
		assertEquals("Tester", ((TextView) row.findViewById(R.id.nickName)).getText().toString());
		assertEquals(R.drawable.sex_boy_small, shadowOf(row.findViewById(R.id.iv_gender).getBackground()).getCreatedFromResId());
		// The new row carries the chosen nickname and boy icon and is right-aligned, because it
		// was sent with ME as the device id.
		assertEquals(Gravity.RIGHT, ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void emoticonPanelPrefixesTheChosenIconWhichTheRowShowsAsImage() {
		seed(OTHER, "Mina", "11", "hi");
		CommentDialog dialog = open();
		ListView list = dialog.findViewById(R.id.comment_row);
		Wait.until("room", () -> count(list) == 1);
		setIdentity(dialog);

		// Opening the panel is expected to load two emoticon groups. The first group shows
		// imb_icon3 but not imb_icon4, so it has three icons; choosing group "02" hides imb_icon3,
		// leaving two.
		dialog.findViewById(R.id.imb_emo).performClick();
		LinearLayout groups = dialog.findViewById(R.id.ll_icon);
		Wait.until("emoticon groups", () -> groups.getChildCount() == 2);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.imb_icon3).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.imb_icon4).getVisibility());
		groups.getChildAt(1).performClick(); // group "02": heart, star
		assertEquals(View.GONE, dialog.findViewById(R.id.imb_icon3).getVisibility());
		dialog.findViewById(R.id.imb_icon2).performClick();
		// Choosing an icon brings the send button back into view.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.say_comment_btn).getVisibility());

		say(dialog, "nice " + uid);
		Wait.until("sent comment", () -> count(list) == 2);
		// The stored text starts with the chosen icon's URL and a space, but the row shows only
		// the typed text and shows the icon through iv_img.
		assertTrue(stored().contains("\"http://feeds.example/app/emo/02/star.png nice " + uid + "\""));
		assertEquals("nice " + uid, text(list, 1));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.iv_img).getVisibility());
	}

	@Test
	public void ownCommentIsDeletedAfterConfirmingWhileOthersAreAddressed() {
		seed(OTHER, "Mina", "11", "theirs " + uid);
		seed(ME, "Tester", "10", "mine " + uid);
		CommentDialog dialog = open();
		ListView list = dialog.findViewById(R.id.comment_row);
		Wait.until("room", () -> count(list) == 2);

		// Tapping another user's row opens no confirmation; it only puts "#" + their nickname + "
		// " into the input.
		list.performItemClick(null, 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(((EditText) dialog.findViewById(R.id.et_message)).getText().toString().startsWith("#Mina "));
		list.showContextMenuForChild(list.getChildAt(0)); // a long press copies the row's text
		ClipboardManager clipboard = (ClipboardManager) dialog.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("theirs " + uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Position 1 is the row seeded with ME. Tapping it asks for confirmation, and the positive
		// button deletes it.
		list.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting on both the count and the remaining text keeps a list that has not reloaded yet
		// from passing.
		Wait.until("list without it", () -> count(list) == 1 && text(list, 0).equals("theirs " + uid));
		String stored = stored();
		assertFalse(stored.contains("mine " + uid));
		assertTrue(stored.contains("theirs " + uid));
	}

	@Test
	public void blankCommentIsRefusedAndTheNextOneStillGoes() {
		seed(OTHER, "Mina", "11", "hi");
		CommentDialog dialog = open();
		ListView list = dialog.findViewById(R.id.comment_row);
		Wait.until("room", () -> count(list) == 1);
		setIdentity(dialog);

		say(dialog, "   ");
		// A whitespace-only message is refused before sending, so the input keeps it.
		assertEquals("   ", ((EditText) dialog.findViewById(R.id.et_message)).getText().toString()); // not sent, so not cleared

		// setText replaces the blank text, and this message is expected to go out normally.
		say(dialog, "after " + uid);
		Wait.until("sent comment", () -> count(list) == 2);
		assertEquals("after " + uid, text(list, 1));
	}

	@Test
	public void aNetworkErrorStopsTheSpinnerAndTheNextCommentStillGoes() {
		seed(OTHER, "Mina", "11", "hi");
		seed(ME, "Tester", "10", "mine " + uid);
		CommentDialog dialog = open();
		ListView list = dialog.findViewById(R.id.comment_row);
		Wait.until("room", () -> count(list) == 2);
		setIdentity(dialog);
		View settings = dialog.findViewById(R.id.btn_comment_setting);

		// The baseline lets each of the three failures below be counted as exactly one more toast.
		int toasts = ShadowToast.shownToastCount();
		ProxySelector online = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // the network is down
			@Override
			public List<Proxy> select(URI uri) {
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			dialog.findViewById(R.id.imb_emo).performClick(); // no emoticon list comes
			// Position 1 is the user's own row, so the click asks to delete it; the delete then
			// fails.
			list.performItemClick(null, 1, 1);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Wait.until("the failed delete", () -> ShadowToast.shownToastCount() == toasts + 1);
			// After each failure the settings button is expected to show settings_white_icon
			// again, which is what the method name calls the spinner stopping.
			assertEquals(R.drawable.settings_white_icon, shadowOf(settings.getBackground()).getCreatedFromResId());
			dialog.findViewById(R.id.imb_reflash).performClick();
			Wait.until("the failed reload", () -> ShadowToast.shownToastCount() == toasts + 2);
			assertEquals(R.drawable.settings_white_icon, shadowOf(settings.getBackground()).getCreatedFromResId());
			say(dialog, "lost " + uid);
			Wait.until("the failed send", () -> ShadowToast.shownToastCount() == toasts + 3);
			assertEquals("connection Error", ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.settings_white_icon, shadowOf(settings.getBackground()).getCreatedFromResId());
		} finally {
			ProxySelector.setDefault(online);
		}
		// The failed delete left the user's own row in place, so this successful send gives 2
		// seeded rows + 1 = 3.
		say(dialog, "after " + uid);
		Wait.until("sent comment", () -> count(list) == 3);
		assertEquals("after " + uid, text(list, 2));
	}

	/** The room of a subscription, from Mp3List as the main screen's row opens it. */
	private CommentDialog open() {
		// Subscribes under this test's title; App.open then taps that title's row on the main
		// screen and returns the Mp3List it opens. Each test calls open() once.
		subscribe(title, "http://media.example/feeds/comedy-hour.xml", "PC", "2", "0");
		Mp3List activity = App.open(mainScreen().get(), R.id.install_tv, title, Mp3List.class);
		activity.findViewById(R.id.comment_btn).performClick();
		// The comment button's dialog is the latest one shown.
		return (CommentDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Sets nickname "Tester" and the boy gender through the dialog's settings button, so later
	 * sends do not stop at the settings dialog.
	 */
	private static void setIdentity(CommentDialog dialog) {
		dialog.findViewById(R.id.btn_comment_setting).performClick();
		Dialog setting = ShadowDialog.getLatestDialog();
		((EditText) setting.findViewById(R.id.nickName)).setText("Tester");
		setting.findViewById(R.id.imb_boy).performClick();
		setting.findViewById(R.id.send_comment_btn).performClick();
	}

	private static void say(CommentDialog dialog, String text) {
		EditText input = dialog.findViewById(R.id.et_message);
		input.requestFocus();
		input.setText(text);
		dialog.findViewById(R.id.say_comment_btn).performClick();
	}

	/**
	 * Returns 0 while no adapter is set yet, so Wait.until can poll from before the first load.
	 */
	private static int count(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static View row(ListView list, int k) {
		// Passing null as convertView builds a fresh row from the adapter, so rows can be checked
		// whether or not the ListView has laid them out.
		return list.getAdapter().getView(k, null, list);
	}

	private static String text(ListView list, int k) {
		return ((TextView) row(list, k).findViewById(R.id.comment)).getText().toString();
	}

	/**
	 * Writes a comment straight to the backend into the same room name the dialog uses, so it
	 * shows up when the room loads.
	 */
	private void seed(String androidId, String nick, String stars, String text) {
		backend("statistic/commentinsert.do", "podcastTitle", "To " + title, "nickName", nick, "comment", text, "android_id", androidId, "podcastStars", stars);
	}

	private String stored() {
		// Returns the raw response for rows 0 to 99 of the room, and tests search it with
		// contains().
		return backend("statistic/commentsselect.do", "podcastTitle", "To " + title, "startRow", "0", "numberOfRow", "100");
	}
}
