package se.zalravia.sonos.api.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.zalravia.sonos.StandInHousehold;

/**
 * Control broadcasts reach the right player; ActionTask sends actions in order.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {

	private static final String KITCHEN = StandInHousehold.KITCHEN;
	private static final String BEDROOM = StandInHousehold.BEDROOM;

	/**
	 * Set fresh for each test in setUp and stopped in tearDown, which also ends the event service.
	 */
	private StandInHousehold h;

	@Before
	public void setUp() throws Exception {
		h = new StandInHousehold().startPlayers();
	}

	@After
	public void tearDown() {
		h.stop();
	}

	private Intent intent(String action, String adress) {
		return new Intent(action).putExtra(ActionReceiver.EXTRA_PLAYER_UUID, h.players.getUuid(adress));
	}

	/**
	 * The broadcast only starts services; runServices runs them, and the log line is awaited for
	 * up to 20 seconds, with the line itself as the failure message.
	 */
	private void send(Intent intent, String expected) throws Exception {
		h.app.sendBroadcast(intent);
		h.runServices();
		assertTrue(expected, h.players.awaitLog(expected, 20000));
	}

	@Test
	public void controlIntentsReachTheirPlayer() throws Exception {
		// Discovery stores each uuid's address and group, which the receiver needs to route the
		// broadcasts below.
		h.discover();
		send(intent(ActionReceiver.ACTION_SET_VOLUME, BEDROOM).putExtra(ActionReceiver.EXTRA_VOLUME, 30),
				"127.0.0.3 POST SetVolume {InstanceID=0, Channel=Master, DesiredVolume=30}");
		send(intent(ActionReceiver.ACTION_SET_MUTE, BEDROOM).putExtra(ActionReceiver.EXTRA_MUTE, true),
				"127.0.0.3 POST SetMute {InstanceID=0, Channel=Master, DesiredMute=1}");
		send(intent(ActionReceiver.ACTION_SET_PLAY_MODE, BEDROOM).putExtra(ActionReceiver.EXTRA_PLAY_MODE, "SHUFFLE"),
				"127.0.0.2 POST SetPlayMode {InstanceID=0, NewPlayMode=SHUFFLE}");
		send(intent(ActionReceiver.ACTION_SET_CROSSFADE_MODE, BEDROOM).putExtra(ActionReceiver.EXTRA_CROSSFADE, true),
				"127.0.0.3 POST SetCrossfadeMode {InstanceID=0, CrossfadeMode=1}");
		// Clearing the queue shows up as setting the transport URI to the player's own queue, its
		// uuid followed by #0, with empty metadata.
		send(intent(ActionReceiver.ACTION_CLEAR_QUEUE, KITCHEN), "127.0.0.2 POST SetAVTransportURI {InstanceID=0, CurrentURI=x-rincon-queue:"
				+ h.players.getUuid(KITCHEN) + "#0, CurrentURIMetaData=}");
	}

	@Test
	public void actionTaskReturnsEachReplyInOrder() throws Exception {
		String meta = "<DIDL-Lite><item><dc:title>Added & Kept</dc:title></item></DIDL-Lite>";
		// No discovery is needed, because each action carries its address; get waits up to 30
		// seconds for all seven replies.
		String[] replies = new ActionTask().execute(new GetQueueAction(KITCHEN), new GetFavouritesAction(KITCHEN),
				new GetPositionInfoAction(KITCHEN), new AddUriToQueueAction(KITCHEN, "x-file-cifs://127.0.0.1/music/added.mp3", meta),
				new PlayAction("127.0.0.9"), new RemoveTrackFromQueueAction(KITCHEN, 1), new BecomeCoordinatorAction(BEDROOM))
				.get(30, TimeUnit.SECONDS);
		assertEquals(7, replies.length);
		assertTrue(replies[0], replies[0].contains("dc:title&gt;Morning Song&lt;") && replies[0].contains("<NumberReturned>3<"));
		assertTrue(replies[1], replies[1].contains("Favourite Song"));
		assertTrue(replies[2], replies[2].contains("<Track>1</Track>"));
		// Adding one track to the 3-item queue gives a length of 4.
		assertTrue(replies[3], replies[3].contains("<NewQueueLength>4</NewQueueLength>"));
		assertNull(replies[4]);
		assertTrue(replies[5], replies[5].contains("RemoveTrackFromQueueResponse"));
		assertTrue(replies[6], replies[6].contains("BecomeCoordinatorOfStandaloneGroupResponse"));
		// The logged arguments hold the metadata exactly as given, the bare ampersand included; a
		// wait of 0 checks the log as it is now.
		assertTrue(h.players.awaitLog("EnqueuedURIMetaData=" + meta + ",", 0));
	}
}
