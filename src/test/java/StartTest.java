import org.junit.Test;

public class StartTest
{
	@Test
	public void loadsToTheSplashesThenTheFirstRunLanguageList() throws Exception
	{
		// Passes only if the splashes reach the first-run language list in time.
		Phone.start(true);
		Phone.toLanguageList();
	}
}
