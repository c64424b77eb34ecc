/*
 * Checks that the language and volume the player picks are kept in the records and applied at the
 * next start. It also checks that a language chosen from the options changes the texts at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void firstRunLanguageAndSettingsSurviveARestart() throws Exception
	{
		Phone.start(true);
		Phone.toLanguageList();
		// Down picks the second language, whose texts are in use at once.
		Phone.keys(Phone.DOWN);
		assertEquals("Choisir", Platform.getText(1));
		Phone.keys(Phone.FIRE);
		Phone.waitFor(0);
		Phone.choose(4);
		Phone.waitFor(4);
		Phone.keys(Phone.LEFT);
		Phone.keys(Phone.SOFT_RIGHT);
		Phone.waitFor(0);

		/* A new start begins with the defaults; the records hold the rest. */
		Platform.setLanguage(0);
		Platform.setVolume(3);
		Phone.start(false);
		while (Phone.current() != 0)
		{
			// With a saved language, the first-run list on screen 8 must not appear.
			assertNotEquals(8, Phone.current());
			Phone.keys(Phone.FIRE);
		}
		assertEquals("Jouer", Platform.getText(10));
		assertEquals(2, Platform.getVolume());
	}

	@Test
	public void languageFromOptionsChangesTextsAtOnceUnlessAlreadyInUse() throws Exception
	{
		Phone.start(true);
		Phone.toMainMenu();
		Phone.choose(4);
		Phone.waitFor(4);
		Layer options = Phone.layer();
		Phone.choose(3);
		Phone.waitFor(9);
		// A new language at screen 9 rebuilds the options layer; choosing the language already in
		// use keeps the same layer.
		Phone.choose(1);
		Phone.waitFor(4);
		assertEquals("Jouer", Platform.getText(10));
		assertEquals("Volume", Phone.layer().texts[1]);
		assertNotSame(options, Phone.layer());

		options = Phone.layer();
		Phone.choose(3);
		Phone.waitFor(9);
		Phone.choose(1);
		Phone.waitFor(4);
		assertSame(options, Phone.layer());
	}
}
