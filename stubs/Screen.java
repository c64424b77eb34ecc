/* Stand-in for the client of the online gamer-profile (sign-in) service, which cannot be had here.
 Nobody is ever signed in: there is no name, every check fails, and each of its screens leaves at
 once as declined. */
public class Screen
{
	public boolean enabled, hidden;
	public Layer layer;

	public String getName()
	{
		return null;
	}

	public boolean check(int n)
	{
		return false;
	}

	public void open()
	{
	}

	/* 4 signed in, 2 not. */
	public int update(int dt)
	{
		return 2;
	}
}
