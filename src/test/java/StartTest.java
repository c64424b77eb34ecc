import org.junit.Test;

public class StartTest
{
	@Test
	public void loadsToTheSplashesThenTheFirstRunLanguageList() throws Exception
	{
		Phone.start(true);
		Phone.waitFor(16);
		Phone.keys(Phone.FIRE);
		Phone.waitFor(17);
		Phone.keys(Phone.FIRE);
		Phone.waitFor(8);
	}
}
