/**
 * Play-area layout shared by the game and the menus. initLayout sets it; menus read it before
 * any game, so it starts at the 128 x 144 screen.
 */
public final class Metrics
{
	public static int originX = 0;
	public static int originY = 0;
	public static int width = 128;
	public static int height = 144;
}
