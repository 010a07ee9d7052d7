package unnamed;

/**
 * One frame of the story, as loadScenario reads it from the scenario file.
 */
public class FrameOfScenario {

	public int id;
	
	/* background picture, "/" + (char) imageId + ".png"; '@' keeps the current one */
	public int imageId;
	
	/* frame type: I, D, C, J, V, A or E */
	public int type;
	
	public int selectionsCount;
	
	/* portraits of the player's texts, then of the lady's (-1 for none) */
	public int[] headIds;
	
	/* frame targets, and for C and A frames the clothes masks */
	public int[] nextId;
	
	/* wrapped lines of each text */
	public int[][][] textPlayer;
	public int[][][] textLady;

	public FrameOfScenario(int id, int imageId, int type, int count, int paramCount) {
		this.id = id;
		this.imageId = imageId;
		this.type = type;
		selectionsCount = count;
		// The player's portraits fill 0 to count-1, and the lady's fill count to 2*count-1.
		headIds = new int[count * 2];
		// Sized by paramCount, which is independent of the number of selections.
		nextId = new int[paramCount];
		textPlayer = new int[count][][];
		textLady = new int[count][][];
	}
}
