/*
 * Walks the more-games pages with keys and checks the page value each key leaves, including the
 * case where the phone refuses to open a link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest
{
	@Test
	public void pagesSwitchOpenLinksAndShowNoLinkAndRefusedMessages() throws Exception
	{
		Phone.start(true);
		Phone.toMainMenu();
		Phone.choose(1);
		Phone.waitFor(20);
		Phone.keys(Phone.RIGHT);
		// Right moves to page 1; the left soft key gives -2, the right soft key returns to 1, and
		// left goes back to 0.
		assertEquals(1, Stage.page);
		Phone.keys(Phone.SOFT_LEFT);
		assertEquals(-2, Stage.page);
		Phone.keys(Phone.SOFT_RIGHT);
		assertEquals(1, Stage.page);
		Phone.keys(Phone.LEFT);
		assertEquals(0, Stage.page);

		/* A phone that refuses the link. */
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		// Every emulator call passes through except platformRequest, which throws, so the link key
		// must end at page -1.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[]{MicroEmulator.class}, (proxy, method, args) ->
			{
				if (method.getName().equals("platformRequest"))
				{
					throw new ConnectionNotFoundException();
				}
				return method.invoke(phone, args);
			}));
		try
		{
			Phone.keys(Phone.SOFT_LEFT);
			assertEquals(-1, Stage.page);
		}
		finally
		{
			// Restored in finally so a failing assertion cannot leave the refusing phone to later
			// tests.
			MIDletBridge.setMicroEmulator(phone);
		}
		Phone.keys(Phone.SOFT_RIGHT);
		Phone.waitFor(0);
		assertNull(Phone.layer().texts[1]);
		assertNotNull(Phone.layer().texts[5]);
		assertEquals(1, Platform.loadRecord("settings")[3]);

		// Item 5 opens the pages again, and the left soft key from there must reach screen 0.
		Phone.choose(5);
		Phone.waitFor(20);
		Phone.keys(Phone.SOFT_LEFT);
		Phone.waitFor(0);
	}
}
